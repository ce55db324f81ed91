// Stand-in for com.sentaca.android.accordion.widget.AccordionView of the sentaca "android-accordion-view"
// library (not served by any registry): a vertical LinearLayout whose child views are sections, each
// under a header that opens and closes it. Only the members this app calls, plus the attributes
// section_headers (string array of header texts) and initialise_to_closed.
package com.sentaca.android.accordion.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.br.vivo.travelwifi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The onConfigurationChanged override is only there to widen it: View declares that handler
 * protected, and here it does nothing beyond what LinearLayout already does with the new
 * configuration.
 */
public class AccordionView extends LinearLayout {

    private final String[] sectionHeaders;
    private final boolean initialiseToClosed;

    public AccordionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.accordion);
        try {
            int headersId = a.getResourceId(R.styleable.accordion_section_headers, 0);
            sectionHeaders = headersId != 0 ? getResources().getStringArray(headersId) : new String[0];
            initialiseToClosed = a.getBoolean(R.styleable.accordion_initialise_to_closed, false);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        List<View> sections = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            sections.add(getChildAt(i));
        }
        removeAllViews();
        for (int i = 0; i < sections.size(); i++) {
            final View section = sections.get(i);
            TextView header = new TextView(getContext());
            header.setText(i < sectionHeaders.length ? sectionHeaders[i] : "");
            header.setPadding(16, 16, 16, 16);
            header.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    section.setVisibility(section.getVisibility() == VISIBLE ? GONE : VISIBLE);
                }
            });
            addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addView(section);
            if (initialiseToClosed) {
                section.setVisibility(GONE);
            }
        }
    }

    /**
     * @return the view with the given id inside the sections, or null
     */
    public View getChildById(int id) {
        return findViewById(id);
    }

    /**
     * Public so that the hosting activity can pass on its configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
