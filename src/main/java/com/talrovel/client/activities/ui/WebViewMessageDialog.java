/*
 * Dialog that shows a title and an HTML message in a WebView, closed by its button or the back
 * key. Without a base URL the message is wrapped by HtmlUtils.addStyle with the given colour. With
 * one, the raw message is loaded against that base and the colour is ignored. Links tapped inside
 * the page are handed to the system as ACTION_VIEW intents started from the activity, and a toast
 * appears if that fails.
 */
package com.talrovel.client.activities.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.client.HtmlUtils;
import com.talrovel.client.utils.ToastUtils;
import com.br.vivo.travelwifi.R;

public class WebViewMessageDialog extends Dialog {

    private static final String TAG = "WebViewMessageDialog";

    public WebViewMessageDialog(final Activity activity, final String title, final String message, final String color) {
        // The four-argument form passes a null base URL, so the message always gets styled with
        // the colour.
        this(activity, title, message, color, null);
    }

    // Baseurl is needed by the WebView for local resources to be found.
    // e.g. "file:///android_asset/" will load resources from assets/.
    public WebViewMessageDialog(final Activity activity, final String title, final String message, final String color,
                                final String baseUrl) {

        super(activity);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.web_view_message_dialog);
        TextView titleTextView = findViewById(R.id.yes_no_view_title);
        titleTextView.setText(title);

        final WebView messageWebView = (WebView) findViewById(R.id.web_view);
        messageWebView.getSettings().setJavaScriptEnabled(true);
        messageWebView.getSettings().setLoadsImagesAutomatically(true);
        messageWebView.getSettings().setLightTouchEnabled(true);

        if (baseUrl == null) {
            // Only this branch uses color; the baseUrl branch below shows the message exactly as
            // given.
            messageWebView.loadDataWithBaseURL(null, HtmlUtils.addStyle(message, color), "text/html", "UTF-8", null);

        } else {
            messageWebView.loadDataWithBaseURL(baseUrl, message, "text/html", "UTF-8", null);
        }
        // android:scrollbars="none"
        messageWebView.setVerticalScrollBarEnabled(false);
        messageWebView.setHorizontalScrollBarEnabled(false);


        messageWebView.setWebViewClient(
                new WebViewClient() {
                    // Returning true tells the WebView the URL was handled elsewhere, so it does
                    // not load it. Returning false after a failure lets the WebView load the URL
                    // itself.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        try {
                            Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                            activity.startActivity(urlIntent);

                            // Yes, we've handled the redirect
                            return true;

                        } catch (SecurityException se) {
                            // A SecurityException gets its own message, separate from other
                            // failures such as ActivityNotFoundException when no app can open the
                            // URL.
                            if (AppLog.errorEnabled) {
                                AppLog.logError(TAG, "SecurityException launching browser", se);
                            }

                            ToastUtils.showToast(activity, activity.getString(R.string.failed_to_launch_browser_due_to_permissions), Toast.LENGTH_LONG);

                        } catch (Exception e) {
                            if (AppLog.errorEnabled) {
                                AppLog.logError(TAG, "Exception launching browser", e);
                            }

                            ToastUtils.showToast(activity, activity.getString(R.string.failed_to_launch_browser_general), Toast.LENGTH_LONG);
                        }

                        return false;
                    }
                }
        );

        Button okButton = (Button) findViewById(R.id.message_view_close_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Applied last so fonts reach every view in the inflated layout, including the title.
        FontLoader.applyFont(findViewById(R.id.top_view), activity.getAssets());
    }

    @Override
    public void onBackPressed() {
        // Back dismisses the dialog the same way as the close button.
        dismiss();
    }
}
