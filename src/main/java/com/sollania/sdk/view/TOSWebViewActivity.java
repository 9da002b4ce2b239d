/*
 * Shows a web page in a WebView, with the URL and title taken from the "url_extras" and
 * "title_extras" Intent extras. A missing URL leaves the view blank. A title, when given, also
 * turns on the up arrow, and pressing it closes the activity.
 */
package com.sollania.sdk.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;

import com.sollania.sdk.R;

/**
 * Displays the Terms of Service inside a WebView.
 */
public class TOSWebViewActivity extends AppCompatActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fdl_activity_tosweb_view);

        webView = findViewById(R.id.fdl_tos_web_view);
        Intent intent = getIntent();
        //Check for extras
        String url = intent.getStringExtra("url_extras");
        // Only a non-null URL is loaded.
        if (url != null) {
            webView.loadUrl(url);
        }

        String title = intent.getStringExtra("title_extras");
        if (title != null) {
            ActionBar actionBar = getSupportActionBar();
            // The action bar may be absent depending on the theme, so the title and up arrow are
            // set only when one exists.
            if (actionBar != null) {
                actionBar.setTitle(title);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow maps to android.R.id.home and simply finishes, returning to the
            // previous screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
