/*
 * Builds launcher shortcut results that start the class given by OfflineClasses. The activity
 * lists stored links; tapping one hides the list and shows the link's URL and a name field
 * prefilled with its title, and saving returns a shortcut carrying that link's id. The
 * download-all button instead returns a shortcut whose extra is "download-all". Both results use
 * the EXTRA_SHORTCUT_* intent extras. The database opened in onCreate serves the list and item
 * lookups until onDestroy.
 */
package it.bridelin.offline.common.list;

import app.download.DimenIds;
import app.download.DrawableIds;
import app.download.OfflineClasses;
import app.download.StringIds;
import app.download.ViewIds;

import offline.cache.LinkDatabase;

import offline.net.StringUtils;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

public class ShortCutActivity extends ListActivity {

    private Button cancelButton = null;
    private Button saveButton = null;
    private Button downloadAllButton = null;
    private EditText nameInput = null;
    private TextView linkView = null;
    /**
     * Id of the link picked in the list; it stays 0 until an item is clicked.
     */
    private long selectedId = 0;
    LinkDatabase database = null;

    /**
     * Shows the row's title, or the link when the title is blank; this bindView replaces the
     * from/to column mapping.
     */
    private class LinkCursorAdapter extends SimpleCursorAdapter {
        public LinkCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView title = (TextView) view.findViewById(ViewIds.linkText);
            String link = cursor.getString(cursor.getColumnIndex("link"));
            String nome = cursor.getString(cursor.getColumnIndex("title"));
            if (!StringUtils.isBlank(nome)) {
                title.setText(nome);
            } else {
                title.setText(link);
            }
        }
    }

    private void loadLinks() {
        Cursor c = database.queryLinks(null, null);

        // startManagingCursor ties the cursor to the activity lifecycle, so it is not closed here.
        startManagingCursor(c);

        String[] from = new String[]{"link"};
        int[] to = new int[]{ViewIds.linkText};

        SimpleCursorAdapter linkCursorAdapter = new
                LinkCursorAdapter(this, DimenIds.linkRow, c, from, to);
        setListAdapter(linkCursorAdapter);

    }

    /**
     * Only sets the result intent; the save button calls finish afterwards.
     */
    private void buildLinkShortcut(String name) {
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClassName(this, OfflineClasses.getOfflineClass().getName());
        // The id is stored as a string, so id 12 becomes "12".
        shortcutIntent.putExtra("it.bridelin.offline.shortcut", "" + selectedId);

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, DrawableIds.shortcutIcon);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        setResult(RESULT_OK, intent);
    }

    /**
     * Same shortcut shape, with a fixed name and its own icon; the extra holds "download-all"
     * instead of an id.
     */
    private void buildDownloadAllShortcut() {
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClassName(this, OfflineClasses.getOfflineClass().getName());
        shortcutIntent.putExtra("it.bridelin.offline.shortcut", "download-all");

        String name = "Download All";
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);

        Intent.ShortcutIconResource iconResource =
                Intent.ShortcutIconResource.fromContext(this, DrawableIds.downloadAllIcon);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        setResult(RESULT_OK, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(DimenIds.shortcut);
        
        database = new LinkDatabase(this);
        database.open();

        saveButton = (Button) findViewById(ViewIds.saveButton);
        saveButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // A blank or missing name only shows a toast and keeps the activity open.
                        if (nameInput != null &&
                                nameInput.getText() != null &&
                                !StringUtils.isBlank(nameInput.getText().toString())) {
                            String name = nameInput.getText().toString();
                            buildLinkShortcut(name);
                            finish();
                        } else {
                            Toast.makeText(ShortCutActivity.this, StringIds.emptyNameError, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        // Save and the comment line stay hidden until a link is picked in onListItemClick.
        saveButton.setVisibility(View.GONE);

        downloadAllButton = (Button) findViewById(ViewIds.downloadAllButton);
        downloadAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buildDownloadAllShortcut();
                finish();
            }
        });

        cancelButton = (Button) findViewById(ViewIds.cancelButton);
        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                });

        nameInput = (EditText) findViewById(ViewIds.nameInput);
        View commentLine = findViewById(ViewIds.commentLine);
        commentLine.setVisibility(View.GONE);

        linkView = (TextView) findViewById(ViewIds.selectedLink);

        loadLinks();
    }

    @Override
    protected void onDestroy() {
        Log.d("OffLine", "Destroy shortcut");
        try {
            database.close();
            super.onDestroy();
        } catch (Throwable t) {
            Log.e("OffLine", t.toString());
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        final View commentLine = findViewById(ViewIds.commentLine);
        commentLine.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
        this.getListView().setVisibility(View.GONE);

        downloadAllButton.setVisibility(View.GONE);

        try {
            Cursor c = database.queryLinkById(id);

            // A blank title falls back to the link URL. Any exception is only logged, leaving the
            // earlier name and selectedId in place.
            String title = c.getString(c.getColumnIndexOrThrow("title"));
            if (StringUtils.isBlank(title)) {
                title = c.getString(c.getColumnIndexOrThrow("link"));
            }
            String link = c.getString(c.getColumnIndexOrThrow("link"));

            linkView.setText("Selected link:\n" + link);
            Log.d("OffLine", "Item: id" + id + " - position: " + position + "- title:" + title);
            nameInput.setText(title);
            selectedId = id;
            c.close();
        } catch (Exception e) {
            Log.e("OffLine", e.toString());
        }
    }
}
