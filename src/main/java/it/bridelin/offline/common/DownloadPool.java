/*
 * Coordinates two tiers of download threads: site threads, capped at three, and link workers,
 * capped by a stored preference that defaults to six. When a tier is full, new items wait in a
 * FIFO queue, and link workers pull queued links themselves as they finish. Dead threads are
 * pruned from the vectors before counting. The volatile stopAll flag turns adds into no-ops and
 * makes queue reads return null until resetStopAll clears it. addDownloadSite stores the Context
 * that addDownload reads, so it must run first.
 */
package it.bridelin.offline.common;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import it.bridelin.offline.common.util.DiskUtil;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

public class DownloadPool {

	private Vector<PoolLink>			  pool= new Vector<PoolLink>();
	private Vector<DownloadImageThread>   cThreads= new Vector<DownloadImageThread>();
	private Vector<DownloadThread>        cSiteThreads= new Vector<DownloadThread>();
	private ArrayList<SiteLink>           sitePool= new ArrayList<SiteLink>();
	private Context 					  ctx=null;
	private Handler 					  handler=null;
	private volatile boolean					  stopAll=false;
	private static int 					  MAX_SITE_THREADS=3;
	   
	public DownloadPool() {
		
	}
	
	public synchronized void addDownload( PoolLink pl) {
        // && binds tighter than ||, so apart from a stop or a missing file, a link is dropped only
        // when it has no callback, image checking is off and its file already has content.
        if ( stopAll  || pl.f == null || pl.callBack == null && ! pl.lo.isCheckImages() && pl.f.exists() && pl.f.length() > 0 )
        	return;

        // prunes finished threads before counting them
        isEmpty();
        sleep(15);
        // With the default of 6 and six live workers, the link is queued and taken by the first
        // worker that finishes its current link.
        int maxT=DiskUtil.getSharedPreferenceIntValue( this.ctx, this.ctx.getString( R.string.pref_thread_key ), 6 );
        if ( cThreads.size() < maxT ) {
        	startNewThread(pl);
        } else
        	try {
        		addLink(pl);
        	} catch ( Exception e ) {
        		Log.e("OffLine","Errore aggiungendo link " + e.toString() );
        	}        
	}

	public synchronized void addDownloadSite ( Context ctx, Handler handler, SiteLink sl ) {
		this.ctx=ctx;
		this.handler=handler;
        if ( stopAll  )
        	return;

         this.isEmptyVectorSite();
		
         if ( ! isInDownload( sl.rowId ) ) {
        	if ( this.cSiteThreads.size() < MAX_SITE_THREADS ) {
        			startNewSiteThread( sl );
        	} else
        		try {
        			addSiteLink(sl);
        		} catch (Exception e) {
        			Log.e("OffLine","Errore aggiungendo site link " + e.toString());
        		}
        			
        }
	}


	public void addLink( PoolLink link ) {
		if ( ! stopAll )
			this.pool.add(link);
	}
	
	public void addSiteLink( SiteLink link ) {
		if ( ! stopAll )
			this.sitePool.add(link);
	}
	

	/**
	 * Counts the outstanding work for one site row: live workers whose current link has that row,
	 * plus queued links for it. For example, two busy workers and three queued links give 5. When
	 * stopped, it throws instead of returning a count.
	 */
	public synchronized int contaAttivi( int rowid ) throws InterruptedException {
	       	if ( stopAll )
				throw new InterruptedException();

	       	
	       	int k=0;
	       	
	       	try {
		       	for ( DownloadImageThread dpt: this.cThreads ) {
		       		if ( dpt.isAlive() && dpt.getRowId() == rowid )
		       			k++;
		       	}
	       	}  catch ( Exception e ) {
	       		Log.e( "OffLine" , "ContaAttivi:", e );
	       	}

	       	try {
		       	// Locking the Vector's own monitor holds off its add and remove calls while the
		       	// loop iterates.
		       	synchronized (pool) {
		       		for ( PoolLink pl : this.pool )
		       			if ( pl.rowId == rowid )
		       				k++;
		       	}		     
	       	} catch ( ConcurrentModificationException e ) {
	       		Log.e("OffLine","Concurrent in contaAttivi",e);
	       	}       	
	       	
	       	return k;
	}

	
	public Context getCtx() {
		return this.ctx;
	}

	
	/**
	 * Removes and returns the oldest queued link. Returning null when the queue is empty or
	 * stopped is what ends a worker's loop.
	 */
	public synchronized PoolLink getNextLink() {
		if ( stopAll )
			return null;
		Iterator<PoolLink> pEla = this.pool.iterator();

		if ( pEla.hasNext() ) {
			PoolLink p= pEla.next();
			pEla.remove();
			return p;
		} 
		return null;
	}

