/*
 * Edits one saved link entry: its address, title, category and a set of download options shown as
 * checkboxes, spinners and two text fields. onCreate builds the form and wires its listeners, then
 * handleIntent picks where the values come from (shared text, an export request, a stored row by
 * id, or a blank entry) and applySettings copies a DownloadSettings2 into the widgets. The confirm
 * and download buttons only set the result and the changed flag; the write happens in saveState,
 * run from onPause and onSaveInstanceState, which reads the widgets back, inserts or updates the
 * row and may start a download. The database is opened in onCreate and onResume and closed and
 * nulled in onPause, so saving must come before that close.
 */
package it.bridelin.offline.common.list;

import app.download.AnimatorIds;
import app.download.DimenIds;
import app.download.DownloadSettings2;
import app.download.LayoutIds;
import app.download.OfflineClasses;
import app.download.ProUpgradeHelper;
import app.download.StringIds;
import app.download.ViewIds;

import offline.cache.LinkDatabase;

import offline.net.ActivityUtils;
import offline.net.FileUtils;
import offline.net.LocalizedException;
import offline.net.NetworkUtil;
import offline.net.ResultListener;
import offline.net.StringUtils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.bridelin.offline.common.NotificationService;
import it.bridelin.offline.common.SiteItem;
import it.bridelin.offline.common.util.DialogCategory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Implements ResultListener so the link-check dialog shown by checkLinkOnline can report the
 * user's answer back through onResult.
 */
public class NoteEdit extends Activity implements ResultListener {

    /**
     * Custom result code sent to the caller when the download button is used; saveState also
     * checks it to start a download after saving. It differs from RESULT_OK (-1) and
     * RESULT_CANCELED (0).
     */
    private static final int RESULT_OK_AND_DOWNLOAD = 2;
   
    private EditText titleEdit;
    private EditText linkEdit;
    
    private Button categoryButton;
    
    private Spinner spinnerLevel;
    private Spinner spinnerDepth;
    private Spinner spinnerFormat;
    private Spinner spinnerQuality;
    private Spinner spinnerMode;
    
    private EditText filterEdit;
    private EditText commentEdit;
    private TextView cacheInfoView;

    private CheckBox checkImages;
    private CheckBox checkSameDomain;
    private CheckBox checkForms;
    private CheckBox checkVideos;
    private CheckBox checkFrames;
    private CheckBox checkScripts;
    private CheckBox checkStyles;
    private CheckBox checkSearchOnline;
  
    
    /**
     * Row id of the entry being edited, or null while it is not stored yet; saveState fills it
     * after a successful insert, and onSaveInstanceState stores it under "_id" so onCreate can
     * restore it.
     */
    private Long noteId;
    
    /**
     * Copy of the code last passed to setResult, kept so saveState can tell whether a download was
     * requested.
     */
    private int resultCode = 0;

    protected ProUpgradeHelper lifecycleHelper;

    /**
     * Set by the confirm and download buttons, cleared by cancel, at the end of onCreate and by
     * onResult before a web search; saveState writes nothing while it is false.
     */
    private boolean changed = false;
    
    /**
     * True if the link should be checked online before closing
     */
    private boolean newNote = true;
    
    /**
     * Opened in onCreate and onResume, closed and set to null in onPause; onSaveInstanceState uses
     * the null to skip saving.
     */
    private LinkDatabase database;

    /**
     * Selects the adapter entry equal to value; a null value, or one that no entry matches
     * (getPosition gives a negative index), leaves the current selection as it was.
     */
    private void selectSpinnerValue(Spinner s, String value){
        ArrayAdapter<String> aa = (ArrayAdapter<String>)s.getAdapter();
        if (value != null){
            int pos = aa.getPosition(value);
            if (pos >= 0)
                s.setSelection(pos);
        }
    }
          
    /**
     * Uses GONE rather than INVISIBLE so hidden rows take no space; when rId is non-zero the view
     * with that id is switched the same way, and 0 affects only the first view.
     */
    private void setVisibilityFor(boolean visible, View view, int rId){
      int v = visible? View.VISIBLE : View.GONE;
      view.setVisibility(v);
      if (rId != 0){
          View second = findViewById(rId);
          second.setVisibility(v);
      }
    }

