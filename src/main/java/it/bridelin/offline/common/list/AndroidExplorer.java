/*
 * Lets the user browse the file system from the folder given in the "root" extra and pick a file,
 * returning its path in the "value" extra with RESULT_OK. listDirectory rebuilds two parallel
 * lists, display names and full paths, and the click and context menu handlers rely on their
 * shared indexes. An optional "filter" extra keeps only files whose names contain that text, while
 * folders always show. Files can also be deleted after a confirmation dialog, whose answer arrives
 * through onResult and triggers a relisting of the current folder.
 */
package it.bridelin.offline.common.list;

import app.download.DimenIds;
import app.download.StringIds;
import app.download.ViewIds;

import offline.net.ActivityUtils;
import offline.net.ResultListener;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

public class AndroidExplorer extends ListActivity implements ResultListener {
    /**
     * Display names and full paths are kept in the same order, so a row's list position is its
     * index in both.
     */
    private ArrayList names = null;
    private ArrayList paths = null;
    /**
     * Offered as the first entry in every listing except its own; it stays "/" even when the
     * intent gives another start folder.
     */
    private String rootPath = "/";
    private String fileFilter = null;
    private TextView locationView;
    private String currentPath;

    /**
     * A null path relists currentPath, as happens after a delete. Example: listing /sdcard/a gives
     * "/" and "../" (with path /sdcard), then the sorted entries, with folder names ending in "/".
     */
    private void listDirectory(String path) {
        if (path != null) {
            this.currentPath = path;
        } else {
            path = this.currentPath;
        }
        Log.d("OffLine", "Explorer root: " + rootPath);
        locationView.setText("Location: " + path);
        names = new ArrayList();
        paths = new ArrayList();
        File f = new File(path);
        File[] files = listFiles(f);
        if (!path.equals(rootPath)) {
            names.add(rootPath);
            paths.add(rootPath);
            names.add("../");
            paths.add(f.getParent());
        }
        // listFiles returns null when the path is not a readable folder, which leaves only the
        // navigation entries.
        if (files != null) {
            // Sorts by abstract path name, so folders and files are mixed together.
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                paths.add(file.getPath());
                if (!file.isDirectory()) {
                    names.add(file.getName());
                } else {
                    names.add(file.getName() + "/");
                }
            }
        }
        ExplorerAdapter dirs = new ExplorerAdapter(this, DimenIds.explorerRow, names);
        setListAdapter(dirs);
    }

    /**
     * Hidden and unreadable entries are always left out. With a filter, folders stay so the user
     * can still navigate, and files need the filter text in their name; for example, ".gpx" keeps
     * track.gpx but drops notes.txt.
     */
    private File[] listFiles(File f) {
        return f.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isHidden()) {
                    return false;
                }
                if (!file.canRead()) {
                    return false;
                }
                if (fileFilter != null) {
                    if (file.isDirectory()) {
                        return true;
                    }
                    if (file.getName().contains(fileFilter)) {
                        return true;
                    }
                } else {
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onResult(int requestCode, Long position, String value) {
        switch (requestCode) {
            case ActivityUtils.DIALOG_RET_DELETE_FILE: {
                String path = (String) paths.get(position.intValue());
                File f = new File(path);
                if (f.isFile()) {
                    Log.d("OffLine", "Delete file: " + path);
                    f.delete();
                    listDirectory(null);
                }
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item 1 returns the file, as a plain click does. Item 2 asks for confirmation and passes
        // the position along so onResult can find the path.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        File file = new File((String) paths.get(info.position));
        switch (item.getItemId()) {
            case 1: {
                Intent i = new Intent();
                i.putExtra("value", file.toString());
                setResult(RESULT_OK, i);
                finish();
                break;
            }
            case 2: {
                String fileName = file.getName();
                ActivityUtils.showDialog(this, "Delete file", getString(StringIds.deleteFileConfirm, fileName), ActivityUtils.DIALOG_RET_DELETE_FILE, ActivityUtils.DIALOG_RET_DISMISS, new Long(info.position));
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(DimenIds.explorer);

        locationView = (TextView) findViewById(ViewIds.pathLabel);
        String selectedPath = rootPath;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("root") != null) {
                selectedPath = extras.getString("root");
            }
            fileFilter = extras.getString("filter");
        }
        Log.d("OffLine", "Explorer root: " + selectedPath);
        listDirectory(selectedPath);

        registerForContextMenu(getListView());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        File file = new File((String) paths.get(info.position));
        // Folders get no menu entries, so select and delete apply only to files.
        if (file.isFile()) {
            menu.add(0, 1, 0, StringIds.menuSelect);
            menu.add(0, 2, 0, StringIds.menuDelete);
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        File f = new File((String) paths.get(position));
        if (f.isDirectory()) {
            if (f.canRead()) {
                listDirectory((String) paths.get(position));
            } else {
                new AlertDialog.Builder(this).setTitle("[" + f.getName() + "] folder can't be read!").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
            }
        } else {
            Intent i = new Intent();
            i.putExtra("value", f.toString());
            setResult(RESULT_OK, i);
            finish();
        }
    }

    /**
     * Puts the display name at each position into the row's rowText view, reusing convertView when
     * one is given.
     */
    public class ExplorerAdapter extends ArrayAdapter {
        public ExplorerAdapter(Context context, int textViewResourceId, ArrayList objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(DimenIds.explorerRow, null);
            }
            String text = (String) items.get(position);
            if (text != null) {
                TextView name = (TextView) v.findViewById(ViewIds.rowText);
                if (name != null) {
                    name.setText(text);
                }
            }
            return v;
        }

        private Context context;
        private ArrayList items;
    }
}
