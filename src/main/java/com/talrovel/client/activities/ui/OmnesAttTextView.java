/*
 * Text view that replaces its typeface with a font loaded from the app's assets. The font file is
 * chosen from the style of the typeface the view already has. All three constructors apply it.
 */
package com.talrovel.client.activities.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class OmnesAttTextView extends AppCompatTextView {

	private Context context;

	public OmnesAttTextView(Context context) {
		super(context);
		this.context = context;
		applyOmnesFont();
	}

	public OmnesAttTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		applyOmnesFont();
	}

	public OmnesAttTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		applyOmnesFont();
	}

	public void applyOmnesFont() {
		String font = "fonts/Omnes_ATT/OmnesATT-Regular.otf";
		// Bold maps to the Medium file and italic to the Light file. Normal, bold-italic and a
		// null typeface keep the Regular file.
		if (getTypeface() != null) {
			switch (getTypeface().getStyle()) {
			case Typeface.NORMAL:
				font = "fonts/Omnes_ATT/OmnesATT-Regular.otf";
				break;
			case Typeface.BOLD:
				font = "fonts/Omnes_ATT/OmnesATT-Medium.otf";
				break;
			case Typeface.ITALIC:
				font = "fonts/Omnes_ATT/OmnesATT-Light.otf";
				break;
			default:
				font = "fonts/Omnes_ATT/OmnesATT-Regular.otf";
				break;
			}
		}
		// Each call loads the font from the assets again.
		Typeface mTypeFace = Typeface.createFromAsset(context.getAssets(), font);
		setTypeface(mTypeFace);
	}

}
