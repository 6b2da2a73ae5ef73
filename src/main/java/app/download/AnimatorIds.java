package app.download;

/**
 * Raw resource ids: the pages BuyView and the help show.
 */
public abstract class AnimatorIds {
	

	/**
	 * Must equal the compiled raw ids; not final, so any class can change them.
	 */
	public static int frequentUse = 2131623936;

    
	public static int helpPage = 2131623937;

	public static int proFeature = 2131623938;

	public static int purchase = 2131623939;
}
