package it.bridelin.offline;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.download.ViewIds;
import offline.cache.LinkDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as its launcher does: the launcher activity created and resumed, with one stored site, then
 * prints what the screen shows. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        LinkDatabase database = new LinkDatabase(RuntimeEnvironment.getApplication()).open();
        database.addLink("http://example.com/", "", "Example site", null);
        database.close();
        Activity screen = Robolectric.buildActivity(it.bridelin.offline.list.OffLine.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Title: " + screen.getTitle());
        ListView list = screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("Row: " + ((TextView) row.findViewById(ViewIds.rowText)).getText()
                    + " | " + ((TextView) row.findViewById(ViewIds.rowSecondText)).getText());
        }
    }
}
