package app.download;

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

    
    
}
