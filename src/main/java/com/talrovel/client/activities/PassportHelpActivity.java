/*
 * Shows help pages stored as local HTML files in a WebView, taking the folder path from the
 * "help_url" preference. onCreate builds the path, and loadHelpIndex records the base and index
 * URLs. The WebViewClient, the header logic and the back key all compare pages against those URLs.
 * On a non-English device the language subfolder is tried first, and the retriedLocalized flag
 * lets one failed request fall back to the plain folder. Links outside the help folder go to an
 * external viewer. Load, SSL and auth failures show numbered dialogs from onCreateDialog, and the
 * error dialogs finish the activity when closed.
 */
package com.talrovel.client.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.activities.ui.Navigation;
import com.talrovel.client.common.activities.ui.LoadingDialog;
import com.talrovel.client.common.activities.ui.MessageDialog;
import com.talrovel.client.utils.ToastUtils;
import com.br.vivo.travelwifi.R;

import java.util.Locale;

public class PassportHelpActivity extends BaseActivityWithTransition
{
    //region Variables

    private static final String logTag = FeatureFlags.logTag(PassportHelpActivity.class);

    //endregion

    //region Member Fields

    private WebView webView;
    /**
     * Folder path from the "help_url" preference, with no file name. It is kept so a failed
     * localized load can retry the plain folder. It stays null after a state restore, because
     * onCreate reads it only on a fresh start.
     */
    private String  helpUrl;
    private String fileBaseUrl,fileBaseUrlTriple,indexUrl,indexUrlTriple;
    private ImageButton navigationButton;
    private ImageButton backButton;
    private TextView navigationHeader;
    /**
     * True only while the language subfolder is being tried. The first failed request clears it
     * and reloads the plain folder, and nothing sets it again, so the fallback happens at most
     * once.
     */
    private boolean retriedLocalized = false;
    //endregion

    //region Methods

    //region NotNecessarily Override Methods

    public static void showDialogSafely(Activity activity, int id)
    {
        // Skips the call when there is no activity or it is already finishing, since WebView
        // callbacks can still arrive then.
        if ((activity != null) && !activity.isFinishing())
        {
            activity.showDialog(id);
        }
    }

    public static void removeDialogSafely(Activity activity, int id)
    {
        // Removing, rather than just dismissing, drops the cached dialog, so the next showDialog
        // with this id builds a new one through onCreateDialog.
        if ((activity != null) && !activity.isFinishing())
        {
            activity.removeDialog(id);
        }
    }

    //endregion
    //region Overrides

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The no-title feature is requested only when the "is_dts_build" flag is false, and it
        // must come before setContentView.
        if (!AccuRoamPreferences.getBoolean(this, "is_dts_build"))
        {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.help_view);

        webView = (WebView)findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // The user agent becomes just the language code, for example "es", so help pages can read
        // the device language from it.
        webView.getSettings().setUserAgentString(Locale.getDefault().getLanguage());
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(createWebViewClient());

