/*
 * Shows the terms and conditions, or a tariff page, in a WebView and reports the user's choice to
 * the calling activity through a result code. Intent extras choose between Accept/Decline buttons
 * and a single Close button, and between bundled asset pages and the configured EULA URL. The
 * buttons stay disabled until the WebViewClient reports that the page has finished, unless the
 * terms-first flag skips loading altogether. A shared preference records acceptance: it is cleared
 * on creation and set to true only by Accept. Loading and error dialogs are shown through
 * showDialog/removeDialog and built in onCreateDialog.
 */
package com.talrovel.client.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.common.activities.ui.LoadingDialog;
import com.talrovel.client.common.activities.ui.MessageDialog;
import com.talrovel.client.utils.SpanTransformer;
import com.talrovel.client.utils.ToastUtils;
import com.br.vivo.travelwifi.R;

public class TermsAndConditionsActivity extends Activity {
    private static final String logTag = FeatureFlags.logTag(TermsAndConditionsActivity.class);

    /**
     * Ids for the managed dialogs passed to showDialog and removeDialog and resolved in
     * onCreateDialog.
     */
    private static final int LOADING_DIALOG_ID = 1;
    private static final int SHOW_ERROR_DIALOG = 2;
    private static final int SHOW_CONFIRM_DECLINE = 3;