	public synchronized SiteLink getNextSiteLink() {
		if ( stopAll )
			return null;
		if ( this.sitePool.isEmpty() )
			return null;
		
		SiteLink p=this.sitePool.get(0);
		this.sitePool.remove(0);

		return p;
	}

		

	/**
	 * Returns the live site thread's progress, 0 when the row is only queued, and -1 when the row
	 * is unknown or the lookup throws.
	 */
	public int getProgress( long rowid ) {
		try {
			for( DownloadThread dt: this.cSiteThreads ) {
				if ( dt.isAlive() && dt.getSiteLink()!=null &&
					 dt.getSiteLink().rowId==rowid ) {
					return dt.getProgress();
				}
			}
			SiteLink sl= getSiteLink( rowid );
			if ( sl != null )
				return 0;
		} catch ( Throwable t ) {
			Log.e("OffLine", t.toString() );		
		}
		return -1;

	}
	
	public int getSitiRimanenti() {
		if ( stopAll ) 
			return 0;

		this.isEmptyVectorSite();
		
		// Counts live site threads plus queued sites; for example, two running and one waiting
		// give 3.
		return this.cSiteThreads.size() + this.sitePool.size();
	}
	
	public int getTotalDownload( Long rowid ) {
		try {
			for( DownloadThread dt: this.cSiteThreads ) {
				if ( dt.isAlive() && dt.getSiteLink()!=null &&
					 dt.getSiteLink().rowId==rowid.longValue() ) {
					return dt.getTotalDownloaded();
				}
			}
		} catch ( Throwable t ) {
			Log.e("OffLine", t.toString() );		
		}
		return 0;

	}

	/**
	 * Credits an image finished by a link worker to the first live site thread with that row. If
	 * none matches, the increment is dropped.
	 */
	public void incDownloaded( long rowid ) {
		try {
			for( DownloadThread dt: this.cSiteThreads ) {
				if ( dt.isAlive() && dt.getSiteLink()!=null &&
						 dt.getSiteLink().rowId==rowid ) {
						dt.incDownloaded();
						return;
					}
			}
		} catch ( Throwable t ) {
			Log.e("OffLine", t.toString() );		
		}

	}

    public boolean isEmpty() {
    	int size;
   		synchronized (this) {
   	   	   	Iterator<DownloadImageThread> iDIT= cThreads.iterator();
	    	while ( iDIT.hasNext() ) {
	    		DownloadImageThread dit= iDIT.next();
	    		if ( ! dit.isAlive() )
	    			iDIT.remove();
	    	}   			
		size = cThreads.size();
   		}
    	return size==0;
	}
    
    public boolean isEmptyVectorSite() {
    	int size;
   		synchronized ( this ) {
   	   	   	Iterator<DownloadThread> iDIT= cSiteThreads.iterator();
	    	while ( iDIT.hasNext() ) {
	    		DownloadThread dit= iDIT.next();
	    		if ( ! dit.isAlive() )
	    			iDIT.remove();
	    	}   			
   			size = cSiteThreads.size();
   		}
    	return size==0;
	}    
    

    public boolean isInDownload() {
    	
    	if ( stopAll )
    		return false;
    	
    	return ! cSiteThreads.isEmpty();
	}

