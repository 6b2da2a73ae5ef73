/*
 * Preference screen for the app, with buttons to back up and restore the link list. Backup writes
 * every link, ordered by sortnumber, to a timestamped .bk file. Restore opens AndroidExplorer on
 * the backup folder and passes the chosen file to importLinks, which merges records into
 * LinkDatabase by _id and rebuilds the stored category string. Clicking the data-folder preference
 * opens DialogText in folder mode instead, and onActivityResult saves its result. Request code 2
 * carries restore paths and code 3 carries the root folder.
 */
package it.bridelin.offline.common.util;

import app.download.LayoutIds;
import app.download.StringIds;
import app.download.ViewIds;
import app.download.XmlIds;

import offline.cache.LinkDatabase;

import offline.net.ActivityUtils;
import offline.net.FileUtils;
import offline.net.LocalizedException;
import offline.net.StringUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import it.bridelin.offline.common.list.AndroidExplorer;
import it.bridelin.offline.common.list.OffLine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

public class PrefActivity extends PreferenceActivity {

    /**
     * The data-folder preference, set in onCreate only when external files dirs exist; it stays
     * null otherwise.
     */
    protected Preference prefRoot;

    /**
     * The file name is "BK_" plus StringUtils.formatTimestamp of now plus ".bk"; the suffix
     * matches the filter Restore passes to AndroidExplorer. A LocalizedException, such as one from
     * getBackupDir, is shown as a toast with its localized message.
     */
    private void createBackup() {

        try {
            File backupDir = FileUtils.getBackupDir(this);
            String backupName = "BK_" + StringUtils.formatTimestamp(new Date()) + ".bk";
            File backupFile = new File(backupDir, backupName);
            LinkDatabase db = new LinkDatabase(this);
            db.open();
            String content = db.listLinksAsText("sortnumber");
            db.close();
            FileUtils.writeText(backupFile, content);
            ActivityUtils.showMessage(this, "Link list backup", getString(StringIds.error_export_db, backupFile.toString()));
        } catch (LocalizedException e) {
            Toast.makeText(PrefActivity.this, e.buildMessage(PrefActivity.this), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the backup text format, one record per line as parsed by LinkDatabase.parseRecord.
     * Records are applied in ascending numeric _id order, and each one needs an integer _id or
     * NumberFormatException leaves this method. An id already present is updated in place and
     * keeps its sort number; a new id is inserted. Afterwards the categories preference is
     * replaced by the distinct non-blank categories found in the text.
     */
    public static void importLinks(Context con, String text) {
        LinkDatabase db = new LinkDatabase(con);
        db.open();
        //recreating categories
        TreeSet<String> catTree = new TreeSet<String>();
        StringTokenizer st = new StringTokenizer(text, "\n");
        ArrayList<TreeMap<String, String>> links = new ArrayList<TreeMap<String, String>>();
        while (st.hasMoreTokens()) {
            String link = st.nextToken();
            TreeMap<String, String> linkMap = LinkDatabase.parseRecord(link);
            links.add(linkMap);
            String cat = linkMap.get("category");
            if (StringUtils.isBlank(cat) == false) {
                catTree.add(cat);
            }
        }
        // Comparing as Integer puts id 10 after 9, which a string comparison would reverse.
        Collections.sort(links, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                TreeMap<String, String> t0 = (TreeMap<String, String>) o1;
                TreeMap<String, String> t1 = (TreeMap<String, String>) o2;
                String index0 = t0.get("_id");
                String index1 = t1.get("_id");
                return new Integer(index0).compareTo(new Integer(index1));
            }
        }
     );
        Iterator<TreeMap<String, String>> it = links.iterator();
        while (it.hasNext()) {
            TreeMap<String, String> linkMap = it.next();
            String url = linkMap.get("link");
            int id = Integer.parseInt(linkMap.get("_id"));
            // The cursor is used only for its row count and is closed before the write.
            Cursor c = db.queryLinkById(id);
            boolean exists = c != null && c.getCount() > 0;
            if (c != null) {
                c.close();
            }
            if (exists) {
                Log.d("OffLine", "update " + url);
                db.updateLinkFields(id, url, linkMap.get("options"), linkMap.get("title"), linkMap.get("category"));
            } else {
                Log.d("OffLine", "create " + url);
                // A record without a parsable sortnumber gets 100 times its id, e.g. id 7 becomes
                // 700.
                int sortNumber = 0;
                try {
                    sortNumber = Integer.parseInt(linkMap.get("sortnumber"));
                } catch (Exception e) {
                    sortNumber = 100 * id;
                    Log.d("OffLine", "no sort number.. set to " + sortNumber);
                }
                db.insertLink(id, url, linkMap.get("options"), linkMap.get("title"), linkMap.get("category"), sortNumber);

            }
        }

        db.close();

        Iterator<String> iterator = catTree.iterator();
        // Categories not present in the text are dropped; an empty text stores just ";".
        String treeCat = ";";
        while (iterator.hasNext()) {
            treeCat = treeCat + iterator.next() + ";";

        }

        // Same preferences file and key that DialogCategory reads and rewrites.
        SharedPreferences appData = con.getSharedPreferences(OffLine.prefsName, MODE_PRIVATE);

        SharedPreferences.Editor appDataEditor = appData.edit();
        appDataEditor.putString("categories", treeCat);
        appDataEditor.commit();
    }

    /**
     * A nonexistent path only shows error_no_restore_db; otherwise importLinks merges the file's
     * text before the success toast.
     */
    private void restoreFromFile(String path) {
        File restoreFile = new File(path);
        if (restoreFile.exists()) {
            String text = FileUtils.readFileText(restoreFile);
            importLinks(this, text);
            Toast.makeText(PrefActivity.this, StringIds.error_import_db_ok, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(PrefActivity.this, StringIds.error_no_restore_db, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // resultCode is not checked. A child that finishes without setting a result returns a null
        // intent, which the null checks skip. Code 2 takes the backup path returned under "value".
        // Code 3 takes the folder typed in DialogText and stores it under key_data_dir before
        // calling FileUtils.setEnabled(true).
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {

            case (2):

                if (intent != null) {
                    restoreFromFile(intent.getStringExtra("value"));
                }
                break;
            case (3):


                if (intent != null) {
                    String root = intent.getStringExtra("value");
                    Log.d("OffLine", "Store root value : " + root);
                    FileUtils.putPrefString(PrefActivity.this, getString(StringIds.key_data_dir), root);
                    FileUtils.setEnabled(true);
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("OffLine", "onCreate PrefActivity");
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.preference);

        Button btBackup = (Button) findViewById(ViewIds.bt_backup);

        btBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("OffLine", "Backup");
                PrefActivity.this.createBackup();
            }
        });

        Button btRestore = (Button) findViewById(ViewIds.bt_restore);
        btRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the file picker rooted at the backup folder and showing .bk files; the
                // chosen path arrives as request code 2. A LocalizedException from getBackupDir
                // becomes a toast, and the picker is not opened.
                try {
                    Log.d("OffLine", "Restore");
                    Intent chooseFile = new Intent(PrefActivity.this, AndroidExplorer.class);
                    chooseFile.putExtra("root", FileUtils.getBackupDir(PrefActivity.this).toString());
                    chooseFile.putExtra("filter", ".bk");
                    startActivityForResult(chooseFile, 2);

                } catch (LocalizedException e) {
                    String mex = e.buildMessage(PrefActivity.this);
                    Toast.makeText(PrefActivity.this, mex, Toast.LENGTH_LONG).show();
                }
            }
        });

