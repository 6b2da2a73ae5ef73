package app.download;

/**
 * Menu resource ids.
 */
public abstract class AnimIds {
	

	/**
	 * Must equal the compiled menu ids; not final, so any class can change them.
	 */
	public static int animIdA = 2131558400;

    
	public static int viewLink = 2131558401;
}
