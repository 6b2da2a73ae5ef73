/*
 * Serves three roles, chosen in onCreate from the intent action. With EXPORT_ALL it asks for
 * confirmation, then sends every stored link as text, together with the local root folder, in an
 * IMPORT_ALL intent. With IMPORT_ALL it writes the received links into LinkDatabase at once and
 * shows the outcome. Any other intent makes it a one-line text editor whose text returns under
 * extraValue. DialogCategory uses that editor, and so does PrefActivity with extraCustom set to
 * extraRootFolder to pick the data folder. The editText and button fields are set during onCreate
 * and used later by the click handlers.
 */
package it.bridelin.offline.common.util;

import app.download.LayoutIds;
import app.download.StringIds;
import app.download.ViewIds;

import offline.cache.LinkDatabase;

import offline.net.ActivityUtils;
import offline.net.FileUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import it.bridelin.offline.common.list.OffLine;

import java.io.File;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class DialogText extends Activity {

	/**
	 * Intent extra keys shared with the calling activities. extraRootFolder is also the value
	 * that, placed under extraCustom, turns on the storage-folder button.
	 */
	public static String extraValue = "value";
	public static String extraTitle = "title";
    public static String extraCustom = "custom";

    public static String extraRootFolder = "root_folder";


    private EditText editText;

    private Button button;




    /**
     * Callers read the text under "value" in onActivityResult; an empty field comes back as ""
     * with RESULT_OK, not as a cancel.
     */
    private void returnText() {
		Intent resData = new Intent();
		resData.putExtra(extraValue, editText.getText().toString());
		setResult(RESULT_OK,resData);
		finish();
	}

    /**
     * Dumps every link ordered by _id and hands the text to whatever activity handles IMPORT_ALL
     * with type text/plain. If none can, startActivity throws and the error is shown in a message
     * instead. The sender's root folder travels along, and importLinkList on the receiving side
     * compares it with its own.
     */
    private void sendImportIntent() {
        try {
            LinkDatabase db = new LinkDatabase(this);
            db.open();
            String text = db.listLinksAsText("_id");
            db.close();
            Intent resData = new Intent("it.bridelin.offline.action.IMPORT_ALL");
            resData.setType("text/plain");
            resData.addCategory(Intent.CATEGORY_DEFAULT);
            resData.putExtra("link", text);
            resData.putExtra(extraRootFolder, FileUtils.getRootDir(DialogText.this));
            startActivity(resData);
        } catch (Exception e) {
            Log.e("OffLine", "Export Pro error: " + e.toString());
            ActivityUtils.showMessage(DialogText.this, "No Offline Pro", "Error importing links: " + e.toString());
        }
    }

    /**
     * Expects one record per line in the format LinkDatabase.parseRecord reads, with numeric _id
     * and sortnumber. A row that fails to parse or insert is logged and skipped, and the import
     * continues with the next line. Returns the message that setupImportView displays.
     */
    private String importLinkList(Intent intent) {
        String res = "";
        LinkDatabase db = null;
        try {
            db= new LinkDatabase(this);
            db.open();
            Bundle extras = intent.getExtras();
            String text = extras.getString("link");
            String rootFolder = extras.getString(extraRootFolder);
            StringTokenizer st = new StringTokenizer(text, "\n");
            while (st.hasMoreTokens()) {
                TreeMap<String, String> link = LinkDatabase.parseRecord(st.nextToken());
                String linkText =link.get("link");
                String linkId = link.get("_id");
                String sortNumber = link.get("sortnumber");
                try {
                    db.insertLink(Integer.parseInt(linkId), linkText, link.get("options"), link.get("title"), link.get("category"), Integer.parseInt(sortNumber));
                } catch (Exception e) {
                    Log.e("OffLine", "error importing row: " + linkId + ":" + e.toString());
                }
            }

            res = getString(StringIds.link_list_import_ok);
            //check root folder
            String localRoot = FileUtils.getRootDir(DialogText.this);
            if (localRoot==null || !localRoot.equals(rootFolder)
                    ) {
                if (rootFolder.contains("/it.bridelin.offline/") || !FileUtils.setRootDir(DialogText.this, rootFolder)) {
                    res = getString(StringIds.root_set_error, rootFolder, rootFolder, localRoot);
                }

            }

        } catch (Exception e) {

            // Any failure ends here with the error as the message, including a missing "link"
            // extra (StringTokenizer rejects null). A missing root extra fails only after the
            // links have been inserted. The finally block closes the database either way.
            Log.e("OffLine", "Export Pro error: " + e.toString());
            res = "Error importing link list: " + e.toString();
        } finally {
            if (db != null)
                db.close();
        }
        return res;
    }


    /**
     * The button label carries the state. Its last character is parsed as a 1-based index into
     * getExternalFilesDirs and clamped to the array length, so only single-digit indexes fit. With
     * two dirs, clicks fill editText with dir 1, then dir 2, then the public Download folder, each
     * with FileUtils.rootFolderName appended.
     */
    private void setupExternalStorageButton () {
        button.setText("External 1");
        button.setVisibility(View.VISIBLE);
        // each click moves to the next external files dir, then to the Download folder
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String text = button.getText().toString();
                    Log.d("OffLine", "  getExternalFilesDirs...");
                    File[] files = getExternalFilesDirs(null);
                    Log.d("OffLine", "  getExternalFilesDirs size: " + files.length);
                    int prog = 0;
                    try {
                        // With an empty array the clamp gives 0 and files[-1] throws, so every
                        // click falls back to Downloads.
                        prog = Integer.parseInt(text.substring(text.length() - 1, text.length()));
                        Log.d("OffLine", "  progress:" + prog);
                        Log.d("OffLine", "  files size:" + files.length);
                        if (prog > files.length) {
                            prog = files.length;
                        }
                        File newFolder = new File(files[prog - 1], FileUtils.rootFolderName);
                        editText.setText(newFolder.getAbsolutePath());

                    } catch (Exception e) {
                        // Reached from the "Download folder" label, whose last character "r" fails
                        // to parse. prog is reset so the label returns to "External 1".
                        Log.e("OffLine", " Errore prog: " + e);

                        File newFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        newFolder = new File(newFolder, FileUtils.rootFolderName);
                        Log.d("OffLine", "Download folder " + newFolder.getAbsolutePath());
                        editText.setText(newFolder.getAbsolutePath());
                        prog = 0;

                    }
                    // Past the last dir the label switches to "Download folder", and the next
                    // click lands in the catch above.
                    prog = prog + 1;
                    if (prog > files.length)
                        button.setText("Download folder");
                    else
                        button.setText("External " + prog);
                } catch (Throwable e) {
                    Log.e("OffLine", "  progress:" + e);
                }


            }

        });

    }



    /**
     * Hides the text field and folder button and shows the export explanation. OK sends the links
     * and closes without setting a result; Cancel just closes.
     */
    private void setupExportView (Intent intent) {

        setTitle(StringIds.menu_link_list_exportpro);
        editText = (EditText) findViewById(ViewIds.tvValue);
        editText.setVisibility(View.GONE);
        TextView tv = (TextView) findViewById(ViewIds.tvText);
        tv.setText(StringIds.dialogtext_export);
        tv.setVisibility(View.VISIBLE);

        Button btOk = (Button) findViewById(ViewIds.bt_ok);

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendImportIntent();
                finish();

            }
        });

        Button btCancel = (Button) findViewById(ViewIds.bt_cancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        button = (Button) findViewById(ViewIds.bt_ext_folder);
        button.setVisibility(View.GONE);



    }


    private void setupImportView (Intent intent) {

        // The import runs on the UI thread before any view is configured, and its message becomes
        // the displayed text. Only OK stays visible, and it closes without setting a result.
        String res=importLinkList(intent);
        setTitle(StringIds.menu_link_list_exportpro);
        editText = (EditText) findViewById(ViewIds.tvValue);
        editText.setVisibility(View.GONE);
        TextView tv = (TextView) findViewById(ViewIds.tvText);
        tv.setText(res);
        tv.setVisibility(View.VISIBLE);

        Button btOk = (Button) findViewById(ViewIds.bt_ok);

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        Button btCancel = (Button) findViewById(ViewIds.bt_cancel);
        btCancel.setVisibility(View.GONE);
        button = (Button) findViewById(ViewIds.bt_ext_folder);
        button.setVisibility(View.GONE);

        // Sends a refresh message through ActivityUtils to the handler held in
        // OffLine.activeUiHandler; when it is null, nothing is notified.
        if(OffLine.activeUiHandler!=null){
            ActivityUtils.sendRefreshMessage(OffLine.activeUiHandler);
        }





    }

	@Override
	public void onBackPressed() {
        super.onBackPressed();

	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

        Intent intent = getIntent();

        setContentView(LayoutIds.edittext);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);


        // The action alone decides the mode; a null action falls through to the text-editor
        // branch.
        if ("it.bridelin.offline.action.EXPORT_ALL".equals(intent.getAction())) {
            Log.d("OffLine", "Export all: ");
            setupExportView(intent);


        } else  if ("it.bridelin.offline.action.IMPORT_ALL".equals(intent.getAction())) {
			 Log.d("OffLine", "Import all: ");
            setupImportView(intent);

        }else {


            // Title and initial text are optional; a missing extras bundle throws inside each try
            // and leaves the default.
            try {
                Bundle extras = intent.getExtras();
                String title = extras.getString(extraTitle);
                if (title.length() > 0) setTitle(title);
            } catch (Exception e) {
            }
            ;
            try {
                editText = (EditText) findViewById(ViewIds.tvValue);
                editText.setText(getIntent().getExtras().getString(extraValue));
            } catch (Exception e) {
            }
            ;

            Button btOk = (Button) findViewById(ViewIds.bt_ok);

            btOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnText();

                }
            });

            Button btCancel = (Button) findViewById(ViewIds.bt_cancel);
            btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();

                }
            });

            button = (Button) findViewById(ViewIds.bt_ext_folder);

            // The folder button is shown only when extraCustom equals extraRootFolder. If the
            // extras are missing, the exception is swallowed and the button keeps the visibility
            // the layout gives it.
            try {
                String custom = getIntent().getExtras().getString(extraCustom);
                if (custom != null && custom.equals(extraRootFolder)) {
                    setupExternalStorageButton();
                } else {
                    button.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }
        }
	}
}
