package com.talrovel.client.common.activities.ui.cutoutmenu;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.client.HtmlUtils;
import com.talrovel.client.common.AppResources;

/**
 * This view draws the background with a circular hole in it.
 */
public class CutoutMenuBackgroundView extends View {

	/**
	 * This class is used to capture information about touch events going on inside the menu bar.
	 */
	public abstract static class TouchCallback {
		/**
		 * Receives taps on the circle and scrolls that start outside it.
		 */
		public abstract void onTap ();

		public abstract void onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
	}

	private String  TAG			   = "CutoutMenuBackgroundView";
	/**
	 * Angles are in degrees, clockwise from the positive x axis with y pointing down, so 270 is
	 * straight up. With start and end both at 90 the sweep is zero and no rim is drawn.
	 */
	private float   initialEndAngle   = 270f;
	private float   endAngle		  = 90f;
	private float   startAngle		= 90f;
	private boolean expanded		  = true;

	/**
	 * This class is used to get an indication of when an animation applied to this view has started and completed.
	 */
	public abstract static class AnimationCallback {
		public abstract void onAnimationStarted ();

		public abstract void onAnimationFinished ();
	}

	private AnimationCallback animationCallback = null;

	/**
	 * Animates the end angle from the view's start angle, not its current end angle. For example,
	 * from 90 to 270, halfway through the angle is 180.
	 */
	private class EndAngleAnimation extends Animation {
		private CutoutMenuBackgroundView view;

		private float startAngle;
		private float endAngle;

		public EndAngleAnimation (CutoutMenuBackgroundView v, float toEndAngle) {
			view = v;
			this.startAngle = view.getStartAngle ();
			this.endAngle = toEndAngle;
		}

		@Override
		protected void applyTransformation (float interpolatedTime, Transformation t) {
			float angle =
					this.startAngle + (this.endAngle - this.startAngle) * interpolatedTime + 0.0f;
			view.setEndAngle (angle);
			view.requestLayout ();
		}
	}

	/**
	 * Grows the cutout toward circleRadius, read on every frame. For example, from 0 toward 100, a
	 * quarter of the way in the radius is 25, truncated to an int.
	 */
	private class CutoutRadiusAnimation extends Animation {
		private CutoutMenuBackgroundView view;

		private int startRadius;

		public CutoutRadiusAnimation (CutoutMenuBackgroundView v) {
			view = v;
			this.startRadius = view.getCutoutRadius ();
		}

		@Override
		protected void applyTransformation (float interpolatedTime, Transformation t) {
			int cutoutRadius = this.startRadius + (int) ((circleRadius - this.startRadius) * interpolatedTime);
			view.setCutoutRadius (cutoutRadius);
			view.requestLayout ();
		}
	}

	private GestureDetector		gestureDetector;
	private TouchCallback		 callback;
	private int					backgroundResource;
	private int					rimPadding;
	private int					rimThickness;
	private int					rimColor;
	private int					circleCentreYOffset;
	private int					circleCentreX;
	private int					circleCentreY;
	private int					circleRadius;
	private int					minDistanceFromSide;
	private int					cutoutRadius;
	private float				  circleRadiusToHeightRatio;
	private Bitmap				 cachedBitmap	   = null;
	private Bitmap				 backgroundBitmap   = null;
	private int					cachedWidth		= 0;
	private int					cachedHeight	   = 0;
	private int					cachedRadius	   = 0;

