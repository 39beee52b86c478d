package edu.gallavan.dining.menus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.github.barteksc.pdfviewer.PDFView;

import edu.gallavan.dining.menus.data.File;

import java.nio.charset.Charset;

/**
 * Displays contents of a URL.
 */
public class UrlActivity extends MenusBaseActivity {
    /** The web view and pdf view loaded by this activity. */
    private WebView webView;
    private PDFView pdfView;

    /** The URL loaded by this activity. */
    private String url;

    /** The keys for retrieving the URL and title from the intent. */
    public static final String URL_ARGUMENT = "url", TITLE_ARGUMENT = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url);
    }

    @Override
    protected void onStart(){
        super.onStart();

        // The URL and title are read on every start, so the file is fetched again and reloaded
        // each time the activity becomes visible.
        Intent intent = getIntent();
        url = intent.getStringExtra(URL_ARGUMENT);
        String title = intent.getStringExtra(TITLE_ARGUMENT);
        webView = findViewById(R.id.web_view);
        configureWebViewForDarkMode(webView);
        pdfView = findViewById(R.id.pdf_view);

        setTitle(title);
        webView.getSettings().setJavaScriptEnabled(true);
        addSubscription(menusApiClient.fetchFile(url).subscribe(this::showFile));
    }

    /**
     * Shows the given file in an appropriate file view.
     *
     * @param file The file to show.
     */
    private void showFile(File file){
        String mediaType = file.getMediaType();
        // Only PDF gets the PDF view; every other media type, not only HTML, is handed to the web
        // view.
        switch(mediaType){
            case "application/pdf":
                pdfView.fromBytes(file.data).load();

                // Only one of the two views is visible at a time.
                webView.setVisibility(View.GONE);
                pdfView.setVisibility(View.VISIBLE);
                break;

            case "text/html":
            default:
                Charset charset = file.getCharset();
                // When the file declares no charset, no encoding name is passed.
                String charsetName = (charset != null)? charset.name() : null;
                // The page's own URL is the base, so relative links and resources resolve against
                // it.
                webView.loadDataWithBaseURL(url, file.toString(), mediaType, charsetName, null);

                webView.setVisibility(View.VISIBLE);
                pdfView.setVisibility(View.GONE);
                break;
        }

    }
}
