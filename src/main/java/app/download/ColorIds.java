package app.download;

/**
 * Color resource ids.
 */
public abstract class ColorIds {

	/**
	 * Must equal the compiled color id; not final, so it can be reassigned at run time.
	 */
	public static int menuIconTint = 2131099696;
	
}
