/*
 * Runs a carousel of three slides in a ViewPager with a row of dot indicators and a next button.
 * slideLayouts fixes the number of pages, the number of dots and the adapter count. Each page
 * change redraws the dots and relabels the button, showing the okay text on the last page.
 * Pressing next moves one page forward, or finishes the activity when it is already on the last
 * page. The skip button is always hidden.
 */
package com.talrovel.client.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.activities.ui.Navigation;
import com.br.vivo.travelwifi.R;

/**
 * Activity that walks through the how-to-connect slides.
 */


public class HowToConnectActivity extends BaseActivityWithTransition {

    private static final String logTag = FeatureFlags.logTag(HowToConnectActivity.class);


    private ViewPager viewPager;
    private SlidePagerAdapter pagerAdapter;
    private LinearLayout dotsLayout;
    private TextView[] dotViews;
    /**
     * Order is page order; its length drives the adapter count, the dot count and the last-page
     * test.
     */
    private int[] slideLayouts;
    private Button skipButton;
    private Button nextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.how_to_connect_view);
        Navigation.setupNavigationDrawer(this, Navigation.ScreenType.HOW_TO_CONNECT);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);
        skipButton = (Button) findViewById(R.id.btn_skip);
        nextButton = (Button) findViewById(R.id.btn_next);

        // Must be set before updateDots and the adapter run, since both read its length.
        slideLayouts = new int[]{
                R.layout.how_to_connect_slide_1,
                R.layout.how_to_connect_slide_2,
                R.layout.how_to_connect_slide_3};

        // Draws the dots before the adapter is attached, so the first page is marked from the
        // start.
        updateDots(0);

        pagerAdapter = new SlidePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // The listener is a field initialised during construction, so it already exists when
        // onCreate registers it here.
        viewPager.addOnPageChangeListener(pageChangeListener);

        SeekBar seekBar = (SeekBar) findViewById(R.id.list_complex_seekbar);
        if(seekBar!=null){
            // Returning true consumes every touch, so the seek bar, if the layout has one, is
            // shown but cannot be dragged.
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        skipButton.setVisibility(View.GONE);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, on the last page (index 2 of 3) this gives 3, which is not less
                // than 3, so the activity finishes.
                int currentItem = getRelativeItem(+1);
                if (currentItem < slideLayouts.length) {
                    viewPager.setCurrentItem(currentItem);
                } else {
                    finish();
                }
            }
        });

    }

    @Override
    protected void onResume() {
        // Fonts for the fixed views are reapplied on every resume; slide views get theirs in
        // instantiateItem.
        applyFonts();
        super.onResume();

    }

    private void applyFonts() {
        FontLoader.applyFont(findViewById(R.id.master_view), getAssets());
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open navigation drawer and only otherwise leaves the screen.
        if (Navigation.closeDrawerIfOpen(this)) {
            return;
        }
        super.onBackPressed();
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffSet, int positionOffsetPixels){

        }

        @Override
        public void onPageSelected(int position) {
            updateDots(position);
            // With three slides the last index is 2, where the button reads okay instead of next.
            if (position == slideLayouts.length - 1) {
                nextButton.setText(getString(R.string.button_okay));
            } else {
                nextButton.setText(getString(R.string.next));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Recreates every dot each call instead of recolouring the old ones; removeAllViews clears the
     * previous set first.
     */
    private void updateDots(int current) {
        dotViews = new TextView[slideLayouts.length];

        int colorActive = getResources().getColor(R.color.dot_active);
        int colorInactive = getResources().getColor(R.color.dot_inactive);
        dotsLayout.removeAllViews();

        for (int i = 0; i < dotViews.length; i++) {
            dotViews[i] = new TextView(this);
            dotViews[i].setText(Html.fromHtml("&#8226;"));
            dotViews[i].setTextSize(35);
            dotViews[i].setTextColor(colorInactive);
            dotsLayout.addView(dotViews[i]);
        }

        // Guards against an empty slide list; current must be a valid index.
        if (dotViews.length > 0)
            dotViews[current].setTextColor(colorActive);

    }

    /**
     * No bounds check here; the caller compares the result with the slide count.
     */
    private int getRelativeItem(int i) {
        return viewPager.getCurrentItem() + i;
    }

    /**
     * Pages are inflated on demand from slideLayouts and removed again when the pager drops them.
     */
    public class SlidePagerAdapter extends PagerAdapter {

        private LayoutInflater layoutInflater;


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            layoutInflater =
                    (LayoutInflater) HowToConnectActivity.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Inflated with attachToRoot false and added by hand, so the returned view is the page
            // itself.
            View view = layoutInflater.inflate(slideLayouts[position], container, false);
            container.addView(view);
            FontLoader.applyFont(view, getAssets());

            return view;
        }

        @Override
        public int getCount() {
            return slideLayouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Identity check works because instantiateItem returns the page view as its key
            // object.
            return view == obj;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page the pager no longer keeps, matching the addView in instantiateItem.
            View view = (View) object;
            container.removeView(view);
        }
    }


}
