/*
 * Worker thread that downloads one queued link at a time. A page is parsed, written to disk and
 * expanded into CSS, subpage and image downloads through its callback, while an image goes
 * straight to the cache. After each link it pauses 50 ms and asks the pool for the next one. It
 * ends when the pool returns null or the public fine flag is set.
 */
package it.bridelin.offline.common;

import android.util.Log;

import it.bridelin.offline.common.parser.ImgParser;
import it.bridelin.offline.common.util.DiskUtil;
import it.bridelin.offline.common.util.LocalizedException;
import it.bridelin.offline.common.util.WebUtil;

public class DownloadImageThread extends Thread {

	private DownloadPool dp;
	private PoolLink pl;
	public boolean fine;

	public DownloadImageThread( PoolLink pl, DownloadPool dp ) {
		this.dp=dp;
		fine=false;
		this.pl=pl;
	}

	private void aspetta(int p) {
		try {
			sleep( p );

		} catch (Throwable e) {
		}
	}

	private void downloadPage( PoolLink pl ) {

		ImgParser ih = new ImgParser( pl.callBack.getCtx(), pl.lo, pl.mainLink );
		ih.setCookies(pl.cookies);
		ih.parse(pl);

		if ( ! ih.isInCache() && ! ih.isEmpty() ) {
			ih.fastTransformLocalImagesAndPage(true);
			DiskUtil.scriviSuFile(pl.f, ih);
	    }
		// Follow-up downloads are skipped once fine is set, so a stopped worker queues no new
		// work. Subpages are added only while the current level is below the configured depth.
		if ( ! ih.isEmpty() && ! this.fine ) {
			pl.callBack.downloadCss( ih );

			if (pl.lo.getDepthLevel() > pl.level)
				pl.callBack.addInternalPages( ih, pl.level );
			if (pl.lo.getMaxImages() > 0)
				pl.callBack.downloadImages( ih );			
		}
	}


   public int getRowId () {
	   // pl becomes null after the pool runs dry, so an idle worker reports -1 and matches no row
	   // in the pool's counts.
	   if ( this.pl==null )
		   return -1;
	   return this.pl.rowId;
   }

	@Override
	public void run() {
		try {
			while ( pl != null && ! this.fine ) {				
				try {
					
					if ( pl.isPage() ) {
						downloadPage( pl );
						pl.callBack.incDownloaded();
				     } else{
						WebUtil.downloadCachedImage( pl, dp.getCtx() );
						this.dp.incDownloaded( pl.rowId );
				     }
					
				} catch ( LocalizedException e ) {
					if ( pl.callBack !=null )
						Log.e("OffLine",e.getMessage( pl.callBack.getCtx() ));
					else
						Log.e("OffLine",e.getMessage());
				} catch ( Throwable t ) {
					Log.e("OffLine",t.toString(),t);
				}

		        aspetta( 50 );
		        pl=dp.getNextLink();				

		 	}
		} catch ( OutOfMemoryError f) {
			// Running out of memory ends this worker for good and reports the error through the
			// page callback when one is set.
			System.gc();
			this.fine=true;
       		if ( pl != null && pl.callBack !=null )
       			pl.callBack.sendError( R.string.error_out_of_memory );
			Log.e( "OffLine", "Error in run ", f );

		} catch ( Throwable t ) {
			Log.e( "OffLine", "Error in run ", t );
		}

	}


	public void setFine() {
		this.fine = true;
		
	}

}
