/*
 * A runtime exception that carries an Android string resource ID, optional extra text and an
 * optional row ID. The text is turned into a user message only when getMessage receives a Context.
 * When append is true, the extra text is concatenated after the resource string; when it is false,
 * the extra text is passed as a format argument. Every constructor sets append to true except the
 * three-argument one.
 */
package it.bridelin.offline.common.util;

import android.content.Context;
import android.util.Log;

public class LocalizedException extends RuntimeException {
	private static final long serialVersionUID = 5808770630169129525L;
	private int resourceID;
	private String additionalText;
	private Long rowId;
	private boolean append;
	
	public LocalizedException(int resourceID) {
		this.resourceID = resourceID;
		rowId = null;
		append = true;
	}
	
	public String getAdditionalText() {
		return this.additionalText;
	}
	
	public String getMessage(Context context) {
		try {
			String message;
			// A null additionalText always takes the concatenation path, even when append is
			// false, so getString is never given a null format argument.
			if (append || additionalText == null) {
				String extra = additionalText != null ? additionalText : "";
				message = context.getString(resourceID) + extra;
			} else {
				message = context.getString(resourceID, additionalText);
			}
			return message;
		} catch (Exception e) {
			Log.e("OffLine", "getMessage error: " + e);
			return "Error";
		}
	}

	public int getResourceID() {
		return resourceID;
	}
	
	public Long getRowId() {
		return rowId;
	}

	public void setResourceID(int resourceID) {
		this.resourceID = resourceID;
	}
	
	public void setRowId(Long rowId) {
		this.rowId = rowId;
	}
	
	public String toString() {
		return "LocalizedException " + resourceID + " : " + additionalText;
	}
	
	public LocalizedException(int resourceID, long rowId) {
		this.rowId = null;
		this.resourceID = resourceID; 
		this.rowId = new Long(rowId);
		append = true;
	}

	public LocalizedException(int resourceID, String additionalText) {
		this.resourceID = resourceID;
		this.additionalText = additionalText;
		this.rowId = null;
		append = true;
	}

	/**
	 * Only the cause's localized message is stored, and it is appended after the resource text.
	 */
	public LocalizedException(int resourceID, Exception e) {
		this.rowId = null;
		this.resourceID = resourceID;
		this.additionalText = e.getLocalizedMessage();
		this.rowId = null;
		append = true;
	}

	public LocalizedException(int resourceID, String additionalText, boolean append) {
		this.resourceID = resourceID;
		this.additionalText = additionalText;
		this.rowId = null;
		this.append = append;
	}
}
