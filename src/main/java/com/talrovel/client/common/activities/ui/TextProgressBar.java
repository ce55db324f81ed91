/*
 * Draws a horizontal progress bar with a line of text centred over it. onDraw paints the
 * background and the progress drawable cut to the filled share of the width, then draws the text
 * in the app font; the synchronized setters change text, colour or size and request a redraw.
 */
package com.talrovel.client.common.activities.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.talrovel.accuroam.core.support.FontLoader;
import android.text.TextUtils;
import com.talrovel.client.HtmlUtils;

public class TextProgressBar extends ProgressBar {
	private String text = "";
	/**
	 * ARGB colour for the text; the size starts at 14 dp converted to pixels in every constructor.
	 */
	private int textColor = 0xffdedede;
	private float textSize = 0;
	
	public TextProgressBar(Context context) {
		super(context);
		
		textSize = HtmlUtils.dpToPx(context, 14);
	}
	
	public TextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		textSize = HtmlUtils.dpToPx(context, 14);
	}
	
	public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		textSize = HtmlUtils.dpToPx(context, 14);
	}

	/**
	 * Synchronized on the same lock as the setters, so each frame is drawn with one consistent set
	 * of text fields.
	 */
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// draw the widget's background
	    Drawable background = this.getBackground();
	    if (background != null) {
	        background.draw(canvas);
	    }

	    // draw the progress drawable within the clipped canvas
	    Drawable progressDrawable = this.getProgressDrawable();
	    if (progressDrawable != null) {
	        Rect oldClip = new Rect(0, 0, 0, 0);
	        canvas.getClipBounds(oldClip);
	        
	        int width = this.getWidth();
	        int height = this.getHeight();
	        
	        double progressPercentage = this.getProgress();
	        double relativeMaxProgress = this.getMax();
	        // Example: width 200, progress 30 and max 100 give 0.3 and a filled width of 60
	        // pixels.
	        double relativeProgressBilled = progressPercentage / relativeMaxProgress;
	        int absoluteProgressBilled = (int)(width * relativeProgressBilled);
	        
	        progressDrawable.setBounds(new Rect(0, 0, absoluteProgressBilled, height));
	        canvas.save();
	        // Clipping keeps the drawable from painting past the filled width; save and restore
	        // put back the previous clip before the text is drawn.
	        canvas.clipRect(new Rect(oldClip.left, oldClip.top, absoluteProgressBilled, oldClip.bottom));
	        progressDrawable.draw(canvas);
	        canvas.restore();
	    }

	    if (!TextUtils.isEmpty(text)) {
	    	Paint paint = new Paint();
	    	
	    	Typeface tf = FontLoader.getTypeface(getContext().getAssets());
	    	paint.setTypeface(tf);
	    	paint.setAntiAlias(true);
		    paint.setColor(textColor);
		    paint.setTextSize(textSize);  
		    
	    	Rect bounds = new Rect();
	    	paint.getTextBounds(text, 0, text.length(), bounds);
	    	
	    	// Text bounds are measured from the baseline, so subtracting their centre puts the
	    	// text's middle at the view's middle. Example: height 40 with bounds top -14 and
	    	// bottom 4 gives centerY -5 and baseline y 25.
	    	int x = this.getWidth() / 2 - bounds.centerX();
	    	int y = this.getHeight() / 2 - bounds.centerY();

	    	canvas.drawText(text, x, y, paint);
	    }	
	}
	
	public String getText() {
		return text;
	}
	
	/**
	 * Null becomes the empty string, which onDraw treats as no text; postInvalidate lets this be
	 * called from any thread.
	 */
	public synchronized void setText(String text) {
		if (text != null) {
			this.text = text;
		} else {
			this.text = "";
		}
		postInvalidate();
	}
	
	public int getTextColor() {
		return textColor;
	}
	
	public synchronized void setTextColor(int color) {
		textColor = color;
		postInvalidate();
	}
	
	public float getTextSize() {
		return textSize;
	}
	
	/**
	 * Size is in pixels, like the default set by the constructors.
	 */
	public synchronized void setTextSize(float size) {
		textSize = size;
		postInvalidate();
	}
};
