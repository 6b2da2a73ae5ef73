package app.download;

import it.bridelin.offline.R;

/**
 * Dimension resource ids.
 */
public abstract class DimenIds {
	

	/**
	 * Each value must equal a dimension id in the compiled resources; not final, so reassignable
	 * at run time.
	 */
	public static int dimenIdA = 2131492897;
	public static int dimenIdB = 2131492898;
	public static int dimenIdC = 2131492899;
	public static int dimenIdD = 2131492900;
	public static int dimenIdE = 2131492903;
	public static int viewLink = 2131492904;
	public static int dimenIdG = 2131492905;
	public static int dimenIdH = 2131492906;
	public static int dimenIdI = 2131492907;
	public static int dimenIdJ = 2131492915;

	/**
	 * Names the screens read, bound to the resources that aapt builds.
	 */
	public static int explorer = R.layout.explorer;
	public static int explorerRow = R.layout.explorer_row;
	public static int linkRow = R.layout.link_row;
	public static int noteEditLayout = R.layout.note_edit;
	public static int shortcut = R.layout.shortcut;
}