    /**
     * Single progress dialog shared by showProgress and hideProgress; null means none is held.
     */
    private ProgressDialog progressDialog = null;

    
    @Override
    protected void onCreate(Bundle bundle) {
      Log.d("OffLine", "NoteEdit - onCreate");
        super.onCreate(bundle);
        // Starting as cancelled means saveState starts no download unless the download button
        // later sets RESULT_OK_AND_DOWNLOAD.
        resultCode = RESULT_CANCELED;
        newNote = true;
        setContentView(DimenIds.noteEditLayout);

        View hiddenPanel = findViewById(ViewIds.hiddenPanel);
        hiddenPanel.setVisibility(View.GONE);

        setTitle(StringIds.editLinkTitle);

        linkEdit = (EditText) findViewById(ViewIds.linkInput);
        titleEdit = (EditText) findViewById(ViewIds.titleInput);
        filterEdit = (EditText) findViewById(ViewIds.filterInput);
        commentEdit = (EditText) findViewById(ViewIds.commentInput);
        cacheInfoView = (TextView) findViewById(ViewIds.cacheInfoText);
        

        Button confirmButton = (Button) findViewById(ViewIds.confirmButton);        
        confirmButton.setOnClickListener(new View.OnClickListener() {

            // Marks the entry as changed before the check so the onPause that follows finish saves
            // it. checkLinkOnline returns true when no check is needed and the activity closes
            // here; otherwise the background check calls finish itself or shows a dialog.
            public void onClick(View view) {                
                setResult(RESULT_OK);
                resultCode = RESULT_OK;
                changed = true;
                String link = linkEdit.getText().toString();
                if (checkLinkOnline(link))
                    finish();
            }

        });
        
        Button downloadButton = (Button) findViewById(ViewIds.downloadButton);        
        downloadButton.setOnClickListener(new View.OnClickListener() {

            // Same flow as confirm, but the stored result code makes saveState start a download of
            // the saved entry.
            public void onClick(View view) {                
                setResult(RESULT_OK_AND_DOWNLOAD);
                resultCode = RESULT_OK_AND_DOWNLOAD;
                changed = true;
                String link = linkEdit.getText().toString();
                if (checkLinkOnline(link))
                    finish();
            }

        });
        

        Button cancelButton = (Button) findViewById(ViewIds.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            // Clearing changed makes the onPause after finish skip saveState, so the edits are
            // discarded.
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                resultCode = RESULT_CANCELED;
                changed = false;
                finish();
            }

        });
        
        Button helpButton = (Button) findViewById(ViewIds.helpButton);
        helpButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
               showHelpDialog();
            }
        });
        
        categoryButton = (Button) findViewById(ViewIds.categoryButton);
        // In the free variant the whole category row is hidden and the button gets no listener, so
        // the category stays as loaded.
        if (OffLine.isFree){
        	findViewById(ViewIds.categoryRow).setVisibility(View.GONE);
        } else 
        	categoryButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
            	openCategoryPicker();
                
            }
        });

        spinnerLevel = (Spinner) findViewById(ViewIds.levelSpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter
                .createFromResource(this, LayoutIds.levelValues,
                        android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLevel.setAdapter(adapter);

        spinnerDepth = (Spinner) findViewById(ViewIds.depthSpinner);
        ArrayAdapter<CharSequence> depthAdapter = ArrayAdapter
                .createFromResource(this, LayoutIds.depthValues,
                        android.R.layout.simple_spinner_item);
        depthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDepth.setAdapter(depthAdapter);
        // Keeps the level spinner at least as far down its list as the depth spinner: choosing
        // depth position 3 while level is at 1 moves level to 3, while a level already at 5 stays
        // at 5.
        spinnerDepth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int pos, long id) {
                spinnerLevel.setSelection(Math.max(pos, spinnerLevel.getSelectedItemPosition()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }});

        
        spinnerFormat = (Spinner) findViewById(ViewIds.formatSpinner);
        ArrayAdapter<CharSequence> adapterFormat = ArrayAdapter
                .createFromResource(this, LayoutIds.levelValues,
                        android.R.layout.simple_spinner_item);
        adapterFormat.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFormat.setAdapter(adapterFormat);

        spinnerMode = (Spinner) findViewById(ViewIds.modeSpinner);
        ArrayAdapter<CharSequence> adapterMode = ArrayAdapter
                .createFromResource(this, LayoutIds.modeValues,
                        android.R.layout.simple_spinner_item);
        adapterMode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMode.setAdapter(adapterMode);
        spinnerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                int pos, long id) {
            	
            	// Mode position 0 hides both the options row and the format row. Any other
            	// position shows the options row, shows the format row only while scripts is
            	// checked and, if depth and level are both still at their first entries, presets
            	// depth to position 3 and level to position 4, plus format to position 4 when it
            	// is at 0 and scripts is checked.
            	if (pos == 0) {
                    View optionsRow = findViewById(ViewIds.modeOptionsRow);
                    setVisibilityFor(false, optionsRow, 0);
            	    setVisibilityFor(false, spinnerFormat, ViewIds.formatRow);
            	} else {
                    View optionsRow = findViewById(ViewIds.modeOptionsRow);
                    setVisibilityFor(true, optionsRow, 0);
                    if (checkScripts.isChecked()){
                        setVisibilityFor(true, spinnerFormat, ViewIds.formatRow);
                    }
                    if (spinnerDepth.getSelectedItemPosition() == 0 && spinnerLevel.getSelectedItemPosition() == 0){
                        spinnerDepth.setSelection(3);
                        spinnerLevel.setSelection(4);
                        if (spinnerFormat.getSelectedItemPosition() == 0 && checkScripts.isChecked())
                            spinnerFormat.setSelection(4);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }});
        
  
        
        spinnerQuality = (Spinner) findViewById(ViewIds.qualitySpinner);
        ArrayAdapter<CharSequence> adapterQuality = ArrayAdapter
                .createFromResource(this, LayoutIds.qualityValues,
                        android.R.layout.simple_spinner_item);
        adapterQuality.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerQuality.setAdapter(adapterQuality);

        
        checkImages = (CheckBox) findViewById(ViewIds.imagesCheck);
        checkSameDomain = (CheckBox) findViewById(ViewIds.sameDomainCheck);
        checkForms = (CheckBox) findViewById(ViewIds.formsCheck);
        checkFrames = (CheckBox) findViewById(ViewIds.framesCheck);
 
        checkScripts = (CheckBox) findViewById(ViewIds.scriptsCheck);
        // Scripts drives the images checkbox's enabled state and the format row, which is shown
        // only when scripts is checked and the mode is past its first entry, the same rule the
        // mode listener applies.
        checkScripts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            public void onCheckedChanged(CompoundButton button, boolean enabled) {
                checkImages.setEnabled(enabled);
            
                boolean spinnerIsVisible = enabled && spinnerMode.getSelectedItemPosition() > 0;
                setVisibilityFor(spinnerIsVisible, spinnerFormat, ViewIds.formatRow);
            }});
        checkStyles = (CheckBox) findViewById(ViewIds.stylesCheck);
        checkVideos = (CheckBox) findViewById(ViewIds.videosCheck);
        checkSearchOnline =  (CheckBox) findViewById(ViewIds.searchOnlineCheck);

        // A restored state carries the id written by onSaveInstanceState; on a fresh start it is
        // null here and handleIntent may fill it from the intent.
        noteId = (bundle == null) ? null : (Long) bundle
                .getSerializable("_id");


        // Opened before handleIntent because it looks up ids and rows; after a pause onResume
        // reopens it.
        if (database == null) {
        	database = new LinkDatabase(this);
        	database.open();
        }
        
       // A failure while reading the intent is logged and the form stays as built, so the activity
       // still opens.
       try {
            Intent intent = getIntent();
            handleIntent(intent);
        } catch (Exception ex) {
            Log.e("OffLine", "Error processing intent data: "
                    + ex.toString(), ex);
        }
        // Filling the widgets from the intent or a stored row is not an edit, so the flag is reset
        // and only the confirm or download button sets it again.
        changed = false;
    }


	/**
	 * Decides where the form values come from, testing in order: a shared plain text, an export
	 * action or request code 4, request code 0 for a blank entry, and otherwise editing an
	 * existing id. A missing extras bundle gives request code -1, which falls into the last case.
	 */
	private void handleIntent(Intent intent) {
		if (intent == null)
			return;
		
		Bundle extras = intent.getExtras();
		int requestcode = (extras != null)? extras.getInt("requestcode"): -1;
		
		DownloadSettings2 settings = null;
		String category = null;
		if (Intent.ACTION_SEND.equals(intent.getAction())  && "text/plain".equals(intent.getType())){
			String link = intent.getStringExtra(Intent.EXTRA_TEXT);
			// With a shared link newNote is false, so checkLinkOnline skips the online test for
			// it.
			if (link != null)
				newNote = false;
			String title = null;
			if (link != null && link.indexOf("http") > 2){
			  int startIx = link.indexOf("http");
			  int endIx = startIx;
			  while (endIx < link.length() && !StringUtils.isWhitespaceOrHash(link.charAt(endIx))){
				  endIx ++;
			  }
			  title = link.substring(0, startIx-1);
			  link = link.substring(startIx, endIx);
	    	  titleEdit.setText(title);
    	    
			} else {
    	    title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
    	    titleEdit.setText(title);
			}
    	    
    	    // An address that is already stored turns this into an edit of that row; a negative
    	    // result from findLinkId leaves noteId null, so saving inserts a new row.
    	    noteId = null;
    	    int index = database.findLinkId(link);
    	    if (index >= 0)
    	       noteId = new Long(index);
    	    
    	    linkEdit.setText(link);
		} else if ("it.bridelin.offline.action.EXPORT".equals(intent.getAction()) || requestcode == 4){
			newNote = false;
    	    if (extras != null) {
       		  settings = new DownloadSettings2();
    	      String link = extras.getString("link");
    	      String options = extras.getString("options");
    	      String title = extras.getString("title");
    	      category = extras.getString("category");
       	    
    	      noteId = null;
    	      linkEdit.setText(link);
    	      titleEdit.setText(title);
    	      titleEdit.setText(title);
    	      
    	      if (category != null)
    	        categoryButton.setText(category);
    	      
              settings.parse(options);
    	    }
		} else if (requestcode == 0){
		  // A blank form: noteId is dropped and newNote stays true, so confirming runs the online
		  // link check.
		  noteId = null;	
		} else {
			newNote = false;
    	    // An id restored from saved state takes precedence. When extras exist but lack "_id",
    	    // getLong returns 0 and noteId becomes 0.
    	    if (noteId == null) {
    	        noteId = (extras != null) ? extras.getLong("_id")
    	                : null;
    	    }
		}

    	// settings stays null in every branch but export, so applySettings loads the defaults and,
    	// when an id is set, the stored row.
    	applySettings(settings, category);
    	
    	// Only entries without an id get this; existing ones keep the default focus.
    	if ((noteId == null) && (checkFrames != null)){
  	      Log.d("OffLine", "requestFocus");
  	      linkEdit.clearFocus();
  	      
  	    // move the focus away from the link field
  	    View v = findViewById(ViewIds.focusHolder);
  	    if (v != null){
		 	 v.setFocusableInTouchMode(true);
		 	 v.requestFocus();
		}
	    }
	}

	/**
	 * Copies download options into the widgets. With p null it starts from loadDefaultOptions and,
	 * when noteId is set, overwrites link, title, options and category from the stored row and
	 * starts a background cache summary. A non-null p, from an export, is shown as given with the
	 * passed category.
	 */
	private void applySettings(DownloadSettings2 p, String category) {
		if (p == null) {
			p = loadDefaultOptions();
			if (noteId != null) {
				Cursor note = database.queryLinkById(noteId);
				// startManagingCursor ties the cursor's lifetime to the activity, so it is not
				// closed here.
				startManagingCursor(note);
				linkEdit.setText(note.getString(
						note.getColumnIndexOrThrow("link")));
				titleEdit.setText(note.getString(
						note.getColumnIndexOrThrow("title")));
				p.parse(note.getString(
						note.getColumnIndexOrThrow("options")));
				category =  note.getString(
						note.getColumnIndexOrThrow("category"));
				
			    // The directory scan runs off the UI thread; any Throwable it raises is caught and
			    // only logged, so the form still opens.
			    new Thread() {
			    	@Override public void run(){
			    	   try {
			                computeCacheInfo();
			    	   } catch (Throwable t){
			    		   Log.e("OffLine", t.toString());
			    	   }
			
			    	}
			    }.start();
			}
		}


		// Each setting is bound to one fixed widget, and saveState reads the same widgets back
		// into the matching setters, so the two lists must stay paired one to one.
		checkImages.setChecked(p.isCheckEnabled());
		checkScripts.setChecked(p.isImages());
		checkStyles.setChecked(p.isFlashEnabled());		
		checkFrames.setChecked(p.isUpdateEnabled());
		checkSameDomain.setChecked(p.isJavascript());
		checkForms.setChecked(p.isCookieBlocking());
		checkVideos.setChecked(p.isExternalLinks());
		checkSearchOnline.setChecked(p.isAllowOthers());
		// Numbers become text to match spinner entries; a value that no entry equals leaves that
		// spinner unchanged.
		selectSpinnerValue(spinnerDepth, "" + p.getMaxPages());
		selectSpinnerValue(spinnerMode, "" + p.getDepth());
		selectSpinnerValue(spinnerLevel, "" + p.getMaxAssets());
		selectSpinnerValue(spinnerFormat, "" + p.getMaxImages());
		selectSpinnerValue(spinnerQuality, p.getUserAgent());
		// "..." stands for no category on the button; saveState turns it back into null.
		if (category != null)
		  categoryButton.setText(category);
		else 
	  	  categoryButton.setText("...");  
	  	    
		filterEdit.setText(p.getIncludeFilter());
		commentEdit.setText(p.getExcludeFilter());
		
        // Once the item has cached content the search-online option is locked: each toggle is
        // flipped straight back and a toast explains why. The listener is attached after
        // setChecked above, so loading the stored value does not trigger it.
        if (noteId != null && NetworkUtil.isCached(this, noteId, "")) {
            checkSearchOnline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton bt, boolean s) {
                    checkSearchOnline.setChecked(!checkSearchOnline.isChecked());
                    Toast.makeText(NoteEdit.this, StringIds.cachedOptionLocked,
                            Toast.LENGTH_LONG).show();
                }
            });
        }
	}

    /**
     * Sums the sizes of plain files directly inside the item's cache directory; subdirectories
     * count toward the file total but not the size. For 5,242,880 bytes, size becomes 5120 Kb,
     * which is above 1024, so it shows "5 Mb". Over 100000 Kb or more than 20000 entries appends
     * the clearing hint.
     */
    private void computeCacheInfo(){
        File cacheDir = NetworkUtil.getItemDir(this, noteId);
        File[] files = cacheDir.listFiles();
        long size = 0;
        for (int i = 0; i < files.length; i ++)
            if (!files[i].isDirectory())
                size += files[i].length();

        size /= 1024;
        String sizeInfo = (size > 1024) ? "" + (size/1024) + " Mb" : "" + size + " Kb";
        if (size > 100000 || files.length > 20000)
            sizeInfo += "\nClearing the Cache is recommended";
        
        final String info = "" + files.length + " files; " + sizeInfo;
        
        // This method runs on a worker thread, so the text view is updated through runOnUiThread.
        runOnUiThread(new Runnable(){

            public void run() {
                try {
                    cacheInfoView.setText(info);
                    cacheInfoView.setVisibility(View.VISIBLE);
                } catch (Throwable t){
                    Log.e("OffLine", t.toString());
                }

            }});
    }


	/**
	 * Returns true when the caller may finish at once. Only a new entry with no id, while a
	 * network is active, is tested: a progress dialog appears, the address is checked on a worker
	 * thread and false is returned; the worker then finishes the activity if the address exists,
	 * or shows a dialog whose answer reaches onResult.
	 */
	private boolean checkLinkOnline(final String link){
		if (newNote && NetworkUtil.hasActiveNetwork(this) && noteId == null){
            showProgress("Checking link...");
			new Thread(new Runnable(){

			public void run() {
				try {
					final boolean exists = NetworkUtil.urlExists(link);
					hideProgress();
					if (!exists){
						runOnUiThread(new Runnable(){
							public void run() {
								ActivityUtils.showDialog(NoteEdit.this, 
										getString(StringIds.linkCheckFailedTitle), getString(StringIds.linkCheckFailedMessage), ActivityUtils.DIALOG_RET_SEARCH_YES, ActivityUtils.DIALOG_RET_SEARCH_NO, null);
							    
							}});
					} else {
					    finish();
					}
				} catch (Exception ex){
					// On an exception only a log line is written and the activity stays open.
					Log.e("OffLine", "Error: " + ex);
				}
				
			}}).start();
			return false;
		} else
		   return true;
	}

	  /**
     * Load a list of categories
     * @param ctx
     * @param withNewItem should include "New..."
     */
    public static ArrayList loadCategories(Context ctx, boolean withNewItem){
        // Reads the semicolon-separated "categories" preference. The list starts with "..." for no
        // category, then each token not rejected by StringUtils.isBlank in stored order, then
        // "New..." when asked; "Work;;Home" with withNewItem true yields "...", "Work", "Home",
        // "New...", since StringTokenizer skips the empty token.
        SharedPreferences prefs = ctx.getSharedPreferences(OffLine.prefsName, Context.MODE_PRIVATE);
        String categories = prefs.getString("categories", null);
        ArrayList list = new ArrayList();
        list.add("...");
        if (categories != null){
          StringTokenizer stk = new StringTokenizer(categories, ";");
          while (stk.hasMoreTokens()){
            String category = stk.nextToken();
            if (!StringUtils.isBlank(category))
                list.add(category);
          }
        } 
        
        if (withNewItem)
            list.add("New...");
        
        Log.d("OffLine", "categorie NoteEdit: " + categories);
        return list;
    }

    
    /**
     * launch the Category picker
     */
    private void openCategoryPicker(){
    	// Request code 3 sends the picked value to onActivityResult, which writes it onto the
    	// category button.
    	Intent i = new Intent(NoteEdit.this, DialogCategory.class);
		i.putExtra("value", "");
		i.putExtra("title", "Select Category");
		startActivityForResult(i, 3);
    }

    /**
     * Starts from a fresh DownloadSettings2 and, only while the save-options preference is on,
     * parses the "saved_options" string over it, falling back to the fresh object's own
     * serialization when none is stored. A parse error is logged and the object is returned as far
     * as it got.
     */
    private DownloadSettings2 loadDefaultOptions() {
        DownloadSettings2 s = new DownloadSettings2();
        try {
            String def = s.serialize();
            boolean bl = FileUtils.getPrefBoolean(this,
                    getString(StringIds.saveOptionsPrefKey), false);
            if (bl) {
                String option = FileUtils.getPrefString(this,
                        "saved_options", def);
                s.parse(option);
            }
        } catch (Exception ex) {
            Log.e("OffLine", "ERROR getDefaultOptions: " + ex.toString());
        }
        return s;
    }
    
    /**
     * Reads the raw help page line by line without keeping line separators, so the page is joined
     * into one line. On a failure, the text read so far is followed by an error sentence instead
     * of an exception.
     */
    private StringBuilder loadHelpHtml(){
        InputStreamReader reader;
        int DEFAULT_BUFFER_SIZE = 1024;
        StringBuilder text = new StringBuilder();
        try { 
            reader = new InputStreamReader(getResources().openRawResource(AnimatorIds.helpPage));
            BufferedReader bufferedReader = new BufferedReader(reader, DEFAULT_BUFFER_SIZE);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                text.append(line);
            }
            bufferedReader.close();          
        } catch (Exception ex) { 
            ex.printStackTrace();  
            text.append("Failed loading help web page!");
        }
        return text;
    }

    /**
     * Shows the help page in a zoomable WebView inside a modal dialog with a Close button below
     * it.
     */
    protected void showHelpDialog(){
        final WebView webView = new WebView(this);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webView.loadData(loadHelpHtml().toString(), "text/html", "utf-8");
        
        // Create a modal dialog box
        final Dialog dialog = new Dialog(this) {
            // Any key other than D-pad left closes the dialog; every key is reported as handled,
            // so D-pad left is swallowed.
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT){
                   dismiss();
                }
                return true;
            }
        };

        dialog.setTitle("Help");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(3, 0, 3, 0);
        
        Display display = getWindowManager().getDefaultDisplay();
        int displayWidth = display.getWidth();
        int displayHeight = display.getHeight();
        
        // Width is seven eighths of the display width; height is three quarters of the display
        // height but no more than the display width. On a 480x800 screen: width 480/8*7 = 420,
        // height min(480, 800/4*3 = 600) = 480.
        LinearLayout.LayoutParams dialogParams = new LinearLayout.LayoutParams(
                displayWidth/8*7, Math.min(displayWidth, displayHeight/4*3));
        
        dialog.addContentView(layout, dialogParams);

        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the web view take the space left above the Close button.
        viewParams.weight = 1.0f;
        layout.addView(webView, viewParams);

        Button closeButton = new Button(this);
        closeButton.setText("Close");
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        
        layout.addView(closeButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        dialog.show();
    }


    /**
     * Creates a dialog only when none is held, so repeated calls reuse the first one and its text.
     * The message is used as the dialog title with "please wait" as its body; it is indeterminate
     * and cancelable.
     */
    public ProgressDialog showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, message,
                    "please wait", true, true);
        }
        return progressDialog;
    }

    /**
     * Does nothing when no dialog is held; otherwise dismisses it if showing and clears the field,
     * so the next showProgress builds a new one.
     */
    public void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

  
	/**
	 * Stores the options under "saved_options", the key loadDefaultOptions reads, only while the
	 * save-options preference is on; errors are logged, not thrown.
	 */
	private void saveDefaultOptions(String value) {
		try {
			boolean bl = FileUtils.getPrefBoolean(this,
					getString(StringIds.saveOptionsPrefKey), false);
			if (bl) {
		        SharedPreferences prefs = this.getSharedPreferences(OffLine.prefsName, Context.MODE_PRIVATE);
		        SharedPreferences.Editor editor = prefs.edit();
		        editor.putString("saved_options", value);
		        editor.commit();
			}
		} catch (Exception ex) {
			Log.e("OffLine", "ERROR saveDefaultOptions: " + ex.toString());
		}
	}

	/**
	 * Writes the form back, and does nothing unless changed is set. Builds settings from the
	 * widgets, saves them as defaults, then inserts a row when noteId is null and the link is not
	 * blank, or updates the existing row. For the download result it then starts the download if
	 * storage permission is granted and an id exists.
	 */
	private void saveState() {
        Log.d("OffLine", ">>saveState");
	    if (!changed)
	        return;
	    
		String link = linkEdit.getText().toString();
		String title = titleEdit.getText().toString();
		String category = (categoryButton.getText() != null)? categoryButton.getText().toString() : null;
		// "..." is the placeholder for no category and is stored as null.
		if (category != null && category.equals("..."))
		    category = null;
		
		DownloadSettings2 settings = new DownloadSettings2();
		settings.setCheckEnabled(checkImages.isChecked());
		settings.setImages(checkScripts.isChecked());
		settings.setFlashEnabled(checkStyles.isChecked());
		settings.setUpdateEnabled(checkFrames.isChecked());
		settings.setJavascript(checkSameDomain.isChecked());
		settings.setCookieBlocking(checkForms.isChecked());

		// Spinner texts are parsed back to numbers with parseIntSafe, reversing the "" + value
		// conversion in applySettings.
		settings.setMaxPages(DownloadSettings2.parseIntSafe(spinnerDepth
				.getSelectedItem().toString()));
		settings.setDepth(DownloadSettings2.parseIntSafe(spinnerMode.getSelectedItem().toString()));
		settings.setMaxAssets(DownloadSettings2.parseIntSafe(spinnerLevel.getSelectedItem()
				.toString()));
		settings.setMaxImages(DownloadSettings2.parseIntSafe(spinnerFormat
				.getSelectedItem().toString()));
		settings.setIncludeFilter(filterEdit.getText().toString());
		settings.setExcludeFilter(commentEdit.getText().toString());
		settings.setExternalLinks(checkVideos.isChecked());
		settings.setAllowOthers(checkSearchOnline.isChecked());
		settings.setUserAgent(spinnerQuality.getSelectedItem().toString());	

	    // Each save also becomes the default for the next new entry while the save-options
	    // preference is on.
	    saveDefaultOptions(settings.serialize());
        Long id = noteId;
        if (id == null){
            // A blank link on a new entry saves nothing; noteId stays null, which also stops the
            // download step below. Only a positive id from addLink is kept.
            if (!StringUtils.isBlank(link)) {
               long savedId = database.addLink(link, settings.serialize(), title, category);
               if (savedId > 0)
                   noteId = savedId;
            }
       } else {
            try {
                LinkDatabase n = database;
                if (n != null)
                    n.updateLinkFields(id, link, settings.serialize(), title, category);
            }  catch (Exception ex) {
                Log.e("OffLine", "ERROR saveState: " + ex.toString());
            }

        } 
   
	    if (resultCode == RESULT_OK_AND_DOWNLOAD){
	       try {     	            
	        	Log.d("OffLine", "RESULT_OK_AND_DOWNLOAD");
	            if (!FileUtils.hasStoragePermission(this)){
	                Toast.makeText(this, StringIds.storageUnavailable, Toast.LENGTH_SHORT).show();
	                return;
	            } else if (noteId == null){
	            	return;
	            }
	            // When OffLine.isActive is set, the download starts in-process through the shared
	            // download manager and UI handler; otherwise NotificationService is started with
	            // the id.
	            if (OffLine.isActive) {
		        	 Log.d("OffLine", "OffLine.isActive");
	                 SiteItem site = new SiteItem(noteId, link, settings);
	                 OffLine.getDownloadManager().start(this, OffLine.activeUiHandler, site);
        	    } else {
        	    	Log.d("OffLine", "Start Service...");
	                Intent intent = new Intent(this, NotificationService.class);
	                intent.putExtra("_id", noteId);
	                startService(intent);                
	            }
	        } catch (Exception e){
	           // Any failure while starting the download is shown as a short toast.
	           showError(this, e);
	        }
        }
    }


	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    Log.d("OffLine", ">>onSaveInstanceState");
	    super.onSaveInstanceState(outState);
	    // database is null here if onPause already ran, and saveState would then fail on the
	    // database; the id is written after saving so a freshly inserted id is kept.
	    if (database != null)
	        saveState();
	    outState.putSerializable("_id", noteId);
	}

	@Override
	protected void onPause() {
	    // saveState must run while the database is still open; afterwards the field is nulled so a
	    // following onSaveInstanceState skips saving and onResume reopens it.
	    super.onPause();
	    saveState();
	    database.close();
	    database = null;
	    if (lifecycleHelper != null){
	        lifecycleHelper.onPause();
	    }
	}

	   @Override
	    protected void onResume() {
	        // Reopens the database closed by onPause and creates the lifecycle helper once, then
	        // forwards resume to it.
	        super.onResume();
	        if (database == null){
	            database = new LinkDatabase(this);
	            database.open();
	        }

	        if (lifecycleHelper == null){
	            lifecycleHelper = new ProUpgradeHelper(this);
	        }
	        lifecycleHelper.onResume();

	    }
	    
	    @Override
	    protected void onDestroy() {
	    	// Detaches the helper and closes the database only if onPause left it open.
	    	if (lifecycleHelper != null)
	    		lifecycleHelper.detach();
	        if (database != null && database.isOpen()){
	            database.close();
	        }
	    	super.onDestroy();
	    }
 


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    // Android calls this instead of recreating the activity only for configuration changes the
	    // manifest declares as handled; the new configuration goes to
	    // ActivityUtils.applyConfiguration.
	    super.onConfigurationChanged(newConfig);
	    ActivityUtils.applyConfiguration(this, newConfig);
	}

	/**
	 * Mandatory ResultListener interface
	 */
	@Override
	public void onResult(int requestCode, Long id, String param) {
		// DIALOG_RET_SEARCH_YES opens a web search for the typed link instead of saving; changed is
		// cleared so the pause that follows does not store it.
		if (requestCode == ActivityUtils.DIALOG_RET_SEARCH_YES) {
			// The search result comes back with request code 4, whose branch in onActivityResult
			// puts the chosen link into the link field.
			String link = linkEdit.getText().toString();
			changed = false; // Not modified really (we pick a new
								// activity here)
			Log.d("OffLine", "Online!");
			Intent ii = new Intent(NoteEdit.this, OfflineClasses.getViewLinkContainerClass());
			ii.putExtra("online_link", "https://www.google.com/search?q="
					+ Uri.encode(link));
			ii.putExtra("title", getString(StringIds.onlineSearchTitle));
			ii.setAction("OFFLINE_ACTION_VIEW_SEARCH");
			startActivityForResult(ii, 4);
		} else if (requestCode == ActivityUtils.DIALOG_RET_SEARCH_NO) {
			// Declining the search closes the activity; changed is still set from the button, so
			// the following onPause saves the unchecked link.
			finish();
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled sub-activity changes nothing. With a null data intent the target field gets
		// "...", which for the category button reads as no category.
		if (resultCode == RESULT_CANCELED)
			return;


		else if (requestCode == 3) { // Category selected
			String title = (data != null)? data.getStringExtra("value") : "...";
			
			Log.d("OffLine", "select category: " + title);
			categoryButton.setText(title);
		} else if (requestCode == 4) { // Browser selection
		    String link = (data != null) ? data.getStringExtra("value") : "...";
			
			Log.d("OffLine", "Selected link: " + link);
			linkEdit.setText(link);
		}
	}

	/**
	 * A LocalizedException builds its message with the given context; any other exception shows
	 * its getMessage text after "ERROR:".
	 */
	public void showError(Context ctx, Exception ex){
        String msg = ex.getMessage();
        if (ex instanceof LocalizedException)
            msg = ((LocalizedException)ex).buildMessage(ctx);

        Toast.makeText(ctx, "ERROR:" + msg, Toast.LENGTH_SHORT).show();

    }
}
