package app.download;

import it.bridelin.offline.R;

/**
 * Animator resource ids.
 */
public abstract class AnimatorIds {
	

	/**
	 * Must equal the compiled animator ids; not final, so any class can change them.
	 */
	public static int animatorIdA = 2131623936;

    
	public static int animatorIdB = 2131623937;

	public static int animatorIdC = 2131623938;

	public static int animatorIdD = 2131623939;

	/**
	 * Names the screens read, bound to the resources that aapt builds.
	 */
	public static int frequentUse = R.raw.frequent_use;
	public static int helpPage = R.raw.help_page;
	public static int proFeature = R.raw.pro_feature;
	public static int purchase = R.raw.purchase;
}
