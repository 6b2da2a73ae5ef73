/*
 * Runs under Robolectric against the app's built resources and checks the id holder classes in two
 * ways. Every public field of each holder must resolve to one of the resource type names listed
 * for it. Each layout must inflate and contain every view id its screen looks up. A few direct
 * comparisons pin a holder field to the generated id it must equal, and one string's text is
 * checked.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    private final Resources resources = RuntimeEnvironment.getApplication().getResources();

    /**
     * getFields returns the public fields, so field.getInt(null) reads each static id. An id that
     * isn't a resource makes getResourceTypeName throw, and the test then fails with that
     * exception rather than with the message below.
     */
    private void assertKind(Class<?> holder, String... kinds) throws Exception {
        List<String> allowed = Arrays.asList(kinds);
        for (Field field : holder.getFields()) {
            String kind = resources.getResourceTypeName(field.getInt(null));
            // The failure message names the holder, the field and the actual type. For example, a
            // layout id in a holder allowed only "id" reports "... is layout".
            assertTrue(holder.getSimpleName() + "." + field.getName() + " is " + kind, allowed.contains(kind));
        }
    }

    @Test
    public void everyHeldIdIsAResourceOfItsKind() throws Exception {
        assertKind(StringIds.class, "string");
        assertKind(ViewIds.class, "id");
        // Each holder is checked against the kinds given here, which are the types its fields must
        // hold, whatever the holder is called.
        assertKind(DimenIds.class, "layout");
        assertKind(LayoutIds.class, "array", "layout");
        assertKind(DrawableIds.class, "drawable");
        assertKind(AnimIds.class, "menu");
        assertKind(MenuIds.class, "menu");
        assertKind(AnimatorIds.class, "raw");
        assertKind(ColorIds.class, "color");
        assertKind(StyleIds.class, "style");
        assertKind(XmlIds.class, "xml");
        assertKind(app.ids.ResourceIds.class, "id");
        assertKind(app.ids.LayoutResourceIds.class, "layout");
        assertEquals(LayoutIds.main, app.ids.LayoutResourceIds.layoutMain);
        assertEquals(it.bridelin.offline.R.id.menuDownload, ViewIds.menuDownload);
        assertEquals(it.bridelin.offline.R.string.prefOrientation, StringIds.prefOrientation);
        // Checks the text of the string resource, not only its id.
        assertEquals("cache_dir", resources.getString(StringIds.key_data_dir));
    }

    private void assertViews(int layout, int... ids) {
        // Inflating with a null parent still builds the full tree, so findViewById searches every
        // descendant. A missing id fails with its entry name as the message.
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, null);
        for (int id : ids) {
            assertNotNull(resources.getResourceEntryName(id), root.findViewById(id));
        }
    }

    @Test
    public void eachLayoutHoldsTheViewsItsScreenLooksUp() {
        assertViews(LayoutIds.main, ViewIds.mainLayout, ViewIds.linearButtons, android.R.id.list, android.R.id.empty,
                ViewIds.categoryLabel, ViewIds.addNoteButton, ViewIds.toggleDownloadButton, ViewIds.onlineButton,
                ViewIds.adsContainer, ViewIds.progressContainer, ViewIds.extraPanel);
        assertViews(LayoutIds.row, ViewIds.rowText, ViewIds.rowSecondText);
        assertViews(DimenIds.noteEditLayout, ViewIds.linkInput, ViewIds.titleInput, ViewIds.filterInput,
                ViewIds.commentInput, ViewIds.cacheInfoText, ViewIds.confirmButton, ViewIds.downloadButton,
                ViewIds.cancelButton, ViewIds.helpButton, ViewIds.categoryButton, ViewIds.levelSpinner,
                ViewIds.depthSpinner, ViewIds.formatSpinner, ViewIds.modeSpinner, ViewIds.qualitySpinner,
                ViewIds.imagesCheck, ViewIds.sameDomainCheck, ViewIds.formsCheck, ViewIds.framesCheck,
                ViewIds.scriptsCheck, ViewIds.stylesCheck, ViewIds.videosCheck, ViewIds.searchOnlineCheck,
                ViewIds.hiddenPanel, ViewIds.categoryRow, ViewIds.modeOptionsRow, ViewIds.formatRow,
                ViewIds.focusHolder, ViewIds.extraPanel);
        assertViews(DimenIds.viewLink, ViewIds.extraPanel, ViewIds.customViewContainer, ViewIds.webViewContainer,
                ViewIds.searchBar, ViewIds.searchText, ViewIds.searchClose, ViewIds.searchNext, ViewIds.searchPrevious);
        assertViews(DimenIds.shortcut, android.R.id.list, ViewIds.saveButton, ViewIds.downloadAllButton,
                ViewIds.cancelButton, ViewIds.nameInput, ViewIds.commentLine, ViewIds.selectedLink);
        assertViews(DimenIds.linkRow, ViewIds.linkText);
        assertViews(DimenIds.explorer, android.R.id.list, ViewIds.pathLabel);
        assertViews(DimenIds.explorerRow, ViewIds.rowText);
        assertViews(LayoutIds.edittext, ViewIds.tvValue, ViewIds.tvText, ViewIds.bt_ok, ViewIds.bt_cancel,
                ViewIds.bt_ext_folder);
        assertViews(LayoutIds.category, android.R.id.list);
        assertViews(LayoutIds.preference, android.R.id.list, ViewIds.bt_backup, ViewIds.bt_restore);
    }
}
