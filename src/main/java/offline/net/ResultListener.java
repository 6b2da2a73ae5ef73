package offline.net;

public interface ResultListener {
	
	/**
	 * code is the one the caller supplied. rowId is null from the text dialog, and text is null
	 * from the yes/no dialog.
	 */
	public void onResult(int code, Long rowId, String text);

}
