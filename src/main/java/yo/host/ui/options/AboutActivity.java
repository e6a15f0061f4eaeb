/*
 * Shows the About screen: a bundled HTML page has its version and device placeholders filled in,
 * and the result is rendered in a WebView with JavaScript enabled. A progress dialog appears
 * before loading starts. ProgressChromeClient advances the dialog and dismisses it when loading
 * finishes. JsBridge is exposed to the page as "javaApi" so page script can toggle debug mode and
 * close the screen. On destroy the dialog is dismissed and the WebView is destroyed.
 */
package yo.host.ui.options;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.InputStream;

import rs.lib.RsSystem;
import rs.lib.locale.RsLocale;
import rs.lib.ui.UiUtil;
import rs.lib.util.StreamUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.model.options.DebugPrefs;
import yo.lib.activity.FragmentHostActivity;

@SuppressLint("SetJavaScriptEnabled")
public class AboutActivity extends FragmentHostActivity {
    private boolean destroyed;
    private ProgressDialog progressDialog;

    public AboutActivity() {
        super(Host.getInstance().dispatcher);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        // The screen-view hit is sent before the layout is inflated, so it is recorded even when
        // inflation fails and the activity finishes.
        Tracker tracker = Host.getInstance().getAnalyticsTracker();
        tracker.setScreenName("About");
        tracker.send(new HitBuilders.AppViewBuilder().build());
        try {
            setContentView(R.layout.about_activity);
        }
        catch (UnsatisfiedLinkError e) {
            // without the layout the screen can not be shown
            finish();
            return;
        }
        UiUtil.prepareLayout(this, this.findViewById(R.id.about_layout));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.setTitle(RsLocale.get("About"));

        WebView webView = (WebView)this.findViewById(R.id.web_content);

        InputStream is = null;
        try {
            is = this.getAssets().open("about/about.html");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        
        String html = StreamUtil.readString(is);
        
        
        // The placeholder is replaced with the installed package's versionName. If the lookup
        // fails, the placeholder text stays in the page.
        try {
          html = html.replace("<?=buildNumber?>", this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        // The inserted text carries its own quotes and a second field. For example, model ABC and
        // manufacturer XYZ produce "ABC", manufacturer: "XYZ".
        html = html.replace("<?=device?>", "\"" + Build.MODEL + "\", manufacturer: \"" + Build.MANUFACTURER + "\"");
        
        
        ProgressChromeClient chromeClient = new ProgressChromeClient();
        webView.setWebChromeClient(chromeClient);
        
        JsBridge bridge = new JsBridge(this.getApplicationContext());
        
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        
        // Page script reaches the bridge under this name, for example javaApi.enableDebug().
        webView.addJavascriptInterface(bridge, "javaApi");
        
        // The dialog is shown before loading begins. ProgressChromeClient owns its updates and its
        // dismissal.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(RsLocale.get("Please wait..."));
        progressDialog.setProgress(0);
        progressDialog.show();

        // The base URL points into the about asset folder, so relative references in the page
        // resolve against those assets. The content itself is the substituted string, not the raw
        // file.
        webView.loadDataWithBaseURL("file:///android_asset/about/about.html", html, "text/html", "utf-8", null);
        
    }

    @Override
    protected void doDestroy() {
        destroyed = true;
        // Dismissing here covers the case where loading never reaches 100 before the activity goes
        // away.
        if (progressDialog != null) progressDialog.dismiss();
        WebView webView = (WebView)this.findViewById(R.id.web_content);
        // The view is absent when doCreate finished early because setContentView failed.
        if (webView == null) return;
        webView.destroy();
    }

    private final class JsBridge
    {
        public JsBridge(Context appContext){
        }
        
        @JavascriptInterface
        public void enableDebug() {
            // JavascriptInterface methods are called off the main thread, so the preference flip
            // is posted to the main thread. Each call inverts the current mode, so two calls
            // restore it. finish() is called directly from the bridge thread.
            RsSystem.getInstance().mainThread.post(new Runnable() {
                @Override
                public void run() {
                    DebugPrefs.setDebugMode(!DebugPrefs.isDebugMode());
                }
            });

            finish();
        }
    }

    private final class ProgressChromeClient extends WebChromeClient{
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Progress runs from 0 to 100, and the dialog closes only when it reaches exactly 100.
            progressDialog.setProgress(progress);
            if (progress == 100)
            progressDialog.dismiss();
            super.onProgressChanged(view, progress);
        }
    }
}
