package app.download;

/**
 * Layout resource ids.
 */
public abstract class DimenIds {
	

	/**
	 * Each value must equal a layout id in the compiled resources; not final, so reassignable
	 * at run time.
	 */
	public static int dimenIdA = 2131492897;
	public static int dimenIdB = 2131492898;
	public static int explorer = 2131492899;
	public static int explorerRow = 2131492900;
	public static int linkRow = 2131492903;
	public static int viewLink = 2131492904;
	public static int noteEditLayout = 2131492905;
	public static int dimenIdH = 2131492906;
	public static int dimenIdI = 2131492907;
	public static int shortcut = 2131492915;
}