    private WebView webView;
    /**
     * Result code handed to setResult by finishWithResult; each handler that uses it sets it just
     * before finishing.
     */
    private int resultCode = 0;
    /**
     * Close-only mode: when true, Accept and Decline are hidden and Close is shown.
     */
    private boolean showCloseButton = false;
    /**
     * When true, a fresh start loads a bundled asset page instead of the configured EULA URL.
     */
    private boolean loadLocalFiles = false;
    /**
     * Selects the tariff title and the tariff asset page instead of the terms.
     */
    private boolean showTariff = false;
    /**
     * Asset URL loaded when local files are chosen on a fresh start; it stays null after a state
     * restore or a remote load.
     */
    private String currentUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.terms_and_conditions_view);

        // Missing extras leave all three flags false, which gives the Accept/Decline buttons and
        // the remote EULA page.
        if (getIntent().getExtras() != null) {
            showCloseButton = getIntent().getExtras().getBoolean("SHOW_CLOSE_BUTTON");
            loadLocalFiles = getIntent().getExtras().getBoolean("LOAD_LOCAL_FILES");
            showTariff = getIntent().getExtras().getBoolean("SHOW_TARIFF");
        }
        // The title TextView sits inside the included header layout, so it is looked up within
        // that header view.
        TextView titleView = (TextView) findViewById(R.id.terms_eula_header).findViewById(R.id.foldText);
        if (showTariff) {
            titleView.setText(getString(R.string.tariffs));
        } else {
            titleView.setText(getString(R.string.terms_and_conditions_title));
        }
        titleView.setTextSize(20.0f);
        titleView.setTextColor(getResources().getColor(R.color.v1_light_header_text));
        FontLoader.applyFont(titleView, getAssets());

        // Acceptance is cleared on every creation, so the flag is true only after Accept is tapped
        // in this instance.
        AccuRoamPreferences.setBoolean(this, "termsAndConditionsAccepted", false);

        Button acceptButton = (Button) findViewById(R.id.accept_button);
        Button declineButton = (Button) findViewById(R.id.decline_button);
        ImageButton closeButton = (ImageButton) findViewById(R.id.close_button);

        // Disable the buttons until the page loads.
        acceptButton.setEnabled(false);
        declineButton.setEnabled(false);
        if (closeButton != null)
            closeButton.setEnabled(false);

        // In close-only mode Close finishes with RESULT_OK but does not record acceptance.
        if (showCloseButton) {
            closeButton.setVisibility(View.VISIBLE);
            declineButton.setVisibility(View.GONE);
            acceptButton.setVisibility(View.GONE);
        } else {

            if (closeButton != null)
                closeButton.setVisibility(View.GONE);
            declineButton.setVisibility(View.VISIBLE);
            acceptButton.setVisibility(View.VISIBLE);

            // Reset the accepted flag.
            AccuRoamPreferences.setBoolean(this, "termsAndConditionsAccepted", false);
        }

        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);

        // In terms-first mode no WebViewClient is set and no page is loaded, so nothing else would
        // ever enable the buttons; they are enabled here instead.
        if (FeatureFlags.showsTermsAndConditionsFirst(this)) {

            // Nothing is loaded, so enable the buttons immediately.
            if (showCloseButton)
                findViewById(R.id.close_button).setEnabled(true);
            else {
                findViewById(R.id.accept_button).setEnabled(true);
                findViewById(R.id.decline_button).setEnabled(true);
            }

        } else {
            // Set the WebViewClient so that we get notified when the content load
            // is finished so we can enable the buttons.
            webView.setWebViewClient(new WebViewClient() {

                // Any non-file URL, such as a link tapped inside the page, is handed to an
                // external viewer, so only file: pages such as the bundled assets open in this
                // WebView. If the launch fails, a toast is shown and returning false lets the
                // WebView load the URL itself.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // See if we should override the link in the WebView and launch in
                    // default browser.
                    if (url != null && !url.startsWith("file:")) {
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                            return true;
                        }
                        catch (SecurityException e) {
                            ToastUtils.showToast(TermsAndConditionsActivity.this, getString(R.string.failed_to_launch_browser_due_to_permissions), Toast.LENGTH_LONG);
                        } catch (Exception e) {
                            ToastUtils.showToast(TermsAndConditionsActivity.this, getString(R.string.failed_to_launch_browser_general), Toast.LENGTH_LONG);
                        }
                    }

                    return false; // let the WebView handle it.
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap
                        favicon) {
                    // Skipped once the activity is finishing, so no dialog is opened after
                    // finish().
                    if(!isFinishing()) showDialog(LOADING_DIALOG_ID);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (!isFinishing()) {
                        // removeDialog, rather than dismiss, drops the cached LoadingDialog, so
                        // the next page start builds a fresh one.
                        removeDialog(LOADING_DIALOG_ID);
                        if (showCloseButton)
                            findViewById(R.id.close_button).setEnabled(true);
                        else {
                            findViewById(R.id.accept_button).setEnabled(true);
                            findViewById(R.id.decline_button).setEnabled(true);
                        }
                        // For a local tariff page the header shows the HTML page title when it has
                        // one; a null or empty title keeps the tariffs string set in onCreate.
                        if (loadLocalFiles && showTariff) {
                            String title = view.getTitle();
                            if (title != null && title.length() > 0) {
                                titleView.setText(title);
                            }
                        }
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                    // Any load error ends the loading dialog and shows the error dialog, whose
                    // close button finishes the activity with result code 10001.
                    if(!isFinishing()){
                        // Clear the failed page before showing the error dialog.
                        webView.loadUrl("");
                        removeDialog(LOADING_DIALOG_ID);
                        showDialog(SHOW_ERROR_DIALOG);
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler
                        handler, SslError error) {
                    // An SSL error takes the same path as a load error: the loading dialog is
                    // removed and the error dialog is shown.
                    if(!isFinishing()){
                        // Clear the failed page before showing the error dialog.
                        webView.loadUrl("");
                        removeDialog(LOADING_DIALOG_ID);
                        showDialog(SHOW_ERROR_DIALOG);
                    }
                }
            });

            // Local files option.
            if (savedInstanceState != null) {
                // A recreated activity restores the WebView state stored by onSaveInstanceState
                // instead of loading the page again.
                webView.restoreState(savedInstanceState);
            } else if (loadLocalFiles) {
                // Tariffs come from a fixed asset file name, while the terms file name comes from
                // a string resource.
                if (showTariff) {
                    currentUrl = "file:///android_asset/tariffs.html";
                    webView.loadUrl(currentUrl);
                } else {
                    currentUrl = "file:///android_asset/" + getString(R.string.terms_and_conditions_file);
                    webView.loadUrl(currentUrl);
                }
            } else {
                webView.loadUrl(getResources().getString(R.string.config_registration_eula_url));
            }
        }

        TextView links = (TextView) findViewById(R.id.links);
        // Makes links in the static links text tappable; onResume then swaps their spans for
        // ClickableUrlSpan.
        if (links != null) {
            links.setMovementMethod(LinkMovementMethod.getInstance());
        }

        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Accept is the only place where the accepted preference becomes true; the caller
                // then receives RESULT_OK.
                AccuRoamPreferences.setBoolean(TermsAndConditionsActivity.this,
                        "termsAndConditionsAccepted", true);
                resultCode = RESULT_OK;
                finishWithResult();
            }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In terms-first mode, Decline does not finish: it shows a dialog that only
                // dismisses itself, leaving the user on this screen.
                if (FeatureFlags.showsTermsAndConditionsFirst(TermsAndConditionsActivity.this)) {
                    if (!isFinishing()) {
                        showDialog(SHOW_CONFIRM_DECLINE);
                    }
                } else {
                    resultCode = RESULT_CANCELED;
                    finishWithResult();
                }
            }
        });

        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resultCode = RESULT_OK;
                    finishWithResult();
                }
            });
        }

        FontLoader.applyFont(findViewById(R.id.toc_top), getAssets());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-apply the movement method and replace the URL spans with clickable ones.
        TextView links = (TextView) findViewById(R.id.links);
        if (links != null) {
            links.setMovementMethod(LinkMovementMethod.getInstance());
            // Each URLSpan is rebuilt by UrlSpanConverter as a ClickableUrlSpan with the same URL,
            // so taps run ClickableUrlSpan.onClick. The cast relies on the TextView holding styled
            // text, as text with link spans does.
            links.setText(SpanTransformer.mapSpans((Spanned) links.getText(),
                    URLSpan.class, new UrlSpanConverter()));
        }
    }

    /*
     * A Clickable URLSpan that will start an activity with an intent to display
     * the URL.
     */
    public class ClickableUrlSpan extends URLSpan {
        /**
         * Kept alongside the URL given to super so that onClick can compare it.
         */
        String url;

        public ClickableUrlSpan(String url) {
            super(url);
            this.url = url;
        }

        /**
         * A link equal to the configured EULA URL opens PassportBundlesActivity with the back
         * button and EULA extras instead of a browser; any other URL goes to an external viewer.
         * The inner handlers catch every Exception from the browser launch, so the outer ones only
         * see failures from the comparison or from starting PassportBundlesActivity, and they log
         * these when error logging is on.
         */
        @Override
        public void onClick(View widget) {
            try {
                if (url.equals(getString(R.string.config_registration_eula_url))) {
                    Intent passportBundle = new Intent(TermsAndConditionsActivity.this, PassportBundlesActivity.class);
                    passportBundle.putExtra("SHOW_BACK_BUTTON", true);
                    passportBundle.putExtra("SHOW_EULA", true);
                    startActivity(passportBundle);
                }
                else {
                    try{
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }
                    catch (SecurityException e) {
                        ToastUtils.showToast(TermsAndConditionsActivity.this, getString(R.string.failed_to_launch_browser_due_to_permissions), Toast.LENGTH_LONG);
                    } catch (Exception e) {
                        ToastUtils.showToast(TermsAndConditionsActivity.this, getString(R.string.failed_to_launch_browser_general), Toast.LENGTH_LONG);
                    }
                }
            } catch (ActivityNotFoundException e) {
                if (AppLog.errorEnabled) {
                    AppLog.logError(logTag, "ActivityNotFoundException from onClick where url is " + url, e);
                }
            } catch (Exception e) {
                if (AppLog.errorEnabled) {
                    AppLog.logError(logTag, "Exception from onClick where url is " + url, e);
                }
            }
        }
    }

    /**
     * Mapper given to SpanTransformer.mapSpans; it carries over only the URL of the original span.
     */
    private class UrlSpanConverter implements SpanTransformer.StyleMapper<URLSpan, ClickableUrlSpan> {

        @Override
        public ClickableUrlSpan mapStyle(URLSpan from) {
            return new ClickableUrlSpan(from.getURL());
        }
    }

    @Override
    public void onBackPressed() {
        // Back has three outcomes: terms-first mode returns 10002 directly, close-only mode
        // returns RESULT_OK like Close, and Accept/Decline mode returns 10003, which differs from
        // Decline's RESULT_CANCELED.
        if (FeatureFlags.showsTermsAndConditionsFirst(this)) {
            setResult(10002);
            finish();
            return;
        }
        if (showCloseButton) {
            resultCode = RESULT_OK;
            finishWithResult();
            return;
        }
        resultCode = 10003;
        finishWithResult();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the WebView state so that onCreate can restore it instead of reloading.
        webView.saveState(outState);
    }

    /**
     * Exit used by the buttons and by two of the three back cases; callers set resultCode first.
     */
    private void finishWithResult() {
        setResult(resultCode);
        finish();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called by showDialog the first time an id is shown, and again after removeDialog drops
        // the cached instance.
        switch (id) {
            case LOADING_DIALOG_ID: {
                return new LoadingDialog(this);
            }
            case SHOW_ERROR_DIALOG: {
                return new MessageDialog(this, R.string.terms_and_conditions_dialog_error_title, R.string.terms_and_conditions_dialog_error_message, R.string.button_close) {

                    @Override
                    protected void onClosed() {
                        // User has pressed the close button.
                        removeDialog(SHOW_ERROR_DIALOG);
                        // Closing the error dialog ends the activity with result code 10001.
                        setResult(10001);
                        finish();
                    }
                };
            }
            case SHOW_CONFIRM_DECLINE: {
                return new MessageDialog(this, R.string.registration_error_title, R.string.registration_failed_terms_and_conditions_declined, R.string.registration_dialog_ok) {

                    @Override
                    protected void onClosed() {
                        // Only dismisses the dialog; the cached instance is reused on the next
                        // decline.
                        dismiss();
                    }
                };
            }
            default:
                return super.onCreateDialog(id);
        }
    }
}
