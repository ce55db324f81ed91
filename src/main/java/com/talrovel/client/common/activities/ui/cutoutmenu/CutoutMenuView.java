/*
 * Reads the arc and item settings from attributes, then adds the background as the first child and
 * each item as a later child. Two paths change scrollPosition: a scroll delivered through the
 * callback installed by setCallback, and the animator of scrollToItem. Both end in layoutItems,
 * which places every item from the background's circle centre and radius. Callers add or clear
 * items and then call updateMenu. A running reveal or scroll animation blocks scroll gestures
 * through isAnimating.
 */
package com.talrovel.client.common.activities.ui.cutoutmenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.talrovel.client.HtmlUtils;
import com.talrovel.client.common.AppResources;

import java.util.ArrayList;
import java.util.List;

/**
 * The cutout menu: a CutoutMenuBackgroundView (the bar with the circular hole) with the menu items
 * laid out along an arc beside the circle, from firstRadian to lastRadian (radians, clockwise from
 * the positive x axis, mirrored in RTL). At most maxVisibleItems items show at once; a scroll on
 * the bar outside the circle moves the items along the arc.
 */
public class CutoutMenuView extends FrameLayout {

	/**
	 * Told when scrollToItem has brought the item to the first place of the arc.
	 */
	public interface ScrollCallback {
		void onComplete ();
	}

	/**
	 * Told of a tap on the circle.
	 */
	public interface TapCallback {
		void onBackgroundTap ();
	}

	/**
	 * Told when the reveal animation of scrollBackground starts (press) and ends (release).
	 */
	public interface TouchCallback {
		void onPress ();

		void onRelease ();
	}

	/**
	 * Milliseconds.
	 */
	private static final int SCROLL_DURATION = 300;

	private CutoutMenuBackgroundView background;
	private final List<View>		 items		   = new ArrayList<View> ();
	private float					firstRadian;
	private float					lastRadian;
	private int					  maxVisibleItems;
	private int					  sideOffset;
	/**
	 * Index of the item shown at firstRadian; fractional while scrolling.
	 */
	private float					scrollPosition  = 0f;
	/**
	 * Set and cleared by the background's reveal callbacks in scrollBackground.
	 */
	private boolean				  revealing	   = false;
	private ValueAnimator			scrollAnimator  = null;

