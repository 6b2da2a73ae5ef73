/*
 * Robolectric tests drive two list-based picker activities through their whole flow on a simulated
 * application. The explorer test builds a small folder tree in the cache directory and opens the
 * explorer on it with root and filter extras. It then moves into a subfolder, deletes a file
 * through a confirmed context action, goes back and checks that the picked file's path comes back
 * as the result. The shortcut test stores one link, picks it, checks that a blank name is
 * rejected, and reads the launcher shortcut intents handed back for a site and for download-all.
 */
package it.bridelin.offline.common.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import app.download.ViewIds;

import java.io.File;

import offline.cache.LinkDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PickerScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a context-menu item whose menu info reports the given list position as both position
     * and row id, so onContextItemSelected can be called directly without long-pressing a row; the
     * target view is left null.
     */
    private RoboMenuItem contextItem(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    @Test
    public void explorerBrowsesTheFilteredFolderPicksAFileAndDeletesAfterConfirming() throws Exception {
        // The tree holds a.bk and b.txt in the root and c.bk in sub; with the .bk filter, b.txt is
        // expected to stay out of the list.
        File root = new File(context.getCacheDir(), "browse");
        new File(root, "sub").mkdirs();
        new File(root, "a.bk").createNewFile();
        new File(root, "b.txt").createNewFile();
        new File(root, "sub/c.bk").createNewFile();
        AndroidExplorer screen = Robolectric.buildActivity(AndroidExplorer.class, new Intent(context, AndroidExplorer.class)
                .putExtra("root", root.getPath()).putExtra("filter", ".bk")).setup().get();
        ListView list = screen.getListView();
        // Four rows at the root: two leading entries, then a.bk at index 2 and the subfolder at
        // index 3, with b.txt filtered out.
        assertEquals(4, list.getCount());
        assertEquals("a.bk", list.getItemAtPosition(2));
        // Clicking the folder row opens it, and the list becomes the two leading entries plus
        // c.bk.
        shadowOf(list).performItemClick(3);
        assertEquals(3, list.getCount());
        assertEquals("c.bk", list.getItemAtPosition(2));
        // Menu item 2 on row 2 asks before deleting; the file goes only after the positive button,
        // and the looper is idled so posted work runs before the check.
        screen.onContextItemSelected(contextItem(2, 2));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(root, "sub/c.bk").exists());
        // Row 1 leads back to the root, where row 2 is again a.bk; clicking a file returns its
        // full path as value and finishes the screen.
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(2);
        assertEquals(new File(root, "a.bk").getPath(), shadowOf(screen).getResultIntent().getStringExtra("value"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void shortcutToAChosenSiteOrToDownloadAllIsReturnedToTheLauncher() {
        // The returned row id is what the site shortcut must carry, as a string.
        long id = new LinkDatabase(context).open().addLink("http://example.com/", "", "Example", null);
        ShortCutActivity screen = Robolectric.buildActivity(ShortCutActivity.class).setup().get();
        ListView list = screen.getListView();
        shadowOf(list).performItemClick(0);
        EditText name = screen.findViewById(ViewIds.nameInput);
        assertEquals("Example", name.getText().toString());
        // A name of one space is rejected like an empty one: the screen stays open and shows the
        // empty-name toast.
        name.setText(" ");
        screen.findViewById(ViewIds.saveButton).performClick();
        assertFalse(screen.isFinishing());
        assertEquals(context.getString(app.download.StringIds.emptyNameError), ShadowToast.getTextOfLatestToast());
        name.setText("My site");
        screen.findViewById(ViewIds.saveButton).performClick();
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("My site", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent launch = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(String.valueOf(id), launch.getStringExtra("it.bridelin.offline.shortcut"));
        assertEquals("it.bridelin.offline.list.OffLine", launch.getComponent().getClassName());

        // A fresh screen covers the other branch, where the download-all button returns a launch
        // intent carrying the fixed value download-all instead of an id.
        ShortCutActivity all = Robolectric.buildActivity(ShortCutActivity.class).setup().get();
        all.findViewById(ViewIds.downloadAllButton).performClick();
        Intent allLaunch = shadowOf(all).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("download-all", allLaunch.getStringExtra("it.bridelin.offline.shortcut"));
    }
}
