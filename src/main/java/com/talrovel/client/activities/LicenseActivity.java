/*
 * Shows the licence page from a configured URL in a WebView with JavaScript enabled. The
 * WebViewClient hands link clicks to an external app and shows a wait dialog between page start
 * and finish. A load error, an SSL error or an HTTP auth request removes the wait dialog, replaces
 * the page and shows an error dialog whose close finishes the activity. The back key steps back
 * through web history until the licence URL is current again. WebView state is saved and restored
 * across recreation.
 */
package com.talrovel.client.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.common.activities.ui.LoadingDialog;
import com.talrovel.client.common.activities.ui.MessageDialog;
import com.talrovel.client.utils.ToastUtils;
import com.br.vivo.travelwifi.R;

public class LicenseActivity extends Activity {

    private static final String logTag = FeatureFlags.logTag(LicenseActivity.class);

    /**
     * Ids used with showDialog and handled in onCreateDialog.
     */
    private static final int DIALOG_MESSAGE_WAIT = 0;
    private static final int DIALOG_MESSAGE_ERROR = 1;

    private WebView webView;
    /**
     * Kept so the back key can tell when the WebView is on the starting page.
     */
    private String eulaUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.licence_view);

        webView = (WebView)findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(createWebViewClient());

        // On recreation the saved WebView state is restored instead of reloading; the URL is read
        // again in both branches because the back key needs it.
        if (savedInstanceState != null) {
            eulaUrl = getResources().getString(R.string.config_registration_eula_url);
            webView.restoreState(savedInstanceState);
        } else {
            eulaUrl = getResources().getString(R.string.config_registration_eula_url);
            webView.loadUrl(eulaUrl);
        }

    }

    private WebViewClient createWebViewClient() {
        return new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } catch(SecurityException e){
                    if(AppLog.errorEnabled){
                        AppLog.logError(logTag, "SecurityException launching browser", e);
                    }
                    ToastUtils.showToast(LicenseActivity.this,getString(R.string.failed_to_launch_browser_due_to_permissions),Toast.LENGTH_LONG);
                } catch(Exception e){
                    if(AppLog.errorEnabled){
                        AppLog.logError(logTag, "Exception launching browser", e);
                    }
                    ToastUtils.showToast(LicenseActivity.this,getString(R.string.failed_to_launch_browser_general),Toast.LENGTH_LONG);
                }
                return false;
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The wait dialog stays up from the start of each page load until onPageFinished
                // removes it.
                PassportHelpActivity.showDialogSafely(LicenseActivity.this, DIALOG_MESSAGE_WAIT);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                PassportHelpActivity.removeDialogSafely(LicenseActivity.this, DIALOG_MESSAGE_WAIT);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The wait dialog is removed before the error dialog is shown, so only the error
                // dialog is left on screen.
                PassportHelpActivity.removeDialogSafely(LicenseActivity.this, DIALOG_MESSAGE_WAIT);
                webView.loadUrl("");
                if (AppLog.errorEnabled) {
                    AppLog.logWarn(logTag, "Code:"+errorCode+" desc: "+description+" url:"+failingUrl);
                }
                PassportHelpActivity.showDialogSafely(LicenseActivity.this, DIALOG_MESSAGE_ERROR);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                PassportHelpActivity.removeDialogSafely(LicenseActivity.this, DIALOG_MESSAGE_WAIT);
                webView.loadUrl("");
                // Cancelling refuses the page rather than proceeding despite the certificate
                // error.
                handler.cancel();
                if (AppLog.errorEnabled) {
                    AppLog.logWarn(logTag, "SSL Error: " + error.toString());
                }
                PassportHelpActivity.showDialogSafely(LicenseActivity.this, DIALOG_MESSAGE_ERROR);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                PassportHelpActivity.removeDialogSafely(LicenseActivity.this, DIALOG_MESSAGE_WAIT);
                webView.loadUrl("");
                // The auth request is cancelled, so no credentials are ever sent.
                handler.cancel();
                if (AppLog.errorEnabled) {
                    AppLog.logWarn(logTag, "Auth error["+host+"]:"+realm);
                }
                PassportHelpActivity.showDialogSafely(LicenseActivity.this, DIALOG_MESSAGE_ERROR);
            }
        };
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the WebView history into the Bundle that onCreate hands back to restoreState.
        webView.saveState(outState);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Away from the licence URL, back steps through web history; on it, the default key
            // handling runs.
            if (!eulaUrl.equals(webView.getUrl())) {
                webView.goBack();
            } else {
                return super.onKeyUp(keyCode, event);
            }
        }
        return super.onKeyUp(keyCode, event);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id){
            case DIALOG_MESSAGE_WAIT:
                // Shown while a page loads.
                return new LoadingDialog(this);
            case DIALOG_MESSAGE_ERROR:
                // Shown after any load, SSL or auth failure; closing it leaves the activity.
                return new MessageDialog(this, R.string.help_dialog_error_title,
                        R.string.help_dialog_error_message, R.string.button_close) {
                    @Override
                    protected void onClosed() {
                        LicenseActivity.this.finish();
                    }
                };
            default:
                return super.onCreateDialog(id);
        }

    }
}
