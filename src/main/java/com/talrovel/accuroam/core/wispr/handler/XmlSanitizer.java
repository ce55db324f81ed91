/*
 * Rewrites XML text before SAX parsing. It drops any ampersand sequence that is not one of the
 * five predefined XML entities, quotes an unquoted xmlns:xsi value, and turns typographic quote
 * marks into plain double quotes. filter reads the whole stream into a string, sanitizeText marks
 * character positions to skip, removeSkipped drops them, and the result comes back as a new
 * stream.
 */
package com.talrovel.accuroam.core.wispr.handler;

import com.talrovel.accuroam.core.text.validation.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Some web pages have odd quotes around things that confuse SaxParser. This
 * class makes them nice again.
 * <p/>
 * Also removes invalid entities like &whatever;
 *
 */
public class XmlSanitizer {

    private List<String> entities;
    /**
     * Positions in the original text to drop; rebuilt on every sanitizeText call.
     */
    private List<Integer> skipIndexes;

    public XmlSanitizer() {
        initEntities();
    }

    private void initEntities() {
        entities = new ArrayList<String>();
        entities.add("&lt;");
        entities.add("&gt;");
        entities.add("&amp;");
        entities.add("&apos;");
        entities.add("&quot;");
    }

    public InputStream filter(InputStream inputStream) throws IOException {

        String original = StringUtils.readString(inputStream);
        String sanitized = sanitizeText(original);
        return StringUtils.toInputStream(sanitized);
    }

    private String sanitizeText(String text) {

        if (text == null) {
            return null;
        }

        skipIndexes = new ArrayList<Integer>();

        char[] chars = text.toCharArray();

        // MAX_VALUE means no ampersand sequence is open.
        int startEntity = Integer.MAX_VALUE;
        for (int i = 0; i < chars.length; i++) {
            char aChar = chars[i];
            if (aChar == '&') {
                // A second ampersand before any semicolon: only the earlier ampersand character is
                // dropped.
                if (startEntity < Integer.MAX_VALUE) {
                    markRange(startEntity, startEntity, text);
                }
                startEntity = i;
            } else if (aChar == ';' && startEntity < Integer.MAX_VALUE) {
                // A complete sequence such as &nbsp; is dropped whole, while &amp; is kept.
                // Numeric references such as &#38; are not in the list, so they are dropped too.
                markRange(startEntity, i, text);
                startEntity = Integer.MAX_VALUE;
            } else if (startEntity < Integer.MAX_VALUE && !Character.isLetterOrDigit(aChar) && aChar != '#') {
                // Any other character ends the candidate, so "a & b" loses only its ampersand.
                markRange(startEntity, startEntity, text);
                startEntity = Integer.MAX_VALUE;
            }
        }
        // An ampersand still open at the end of the text is dropped alone.
        if (startEntity < Integer.MAX_VALUE) {
            markRange(startEntity, startEntity, text);
        }
        // The skip indexes refer to the original text, so remove them before any replacement
        text = removeSkipped(text);

        text = text.replace(
                "xmlns:xsi=http://www.w3.org/2001/XMLSchema-instance",
                "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");

        //some other quotes
        text = text.replaceAll("[“”„«»]", "\"");

        return text;

    }

    private String removeSkipped(String text) {

        StringBuilder builder = new StringBuilder();
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (!skipIndexes.contains(i)) {
                builder.append(chars[i]);
            }
        }

        return builder.toString();
    }

    private void markRange(int startEntity, int endEntity, String text) {

        if (endEntity < startEntity) {
            return;
        }

        String entity = text.substring(startEntity, endEntity + 1);

        // A range is kept only if it exactly equals a listed entity, semicolon included.
        if (isEntity(entity)) {
            return;
        }

        for (int i = startEntity; i <= endEntity; i++) {
            skipIndexes.add(i);
        }
    }


    private boolean isEntity(String entity) {
        return entities.contains(entity);
    }

}