	/**
	 * Constructor called from the layout xml configuration file.
	 *
	 * @param context current Android context
	 * @param attrs   set of attributes
	 */
	public CutoutMenuBackgroundView (Context context, AttributeSet attrs) {
		super (context, attrs);

		// The typed array must be recycled even if a read fails; the finally block ensures that.
		TypedArray a = context.getTheme ().obtainStyledAttributes (
				attrs,
				AppResources.Styleable.CutoutMenuView,
				0, 0);
		try {
			backgroundResource		  = a.getResourceId (AppResources.Styleable.CutoutMenuView_backgroundResource, 0);
			rimPadding					= a.getDimensionPixelSize (AppResources.Styleable.CutoutMenuView_rimPadding, 0);
			rimThickness				  = a.getDimensionPixelSize (AppResources.Styleable.CutoutMenuView_rimThickness, 0);
			rimColor					  = a.getColor (AppResources.Styleable.CutoutMenuView_rimColor, 0);
			circleCentreYOffset		   = a.getDimensionPixelSize (AppResources.Styleable.CutoutMenuView_circleCentreYOffset, 0);
			// The default ratio of 0.5 with no offset makes the circle span the full height. For
			// example, h=200 gives radius 100 centred at y=100.
			circleRadiusToHeightRatio	 = a.getFloat (AppResources.Styleable.CutoutMenuView_circleRadiusToHeightRatio, 0.5f);
			// -1 when unset and used as is. With radius 100, the LTR centre is then x=99.
			minDistanceFromSide		   = a.getDimensionPixelSize (AppResources.Styleable.CutoutMenuView_minDistanceFromSide, -1);
		} finally {
			a.recycle ();
		}

		gestureDetector = new GestureDetector (context, new GestureListener ());
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown (MotionEvent e) {
			// Every press is accepted so that later events of that touch, including the up event
			// that completes a tap inside the circle, are delivered here.
			return true;
		}

		@Override
		public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Decided by where the scroll began (e1), not where the finger is now.
			if (isInsideCircle (e1)) {
				return false;
			}
			if (callback != null) {
				callback.onScroll (e1, e2, distanceX, distanceY);
			}
			return true;
		}