        navigationButton = (ImageButton)findViewById(R.id.navigation_button);
        backButton = (ImageButton)findViewById(R.id.back_button);
        navigationHeader = (TextView)findViewById(R.id.navigation_header);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps back through the WebView's own page history.
                webView.goBack();
            }
        });


        // On a recreated activity the WebView gets its page and history back from the bundle and
        // no index load starts. helpUrl and the index fields therefore stay null.
        if (savedInstanceState != null)
        {
            webView.restoreState(savedInstanceState);
        }
        else
        {
            helpUrl = AccuRoamPreferences.getString  (this, "help_url", "");

            // An empty value means no help folder is configured: only an error is logged and the
            // WebView stays blank.
            if (helpUrl.isEmpty())
            {
                if(AppLog.errorEnabled) AppLog.logError(logTag, "Help activity launched but client does not have help files");
            }
            else
            {
                String lang = Locale.getDefault().getLanguage();


                // Language "en" loads the folder itself. Any other, e.g. "es", first loads helpUrl
                // + "/es" and sets the retry flag, so an error falls back to helpUrl.
                if(lang.equals("en"))
                {
                    loadHelpIndex(helpUrl);
                }
                else
                {
                    retriedLocalized=true;
                    loadHelpIndex(helpUrl + "/" + lang);
                }


            }
        }

        Navigation.setupNavigationDrawer(this, Navigation.ScreenType.HELP_SCREEN);
    }

    private void loadHelpIndex(String url)
    {
        String fullUrl = "file://" + url + "/index.html";
        String fullUrlTriple = "file:///" + url + "/index.html";

        fileBaseUrl = fullUrl.substring(0,fullUrl.lastIndexOf('/'));
        fileBaseUrlTriple = fullUrlTriple.substring(0,fullUrlTriple.lastIndexOf('/'));
        indexUrl = fullUrl;
        indexUrlTriple = fullUrlTriple;
        // Only the first form is loaded; the triple-slash form exists only for matching.
        webView.loadUrl(fullUrl);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press and is only closed.
        if (Navigation.closeDrawerIfOpen(this)) {
            return;
        }

        super.onBackPressed();
    }

    private WebViewClient createWebViewClient()
    {
        return new WebViewClient(){
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load the URL itself, while true means another
                // app took it. A null request or URL is left to the WebView.
                if (request == null) {
                    return false;
                }

                String url = request.getUrl().toString();

                if (url == null) {
                    return false;
                }

                // A URL starting with either base URL, i.e. one inside the help folder, stays in
                // the WebView.
                if(fileBaseUrl != null && url.startsWith(fileBaseUrl))
                {
                    return false;
                }
                if(fileBaseUrlTriple != null && url.startsWith(fileBaseUrlTriple))
                {
                    return false;
                }
                try
                {

                    // Any other URL, such as a web link, goes to whatever app handles ACTION_VIEW
                    // for it.
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browser);
                    return true;
                }
                catch (SecurityException e)
                {
                    // If the launch throws, a toast explains it and false is returned below, so
                    // the WebView tries to load the URL itself.
                    ToastUtils.showToast(PassportHelpActivity.this, getString(R.string.failed_to_launch_browser_due_to_permissions), Toast.LENGTH_LONG);
                }
                catch (Exception e)
                {
                    ToastUtils.showToast(PassportHelpActivity.this, getString(R.string.failed_to_launch_browser_general), Toast.LENGTH_LONG);
                }

                return false;

            }

            // Every page start shows loading dialog 0; onPageFinished or one of the error
            // callbacks removes it.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // 0: loading dialog
                showDialogSafely(PassportHelpActivity.this, 0);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {

                removeDialogSafely(PassportHelpActivity.this, 0);
                // Refreshes the header or back button for the page now shown.
                updateNavigationVisibility();
            }

            // During the localized attempt the first failed request reloads the plain folder
            // instead of showing an error. Otherwise the default implementation passes main-frame
            // errors on to the older callback below.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if(retriedLocalized)
                {
                    retriedLocalized = false;
                    loadHelpIndex(helpUrl);
                    return;
                }
                super.onReceivedError(view, request, error);

            }

            // Older error callback, reached directly on earlier API levels and through super above
            // on newer ones. It removes the loading dialog, logs the failure and shows dialog 1,
            // whose closing finishes the activity.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                removeDialogSafely(PassportHelpActivity.this, 0);
                webView.loadUrl("");

                if(AppLog.errorEnabled) AppLog.logError(logTag, "Code:" + errorCode + " desc: " + description + " url:" + failingUrl);
                // 1: help error dialog
                showDialogSafely(PassportHelpActivity.this, 1);
            }

            // SSL Error callback
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                removeDialogSafely(PassportHelpActivity.this, 0);
                webView.loadUrl("");
                // Cancelling stops the load instead of proceeding past the certificate error.
                handler.cancel();

                if(AppLog.errorEnabled) AppLog.logError(logTag, "SSL Error: " + error.toString());
                // 2: SSL error dialog
                showDialogSafely(PassportHelpActivity.this, 2);
            }

            // Http Auth callback
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                removeDialogSafely(PassportHelpActivity.this, 0);
                webView.loadUrl("");
                // No credentials are ever supplied. The request is cancelled and the same dialog 2
                // as for SSL errors is shown.
                handler.cancel();

                if(AppLog.errorEnabled) AppLog.logError(logTag, "Auth error[" + host + "]:" + realm);
                showDialogSafely(PassportHelpActivity.this, 2);
            }

        };
    }

    private void updateNavigationVisibility()
    {
        // Nothing changes when there is no WebView or neither index URL is set yet, as after a
        // state restore.
        if(webView == null)
        {
            return;
        }

        // The header shows when the current page equals the index URL in either slash form; any
        // other page shows the back button instead.
        if(indexUrl == null && indexUrlTriple == null)
        {
            return;
        }

        if(indexUrl != null && indexUrl.equals(webView.getUrl()))
        {
            if(indexUrl.equals(webView.getUrl()))
            {
                navigationHeader.setVisibility(View.VISIBLE);
                navigationButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.INVISIBLE);
            }
        }
        else if(indexUrlTriple != null && indexUrlTriple.equals(webView.getUrl()))
        {
            if(indexUrlTriple.equals(webView.getUrl()))
            {
                navigationHeader.setVisibility(View.VISIBLE);
                navigationButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            navigationHeader.setVisibility(View.INVISIBLE);
            navigationButton.setVisibility(View.INVISIBLE);
            backButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Writes the WebView's page and history into the same bundle that onCreate hands to
        // restoreState.
        webView.saveState(outState);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (KeyEvent.KEYCODE_BACK == keyCode)
        {
            try {
                // Back-key order: an open drawer is closed first. If the index page is showing,
                // the default handling runs, which for the back key reaches onBackPressed.
                // Otherwise the WebView steps back one page.
                if (Navigation.closeDrawerIfOpen(this)) {
                    return true;
                } else if (indexUrl.equals(webView.getUrl())) {
                    return super.onKeyUp(keyCode, event);
                } else {
                    webView.goBack();
                    return true;
                }
            }
            catch(NullPointerException e)
            {
                /*indexUrl or the webview may not be set yet;
                fall through to the default handling.
                 */
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    //endregion
    //region Dialog Creation

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Called by showDialog for an id not yet cached: 0 is the loading dialog, 1 the page-load
        // error and 2 the SSL or auth error. Closing 1 or 2 finishes the activity.
        switch (id)
        {
            case 0: // loading
                return new LoadingDialog(this);
            case 1: // help error
                return new MessageDialog(this, R.string.help_dialog_error_title, R.string.help_dialog_error_message, R.string.button_close)
                        {
                            @Override
                            protected void onClosed()
                            {
                                finish();
                            }
                        };
            case 2: // SSL or auth error
                return new MessageDialog(this, R.string.help_dialog_ssl_error_title, R.string.help_dialog_ssl_error_message, R.string.button_close)
                        {
                            @Override
                            protected void onClosed()
                            {
                                finish();
                            }
                        };
            default:
                return super.onCreateDialog(id);
        }
    }

    //endregion

    //endregion
}
