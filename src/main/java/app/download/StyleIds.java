package app.download;

/**
 * Style resource ids.
 */
public abstract class StyleIds {
	

	/**
	 * Must equal the compiled style id; not final, so it can be reassigned at run time.
	 */
	public static int styleIdA = 2131886083;

	
}
