package it.bridelin.offline.common.util;

public interface DialogCallBack {
	
	/**
	 * ret is the code the caller supplied. rowId is null from the text dialog, and string is null
	 * from the yes/no dialog.
	 */
	public void callBackDialog(int ret, Long rowId, String string);

}
