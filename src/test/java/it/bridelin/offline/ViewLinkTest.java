/*
 * Stores a site with options "V6;DEP1;", writes its cached start page into the item directory and
 * opens ViewLink with the view action and the row's extras. It then checks that the web view
 * loaded that file, the extra panel is shown, an unhandled scheme is consumed, and the search and
 * close menu items work.
 */
package it.bridelin.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import app.download.ViewIds;

import java.io.File;
import java.io.FileWriter;

import offline.cache.LinkDatabase;
import offline.net.NetworkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewLinkTest {

    @Test
    public void opensTheCachedSiteShowsTheProLabelAndOffersItsMenu() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Only the row id is needed; it names the directory the viewer reads from.
        long id = new LinkDatabase(context).open().addLink("http://127.0.0.1:9/", "V6;DEP1;", "Old viewer", null);
        File dir = NetworkUtil.getItemDir(context, id);
        dir.mkdirs();
        // "_h_.html" is the start page the viewer loads, as the assertion below checks.
        try (FileWriter w = new FileWriter(new File(dir, "_h_.html"))) {
            w.write("<html>cached</html>");
        }
        ViewLink screen = Robolectric.buildActivity(ViewLink.class, new Intent(context, ViewLink.class)
                .setAction("OFFLINE_ACTION_VIEW").putExtra("_id", id).putExtra("link", "http://127.0.0.1:9/")
                .putExtra("title", "Old viewer").putExtra("options", "V6;DEP1;")).setup().get();
        WebView page = (WebView) ((LinearLayout) screen.findViewById(ViewIds.webViewContainer)).getChildAt(0);
        // The loaded URL is the failure message, so a wrong path shows up in the report.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith(dir.getPath() + "/_h_.html"));
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.extraPanel).getVisibility());
        // With this set, Robolectric resolves only intents that have a matching activity, so
        // "tel:" finds no app and the client must still consume it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue("no app for the link", shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:123"));
        shadowOf(screen).clickMenuItem(ViewIds.menuSearch);
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.searchBar).getVisibility());
        shadowOf(screen).clickMenuItem(ViewIds.menuClose);
        assertTrue(screen.isFinishing());
    }
}
