/*
 * Shows a paged guide with a row of five dot images that mark the current page. The close button
 * finishes without setting a result, so the default RESULT_CANCELED applies. Back sets 10002 or
 * RESULT_OK depending on the CLOSE_APP_ON_BACK extra, so the three exits give three different
 * results. The remaining lifecycle overrides only log and call through to the superclass.
 */
package com.talrovel.client.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.client.activities.ui.WelcomeGuidePagerAdapter;
import com.br.vivo.travelwifi.R;

public class WelcomeGuide extends FragmentActivity {

    public static final String TAG = AccuRoamPreferences.getTag(WelcomeGuide.class);

    /**
     * Package-private fields. The page-change listener updates the dot images.
     */
    WelcomeGuidePagerAdapter pagerAdapter;
    ViewPager pager;
    ImageView pageDot1, pageDot2, pageDot3, pageDot4, pageDot5;

    /**
     * Read once in onCreate and used only by onBackPressed.
     */
    private boolean closeAppOnBack = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Logs through android.util.Log directly, so unlike the AppLog calls elsewhere these lines
        // are not gated by a debug flag.
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome_guide);

        if (getIntent().getExtras() != null) {
            // getBoolean returns false when the key is absent, so only an explicit true changes
            // the Back result.
            this.closeAppOnBack = getIntent().getExtras().getBoolean("CLOSE_APP_ON_BACK");
        }

        View closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing without setResult leaves the default RESULT_CANCELED, which differs
                // from both Back results.
                WelcomeGuide.this.finish();
            }
        });

        pageDot1 = (ImageView) findViewById(R.id.img_page1);
        pageDot2 = (ImageView) findViewById(R.id.img_page2);
        pageDot3 = (ImageView) findViewById(R.id.img_page3);
        pageDot4 = (ImageView) findViewById(R.id.img_page4);
        pageDot5 = (ImageView)findViewById(R.id.img_page5);

        pagerAdapter = new WelcomeGuidePagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        // onPageSelected(position) marks exactly one of the five dots as selected. Positions outside 0 to 4
        // leave the dots unchanged, so the dot cases must match the adapter's page count.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrollStateChanged(int arg0) { }
            @Override public void onPageScrolled(int arg0, float arg1, int arg2) { }
            @Override
            public void onPageSelected(int position) {
                // Each case sets all five dots, so no dot keeps a stale selected image from an
                // earlier page. ViewPager does not call this for the initial page, so until the
                // first page change the dots keep whatever the layout gives them.
                switch(position) {
                    case 0:
                        pageDot1.setImageResource(R.drawable.dot_selected);
                        pageDot2.setImageResource(R.drawable.dot);
                        pageDot3.setImageResource(R.drawable.dot);
                        pageDot4.setImageResource(R.drawable.dot);
                        pageDot5.setImageResource(R.drawable.dot);
                        break;
                    case 1:
                        pageDot1.setImageResource(R.drawable.dot);
                        pageDot2.setImageResource(R.drawable.dot_selected);
                        pageDot3.setImageResource(R.drawable.dot);
                        pageDot4.setImageResource(R.drawable.dot);
                        pageDot5.setImageResource(R.drawable.dot);
                        break;
                    case 2:
                        pageDot1.setImageResource(R.drawable.dot);
                        pageDot2.setImageResource(R.drawable.dot);
                        pageDot3.setImageResource(R.drawable.dot_selected);
                        pageDot4.setImageResource(R.drawable.dot);
                        pageDot5.setImageResource(R.drawable.dot);
                        break;
                    case 3:
                        pageDot1.setImageResource(R.drawable.dot);
                        pageDot2.setImageResource(R.drawable.dot);
                        pageDot3.setImageResource(R.drawable.dot);
                        pageDot4.setImageResource(R.drawable.dot_selected);
                        pageDot5.setImageResource(R.drawable.dot);
                        break;
                    case 4:
                        pageDot1.setImageResource(R.drawable.dot);
                        pageDot2.setImageResource(R.drawable.dot);
                        pageDot3.setImageResource(R.drawable.dot);
                        pageDot4.setImageResource(R.drawable.dot);
                        pageDot5.setImageResource(R.drawable.dot_selected);
                        break;
                }
            }
        });

        // Only the subtree under welcome_guide_top gets the OFFICINA family. Views outside it keep
        // their default font.
        FontLoader.applyFontFamily(findViewById(R.id.welcome_guide_top), getAssets(), FontLoader.FontFamily.OFFICINA);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // 10002 is returned only when the guide was opened with CLOSE_APP_ON_BACK set to true.
        if (this.closeAppOnBack) {
            setResult(10002);
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    protected void onStart() {
        // Like onPause, onResume, onStop and onDestroy, this only logs the callback name before
        // calling the superclass.
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }
}
