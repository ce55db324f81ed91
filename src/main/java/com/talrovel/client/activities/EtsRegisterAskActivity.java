/*
 * Asks the user whether to go on to the device registration web page or close. The page type
 * arrives as an int extra holding a WebViewType ordinal, and defaults to
 * ETS_INSTALL_TOKEN_EXPIRED. For ETS_MAX_DEVICES_REACHED the message and button switch to
 * device-management wording. The go button passes the same type on to
 * EtsRegisterDeviceWebViewActivity and finishes this screen; the close button finishes with
 * RESULT_OK.
 */
package com.talrovel.client.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.br.vivo.travelwifi.R;

public class EtsRegisterAskActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    // The type travels as an ordinal, so this screen and the web view activity both depend on the
    // declaration order of WebViewType.
    final int type = intent.getIntExtra("EXTRA_ETS_REGISTER_DEVICE_WEB_VIEW_TYPE",
      EtsRegisterDeviceWebViewActivity.WebViewType.ETS_INSTALL_TOKEN_EXPIRED.ordinal());
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.ets_register_ask);

    TextView textWithLink = (TextView) findViewById(R.id.text_with_link);
    Button gotoButton = (Button) findViewById(R.id.goto_button);

    if (type == EtsRegisterDeviceWebViewActivity.WebViewType.ETS_MAX_DEVICES_REACHED.ordinal()) {
      textWithLink.setText(this.getResources().getString(R.string.ets_max_devices_reached));
      gotoButton.setText(this.getResources().getString(R.string.ets_manage_devices));
    }

    gotoButton.setEnabled(true);
    gotoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(EtsRegisterAskActivity.this, EtsRegisterDeviceWebViewActivity.class);
        intent.putExtra("EXTRA_ETS_REGISTER_DEVICE_WEB_VIEW_TYPE", type);
        EtsRegisterAskActivity.this.finish();
        // open the eTS register device webview
        EtsRegisterAskActivity.this.startActivity(intent);
      }
    });

    Button closeButton = (Button) findViewById(R.id.close_button);
    closeButton.setEnabled(true);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EtsRegisterAskActivity.this.setResult(Activity.RESULT_OK);
        EtsRegisterAskActivity.this.finish();
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

}
