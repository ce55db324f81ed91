/*
 * Gathers static helpers: inserting CSS into HTML text, wrapping a fragment in a page, mapping a
 * Wi-Fi RSSI to a labelled signal level, converting dp to pixels, joining strings and reading
 * layout direction. They work independently, except that getSignalLevelText picks its label with
 * getSignalLevel.
 */
package com.talrovel.client;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import com.talrovel.client.common.AppResources;

public class HtmlUtils {
    private static final StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
    private static final ForegroundColorSpan greySpan = new ForegroundColorSpan(0xFF888888);

    public static String defaultCss =
            "* { font-size: 0.9em; color: #505050; }\n" +
            " h1 { font-size: 0.9em; }\n"
            ;

	public static String addDefaultStyle(String input) {
        // The style block goes before the first closing head tag if there is one; otherwise it
        // goes in front of the whole input.
        if (input.indexOf("</head>") == -1) {
            return "<style><!--\n" +
                "* { color: black; }\n" +
                " p { text-align: justify; }\n" +
                " h1 {color: #fcb314; font-size: 0.9em; }\n" +
                "\n//--></style>" + input;
        }
        else {
            return input.replaceFirst("</head>",
                "<style><!--\n" +
                "* { color: black; }\n" +
                " p { text-align: justify; }\n" +
                " h1 {color: #fcb314; font-size: 0.9em; }\n" +
                "\n//--></style></head>");
        }
	}

	public static String addStyle(String input, String css) {
        if (input.indexOf("</head>") == -1) {
            return "<style><!--\n" + css + "\n//--></style>" + input;
        }
        else {
            // replaceFirst treats a dollar sign or backslash in the replacement specially, so any
            // such characters in css are not copied literally.
            return input.replaceFirst("</head>",
                "<style><!--\n" + css + "\n//--></style></head>");
        }
	}

	public static String wrapHtml(String input) {
		// Input that has a closing head tag is returned as is; any other input is wrapped in a
		// page that links style.css.
		if (input.indexOf("</head>") == -1) {
			return "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\"><head>" +
					"<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"></head><body>" +
					input + "</body></html>";
		}
		else {
			return input;
		}
	}

    public static int getSignalLevel(int rssi, int numLevels) {
        int level = WifiManager.calculateSignalLevel(rssi, numLevels);

        if (level + 1 < numLevels)
            return level;
        else
            return level;
    }

    public static CharSequence getSignalLevelText(Context c, int rssi) {
        String[] signalLevels = c.getResources().getStringArray(AppResources.Array.signal_levels);
        // The level count equals the array length, so with three labels the index is 0, 1 or 2.
        return signalLevels[getSignalLevel(rssi, signalLevels.length)];
    }

    public static int dpToPx(Context c, int dp) {
        float scale = c.getResources().getDisplayMetrics().scaledDensity;
        // Adding 0.5 before truncating rounds to the nearest pixel: 7 dp at scale 1.5 gives 10.5 +
        // 0.5, which truncates to 11 pixels. scaledDensity also includes the user's font scale.
        int dpAsPixels = (int) (dp * scale + 0.5f);
        return dpAsPixels;
    }

    public static String join(String[] input, String separator)
    {
        int i = 0;
        StringBuffer sb = new StringBuffer();
    
        while (i < input.length) {
            sb.append(input[i]);
            i++;
    
            // The separator goes only between items: {a, b, c} with "," gives a,b,c, and an empty
            // array gives an empty string.
            if (i < input.length)
                sb.append(separator);
        }
    
        return sb.toString();
    }


    public static boolean isRtlLayout(Context c) {
        int direction = c.getResources().getConfiguration().getLayoutDirection();

        switch (direction) {
        case View.LAYOUT_DIRECTION_LTR:
            return false;
        case View.LAYOUT_DIRECTION_RTL:
            return true;
        default:
            return false;
        }
    }
}