		@Override
		public void onShowPress (MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp (MotionEvent e) {
			if (isInsideCircle (e) && callback != null) {
				callback.onTap ();
				return true;
			}
			return false;
		}

		@Override
		public void onLongPress (MotionEvent e) {
		}

		@Override
		public boolean onDoubleTap (MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed (MotionEvent arg0) {
			return false;
		}

		@Override
		public boolean onDoubleTapEvent (MotionEvent e) {
			return false;
		}

		@Override
		public boolean onContextClick (MotionEvent e) {
			return false;
		}
	}

	/**
	 * Tests against the full circleRadius, not the current cutoutRadius. For example, with centre
	 * (100,100) and radius 100, a touch at (170,170) is about 99 away and counts as inside.
	 */
	private boolean isInsideCircle (MotionEvent motion) {
		// True if the touch lies within the cut out circle.
		double distance = Math.hypot (circleCentreX - motion.getX (), circleCentreY - motion.getY ());
		return distance <= (double) circleRadius;
	}

	@Override
	public void setBackgroundResource (int backgroundResource) {
		this.backgroundResource = backgroundResource;
		invalidate ();
	}

	/**
	 * Centre and radius are recomputed only in computeLayout. This setter, and the offset and
	 * ratio setters, take effect on the next size change or expand.
	 */
	public void setMinDistanceFromMenuSide (int minDistanceFromMenuSide) {
		this.minDistanceFromSide = minDistanceFromMenuSide;
		invalidate ();
	}

	public void setRimPadding (int rimPadding) {
		this.rimPadding = rimPadding;
		invalidate ();
	}

	public void setRimThickness (int rimThickness) {
		this.rimThickness = rimThickness;
		invalidate ();
	}

	public void setRimColor (int rimColor) {
		this.rimColor = rimColor;
		invalidate ();
	}

	public void setCircleCentreYOffset (int circleCentreYOffset) {
		this.circleCentreYOffset = circleCentreYOffset;
		invalidate ();
	}

	public void setCircleRadiusToHeightRatio (float circleRadiusToHeightRatio) {
		this.circleRadiusToHeightRatio = circleRadiusToHeightRatio;
		invalidate ();
	}

	/**
	 * @param callback callback that will be invoked when events occur (in the menu bar, but not within the cut out))
	 */
	public void setCallback (TouchCallback callback) {
		this.callback = callback;
	}

	/**
	 * @return the x position of the circle within the control
	 */
	public int getXCircleCentre () {
		return circleCentreX;
	}

	/**
	 * @return the y position of the circle within the control
	 */
	public int getYCircleCentre () {
		return circleCentreY;
	}

	/**
	 * @return the radius of the circle
	 */
	public int getCircleRadius () {
		return circleRadius;
	}

	/**
	 * Collapse the menu.
	 *
	 * @param	  animate whether or not to do a fast collapse
	 */
	public void collapse (boolean animate) {
		// With animate true, snaps to the collapsed geometry: cutout equal to the full circle and
		// end angle 270. With false, only the flag changes. Neither path invalidates.
		expanded = false;
		if (animate) {
			CutoutMenuBackgroundView.this.setCutoutRadius (circleRadius);
			CutoutMenuBackgroundView.this.setEndAngle (initialEndAngle);
		}
	}

	/**
	 * @return true if the menu is expanded
	 */
	public boolean isExpanded () {
		return expanded;
	}

	/**
	 * Expand the menu using an animation to reverse the collapse procedure.
	 *
	 * @param duration the duration of the animation
	 */
	public void expand (int duration, final AnimationCallback callback) {

		animationCallback = callback;
		// The animation starts only if the menu is currently expanded. collapse(false) then clears
		// the flag at once, so isExpanded() is false while it runs, and the end callback snaps to
		// the final values.
		if (expanded) {
			startAnimation (createAnimation (duration, new Animation.AnimationListener () {
				@Override
				public void onAnimationStart (Animation animation) {
					if (animationCallback != null) {
						animationCallback.onAnimationStarted ();
					}
				}

				@Override
				public void onAnimationEnd (Animation animation) {
					collapse (true);
					if (animationCallback != null) {
						animationCallback.onAnimationFinished ();
					}
				}

				@Override
				public void onAnimationRepeat (Animation animation) {
				}
			}));
		}

		// Start collapsed.
		collapse (false);
	}

	/**
	 * @return the start angle (in degrees) where the menu arc begins
	 */
	public float getStartAngle () {
		return (startAngle);
	}

	/**
	 * @param startAngle the starting angle (in degrees) of the arc
	 */
	public void setStartAngle (float startAngle) {
		this.startAngle = startAngle;
	}

	/**
	 * @return the end angle (in degrees) where the menu arc ends
	 */
	public float getEndAngle () {
		return (endAngle);
	}

	/**
	 * @param endAngle the ending angle (in degrees) of the arc
	 */
	public void setEndAngle (float endAngle) {
		this.endAngle = endAngle;
	}

	/**
	 * @return the cutout radius
	 */
	public int getCutoutRadius () {
		return cutoutRadius;
	}

	/**
	 * Set the cutout radius.
	 *
	 * @param radius the radius
	 */
	public void setCutoutRadius (int radius) {
		this.cutoutRadius = radius;
	}

	private Animation createAnimation (int duration, Animation.AnimationListener listener) {

		// getContext() must be an Activity, or this cast throws. Geometry uses the full display
		// size, not the view's measured size.
		DisplayMetrics metrics = new DisplayMetrics ();
		((Activity) getContext ()).getWindowManager ().getDefaultDisplay ().getMetrics (metrics);
		computeLayout (metrics.widthPixels, metrics.heightPixels);

		// a1 captures the start angle as its origin, so the arc sweeps out from startAngle to 270.
		EndAngleAnimation a1 = new EndAngleAnimation (this, initialEndAngle);
		// Reset before a2 captures its start, so the hole always grows from 0.
		cutoutRadius = 0;
		CutoutRadiusAnimation a2 = new CutoutRadiusAnimation (this);

		// The set's duration applies to both animations, which share one interpolator.
		AnimationSet set = new AnimationSet (true);
		set.addAnimation (a1);
		set.addAnimation (a2);
		set.setDuration (duration);
		if (listener != null) {
			set.setAnimationListener (listener);
		}
		return (set);
	}

	/**
	 * @return the y position of the top of the arc.
	 */
	public int getTopOfArc () {
		// Returns the y of the rim's end point. For example, with end angle 270, centreY 100,
		// radius 100 and padding 10, this gives 100 - 110 = -10.
		int radius = circleRadius + rimPadding;
		return circleCentreY + (int) (radius * Math.sin (Math.toRadians (getEndAngle ())));
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		// Try for a minimum width, given by the view's background.
		int minw = getPaddingLeft () + getPaddingRight () + getSuggestedMinimumWidth ();
		// resolveSizeAndState may carry state bits in its result; getSize strips them before the
		// width is reused as a height.
		int w = resolveSizeAndState (minw, widthMeasureSpec, 1);

		// Force the height to match the width.
		int h = MeasureSpec.getSize (w);
		h += getPaddingBottom () + getPaddingTop ();
		h = resolveSizeAndState (h, heightMeasureSpec, 0);
		setMeasuredDimension (w, h);
	}

	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		super.onSizeChanged (w, h, oldw, oldh);
		computeLayout (w, h);
	}

