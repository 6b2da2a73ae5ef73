package app.download;

import it.bridelin.offline.R;

/**
 * Animation resource ids.
 */
public abstract class AnimIds {
	

	/**
	 * Must equal the compiled animation ids; not final, so any class can change them.
	 */
	public static int animIdA = 2131558400;

    
	public static int animIdB = 2131558401;

	/**
	 * Names the screens read, bound to the resources that aapt builds.
	 */
	public static int viewLink = R.menu.view_link;
}
