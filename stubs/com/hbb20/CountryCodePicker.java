// Stand-in for com.hbb20.CountryCodePicker of the "ccp" library (its support-library releases are not
// served; 2.7.3 needs androidx): a view to pick the country calling code for a phone number typed in
// a registered EditText. Only the members this app calls. Without libphonenumber the validity check
// looks at the length of the number alone.
package com.hbb20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryCodePicker extends RelativeLayout {

    /** ISO 3166 name code followed by the calling code, for each country offered. */
    private static final String COUNTRIES =
            "AD376 AE971 AF93 AG1 AL355 AM374 AO244 AR54 AT43 AU61 AZ994 BA387 BB1 BD880 BE32 BF226 BG359 "
            + "BH973 BI257 BJ229 BN673 BO591 BR55 BS1 BT975 BW267 BY375 BZ501 CA1 CD243 CF236 CG242 CH41 "
            + "CI225 CL56 CM237 CN86 CO57 CR506 CU53 CV238 CY357 CZ420 DE49 DJ253 DK45 DM1 DO1 DZ213 EC593 "
            + "EE372 EG20 ER291 ES34 ET251 FI358 FJ679 FR33 GA241 GB44 GD1 GE995 GH233 GM220 GN224 GQ240 "
            + "GR30 GT502 GW245 GY592 HK852 HN504 HR385 HT509 HU36 ID62 IE353 IL972 IN91 IQ964 IR98 IS354 "
            + "IT39 JM1 JO962 JP81 KE254 KG996 KH855 KR82 KW965 KZ7 LA856 LB961 LI423 LK94 LR231 LS266 "
            + "LT370 LU352 LV371 LY218 MA212 MC377 MD373 ME382 MG261 MK389 ML223 MM95 MN976 MO853 MR222 "
            + "MT356 MU230 MV960 MW265 MX52 MY60 MZ258 NA264 NE227 NG234 NI505 NL31 NO47 NP977 NZ64 OM968 "
            + "PA507 PE51 PG675 PH63 PK92 PL48 PR1 PS970 PT351 PY595 QA974 RO40 RS381 RU7 RW250 SA966 "
            + "SC248 SD249 SE46 SG65 SI386 SK421 SL232 SM378 SN221 SO252 SR597 SV503 SY963 SZ268 TD235 "
            + "TG228 TH66 TJ992 TM993 TN216 TR90 TT1 TW886 TZ255 UA380 UG256 US1 UY598 UZ998 VE58 VN84 "
            + "YE967 ZA27 ZM260 ZW263";

    /** E.164 allows at most 15 digits, calling code included. */
    private static final int MAX_DIGITS = 15;
    private static final int MIN_NATIONAL_DIGITS = 6;

    private final List<String> nameCodes = new ArrayList<String>();
    private final List<String> phoneCodes = new ArrayList<String>();
    private final TextView selector;
    private EditText carrierNumberEditText;
    private int selected;
    private String defaultNameCode;
    private boolean clickable = true;
    private boolean showArrow = true;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMasterCountries(null);
        selector = new TextView(context);
        selector.setPadding(0, 0, 16, 0);
        selector.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickable) {
                    showCountryDialog();
                }
            }
        });
        addView(selector, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        defaultNameCode = Locale.getDefault().getCountry();
        resetToDefaultCountry();
        updateSelector();
    }

    /** The EditText holding the number without the country code. */
    public void registerCarrierNumberEditText(EditText editText) {
        // Only the reference is kept; the library also formats the number as it is typed, which
        // this stub never does.
        carrierNumberEditText = editText;
    }

    /**
     * Limits the countries offered to the given comma separated name codes, e.g. "br,pt".
     */
    public void setCustomMasterCountries(String customMasterCountries) {
        String current = nameCodes.get(selected);
        setMasterCountries(customMasterCountries);
        if (!select(current)) {
            updateSelector();
        }
    }

    public void setDefaultCountryUsingNameCode(String defaultCountryNameCode) {
        defaultNameCode = defaultCountryNameCode;
    }

    public void resetToDefaultCountry() {
        select(defaultNameCode);
    }

    public void setCcpClickable(boolean ccpClickable) {
        clickable = ccpClickable;
        updateSelector();
    }

    public void showArrow(boolean show) {
        showArrow = show;
        updateSelector();
    }

    /**
     * With true, selects the country of the SIM, else of the network, else of the locale, where
     * it is among the countries offered.
     */
    public void setAutoDetectedCountry(boolean autoDetect) {
        if (!autoDetect) {
            return;
        }
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String[] candidates = {
                tm != null ? tm.getSimCountryIso() : null,
                tm != null ? tm.getNetworkCountryIso() : null,
                Locale.getDefault().getCountry() };
        for (String candidate : candidates) {
            if (select(candidate)) {
                return;
            }
        }
    }

    /**
     * @return true if the registered EditText holds a number of plausible length for a phone number
     */
    public boolean isValidFullNumber() {
        String national = getNationalDigits();
        return national.length() >= MIN_NATIONAL_DIGITS
                && phoneCodes.get(selected).length() + national.length() <= MAX_DIGITS;
    }

    /** E.g. "+5511987654321" for Brazil and "011 98765-4321". */
    public String getFullNumberWithPlus() {
        return "+" + phoneCodes.get(selected) + getNationalDigits();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The selector is null if this runs from the superclass constructor.
        if (selector != null) {
            selector.setEnabled(enabled);
        }
    }

    /** The digits of the registered EditText, without the leading zeros of a trunk prefix. */
    private String getNationalDigits() {
        if (carrierNumberEditText == null) {
            return "";
        }
        String digits = carrierNumberEditText.getText().toString().replaceAll("[^0-9]", "");
        // Every leading zero goes for every country, so "06 1234" becomes "61234"; with
        // libphonenumber the library drops only the national prefix and keeps, for example, the
        // leading zero of Italian numbers.
        return digits.replaceFirst("^0+", "");
    }

    private void setMasterCountries(String customMasterCountries) {
        String filter = customMasterCountries == null ? null
                : "," + customMasterCountries.toUpperCase(Locale.US).replace(" ", "") + ",";
        nameCodes.clear();
        phoneCodes.clear();
        for (String country : COUNTRIES.split(" ")) {
            String nameCode = country.substring(0, 2);
            if (filter == null || filter.contains("," + nameCode + ",")) {
                nameCodes.add(nameCode);
                phoneCodes.add(country.substring(2));
            }
        }
        // A list naming no known country keeps all of them.
        if (nameCodes.isEmpty()) {
            setMasterCountries(null);
        }
        selected = 0;
    }

    /** @return false, leaving the selection as it was, if the name code is not offered */
    private boolean select(String nameCode) {
        int index = nameCode == null ? -1 : nameCodes.indexOf(nameCode.toUpperCase(Locale.US));
        if (index < 0) {
            return false;
        }
        selected = index;
        updateSelector();
        return true;
    }

    private void updateSelector() {
        if (selector == null) {
            return;
        }
        // The selector is plain text, "BR +55" plus the arrow, without the flag image the library
        // draws.
        selector.setText(nameCodes.get(selected) + " +" + phoneCodes.get(selected)
                + (showArrow && clickable ? " \u25BE" : ""));
    }

    private void showCountryDialog() {
        String[] names = new String[nameCodes.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = new Locale("", nameCodes.get(i)).getDisplayCountry() + " (+" + phoneCodes.get(i) + ")";
        }
        // A plain list in the order of COUNTRIES, without the search box and flags of the
        // library's dialog.
        new AlertDialog.Builder(getContext())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected = which;
                        updateSelector();
                    }
                })
                .show();
    }
}
