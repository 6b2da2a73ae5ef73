/*
 * Builds the screen in code: a web view fills the space above a store button, and it shows the
 * text of the raw resource whose id arrives in the intent's "resourceId" extra. If that resource
 * can't be opened or read, the activity closes before any layout is set.
 */
package it.bridelin.offline;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import app.download.ProUpgradeHelper;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Shows the raw page given by the "resourceId" extra, with a button that opens the store.
 */
public class BuyView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        WebView page = new WebView(this);
        try (InputStream in = getResources().openRawResource(getIntent().getIntExtra("resourceId", 0))) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token. An empty resource makes next() throw, which also ends in
            // finish().
            page.loadData(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), "text/html", "utf-8");
        } catch (Exception e) {
            finish();
            return;
        }
        // A height of 0 with weight 1 lets the page take whatever height the button leaves.
        layout.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button buy = new Button(this);
        buy.setText("Go to the store");
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProUpgradeHelper.openMarket(BuyView.this);
            }
        });
        layout.addView(buy);
        setContentView(layout);
    }
}
