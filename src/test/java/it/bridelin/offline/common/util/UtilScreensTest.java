/*
 * Robolectric tests cover the helper screens of the shared util package and a few static helpers.
 * setUp provides the application context and an open link database. Each test then drives one
 * activity: the text-entry dialog in its plain, data-folder, export and import forms, the category
 * list kept in shared preferences, and the preferences screen with backup and restore. Child
 * results are fed back with receiveResult, so each flow runs without the child activity really
 * opening. The last test checks a text replacement helper, category listing and a locale check.
 */
package it.bridelin.offline.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.download.ViewIds;

import it.bridelin.offline.common.list.AndroidExplorer;
import it.bridelin.offline.common.list.NotesDbAdapter;
import it.bridelin.offline.common.list.OffLine;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import offline.cache.LinkDatabase;
import offline.net.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UtilScreensTest {

    private Context context;
    /**
     * Opened in setUp; tests seed rows through it and read back what the screens wrote.
     */
    private LinkDatabase database;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        database = new LinkDatabase(context).open();
    }

    /**
     * The position arrives as a long; it is narrowed to int for the list position and kept whole
     * as the row id.
     */
    private RoboMenuItem contextItem(int id, final long position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, (int) position, position);
            }
        };
    }

    @Test
    public void textEntryReturnsTheTypedValue() {
        // The value and title extras prefill the dialog; OK returns what is in the text field at
        // that moment, not the value passed in.
        DialogText screen = Robolectric.buildActivity(DialogText.class,
                new Intent(context, DialogText.class).putExtra("value", "old").putExtra("title", "Name")).setup().get();
        ((EditText) screen.findViewById(ViewIds.tvValue)).setText("typed");
        screen.findViewById(ViewIds.bt_ok).performClick();
        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("typed", shadow.getResultIntent().getStringExtra("value"));
    }

    @Test
    public void dataFolderVariantCyclesTheExternalFolders() {
        // The custom extra switches the dialog to its data-folder form; one press of the
        // external-folder button fills the field with the root folder name under the first
        // external files directory.
        DialogText screen = Robolectric.buildActivity(DialogText.class, new Intent(context, DialogText.class)
                .putExtra("value", "").putExtra("custom", DialogText.extraRootFolder)).setup().get();
        screen.findViewById(ViewIds.bt_ext_folder).performClick();
        String first = ((EditText) screen.findViewById(ViewIds.tvValue)).getText().toString();
        assertEquals(new File(context.getExternalFilesDirs(null)[0], FileUtils.rootFolderName).getAbsolutePath(), first);
    }

    @Test
    public void exportedLinksAreImportedIntoAnotherList() {
        // The options string and category are stored so the export carries them; the row is
        // deleted before the import, and the test expects the title to be found again under the
        // old id.
        long id = database.addLink("http://example.com/", "V6;DEP2;", "Example", "news");
        // The export action builds an intent that resolves back to DialogText, so the same class
        // both sends and receives the links.
        DialogText export = Robolectric.buildActivity(DialogText.class,
                new Intent("it.bridelin.offline.action.EXPORT_ALL")).setup().get();
        export.findViewById(ViewIds.bt_ok).performClick();
        Intent sent = shadowOf(export).getNextStartedActivity();
        ResolveInfo to = context.getPackageManager().resolveActivity(sent, 0);
        assertEquals(DialogText.class.getName(), to.activityInfo.name);
        database.deleteLink(id);
        // Launching DialogText with the sent intent runs the import and reports it in the text
        // view.
        DialogText imported = Robolectric.buildActivity(DialogText.class, sent).setup().get();
        assertEquals("Links imported", ((TextView) imported.findViewById(ViewIds.tvText)).getText().toString());
        assertEquals("Example", database.getLinkTitle(id));
    }

    @Test
    public void categoriesAreAddedRenamedSortedRemovedAndChosen() {
        SharedPreferences prefs = context.getSharedPreferences(OffLine.prefsName, 0);
        // Categories live in one string with a ; before and after every name, so ;work; holds the
        // single category work.
        prefs.edit().putString("categories", ";work;").commit();
        DialogCategory screen = Robolectric.buildActivity(DialogCategory.class).setup().get();
        ListView list = screen.getListView();
        // The last row adds a category; it asks for a name through a started activity, whose
        // result is fed back below several times with the same request intent.
        shadowOf(list).performItemClick(list.getCount() - 1);
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        // An empty name is ignored and the stored string stays as it was.
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("value", ""));
        assertEquals(";work;", prefs.getString("categories", null));
        // A new name is appended: ;work; becomes ;work;art;.
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("value", "art"));
        assertEquals(";work;art;", prefs.getString("categories", null));
        // Menu.FIRST + 4 sorts the names, so ;work;art; becomes ;art;work;.
        screen.onContextItemSelected(contextItem(Menu.FIRST + 4, 0));
        assertEquals(";art;work;", prefs.getString("categories", null));
        // A name already present is not added a second time.
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("value", "art"));
        assertEquals(";art;work;", prefs.getString("categories", null));
        // Category rows start at position 1, so row 2 is work; Menu.FIRST + 1 opens the entry for
        // it and the result replaces it, giving ;art;job;.
        screen.onContextItemSelected(contextItem(Menu.FIRST + 1, 2));
        Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("value", "job"));
        assertEquals(";art;job;", prefs.getString("categories", null));
        // Menu.FIRST + 2 on row 1 removes art, leaving ;job;.
        screen.onContextItemSelected(contextItem(Menu.FIRST + 2, 1));
        assertEquals(";job;", prefs.getString("categories", null));
        // Clicking a category row returns its name as the value result.
        shadowOf(list).performItemClick(1);
        assertEquals("job", shadowOf(screen).getResultIntent().getStringExtra("value"));
    }

    @Test
    public void backupIsWrittenAndRestoreUpdatesTheStoredLinks() throws Exception {
        // The title starts as Before and is changed to After after the backup, so the restore
        // shows up in the title.
        long id = database.addLink("http://example.com/", "V6;DEP2;", "Before", null);
        PrefActivity screen = Robolectric.buildActivity(PrefActivity.class).setup().get();
        // The backup button writes exactly one file into the backup folder.
        screen.findViewById(ViewIds.bt_backup).performClick();
        File[] backups = FileUtils.getBackupDir(context).listFiles();
        assertEquals(1, backups.length);
        // The timestamp formatter is pinned on its own: year-month-day and hours-minutes-seconds
        // joined by an underscore, with GregorianCalendar month index 0 written as 01.
        assertEquals("2026-01-01_13-05-00", offline.net.StringUtils.formatTimestamp(new java.util.GregorianCalendar(2026, 0, 1, 13, 5).getTime()));
        database.updateLinkFields(id, "http://example.com/", "V6;DEP2;", "After", null);
        // Restore first opens the explorer filtered to .bk; the chosen backup path comes back as
        // the value result.
        screen.findViewById(ViewIds.bt_restore).performClick();
        Intent choose = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(AndroidExplorer.class.getName(), choose.getComponent().getClassName());
        assertEquals(".bk", choose.getStringExtra("filter"));
        shadowOf(screen).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("value", backups[0].getPath()));
        // After the restore the title is Before again and the table still holds one link, so the
        // stored row is updated, not added a second time.
        assertEquals("Before", database.getLinkTitle(id));
        assertEquals(1, database.queryLinks(null, null).getCount());
    }

    @Test
    public void preferencesAreKeptInTheAppPreferencesAndTheDataFolderComesFromTheTextEntry() {
        PrefActivity screen = Robolectric.buildActivity(PrefActivity.class).setup().get();
        // The preference screen reads and writes the same named preferences file as the list.
        assertEquals(OffLine.prefsName, screen.getPreferenceManager().getSharedPreferencesName());
        // Clicking the data-folder preference opens the text entry in its data-folder form once
        // the looper has run.
        screen.getPreferenceManager().findPreference("cache_dir").performClick(screen.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DialogText.extraRootFolder, ask.getStringExtra(DialogText.extraCustom));
        // The path returned by the text entry is saved under cache_dir.
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("value", "/data/offline"));
        assertEquals("/data/offline", FileUtils.getPrefString(context, "cache_dir", null));
        assertTrue(screen.getPreferenceManager().findPreference("password") != null);
    }

    /**
     * The timeout makes a hang fail the test instead of blocking the run.
     */
    @Test(timeout = 20000)
    public void quotedNamesAreReplacedCategoriesListedOnceAndARegionlessLocaleIsNotEurope() {
        // A quoted a is emptied and an a before # inside quotes is removed, while the bare leading
        // a and the longer 'ab' stay untouched.
        StringBuilder page = new StringBuilder("a x\"a\" 'a#' 'ab'");
        Formatta.replace(page, "a", "");
        assertEquals("a x\"\" '#' 'ab'", page.toString());
        NotesDbAdapter notes = new NotesDbAdapter(context).open();
        notes.createLink("http://a.example/", "V6;", "A", "news");
        notes.createLink("http://b.example/", "V6;", "B", "news");
        // Two links in one category yield a single news entry, followed by New... when asked with
        // true.
        assertEquals(Arrays.asList("news", "New..."), notes.getCategories(true));
        notes.close();
        Locale locale = Locale.getDefault();
        // A language-only locale has no country and must not count as Europe; the default is
        // restored in finally so later tests keep their locale.
        Locale.setDefault(new Locale("it"));
        try {
            assertFalse(Formatta.isEurope());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
