/*
 * Shows a ranking page inside the app. onCreate sets the WebView up for zooming and fitting the
 * page width, makes the close button finish the activity, and reads the "my_id" and "type" extras.
 * It passes them to showBenchResult, which builds the URL from Config.getServerURL and loads it.
 */
package com.draritro.mlbench;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

/**
 * Activity showing the benchmark ranking page from the server in a web view.
 */
public class ResultActivity extends AppCompatActivity {
    private Button mButtonWebViewClose;
    private WebView mWebViewResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        mWebViewResult = findViewById(R.id.webviewResult);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to an
        // outside browser.
        mWebViewResult.setWebViewClient(new WebViewClient());
        mWebViewResult.getSettings().setBuiltInZoomControls(true);
        mWebViewResult.getSettings().setSupportZoom(true);
        // Wide viewport together with overview mode opens the page zoomed out to its full width.
        mWebViewResult.getSettings().setUseWideViewPort(true);
        mWebViewResult.getSettings().setLoadWithOverviewMode(true);

        mButtonWebViewClose = findViewById(R.id.buttonResultClose);
        mButtonWebViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The launching intent must carry extras, or getExtras returns null and this throws; a
        // missing my_id reads as 0, and type must be present because showBenchResult calls equals
        // on it.
        int my_id = getIntent().getExtras().getInt("my_id");
        String type = getIntent().getExtras().getString("type");

        showBenchResult(type, my_id);
    }

    private void showBenchResult(final String type, final int my_id) {
        // onCreate already runs on the UI thread, so runOnUiThread runs this body at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebViewResult.setVisibility(View.VISIBLE);
                mButtonWebViewClose.setVisibility(View.VISIBLE);

                String id = "";
                // An id of 0 or below adds nothing to the URL, giving the bare list page.
                if (my_id > 0)
                    id = Integer.toString(my_id);

                String serverUrl = Config.getServerURL();
                String url = "";
                // The device_rank id is appended with no slash, so id 42 gives serverUrl +
                // "/rank/device_rank42", while other types give serverUrl + "/rank/42".
                if (type.equals("device_rank"))
                    url = serverUrl + "/rank/device_rank" + id;
                else
                    url = serverUrl + "/rank/" + id;
                mWebViewResult.loadUrl(url);
            }
        });
    }
}