	/**
	 * Re-compute the geometry used to render the image given the current width and height.
	 *
	 * @param w width
	 * @param h height
	 */
	public void computeLayout (int w, int h) {

		// Figure out the geometry we will use to render the arc and the background view.
		circleRadius = (int) ((float) h * circleRadiusToHeightRatio);
		circleCentreY = circleRadius + circleCentreYOffset;

		// RTL mirrors the centre across the width. For example, w=1080, minDistanceFromSide 16 and
		// radius 100 give x=964 in RTL and x=116 in LTR.
		if (HtmlUtils.isRtlLayout (getContext ())) {
			circleCentreX = w - (minDistanceFromSide + circleRadius);
		} else {
			circleCentreX = minDistanceFromSide + circleRadius;
		}
	}

	@Override
	protected void onDraw (Canvas canvas) {
		super.onDraw (canvas);

		// This will make UI designer use closed menu.
		if (isInEditMode () && expanded) {
			collapse (true);
		}

		Paint paint = new Paint ();

		// See if we need to re-compute the bitmap.
		int w = getMeasuredWidth ();
		int h = getMeasuredHeight ();
		int r = getCutoutRadius ();
		// The cache is keyed only on size and cutout radius. A centre change with the same size
		// and radius reuses the old bitmap.
		if (cachedBitmap == null ||
				cachedWidth != w ||
				cachedHeight != h ||
				cachedRadius != r) {
			if (cachedBitmap != null) {
				// The old bitmap is freed before replacement, so nothing else may keep a reference
				// to it.
				cachedBitmap.recycle ();
			}
			cachedBitmap = renderCutoutBitmap (w, h, r, circleCentreX, circleCentreY);
			cachedWidth = w;
			cachedHeight = h;
			cachedRadius = r;

			if (AppLog.debugEnabled) {
				AppLog.logDebug (TAG, "onDraw creating new bitmap for " + cachedWidth + "," + cachedHeight + "," + cachedRadius);
			}
		} else if (AppLog.debugEnabled) {
			AppLog.logDebug (TAG, "onDraw reusing old bitmap for " + cachedWidth + "," + cachedHeight + "," + cachedRadius);
		}

		canvas.drawBitmap (cachedBitmap, 0, 0, paint);

		// Draw the rim arc.
		if (rimThickness > 0) {
			int radius = circleRadius + rimPadding;
			drawRim (canvas, circleCentreX, circleCentreY, radius, rimThickness, rimColor);
		}
	}

