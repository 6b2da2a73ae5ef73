/*
 * Picks implementation classes at runtime by name, trying a first name and falling back to a
 * second. The delegate factory builds the ad-backed delegate through reflection only when the free
 * flag is set, and otherwise returns a plain delegate.
 */
package it.bridelin.offline.common;

import android.app.Activity;
import android.util.Log;

import it.bridelin.offline.MyAdAmazonAdMob;
import it.bridelin.offline.common.list.OffLine;

public class CustomClass {

	/**
	 * Any failure loading freeRef, even a linkage error, triggers the proRef attempt. If that also
	 * fails, the method logs and returns null.
	 */
	private static Class chooseClass( String freeRef, String proRef ) {

		Class c = null;

		try {
			c = Class.forName( freeRef );
		} catch (Throwable e ) {
			try {
				c = Class.forName( proRef );
			} catch ( Exception f ) {
				Log.e("OffLine", "class Not found: "+proRef );
			}
		}

		return c;
	}

	public static MyDelegate getMyDelegate ( Activity activity ) {
		if ( OffLine.isFree ) {
			try {
				Class c= MyAdAmazonAdMob.class;
				MyDelegate md;
				md = (MyDelegate) c.getDeclaredConstructor( Activity.class ).newInstance( activity );

				return md;
			} catch ( Throwable e) {
				Log.e("OffLine", "class Not found: " + e );
			}
		}

		// Reached when the free flag is off or when reflective construction throws, so callers
		// always get a delegate.
		return new MyDelegate( activity );

	}

	public static Class getNoteEditClass () {

		return chooseClass( "it.bridelin.offline.list.NoteEdit","it.bridelin.offline.common.list.NoteEdit"  );

	}
	public static Class getOfflineClass () {

		return chooseClass( "it.bridelin.offline.list.OffLine","it.bridelin.offlinepro.list.OfflineAdFree"  );

	}
	public static Class getViewLinkClass () {        Class c=chooseClass( "it.bridelin.offline.common.ViewLinkContainer","it.bridelin.offline.common.ViewLink"
		);

		Log.d("OffLine","   viewLink class: "+ c.toString() );
		return ViewLinkContainer.class;
	}

}
