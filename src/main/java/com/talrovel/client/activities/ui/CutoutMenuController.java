package com.talrovel.client.activities.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.talrovel.accuroam.core.ConnectionManager;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.HtmlUtils;
import com.talrovel.client.common.activities.ui.cutoutmenu.CutoutMenuItem;
import com.talrovel.client.common.activities.ui.cutoutmenu.CutoutMenuItemView;
import com.talrovel.client.common.activities.ui.cutoutmenu.CutoutMenuView;
import com.br.vivo.travelwifi.R;

/**
 * Handles menu behavior for expanding and transitioning subscreens
 */
public class CutoutMenuController {

    private static final String TAG = FeatureFlags.logTag(CutoutMenuController.class);

    /**
     * Created only when the layout has a connection status card, so getStatusCard may return null.
     */
    private ConnectionStatusCard statusCard = null;
    private View activateServiceWidget = null;
    private View activateEmailWidget = null;
    private View connectionStatusView = null;
    private CutoutMenuView cutoutMenu;


    private ViewGroup container;
    private Activity activity;
    private Navigation.ScreenType navigationScreen;
    private ConnectionManager accuRoamConfig;
    /**
     * Create controller using a container holding the cutout menu views
     */
    public CutoutMenuController(Activity activity, ViewGroup container, Navigation.ScreenType navigationScreen, ConnectionManager accuRoamConfig, SearchListener searchListener) {
        this.activity = activity;
        this.container = container;
        this.navigationScreen = navigationScreen;
        cutoutMenu = (CutoutMenuView) container.findViewById(R.id.cutout_menu);
        connectionStatusView = container.findViewById(R.id.connection_status_card);
        activateServiceWidget = container.findViewById(R.id.activate_service_widget);
        activateEmailWidget = container.findViewById(R.id.activate_email_widget);
        this.accuRoamConfig = accuRoamConfig;
        this.searchListener = searchListener;

        // Both activation widgets are optional in the layout and start hidden.
        if (activateServiceWidget != null) {
            activateServiceWidget.setVisibility(View.GONE);
        }
        if (activateEmailWidget != null) {
            activateEmailWidget.setVisibility(View.GONE);
        }
        //if this screen has the connection status view, apply the status
        if (connectionStatusView != null) {
            if (statusCard == null) {
                statusCard = new ConnectionStatusCard(
                        connectionStatusView, accuRoamConfig, activity.getApplicationContext(), activity);
            }
            connectionStatusView.setVisibility(View.VISIBLE);
        }
    }

    public View getActivateServiceWidget() {
        return activateServiceWidget;
    }

    public View getActivateEmailWidget() {
        return activateEmailWidget;
    }

    public View getConnectionStatusView() {
        return connectionStatusView;
    }

    public ConnectionStatusCard getStatusCard() {
        return statusCard;
    }

    /**
     * Call this to set the visibility of the entire menu control
     * @param visibility    View.VISIBLE, INVISIBLE or GONE
     */
    public void setContainerVisibility(int visibility) {
        container.setVisibility(visibility);
    }

    /**
     * Set in the constructor and may be null, so the collapse listener checks it before each call.
     */
    private SearchListener searchListener = null;

    public abstract static class SearchListener {
		public abstract void onAnimationStart2();

		public abstract void onAnimationEnd2();
	}

    /**
     * Launch a new screen
     * @param view       the menu view
     * @param actionId  the menu code
     */
    private void launchScreen(View view, int actionId) {
        // actionId is used as an ordinal into ScreenType; a value outside values().length throws
        // ArrayIndexOutOfBoundsException.
        final Navigation.ScreenType newScreenType = Navigation.ScreenType.values()[actionId];
        // The custom enter/exit animation is used only from API 22 (LOLLIPOP_MR1); older versions
        // pass null options.
        final Bundle transitionInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                ? ActivityOptions.makeCustomAnimation(activity, R.anim.enter_from_left, R.anim.exit_to_left).toBundle()
                : null;

        Navigation.handleMenuSelection(activity, navigationScreen, newScreenType, transitionInfo);
    }

