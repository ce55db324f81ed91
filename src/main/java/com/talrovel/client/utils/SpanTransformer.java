/*
 * Copies styled text and replaces every span of one style class with the span a caller-supplied
 * mapper returns, keeping each original span's start, end and flags.
 */
package com.talrovel.client.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public class SpanTransformer {

    public interface StyleMapper<A extends CharacterStyle, B extends CharacterStyle> {
        B mapStyle(A toMap);
    }

    public static <A extends CharacterStyle, B extends CharacterStyle> Spannable mapSpans(Spanned spanned
            , Class<A> styleClassToMap, StyleMapper<A, B> mapper) {

        final SpannableString result = new SpannableString(spanned);
        final int length = result.length();

        // The spans are gathered before the loop, so spans added during the loop are not
        // revisited, even when the mapper returns the same class.
        final CharacterStyle[] spans = result.getSpans(0, length, styleClassToMap);

        for (CharacterStyle span : spans) {
            final int spanStart = result.getSpanStart(span);
            final int spanEnd = result.getSpanEnd(span);
            final int spanFlags = result.getSpanFlags(span);

            result.removeSpan(span);
            result.setSpan(mapper.mapStyle((A) span), spanStart, spanEnd, spanFlags);
        }

        return result;
    }
}