    /**
     * True when a live site thread or a queued site has this row. Any exception is treated as not
     * downloading.
     */
    public boolean isInDownload( long rowId ) {
		try {
        	for ( DownloadThread dt: this.cSiteThreads ) {
        		if ( dt.isAlive() && dt.getSiteLink().rowId == rowId )
        			return true;
        	}
        	SiteLink sl= this.getSiteLink( rowId );
        	if ( sl != null )
        		return true;
    	} catch ( Throwable t ) {}
    	return false;
    }

    
    public synchronized void removeThread( DownloadThread dt ) {
    	this.cSiteThreads.remove(dt);
    }
    
    public void resetStopAll() {
    	this.stopAll=false;
    }
    
    private void sleep ( int t ) {
    	try {
    		Thread.sleep( t);
    	} catch ( Exception e ) {    		
    	}
    }
        
    private void startNewSiteThread( SiteLink sl ) {
    	if ( ! this.stopAll ) {
    		Thread ndit= new DownloadThread( this.ctx, this.handler, sl );
    		this.cSiteThreads.add((DownloadThread) ndit );
    		ndit.start();
    	}
    }

    private void startNewThread( PoolLink pl ) {
    	if ( ! this.stopAll ) {
    		Thread ndit= new DownloadImageThread( pl, this );
    		this.cThreads.add((DownloadImageThread) ndit );
    		ndit.start();
    	}
    }

    /**
     * The flag is set first so concurrent adds and getNextLink stop feeding work. Site threads are
     * told to stop, workers get fine set, and both vectors are cleared. A worker ends after its
     * current link because its loop checks fine and the pool now hands out null. The flag stays
     * set until resetStopAll.
     */
    public synchronized void stopAll() {
    	stopAll=true;
    	
    	try {
        	this.sitePool.clear();
	    	for( DownloadThread dt: this.cSiteThreads ) {
	    		if ( dt.isAlive() )
	    			dt.stopDownload();
	    	}
	    	synchronized ( cSiteThreads ) {
		    	cSiteThreads.notifyAll();
	    	}
    	} catch ( Exception e ) {
    		Log.e("OffLine","errore: " + e.toString() );
    	}
    	try {
        	this.cSiteThreads.clear();

        	this.pool.clear();
	    	for( DownloadImageThread dt: this.cThreads ) {
	    		if ( dt.isAlive() )
	    			dt.setFine();
	    	}
	    	synchronized ( cThreads ) {
		    	cThreads.notifyAll();
	    	}
    	} catch ( Exception e ) {
    		Log.e("OffLine","errore: " + e.toString() );
    	}
    	this.cThreads.clear();    	
    }
    
    /**
     * Stops the first live site thread for the row and drops its queued site entry. It also flags
     * and removes every live worker whose current link belongs to that row.
     */
    public synchronized void stopDownload( int rowId ) {
    	try {
	    	for( DownloadThread dt: this.cSiteThreads ) {
	    		if ( dt.isAlive() && dt.getSiteLink().rowId==rowId ) {
	    			dt.stopSingleDownload();
					break;
	    		}
	    	}    	
	    	
        	SiteLink sl= this.getSiteLink( rowId );
        	if ( sl != null )
        		this.sitePool.remove( sl );
	    	Iterator<DownloadImageThread> idi= this.cThreads.iterator();
	    	while ( idi.hasNext() ) {
	    		DownloadImageThread dt = idi.next();
	    		if ( dt.isAlive() && dt.getRowId()==rowId ) {
					dt.setFine();
					idi.remove();
	    		}
	    	}
    	} catch ( Throwable t ) {
    		Log.e("OffLine","errore: " + t.toString() );    		
    	}
    }
	

	/**
	 * Linear search that returns the first queued site with this row, or null.
	 */
	private SiteLink getSiteLink( long rowId ) {
		for ( SiteLink sl: this.sitePool ) {
			if ( sl.rowId==rowId )
				return sl;
		}
		return null;
	}


}