    /**
     * Handle a menu click
     * @param item          item being clicked
     * @param actionId      action representing this item
     */
    private void handleMenuItemClick2(final CutoutMenuItem item, final int actionId) {
        if (AppLog.debugEnabled) {
            AppLog.logDebug(TAG, "handleMenuItemClick() for action " + actionId);
        }
        // Have view scroll, then run the callback
        cutoutMenu.scrollToItem(item, new CutoutMenuView.ScrollCallback() {

            @Override
            public void onComplete() {
                // Label the title for view animations
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // The transition name is set on the same API levels that get the animation
                    // bundle, once scrolling has finished.
                    item.setTransitionName("title_bar");
                }
                launchScreen((View) item, actionId);
            }
        });
    }

    /**
     * Adds a menu item
     * @param menuText menu text
     * @param action action that should be returned when this item is selected
     */
    private void addMenuItem(String menuText, final int action) {
        CutoutMenuItemView item = new CutoutMenuItemView(activity);
        item.setMenuText(menuText);

        View.OnClickListener itemListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast relies on this listener being attached only to the CutoutMenuItemView
                // created above.
                handleMenuItemClick2((CutoutMenuItem) v, action);

            }
        };
        cutoutMenu.addItem(item, itemListener);
    }

    /**
     * Populate the menu with visible items
     *
     * @param showDeveloper  true to get developer items
     */
    public void populateMenu(boolean showDeveloper) {
        // Honor changing visibility states during runtime
        cutoutMenu.clearItems();

        // Watch for empty area tap callback during normal menu behavior
        CutoutMenuView.TapCallback tapCallback = new CutoutMenuView.TapCallback() {

            @Override
            public void onBackgroundTap() {
                animateCollapse();
            }
        };

        cutoutMenu.setCallback(tapCallback);

        // Add in ordered items
        final String[] drawerItems = activity.getResources().getStringArray(R.array.drawer_list);
        // Names and action codes are parallel arrays, so drawer_list_map needs at least as many
        // entries as drawer_list.
        final int[] drawerValues = activity.getResources().getIntArray(R.array.drawer_list_map);
        for (int i = 0; i < drawerItems.length; i++) {

            int action = drawerValues[i];

            // Items hidden by Navigation and the entry for the current screen are left out.
            if (!Navigation.isMenuItemHidden(activity, action, showDeveloper) 
            		&& action != navigationScreen.getCode()) {
                addMenuItem(drawerItems[i], action);
            }
        }

        // Make effective sidebar-related changes
        cutoutMenu.updateMenu();
    }
    
    public boolean isMenuOpen() {
    	// The menu counts as open while it is animating.
    	return cutoutMenu.isAnimating();
    }

    /**
     * Display the menu cutout
     *
     * @param cutoutWidth  the width of the cutout
     */
    public void showCutout(int cutoutWidth, final CutoutStateListener listener) {
        // Press and release on the cutout are reported as opened and closed; listener may be null.
        cutoutMenu.scrollBackground(cutoutWidth, new CutoutMenuView.TouchCallback() {

            @Override
            public void onPress() {
                if (null != listener) {
                    listener.onMenuOpened();
                }
            }

            @Override
            public void onRelease() {
                if (null != listener) {
                    listener.onMenuClosed();
                }
            }
        });
    }

    /**
     * Collapse menu only if displayed
     */
    public void collapseIfVisible() {
        // Only a visible container collapses, so a hidden menu neither animates nor fires the
        // search listener.
        if (container.getVisibility() == View.VISIBLE) {
            animateCollapse();
        }
    }

    public abstract static class CutoutStateListener {
        public abstract void onMenuOpened();

        public abstract void onMenuClosed();
    }

    private void animateCollapse() {
        // The connection status card is optional in the layout. When present, it is hidden for
        // the collapse and shown again when the animation ends.
        if (connectionStatusView != null) {
            connectionStatusView.setVisibility(View.GONE);
        }
        final int widthDp = getViewWidthDp(cutoutMenu);

        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                if(searchListener != null)
            		searchListener.onAnimationStart2();
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                if (AppLog.debugEnabled) {
                    AppLog.logDebug(TAG, "animateSearch Complete");
                }
                if (connectionStatusView != null) {
                    connectionStatusView.setVisibility(View.VISIBLE);
                }
                setContainerVisibility(View.GONE);
                if(searchListener != null)
                	searchListener.onAnimationEnd2();
            }
        };
        // The width in dp is used as the duration in milliseconds: a 320 dp wide menu collapses in
        // 320 ms.
        Animation animation = createCollapseAnimation(cutoutMenu, widthDp, listener);
        cutoutMenu.startAnimation(animation);
    }

    private int getViewWidthDp(View view) {
        // Pixels to dp: 960 px at density 3.0 gives 320.
        return (int) (view.getMeasuredWidth() / view.getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * The scale factor is the distance from (circle centre X, view height) to the top corner on
     * the start side, divided by the circle radius. For example, hypot(100, 400) ≈ 412 with radius
     * 50 gives about 8.25.
     */
    private Animation createCollapseAnimation(CutoutMenuView cutoutMenuView, int viewWidth, Animation.AnimationListener listener) {
        int viewHeight = cutoutMenuView.getMeasuredHeight();
        int mainViewWidth = cutoutMenuView.getMeasuredWidth();
        boolean isRtl = HtmlUtils.isRtlLayout(activity.getApplicationContext());
        int expectedCircleX = isRtl ? mainViewWidth : 0;
        int circleX = expectedCircleX;
        int circleY = 0;
        int radius = cutoutMenuView.getCircleRadius();
        int targetCircleY = cutoutMenuView.getYCircleCentre();
        int xTranslationOnScreen = cutoutMenuView.getXCircleCentre();
        float hyp = distance(xTranslationOnScreen, viewHeight, circleX, circleY);
        // getCircleRadius must be non-zero, or mult becomes infinite.
        float mult = hyp / radius;

        // The pivot is the right edge in LTR and the left edge in RTL. Vertically it sits at the
        // circle centre's fraction of the height: centre Y 100 in a 400 px view gives 0.25.
        ScaleAnimation msa = new ScaleAnimation(1.0f, mult, 1.0f, mult, Animation.RELATIVE_TO_SELF, isRtl ? 0 : 1.0f, Animation.RELATIVE_TO_SELF, (float) targetCircleY / viewHeight);
        msa.setDuration(viewWidth);
        if (null != listener) {
            msa.setAnimationListener(listener);
        }
        return msa;
    }

    /**
     * Return the distance between two points
     */
    private float distance(int x1, int y1, int x2, int y2) {
        // Euclidean distance between the two points.
        return (float) Math.hypot(x1 - x2, y1 - y2);
    }
}