	/**
	 * Render a bitmap containing the menu bar background and the cut out circle.
	 *
	 * @param w		the width of the desired image
	 * @param h		the height of the desired image
	 * @param radius   the radius of the cutout
	 * @param centreX  the x position of the centre of the cutout
	 * @param centreY  the y position of the centre of the cutout
	 */
	public Bitmap renderCutoutBitmap (int w, int h, int radius, int centreX, int centreY) {

		final Paint paint = new Paint ();
		paint.setAntiAlias (true);
		paint.setDither (true);
		paint.setFilterBitmap (true);

		// Render the background image into an offscreen bitmap.
		Bitmap bitmap = Bitmap.createBitmap (w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas (bitmap);
		// backgroundResource defaults to 0 when the attribute is missing, and looking up id 0
		// throws Resources.NotFoundException.
		Drawable drawable = getResources ().getDrawable (backgroundResource);
		if (backgroundBitmap != null) {
			// The previous background copy is freed on every re-render.
			backgroundBitmap.recycle ();
		}
		backgroundBitmap = drawableToBitmap (drawable, w, h);
		Rect rect = new Rect (0, 0, w, h);
		// Starts fully transparent, so only the oval carries alpha before compositing.
		canvas.drawARGB (0, 0, 0, 0);

		// Draw the hole in the mask.
		drawHole (canvas,
				centreX - radius, centreY - radius,
				centreX + radius, centreY + radius,
				0xff000000);

		// Draw transparent portion on top.
		paint.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.SRC_OUT));
		// SRC_OUT keeps the background only where the canvas is still transparent. The opaque oval
		// therefore becomes a transparent hole.
		canvas.drawBitmap (backgroundBitmap, rect, rect, paint);
		return (bitmap);
	}

	/**
	 * Render the rim arc into the background.
	 *
	 * @param baseCanvas the canvas to draw into
	 * @param centreX	the x position of the centre of the arc
	 * @param centreY	the y position of the centre of the arc
	 * @param radius	 the radius of the arc
	 * @param thickness  the stroke thickness
	 * @param color	  the color
	 */
	private void drawRim (Canvas baseCanvas, int centreX, int centreY, int radius, int thickness, int color) {

		Rect rect = new Rect (centreX - radius, centreY - radius, centreX + radius, centreY + radius);
		RectF rectf = new RectF (rect);
		Paint paint = new Paint ();
		paint.setDither (true);
		paint.setAntiAlias (true);
		paint.setColor (color);
		paint.setStrokeWidth (thickness);
		paint.setStyle (Paint.Style.STROKE);

		// The sweep is end minus start. For example, 90 to 270 is 180 degrees clockwise; RTL
		// negates it to run counter-clockwise instead.
		float sweep = endAngle - startAngle;
		if (HtmlUtils.isRtlLayout (getContext ())) {
			sweep = -sweep;
		}
		baseCanvas.drawArc (rectf, startAngle, sweep, false, paint);
	}

	/**
	 * Only the alpha of the colour matters here, because the oval serves as the mask for SRC_OUT.
	 */
	private void drawHole (Canvas baseCanvas, int left, int top, int right, int bottom, int color) {
		Rect rect = new Rect (left, top, right, bottom);
	   RectF rectf = new RectF (rect);
		Paint paint = new Paint ();
		paint.setAntiAlias (true);
		paint.setDither (true);
		paint.setFilterBitmap (true);
		paint.setColor (color);
		baseCanvas.drawOval (rectf, paint);
	}

	/**
	 * The drawable is stretched to exactly w by h, whatever its intrinsic size.
	 */
	public Bitmap drawableToBitmap (Drawable drawable, int w, int h) {

		Bitmap bitmap = Bitmap.createBitmap (w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas (bitmap);
		drawable.setBounds (0, 0, w, h);
		drawable.draw (canvas);
		return (bitmap);
	}

	@Override
	public boolean onTouchEvent (MotionEvent event) {
		// All touches go through the detector, and its result decides whether this view keeps
		// receiving the gesture.
		return gestureDetector.onTouchEvent (event);
	}
}
