/*
 * Static helpers that put modal alert dialogs on screen and post marker messages to a Handler. The
 * yes/no and text prompt dialogs report back through ResultListener.onResult, passing the integer
 * code the caller chose, which can be one of the DIALOG_RET constants, so one listener can serve
 * several dialogs. manageException and showMessage only inform the user and call nothing back.
 */
package offline.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import it.bridelin.offline.common.R;

/**
 * Return codes handed to ResultListener.onResult as ret. Each must stay distinct so the
 * callback can tell which dialog and button answered.
 */
public class ActivityUtils {
    public static final int DIALOG_RET_DISMISS = -1;
    public static final int DIALOG_RET_MOBILE_YES =1;
    public static final int DIALOG_RET_MOBILE_NO =2;
    public static final int DIALOG_RET_INTERNAL_STORAGE=3;
    public static final int DIALOG_RET_DELETE_LINK=4;
    public static final int DIALOG_RET_RELOAD_LINK=5;
    public static final int DIALOG_RET_DELETE_FILE=6;
    public static final int DIALOG_RET_RECORDING_NAME=7;
    public static final int DIALOG_RET_DOWNLOAD_ALL =8;
    public static final int DIALOG_RET_CLEAR_ALL =9;
    public static final int DIALOG_RET_SEARCH_YES =10;
    public static final int DIALOG_RET_SEARCH_NO =11;
    public static final int DIALOG_RET_ACCESS_ALL_FILES_YES =20;
    public static final int DIALOG_RET_ACCESS_ALL_FILES_NO =21;



	/**
	 * Shows the exception in an OK-only dialog titled Error; a LocalizedException builds its text
	 * from the Context, while any other exception supplies getMessage as is.
	 */
	public static void manageException(Context c, Exception e) {
		String title= "Error";
		String msg= e.getMessage();
		if (e instanceof LocalizedException)
			msg= ((LocalizedException)e).buildMessage(c);
		showMessage(c, title, msg);
	}
	
	public static void sendRefreshMessage(Handler handler) {
		Message m= new Message();
		// The -1/-1 pair in arg1 and arg2 is what sets this message apart from the -2/-2 one sent
		// by sendDeleteAllMessage; what and obj stay at their defaults.
		m.arg1= -1;
		m.arg2= -1;
		handler.sendMessage(m);
	}
	
	public static void sendDeleteAllMessage(Handler handler) {
		Message m= new Message();
		m.arg1= -2;
		m.arg2= -2;
		handler.sendMessage(m);
	}
	
	/**
	 * listener must be an Activity, because it is cast to both Context and Activity. Both buttons
	 * pass rowId back unchanged.
	 */
	public static  void showDialog(final ResultListener listener,String title, String msg, final int yes_retVal, final int no_retVal, final Long rowId) {
			// setCancelable(false) below blocks closing with back, leaving the two buttons as the
			// way out; each returns its own code, e.g. passing DIALOG_RET_MOBILE_YES and
			// DIALOG_RET_MOBILE_NO makes the listener receive 1 or 2.
			AlertDialog.Builder builder = new AlertDialog.Builder((Context)listener);
		    	builder.setMessage(msg)
		    	       .setCancelable(false)
		    	       .setTitle(title)
		    	       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	        	   listener.onResult(yes_retVal, rowId, null);
		    	           }
		    	       })
		    	       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	        	   listener.onResult(no_retVal, rowId, null);
		    	        	   dialog.cancel();
		    	           }
		    	       });
		    	Dialog alert = builder.create();
		    	alert.setOwnerActivity((Activity)listener);
		    	// An exception thrown by show is discarded, so this method returns normally and
		    	// onResult is never called when the dialog cannot appear.
		    	try {
		    		alert.show();
		    	} catch (Exception e) {
		    	}
	
	}

    /**
     * Plain notice with one OK button and no callback; since it is not cancelable, only OK closes
     * it.
     */
    public static void showMessage(Context c, String title, String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setMessage(msg)
                .setCancelable(false)
                .setTitle(title)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

	
	// name is a standard string
	public static void showPromptDialog(final ResultListener listener,String title, String msg, String name, final int retVal) {
	    	    	
			// The field is prefilled with name; OK hands its current text to onResult with a null
			// rowId, while Cancel, or backing out since this dialog stays cancelable, calls
			// nothing.
			AlertDialog.Builder alert = new AlertDialog.Builder((Context)listener);
	    	alert.setTitle(title);
	    	alert.setMessage(msg);
	    	// Set an EditText view to get user input 
	    	final EditText input = new EditText((Context)listener);
	    	input.setText(name);
	    	alert.setView(input);
	    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {
	    		// An empty field still passes this check and yields the empty string as value.
	    		if (input.getText() != null) {
		    	  String value = input.getText().toString();
		    	listener.onResult(retVal, null, value);
	    		}
	    	  }
	    	});
	    	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int whichButton) {
	    	    // Canceled.
	    	  }
	    	});
	    	alert.show();
	}
	

	public static void applyConfiguration(Activity activity, Configuration newConfig) {
    }
	
}
