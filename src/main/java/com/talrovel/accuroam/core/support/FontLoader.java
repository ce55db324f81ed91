/*
 * Swaps the typefaces of a view tree, or of a menu item title, for one bundled font family loaded
 * from assets. The four static typeface slots cache a single family at a time: loadFontFamily
 * empties them when a different family is requested, then fills all four from assets if any is
 * empty. applyFont picks the family from FeatureFlags, and applyFontFamily loads it and walks the
 * tree, giving each TextView the bold or regular slot according to its current typeface. Menu
 * titles are wrapped in a FontSpan that sets the typeface on the paint when drawn or measured.
 */
package com.talrovel.accuroam.core.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrovel.accuroam.core.AccuRoamPreferences;

public class FontLoader {
    /**
     * The regular, bold, heavy and light slots all belong to loadedFamily; only regular and bold
     * are applied to views here.
     */
    private static Typeface regularTypeface;
    private static Typeface boldTypeface;
    private static Typeface heavyTypeface;
    private static Typeface lightTypeface;
    private static FontFamily loadedFamily;
    private static final String TAG = AccuRoamPreferences.getTag(FontLoader.class);

    public FontLoader() {
    }

    /**
     * Recurses through applyToGroup for nested groups, so a TextView at any depth is reached;
     * views that are neither type are left alone.
     */
    private static void applyToChildren(ViewGroup parent, int childCount) {
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            if (child instanceof TextView) {
                applyToTextView((TextView) child);
            } else if (child instanceof ViewGroup) {
                applyToGroup((ViewGroup) child);
            }
        }
    }

    /**
     * Weight is kept only as bold or not: bold views get the bold slot, and all others, including
     * those with a null typeface, get the regular slot.
     */
    private static void applyToTextView(TextView textView) {
        if (textView.getTypeface() != null && textView.getTypeface().isBold()) {
            textView.setTypeface(boldTypeface);
        } else {
            textView.setTypeface(regularTypeface);
        }
    }

    /**
     * A null view is logged and ignored. The FeatureFlags checks run in a fixed order, so the
     * first enabled family wins; when none is enabled nothing is loaded or changed, and Roboto is
     * never chosen here.
     */
    public static void applyFont(View rootView, AssetManager assets) {
        if (rootView == null) {
            if (AppLog.errorEnabled) {
                AppLog.logError(TAG, "Probable programming error - null view received");
            }

            return;
        }

        FontFamily family;
        final Context context = rootView.getContext();

        if (FeatureFlags.usesOfficinaFont(context)) {
            family = FontFamily.OFFICINA;
        } else if (FeatureFlags.usesStcFont(context)) {
            family = FontFamily.STC;
        } else if (FeatureFlags.usesPoppinsFont(context)) {
            family = FontFamily.POPPINS;
        } else if (FeatureFlags.usesHelveticaFont(context)) {
            family = FontFamily.HELVETICA;
        } else {
            return;
        }

        applyFontFamily(rootView, assets, family);
    }

    /**
     * Can be called directly with any family, including ROBOTO; a root that is neither a ViewGroup
     * nor a TextView still causes the family to be loaded.
     */
    public static void applyFontFamily(View rootView, AssetManager assets, FontFamily fontFamily) {
        loadFontFamily(assets, fontFamily);

        if (rootView instanceof ViewGroup) {
            applyToGroup((ViewGroup) rootView);
        } else if (rootView instanceof TextView) {
            applyToTextView((TextView) rootView);
        }
    }

    /**
     * Loads Roboto only when some slot is empty; if another family already filled all four, that
     * family stays cached.
     */
    private static void loadRoboto(AssetManager assetManager) {
        if (regularTypeface == null || boldTypeface == null || heavyTypeface == null || lightTypeface == null) {
            loadFontFamily(assetManager, FontFamily.ROBOTO);
        }
    }

    /**
     * Switching family clears all four slots first, so the null checks below force a reload;
     * asking again for the loaded family with every slot filled reads no assets.
     */
    private static void loadFontFamily(AssetManager assets, FontFamily fontFamily) {
        if (fontFamily != loadedFamily) {
            regularTypeface = null;
            boldTypeface = null;
            heavyTypeface = null;
            lightTypeface = null;
            loadedFamily = fontFamily;
        }

        if (fontFamily.equals(FontFamily.OFFICINA)) {
            // Loading happens only while some slot is null. Once all four are set, they are kept
            // until a different family is asked for.
            if (regularTypeface == null || boldTypeface == null || heavyTypeface == null || lightTypeface == null) {
                regularTypeface = Typeface.createFromAsset(assets, "fonts/officina/officinaserifstd-book.otf");
                boldTypeface = Typeface.createFromAsset(assets, "fonts/officina/officinaserifstd-bold.otf");
                heavyTypeface = Typeface.createFromAsset(assets, "fonts/officina/officinaserifstd-bold.otf");
                lightTypeface = Typeface.createFromAsset(assets, "fonts/officina/officinaserifstd-book.otf");
            }
        } else if (fontFamily.equals(FontFamily.STC)) {
            if (regularTypeface == null || boldTypeface == null || heavyTypeface == null || lightTypeface == null) {
                regularTypeface = Typeface.createFromAsset(assets, "fonts/STC/STC-Regular 4.ttf");
                boldTypeface = Typeface.createFromAsset(assets, "fonts/STC/STC-Bold 4.ttf");
                heavyTypeface = Typeface.createFromAsset(assets, "fonts/STC/STC-Bold 4.ttf");
                lightTypeface = Typeface.createFromAsset(assets, "fonts/STC/STC-Light.ttf");
            }
        } else if (fontFamily.equals(FontFamily.POPPINS)) {
            if (regularTypeface == null || boldTypeface == null || heavyTypeface == null || lightTypeface == null) {
                regularTypeface = Typeface.createFromAsset(assets, "fonts/poppins/Poppins-Regular.ttf");
                boldTypeface = Typeface.createFromAsset(assets, "fonts/poppins/Poppins-Bold.ttf");
                heavyTypeface = Typeface.createFromAsset(assets, "fonts/poppins/Poppins-Bold.ttf");
                lightTypeface = Typeface.createFromAsset(assets, "fonts/poppins/Poppins-Light.ttf");
            }
        } else if (fontFamily.equals(FontFamily.HELVETICA)) {
            if (regularTypeface == null || boldTypeface == null || heavyTypeface == null || lightTypeface == null) {
                regularTypeface = Typeface.createFromAsset(assets, "fonts/helvetica/Helvetica.ttf");
                boldTypeface = Typeface.createFromAsset(assets, "fonts/helvetica/Helvetica-Bold.ttf");
                heavyTypeface = Typeface.createFromAsset(assets, "fonts/helvetica/Helvetica.ttf");
                lightTypeface = Typeface.createFromAsset(assets, "fonts/helvetica/Helvetica.ttf");
            }
        } else {
            // Only this branch catches exceptions; if a file fails partway, the slots assigned
            // before it keep their new faces and the remaining ones are not assigned.
            try {
                if (regularTypeface == null || boldTypeface == null || heavyTypeface == null || lightTypeface == null) {
                    regularTypeface = Typeface.createFromAsset(assets, "fonts/roboto/Roboto-Regular.ttf");
                    boldTypeface = Typeface.createFromAsset(assets, "fonts/roboto/Roboto-Bold.ttf");
                    heavyTypeface = Typeface.createFromAsset(assets, "fonts/roboto/Roboto-Condensed.ttf");
                    lightTypeface = Typeface.createFromAsset(assets, "fonts/roboto/Roboto-Light.ttf");
                }
            } catch (Exception e) {
                // Failures to load the fonts are ignored
            }
        }
    }

    private static void applyToGroup(ViewGroup parent) {
        int childCount = parent.getChildCount();
        applyToChildren(parent, childCount);
    }

    /**
     * Returns the regular slot of whatever family is cached, which is Roboto only if Roboto had to
     * be loaded; after applyFontFamily with POPPINS, for example, it returns the Poppins regular
     * face.
     */
    public static Typeface getTypeface(AssetManager assetManager) {
        loadRoboto(assetManager);
        return regularTypeface;
    }

    public static void applyToMenuItem(MenuItem item, Context context) {
        applyToMenuItemTypeface(item, FontLoader.getTypeface(context.getAssets()));
    }

    /**
     * Replaces the title with a spannable copy whose single FontSpan covers the whole text, so the
     * typeface applies at draw and measure time rather than through a view.
     */
    public static void applyToMenuItemTypeface(MenuItem item, Typeface typeface) {
        SpannableString mNewTitle = new SpannableString(item.getTitle());
        mNewTitle.setSpan(new FontSpan("", typeface), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(mNewTitle);
    }

    /**
     * Applies a held Typeface instead of a family name; the family string given to the superclass
     * is not consulted by the two overrides, and a null typeface leaves the paint unchanged.
     */
    @SuppressLint({"ParcelCreator"})
    public static class FontSpan extends TypefaceSpan {
        private final Typeface typeface;

        public FontSpan(String family, Typeface type) {
            super(family);
            this.typeface = type;
        }


        @Override
        public void updateDrawState(TextPaint paint) {
            if (typeface != null)
                applyTypeface(paint, this.typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            if (typeface != null)
                applyTypeface(paint, this.typeface);
        }

        private void applyTypeface(Paint paint, Typeface tf) {
            Typeface old = paint.getTypeface();
            int oldStyle = old == null ? 0 : old.getStyle();
            // Styles the old paint asks for but the new face lacks are faked: old BOLD_ITALIC (3)
            // over a BOLD face (1) leaves 3 & ~1 = 2, so only the -0.25 skew is added.
            int fake = oldStyle & ~tf.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }
    }

    /**
     * Any constant other than the four named branches in loadFontFamily, which leaves ROBOTO,
     * loads the Roboto assets.
     */
    public enum FontFamily {
        ROBOTO(0), OFFICINA(1), STC(2), POPPINS(3), HELVETICA(4);

        private final int index;

        FontFamily(int index) {
            this.index = index;
        }
    }
}
