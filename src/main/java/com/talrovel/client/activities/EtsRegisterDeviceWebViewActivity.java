/*
 * Shows device registration pages in a WebView with JavaScript on. It loads the new-token link
 * from resources by default, or the stored manage_devices_url when the intent type is
 * ETS_MAX_DEVICES_REACHED. Each page load shows a loading dialog (id 0), which is removed when the
 * page finishes. A network error swaps it for message dialog 1, while SSL errors and HTTP auth
 * requests swap it for dialog 2, and closing either dialog finishes the activity. Dialogs are
 * shown and removed by numeric id through PassportHelpActivity helpers and built in
 * onCreateDialog, so those ids must stay in step.
 */
package com.talrovel.client.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.common.activities.ui.LoadingDialog;
import com.talrovel.client.common.activities.ui.MessageDialog;
import com.br.vivo.travelwifi.R;

public class EtsRegisterDeviceWebViewActivity extends Activity {
  private static final String LOG_TAG = FeatureFlags.logTag(EtsRegisterDeviceWebViewActivity.class);
  private WebView webView;
  private ImageButton navigationButton;
  private ImageButton backButton;

  /**
   * Types of the available web views
   */
  public enum WebViewType {
    ETS_INSTALL_TOKEN_EXPIRED,
    ETS_MAX_DEVICES_REACHED
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The title bar is hidden unless the is_dts_build preference is true.
    if (!AccuRoamPreferences.getBoolean(this, "is_dts_build")) {
      requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    // This default is used when the activity has no intent or the intent lacks the type extra.
    int intentType = WebViewType.ETS_INSTALL_TOKEN_EXPIRED.ordinal();

    final Intent intent = getIntent();
    if (intent != null) {
      intentType = intent.getIntExtra("EXTRA_ETS_REGISTER_DEVICE_WEB_VIEW_TYPE", WebViewType.ETS_INSTALL_TOKEN_EXPIRED.ordinal());
    }

    setContentView(R.layout.manage_devices_view);
    webView = (WebView) findViewById(R.id.web_view);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setBackgroundColor(Color.TRANSPARENT);
    webView.setWebViewClient(createWebViewClient());
    navigationButton = (ImageButton) findViewById(R.id.navigation_button);
    backButton = (ImageButton) findViewById(R.id.back_button);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EtsRegisterDeviceWebViewActivity.this.finish();
      }
    });
    // On recreation the WebView restores the state saved in onSaveInstanceState instead of loading
    // the start URL. The navigation and back button visibility is then left as the layout sets it.
    if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    } else {
      String urlString = this.getResources().getString(R.string.my_ets_new_token_link);
      if (intentType == WebViewType.ETS_MAX_DEVICES_REACHED.ordinal()) {
        // For the max-devices case the URL comes from the manage_devices_url preference instead of
        // the resource link.
        urlString = AccuRoamPreferences.getStringOrNull(this, "manage_devices_url");
      }
      webView.loadUrl(urlString);
      navigationButton.setVisibility(View.INVISIBLE);
      backButton.setVisibility(View.VISIBLE);

    }
  }

  @Override
  public void onResume() {
    super.onResume();
    TextView navigationHeader = (TextView) findViewById(R.id.navigation_header);
    navigationHeader.setText(getString(R.string.manage_devices_title));
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private WebViewClient createWebViewClient() {
    return new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        PassportHelpActivity.showDialogSafely(EtsRegisterDeviceWebViewActivity.this, 0);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        PassportHelpActivity.removeDialogSafely(EtsRegisterDeviceWebViewActivity.this, 0);
      }

      @Override
      public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
        PassportHelpActivity.removeDialogSafely(EtsRegisterDeviceWebViewActivity.this, 0);
        EtsRegisterDeviceWebViewActivity.this.webView.loadUrl("");
        if (AppLog.errorEnabled) {
          AppLog.logError(LOG_TAG, "Code:" + errorCode + " desc: " + description + " url:" + failingUrl);
        }
        PassportHelpActivity.showDialogSafely(EtsRegisterDeviceWebViewActivity.this, 1);
      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        PassportHelpActivity.removeDialogSafely(EtsRegisterDeviceWebViewActivity.this, 0);
        EtsRegisterDeviceWebViewActivity.this.webView.loadUrl("");
        // Cancelling the handler refuses to proceed past the certificate error, so the page is not
        // shown and dialog 2 explains the failure.
        handler.cancel();
        if (AppLog.errorEnabled) {
          AppLog.logError(LOG_TAG, "SSL Error: " + error.toString());
        }
        PassportHelpActivity.showDialogSafely(EtsRegisterDeviceWebViewActivity.this, 2);
      }

      @Override
      public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        PassportHelpActivity.removeDialogSafely(EtsRegisterDeviceWebViewActivity.this, 0);
        EtsRegisterDeviceWebViewActivity.this.webView.loadUrl("");
        // The auth request is cancelled without credentials, and it shows the same dialog 2 as an
        // SSL error.
        handler.cancel();
        if (AppLog.errorEnabled) {
          AppLog.logError(LOG_TAG, "Auth error[" + host + "]:" + realm);
        }
        PassportHelpActivity.showDialogSafely(EtsRegisterDeviceWebViewActivity.this, 2);
      }
    };
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    webView.saveState(outState);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // The back key finishes the activity on key up. If finish throws a NullPointerException, the
    // key falls through to the default handling.
    if (KeyEvent.KEYCODE_BACK == keyCode) {
      try {
        finish();
        return true;
      } catch (NullPointerException e) {
        // Nothing to do.
      }
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    // Id 0 is the loading dialog, 1 the connection error and 2 the SSL or auth error; any other id
    // is left to the superclass.
    switch (id) {
      case 0:
        return new LoadingDialog(this);
      case 1:
        return new MessageDialog(this, R.string.manage_devices_connection_probem_title, R.string.manage_devices_dialog_error_message, R.string.button_close) {
          @Override
          protected void onClosed() {
            EtsRegisterDeviceWebViewActivity.this.finish();
          }
        };
      case 2:
        return new MessageDialog(this, R.string.manage_devices_dialog_ssl_error_title, R.string.manage_devices_dialog_ssl_error_message, R.string.button_close) {
          @Override
          protected void onClosed() {
            EtsRegisterDeviceWebViewActivity.this.finish();
          }
        };
      default:
        return super.onCreateDialog(id);
    }
  }

}
