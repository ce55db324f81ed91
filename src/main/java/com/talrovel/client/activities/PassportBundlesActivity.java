/*
 * Shows a web page in a JavaScript-enabled WebView and keeps navigation under the page's base url
 * inside that view. onCreate reads the SHOW_BACK_BUTTON and SHOW_EULA extras and sets the layout.
 * onResume calls loadContent every time; it wires the view, drawer and back button, then loads
 * either a url from resources or a local index.html under the "passport_bundles_url" preference.
 * The WebViewClient opens links outside the base urls externally and shows a busy dialog while
 * pages load. Load, SSL and HTTP auth errors show a dialog whose close finishes the activity. Back
 * walks the WebView history until the page is a start url, then leaves.
 */
package com.talrovel.client.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.widget.Toast;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.activities.ui.Navigation;
import com.talrovel.client.common.activities.ui.LoadingDialog;
import com.talrovel.client.common.activities.ui.MessageDialog;
import com.talrovel.client.utils.ToastUtils;
import com.br.vivo.travelwifi.R;

public class PassportBundlesActivity extends BaseActivityWithTransition {
    private static final String logTag = FeatureFlags.logTag(PassportBundlesActivity.class);

    private WebView webView;
    /**
     * Passed to restoreState in loadContent when non-null; otherwise the start page is chosen and
     * loaded.
     */
    private Bundle savedState;
    /**
     * baseUrl and altBaseUrl are the prefixes whose links stay inside the WebView. startUrl and
     * altStartUrl are the pages where back leaves the activity instead of going back. The two
     * spellings differ only on the local file branch.
     */
    private String baseUrl;
    private String altBaseUrl;
    private String startUrl;
    private String altStartUrl;
    private ImageButton navigationButton;
    private ImageButton backButton;
    /**
     * Boxed flags that start false; getBoolean gives false for an extra that is absent.
     */
    Boolean showBackButton = false;
    Boolean showEula = false;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // requestWindowFeature must precede setContentView; the title bar is kept only when
        // "is_dts_build" is true.
        if (!AccuRoamPreferences.getBoolean(this, "is_dts_build")) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        if (getIntent().getExtras() != null) {
        	this.showBackButton = getIntent().getExtras().getBoolean("SHOW_BACK_BUTTON");
        	this.showEula = getIntent().getExtras().getBoolean("SHOW_EULA");
        }
        setContentView(R.layout.passport_bundles_view);
    }
    
    /**
     * Called from every onResume, so unless a saved state is restored, the WebView returns to its
     * start page each time the activity resumes.
     */
    private void loadContent() {
        // create the webview, configure it and load it
        webView = (WebView)findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        webView.setWebViewClient(createWebViewClient());
        

        this.navigationButton = (ImageButton) findViewById(R.id.navigation_button);
        Navigation.setupNavigationDrawer(this, Navigation.ScreenType.SETTINGS_SCREEN);
    	this.backButton = (ImageButton) findViewById(R.id.back_button);
    	if (backButton != null) {
    		backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	                // The current url is compared with both start spellings, because the view may
	                // report either form of a file url.
	                if(startUrl.equals(webView.getUrl()) || altStartUrl.equals(webView.getUrl())) {
	                	finish();
	                } else {
	        			webView.goBack();
	                }
				}
    		});
    	}

            
        if (savedState != null) {
            webView.restoreState(savedState);
        } else {
        	// An absent preference reads as an empty string and so takes the resource branch.
        	String url = AccuRoamPreferences.getString(this, "passport_bundles_url", "");
        	// Either extra forces the resource branch even when the preference is set, and
        	// SHOW_EULA wins over the bundles url.
        	if(url.equals("") || showBackButton || showEula) {
        		if(showEula) {
        			url = getResources().getString(R.string.config_registration_eula_url);
        		} else {
        			url = getResources().getString(R.string.config_passport_bundles_url);
        		}
		        // With an empty resource url only an error is logged: nothing loads and the base
		        // and start urls stay unset.
		        if(url.isEmpty()) {
		        	if(AppLog.errorEnabled){
		        		AppLog.logError(logTag, "Bundles activity launched but url not set");
		        	}
		        } else {
        	        this.baseUrl = url.substring(0, url.lastIndexOf('/'));
        	        this.startUrl = url;
        	        // A remote url has one spelling, so the alternate values simply repeat the
        	        // main ones.
        	        this.altBaseUrl = this.baseUrl;
        	        this.altStartUrl = this.startUrl;
		            webView.loadUrl(url);
		            if(navigationButton != null) {
		            	// On this branch the drawer button is hidden and the back button shown;
		            	// the local branch does the opposite.
		            	navigationButton.setVisibility(View.INVISIBLE);
		            }
		            if(backButton != null) {
		            	backButton.setVisibility(View.VISIBLE);
		            }
		        }
        	} else {
        		url = "file://" + url + "/index.html";
        		String altUrl = "file:///" + url.substring(7);
        		
        		this.baseUrl = url.substring(0, url.lastIndexOf('/'));
        		this.altBaseUrl = altUrl.substring(0, altUrl.lastIndexOf('/'));
        		this.startUrl = url;
        		this.altStartUrl = altUrl;

        		webView.loadUrl(url);
        		if(navigationButton != null) {
        			navigationButton.setVisibility(View.VISIBLE);
        		}
	            if(backButton != null) {
	            	backButton.setVisibility(View.INVISIBLE);
	            }
        	}
        }
        // Runs after the earlier setup call, this time with PLANS_SCREEN.
        Navigation.setupNavigationDrawer(this, Navigation.ScreenType.PLANS_SCREEN);
        if(showEula) {
        	// The header text changes only for the EULA, after the content has been set up.
        	TextView header = (TextView) findViewById(R.id.navigation_header);
        	header.setText(getString(R.string.terms_and_conditions_title));
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        loadContent();
    }
    
	@Override
	public void onBackPressed() {
		// An open drawer absorbs the back press and is closed instead.
		if (Navigation.closeDrawerIfOpen(this)) {
			return;
		}
		super.onBackPressed();
	}
	
    private WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// Returning false lets the WebView handle the load itself.
            	if(url == null) {
            		return false;
            	}
            	// check if url is relative to our baseUrl
                if (baseUrl != null && url.startsWith(baseUrl)) {
                    return false; // load this url within our webview
                }
                
                if (altBaseUrl != null && url.startsWith(altBaseUrl)) {
                    return false; // load this url within our webview
                }
                
                // otherwise, launch an external activity to handle it
                try {
                    // Returning true tells the WebView not to load the url, since another app
                    // handles it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } catch (SecurityException e) {
            		ToastUtils.showToast(PassportBundlesActivity.this, getString(R.string.failed_to_launch_browser_due_to_permissions), Toast.LENGTH_LONG);
            	} catch (Exception e) {
            		ToastUtils.showToast(PassportBundlesActivity.this, getString(R.string.failed_to_launch_browser_general), Toast.LENGTH_LONG);
            	}
                // After a failed launch the toast is shown, and false lets the WebView try to load
                // the url itself.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A busy dialog covers each page load. It is removed when the page finishes or
                // when an error handler runs.
                PassportHelpActivity.showDialogSafely(PassportBundlesActivity.this, DIALOG_BUSY);
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                PassportHelpActivity.removeDialogSafely(PassportBundlesActivity.this, DIALOG_BUSY);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                PassportHelpActivity.removeDialogSafely(PassportBundlesActivity.this, DIALOG_BUSY);
                PassportBundlesActivity.this.webView.loadUrl("");
                if(AppLog.errorEnabled){
                    AppLog.logError(logTag, "Code:" + errorCode + " desc: " + description + " url:" + failingUrl);
                }
                PassportHelpActivity.showDialogSafely(PassportBundlesActivity.this, DIALOG_ERROR);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                PassportHelpActivity.removeDialogSafely(PassportBundlesActivity.this, DIALOG_BUSY);
                PassportBundlesActivity.this.webView.loadUrl("");
                // Cancelling makes the WebView stop loading the page rather than proceed past the
                // certificate error.
                handler.cancel();
                if(AppLog.errorEnabled){
                	AppLog.logError(logTag, "SSL Error: " + error.toString());
                }
                PassportHelpActivity.showDialogSafely(PassportBundlesActivity.this, DIALOG_SSL_AUTH_ERROR);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                PassportHelpActivity.removeDialogSafely(PassportBundlesActivity.this, DIALOG_BUSY);
                PassportBundlesActivity.this.webView.loadUrl("");
                // The auth request is cancelled without credentials, and it shares the SSL dialog
                // below.
                handler.cancel();
                if(AppLog.errorEnabled){
                    AppLog.logError(logTag, "Auth error[" + host + "]:" + realm);
                }
                PassportHelpActivity.showDialogSafely(PassportBundlesActivity.this, DIALOG_SSL_AUTH_ERROR);
            }
        };
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        // The WebView's history and page state go into the bundle handed to this method.
        webView.saveState(savedState);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key-up: first an open drawer is closed, then the key falls to default
        // handling at a start page, and otherwise the WebView steps back and the key is consumed.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            try {
            	if (Navigation.closeDrawerIfOpen(this)) {
					return true;
				}
            	if(startUrl.equals(webView.getUrl()) || altStartUrl.equals(webView.getUrl())) {
            		return super.onKeyUp(keyCode, event);
            	}
            	webView.goBack();
            	return true;
            } catch (NullPointerException e) {
            }
        }
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * Dialog IDs passed to PassportHelpActivity's show and remove helpers and switched on in
     * onCreateDialog.
     */
    private static final int DIALOG_BUSY = 0;
    private static final int DIALOG_ERROR = 1;
    private static final int DIALOG_SSL_AUTH_ERROR = 2;
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Both error dialogs finish the activity when closed, so a failed page does not leave an
        // empty view open.
        switch (id) {
            case DIALOG_BUSY:
                return new LoadingDialog(this);
                
            case DIALOG_ERROR:
                return new MessageDialog(this,
                        R.string.help_dialog_error_title,
                        R.string.help_dialog_error_message,
                        R.string.button_close) {
                    @Override
                    protected void onClosed() {
                        finish();
                    }
                };
            case DIALOG_SSL_AUTH_ERROR:
                return new MessageDialog(this, R.string.help_dialog_ssl_error_title,
                        R.string.help_dialog_ssl_error_message,
                        R.string.button_close) {
                    @Override
                    protected void onClosed() {
                        finish();
                    }
                };
        }
        // IDs not handled here are passed to the superclass.
        return super.onCreateDialog(id);
    }
}