	public CutoutMenuView (Context context, AttributeSet attrs) {
		super (context, attrs);

		TypedArray a = context.getTheme ().obtainStyledAttributes (
				attrs,
				AppResources.Styleable.CutoutMenuView,
				0, 0);
		try {
			// Defaults give five places from -60 to +60 degrees; y grows downwards, so positive
			// angles lie below the centre.
			firstRadian	 = a.getFloat (AppResources.Styleable.CutoutMenuView_firstRadian, (float) (-Math.PI / 3));
			lastRadian	  = a.getFloat (AppResources.Styleable.CutoutMenuView_lastRadian, (float) (Math.PI / 3));
			maxVisibleItems = a.getInt (AppResources.Styleable.CutoutMenuView_maxVisibleItems, 5);
			sideOffset	  = a.getDimensionPixelSize (AppResources.Styleable.CutoutMenuView_sideOffset, 0);
		} finally {
			a.recycle ();
		}

		// The background reads the circle and rim attributes of the same styleable.
		background = new CutoutMenuBackgroundView (context, attrs);
		// As the first child of the FrameLayout, the background is drawn beneath the items.
		addView (background, new LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Adds an item at the end of the menu; updateMenu shows it.
	 */
	public void addItem (CutoutMenuItemView item, OnClickListener listener) {
		item.setOnClickListener (listener);
		items.add (item);
		// The FrameLayout measures items by their content; layoutItems then moves them onto the
		// arc using those measured sizes.
		addView (item, new LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void clearItems () {
		for (View item : items) {
			removeView (item);
		}
		items.clear ();
		// Neither removal nor this reset relays out; call updateMenu afterwards.
		scrollPosition = 0f;
	}

	public void setCallback (final TapCallback callback) {
		// Scroll gestures reach scrollPosition only through this callback, so scrolling does
		// nothing until setCallback is called; a later call replaces it.
		background.setCallback (new CutoutMenuBackgroundView.TouchCallback () {
			@Override
			public void onTap () {
				if (callback != null) {
					callback.onBackgroundTap ();
				}
			}

			@Override
			public void onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Turns pixels into items: radius 200 with the default 30 degree step gives about
				// 104.7 px per item, so a 52 px scroll moves about half an item.
				float itemHeight = getItemSpacing ();
				// A zero spacing (one place or a zero radius) would divide by zero; gestures
				// during an animation are dropped.
				if (itemHeight > 0 && !isAnimating ()) {
					setScrollPosition (scrollPosition + distanceY / itemHeight);
				}
			}
		});
	}

	/**
	 * Lays the items out again after items were added or removed.
	 */
	public void updateMenu () {
		// Clamps the current position to the new item count before laying out.
		setScrollPosition (scrollPosition);
		requestLayout ();
	}

	/**
	 * @return true while the reveal or a scroll to an item runs
	 */
	public boolean isAnimating () {
		return revealing || (scrollAnimator != null && scrollAnimator.isRunning ());
	}

	/**
	 * Scrolls the items until the given one is at firstRadian, then calls the callback.
	 */
	public void scrollToItem (CutoutMenuItem item, final ScrollCallback callback) {
		// An item not in the menu gives -1, which Math.max turns into 0, so the menu scrolls to
		// the start.
		int index = items.indexOf (item);
		if (scrollAnimator != null) {
			// The old animator would otherwise keep writing scrollPosition; cancelling it still
			// runs its onAnimationEnd, so its callback fires too.
			scrollAnimator.cancel ();
		}
		// The target is not clamped as in setScrollPosition: with 8 items and 5 places, index 7
		// leaves only that item visible, at firstRadian.
		scrollAnimator = ValueAnimator.ofFloat (scrollPosition, Math.max (index, 0));
		scrollAnimator.setDuration (SCROLL_DURATION);
		scrollAnimator.addUpdateListener (new ValueAnimator.AnimatorUpdateListener () {
			@Override
			public void onAnimationUpdate (ValueAnimator animation) {
				// Writes the field directly, skipping setScrollPosition's clamp.
				scrollPosition = (Float) animation.getAnimatedValue ();
				layoutItems ();
			}
		});
		scrollAnimator.addListener (new AnimatorListenerAdapter () {
			@Override
			public void onAnimationEnd (Animator animation) {
				if (callback != null) {
					callback.onComplete ();
				}
			}
		});
		scrollAnimator.start ();
	}

	/**
	 * Reveals the menu: the cutout grows and the rim sweeps round over the given time.
	 *
	 * @param duration the duration of the reveal in milliseconds
	 * @param callback told when the reveal starts (onPress) and ends (onRelease); may be null
	 */
	public void scrollBackground (int duration, final TouchCallback callback) {
		background.expand (duration, new CutoutMenuBackgroundView.AnimationCallback () {
			@Override
			public void onAnimationStarted () {
				// revealing is set only once the background reports the start, not when expand is
				// called.
				revealing = true;
				if (callback != null) {
					callback.onPress ();
				}
			}

			@Override
			public void onAnimationFinished () {
				revealing = false;
				// Redraws the background in its final state once the reveal ends.
				background.invalidate ();
				if (callback != null) {
					callback.onRelease ();
				}
			}
		});
	}

	public int getCircleRadius () {
		return background.getCircleRadius ();
	}

	public int getXCircleCentre () {
		return background.getXCircleCentre ();
	}

	public int getYCircleCentre () {
		return background.getYCircleCentre ();
	}

	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		super.onLayout (changed, left, top, right, bottom);
		// super places the items by FrameLayout rules; layoutItems then overrides this with arc
		// positions on every layout pass.
		layoutItems ();
	}

	/**
	 * The angle between two neighbouring places of the arc.
	 */
	private float getAngleStep () {
		// Defaults: (π/3 - (-π/3)) / 4 = π/6. With one place or fewer the step is 0.
		return maxVisibleItems > 1 ? (lastRadian - firstRadian) / (maxVisibleItems - 1) : 0f;
	}

	/**
	 * The length of arc between two neighbouring places, used to turn a scroll distance into items.
	 */
	private float getItemSpacing () {
		// Arc length r·θ; abs keeps it positive when lastRadian is below firstRadian.
		return (getCircleRadius () + sideOffset) * Math.abs (getAngleStep ());
	}

	private void setScrollPosition (float position) {
		// 8 items and 5 places allow 0 to 3; fewer items than places pin the position to 0.
		float maxPosition = Math.max (0, items.size () - maxVisibleItems);
		scrollPosition = Math.max (0f, Math.min (position, maxPosition));
		layoutItems ();
	}

	/**
	 * Puts each item at its place on the arc: its start edge on the arc, centred vertically on it.
	 * Items outside the visible places are hidden.
	 */
	private void layoutItems () {
		boolean rtl = HtmlUtils.isRtlLayout (getContext ());
		int centreX = getXCircleCentre ();
		int centreY = getYCircleCentre ();
		int radius = getCircleRadius () + sideOffset;
		float step = getAngleStep ();

		for (int i = 0; i < items.size (); i++) {
			View item = items.get (i);
			float place = i - scrollPosition;
			// Half a place of margin at each end: at scrollPosition 1.3, item 0 (place -1.3) hides
			// and item 1 (place -0.3) shows just before firstRadian.
			if (place < -0.5f || place > maxVisibleItems - 0.5f) {
				item.setVisibility (INVISIBLE);
				continue;
			}
			item.setVisibility (VISIBLE);

			double angle = firstRadian + place * step;
			int w = item.getMeasuredWidth ();
			int h = item.getMeasuredHeight ();
			// The item's start edge sits on the arc. In RTL it is mirrored: with centreX 300, x
			// 200 and w 80, LTR left is 500, while RTL left is 20, putting the right edge at 100.
			int x = (int) (radius * Math.cos (angle));
			int y = centreY + (int) (radius * Math.sin (angle)) - h / 2;
			int itemLeft = rtl ? centreX - x - w : centreX + x;
			item.layout (itemLeft, y, itemLeft + w, y + h);
		}
	}
}
