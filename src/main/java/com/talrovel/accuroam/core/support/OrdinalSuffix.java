package com.talrovel.accuroam.core.support;

public class OrdinalSuffix {
    public static String getOrdinalSuffix(int value) {
        int lastDigit = value % 10;
        String suf = "th"; //we start with 'th'
        // Only 11, 12 and 13 are excepted; e.g. 21 gives "st". Negatives always get "th".
        if (!(value == 11 || value == 12 || value == 13)) { //11, 12 and 13 keep 'th'
        if (lastDigit == 1) suf = "st"; //for 1,21,31,41...
        else if (lastDigit == 2) suf = "nd"; //for 2,22,32,42...
        else if (lastDigit == 3) suf = "rd"; //for 3,23,33,43...
    }
        return suf;
    }
}