        try {
            // The value read is discarded; only when reading the flag throws is it rewritten as
            // "N".
            FileUtils.getPrefString(this, getString(StringIds.key_recreate_categories), "N");
        } catch (Exception e1) {
            FileUtils.putPrefString(this, getString(StringIds.key_recreate_categories), "N");
        }

        // The mode and name must be set before addPreferencesFromResource so that the inflated
        // preferences read and write OffLine.prefsName, the same file that holds the categories.
        getPreferenceManager().setSharedPreferencesMode(MODE_PRIVATE);
        getPreferenceManager().setSharedPreferencesName(OffLine.prefsName);
        addPreferencesFromResource(XmlIds.preference);

        try {

            // The folder preference is hooked only when getExternalFilesDirs returns at least one
            // entry; an exception here is logged and leaves the screen without the hook.
            File[] files = getExternalFilesDirs(null);
            if (files != null && files.length > 0) {
                Log.d("OffLine", "external files dir >0");
                prefRoot = (Preference) getPreferenceManager().findPreference(getString(StringIds.key_data_dir));
                if (prefRoot != null) {
                    Log.d("OffLine", "prefRoot != null");
                    prefRoot.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Requires the preference to be a DialogPreference. It closes that
                            // preference's own dialog and opens DialogText, prefilled with the
                            // current folder and set to folder mode through extraCustom so the
                            // storage button appears. The result comes back as code 3.
                            Log.d("OffLine", "start intent dialogRoot");
                            ((DialogPreference) preference).getDialog().dismiss();
                            Intent i = new Intent(PrefActivity.this, DialogText.class);
                            i.putExtra(DialogText.extraValue, FileUtils.getPrefString(PrefActivity.this, getString(StringIds.key_data_dir), ""));

                            i.putExtra(DialogText.extraTitle, getString(StringIds.dialog_root_title));
                            i.putExtra(DialogText.extraCustom, DialogText.extraRootFolder);

                            startActivityForResult(i, 3);

                            return true;
                        }
                    });

                    prefRoot.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Accepts every value as is and only logs it.
                            Log.d("OffLine", "onPreferenceChange: " + newValue);
                            return true;
                        }
                    });

                }
            }
        } catch (Exception e) {
            Log.e("OffLine", "Error in PreferenceActivity" + e);

        }

    }

}
