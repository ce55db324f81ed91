/*
 * Decides whether an SSID matches, either by StringUtils.isValid or by a prefix test, chosen by
 * useValidator. label plays no part in matching.
 */
package com.talrovel.accuroam.core.protocol;

import com.talrovel.accuroam.core.text.validation.StringUtils;

public class SsidMatcher {

    public String label = null;
    public String prefix = null;
    public boolean useValidator = false;

    public SsidMatcher(String label, String prefix, boolean useValidator) {
        this.label = label;
        this.prefix = prefix;
        this.useValidator = useValidator;
    }

    public boolean matches(String ssid) {
        if (useValidator) {
            if (StringUtils.isValid(ssid)) {
                return true;
            } else {
                return false;
            }
        } else {
            // A null ssid or a null prefix throws here.
            if (ssid.startsWith(prefix)) {
                return true;
            } else {
                return false;
            }
        }
    }

}
