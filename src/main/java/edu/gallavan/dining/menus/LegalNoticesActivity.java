/*
 * Shows the bundled licenses.html asset in a WebView set up for dark mode. The file is read fully
 * into memory and percent-encoded before being handed to loadData. If reading fails, the view
 * loads "about:" instead.
 */
package edu.gallavan.dining.menus;

import android.os.Bundle;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

public class LegalNoticesActivity extends MenusBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_legal);

        WebView view = findViewById(R.id.web_view);

        configureWebViewForDarkMode(view);

        try {
            InputStream inputStream = getAssets().open("licenses.html");
            ByteArrayOutputStream html = new ByteArrayOutputStream();
            int ch;
            // Copies the asset one byte at a time until read returns -1 at end of stream.
            while ((ch = inputStream.read()) != -1) {
                html.write(ch);
            }

            inputStream.close();

            // URLEncoder turns spaces into "+", which percent-encoded data would show as literal
            // plus signs, so each "+" is replaced with "%20".
            String data = URLEncoder.encode(html.toString(), "utf-8").replaceAll("\\+", "%20");

            view.loadData(data, "text/html", "utf-8");
        } catch (IOException e) {
            // If the asset cannot be opened or read, the view shows "about:" instead of the
            // notices.
            view.loadUrl("about:");
        }
    }
}
