package offline.net;

public interface ResultListener {
	
	/**
	 * ret is the code the caller supplied. rowId is null from the text dialog, and string is null
	 * from the yes/no dialog.
	 */
	public void onResult(int ret, Long rowId, String string);

}
