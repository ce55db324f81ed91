/*
 * Decides which optional app behaviours are on for the client section stored in preferences under
 * "client_type". configure reads that integer, maps it through sectionsByCode to a ClientSection,
 * resets every Feature to a base value and then applies that one section's overrides into the
 * shared static featureSupport map. The feature getters only read that map, so they report the
 * outcome of the most recent configure call, and the map holds false for every feature until
 * configure has run once. The section tests such as isVivo and isAtt instead re-read the
 * preference on every call, so they do not depend on configure at all.
 */
package com.talrovel.accuroam.core.support;

import android.content.Context;
import android.util.SparseArray;

import com.talrovel.accuroam.core.AccuRoamPreferences;

import java.util.HashMap;
import java.util.Map;

public class FeatureFlags {
    private static final String TAG = AccuRoamPreferences.getTag(FeatureFlags.class);

    /**
     * Keys of featureSupport; the static block gives every constant an entry, so a getter never
     * unboxes a null Boolean.
     */
    private enum Feature {
        SIM_FREE,
        STATIC_USERNAME_PASSWORD_ALLOWED,
        REGISTRATION_CONFIGURABLE,
        ALWAYS_SHOW_CONFIG_SCREEN_BEFORE_REGISTRATION,
        ALWAYS_SHOW_WELCOME_GUIDE_BEFORE_REGISTRATION,
        SHOW_EULA_TERMS_AND_CONDITIONS,
        LIST_VIEW_AVAILABLE,
        SPLIT_MAP_LIST_AVAILABLE,
        TIME_BASED_PAID_SERVICE,
        REGISTRATION_IMSI_MSISDN_CONFIGURABLE_ONLY
    }

    /**
     * Numeric client_type values mapped to sections; the codes are sparse, so values such as 3, 6
     * or 11 to 17 match no constant and resolve to the missing-default section.
     */
    private enum ClientSection {
        POM_MISSING_DEFAULT_BEHAVIOUR(0),
        POM_SECTION_WORLD_FI_ACCURIS(1),
        POM_SECTION_WORLD_FI_UNSIGNED(2),
        POM_SECTION_ATT(4),
        POM_SECTION_MOBILY(5),
        POM_SECTION_LINKTEL(7),
        POM_SECTION_VANILLA(8),
        POM_SECTION_VANILLA_SIMLESS(9),
        POM_SECTION_PTK(10),
        POM_SECTION_VIVO(18),
        POM_SECTION_ATT_HTTP_SMS(19),
        POM_SECTION_ATT_EMAIL(20),
        POM_SECTION_DIGICEL(21),
        POM_SECTION_SOMTEL(22),
        POM_SECTION_VIVO_HTTP_SMS(23),
        POM_SECTION_ATT_STATIC_USERNAME_PASSWORD(24),
        POM_SECTION_ATT_WAS_DEMO(25),
        POM_SECTION_SUDATEL_NON_SUDATEL_SIM(26),
        POM_SECTION_SUDATEL(27),
        POM_SECTION_VIVA_KUWAIT(28),
        POM_SECTION_VIVA_KUWAIT_HTTP_SMS(29),
        POM_SECTION_2DEGREES(30),
        POM_SECTION_2DEGREES_HTTP_SMS(31),
        POM_SECTION_VANILLA_NON_CONFIGURABLE(32),
        POM_SECTION_EMINENT_DISPLAY(33);

        private final int code;

        ClientSection(int code) {
            this.code = code;
        }

        private int getCode() {
            return code;
        }
    }

    /**
     * Current on/off state per feature, static and shared by every caller; configure overwrites it
     * in place and the getters read it.
     */
    private static final Map<Feature, Boolean> featureSupport = new HashMap<Feature, Boolean>();
    /**
     * Lookup from numeric code to section, filled once from ClientSection.values(); each code is
     * distinct, so no put overwrites another.
     */
    private static final SparseArray<ClientSection> sectionsByCode = new SparseArray<ClientSection>();

    static {
        // Seeds every feature with false so getters called before configure return false rather
        // than throwing on a null unbox.
        for (Feature feature : Feature.values()) {
            featureSupport.put(feature, false);
        }

        for (ClientSection clientSection : ClientSection.values()) {
            sectionsByCode.put(clientSection.code, clientSection);
        }
    }

    /**
     * SparseArray.get returns null for a code with no entry, and that case maps to the
     * missing-default section, so callers never get null; for example code 3 yields
     * POM_MISSING_DEFAULT_BEHAVIOUR.
     */
    private static ClientSection sectionFromCode(final int code) {
        final ClientSection result = sectionsByCode.get(code);
        if (result == null) {
            return ClientSection.POM_MISSING_DEFAULT_BEHAVIOUR;
        }
        return result;
    }

    // read the configured client type and map it to a ClientSection
    private static ClientSection currentSection(final Context context) {
        // Starts at code 0 so that if reading the preference throws, the empty catch leaves this
        // value and the result is the missing-default section.
        int clientType = ClientSection.POM_MISSING_DEFAULT_BEHAVIOUR.getCode();
        try {
            clientType = AccuRoamPreferences.getInt(context, "client_type", ClientSection.POM_MISSING_DEFAULT_BEHAVIOUR.getCode());
        } catch(Exception ignored) {}

        return sectionFromCode(clientType);
    }

    /**
     * Writes the section and then one debug line per feature with its current value, only while
     * debug logging is on.
     */
    private static void logFeatures(final ClientSection client) {
        if (AppLog.debugEnabled) AppLog.logDebug(TAG, "FEATURES: Client type is " + client);
        for (Feature feature : Feature.values()) {
            if (AppLog.debugEnabled) AppLog.logDebug(TAG, "FEATURES: " + feature + " supported " + featureSupport.get(feature));
        }
    }

    /**
     * Rebuilds featureSupport for the current section: the base values, then at most one branch of
     * the else-if chain, then a log dump. Sections with no branch, such as the missing-default
     * section, Mobily or AT&T WAS demo, keep the base values of EULA and list view on and
     * everything else off.
     */
    public static void configure(final Context context, final int emailMode) {
        final ClientSection client = currentSection(context);
        // These ten features are reset to base values before the branches run, so switches from a
        // previous section do not carry over.
        featureSupport.put(Feature.SIM_FREE, false);
        featureSupport.put(Feature.STATIC_USERNAME_PASSWORD_ALLOWED, false);
        featureSupport.put(Feature.REGISTRATION_CONFIGURABLE, false);
        featureSupport.put(Feature.ALWAYS_SHOW_CONFIG_SCREEN_BEFORE_REGISTRATION, false);
        featureSupport.put(Feature.ALWAYS_SHOW_WELCOME_GUIDE_BEFORE_REGISTRATION, false);
        featureSupport.put(Feature.SHOW_EULA_TERMS_AND_CONDITIONS, true);
        featureSupport.put(Feature.LIST_VIEW_AVAILABLE, true);
        featureSupport.put(Feature.SPLIT_MAP_LIST_AVAILABLE, false);
        featureSupport.put(Feature.TIME_BASED_PAID_SERVICE, false);
        featureSupport.put(Feature.REGISTRATION_IMSI_MSISDN_CONFIGURABLE_ONLY, false);
        // Example: client_type 7 selects this branch and ends with SIM-free, static
        // username/password and the config screen on, and EULA and list view off.
        if(client.equals(ClientSection.POM_SECTION_LINKTEL)) { 
            featureSupport.put(Feature.SIM_FREE, true);
            featureSupport.put(Feature.STATIC_USERNAME_PASSWORD_ALLOWED, true);
            featureSupport.put(Feature.ALWAYS_SHOW_CONFIG_SCREEN_BEFORE_REGISTRATION, true);
            featureSupport.put(Feature.SHOW_EULA_TERMS_AND_CONDITIONS, false);
            featureSupport.put(Feature.LIST_VIEW_AVAILABLE, false);
        }
        else if (client.equals(ClientSection.POM_SECTION_ATT_EMAIL)) {
            // AT&T email turns on SIM-free and the split map/list view; all other features stay at
            // their base values.
            featureSupport.put(Feature.SIM_FREE, true);
            featureSupport.put(Feature.SPLIT_MAP_LIST_AVAILABLE, true);
        }
        else if(client.equals(ClientSection.POM_SECTION_VANILLA)
            || client.equals(ClientSection.POM_SECTION_DIGICEL)
            || client.equals(ClientSection.POM_SECTION_SOMTEL)) {
            // Vanilla, Digicel and Somtel share one result: registration configurable and EULA
            // hidden.
            featureSupport.put(Feature.REGISTRATION_CONFIGURABLE, true);
            featureSupport.put(Feature.SHOW_EULA_TERMS_AND_CONDITIONS, false);
        } else if(client.equals(ClientSection.POM_SECTION_VANILLA_NON_CONFIGURABLE)) {
            featureSupport.put(Feature.SHOW_EULA_TERMS_AND_CONDITIONS, false);
        }
         else if(client.equals(ClientSection.POM_SECTION_ATT)) {
            featureSupport.put(Feature.SPLIT_MAP_LIST_AVAILABLE, true);
        }
        else if (client.equals(ClientSection.POM_SECTION_ATT_HTTP_SMS)) {
            // Each HTTP SMS section (AT&T, 2degrees, Vivo, Viva Kuwait) ends with its plain
            // section's settings plus IMSI/MSISDN-only registration and the config screen.
            featureSupport.put(Feature.SPLIT_MAP_LIST_AVAILABLE, true);
            featureSupport.put(Feature.REGISTRATION_IMSI_MSISDN_CONFIGURABLE_ONLY, true);
            featureSupport.put(Feature.ALWAYS_SHOW_CONFIG_SCREEN_BEFORE_REGISTRATION, true);
        }
        else if(client.equals(ClientSection.POM_SECTION_2DEGREES)) {
            featureSupport.put(Feature.SPLIT_MAP_LIST_AVAILABLE, true);
        }
        else if (client.equals(ClientSection.POM_SECTION_2DEGREES_HTTP_SMS)) {
            featureSupport.put(Feature.SPLIT_MAP_LIST_AVAILABLE, true);
            featureSupport.put(Feature.REGISTRATION_IMSI_MSISDN_CONFIGURABLE_ONLY, true);
            featureSupport.put(Feature.ALWAYS_SHOW_CONFIG_SCREEN_BEFORE_REGISTRATION, true);
        }
        else if(client.equals(ClientSection.POM_SECTION_VIVO)) {
            featureSupport.put(Feature.SPLIT_MAP_LIST_AVAILABLE, true);
            featureSupport.put(Feature.ALWAYS_SHOW_WELCOME_GUIDE_BEFORE_REGISTRATION, true);
        }
        else if (client.equals(ClientSection.POM_SECTION_VIVO_HTTP_SMS)) {
            featureSupport.put(Feature.SPLIT_MAP_LIST_AVAILABLE, true);
            featureSupport.put(Feature.ALWAYS_SHOW_WELCOME_GUIDE_BEFORE_REGISTRATION, true);
            featureSupport.put(Feature.REGISTRATION_IMSI_MSISDN_CONFIGURABLE_ONLY, true);
            featureSupport.put(Feature.ALWAYS_SHOW_CONFIG_SCREEN_BEFORE_REGISTRATION, true);
        }
        else if(client.equals(ClientSection.POM_SECTION_VIVA_KUWAIT)) {
            featureSupport.put(Feature.SPLIT_MAP_LIST_AVAILABLE, true);
            featureSupport.put(Feature.SHOW_EULA_TERMS_AND_CONDITIONS, false);
        }
        else if (client.equals(ClientSection.POM_SECTION_VIVA_KUWAIT_HTTP_SMS)) {
            featureSupport.put(Feature.SPLIT_MAP_LIST_AVAILABLE, true);
            featureSupport.put(Feature.SHOW_EULA_TERMS_AND_CONDITIONS, false);
            featureSupport.put(Feature.REGISTRATION_IMSI_MSISDN_CONFIGURABLE_ONLY, true);
            featureSupport.put(Feature.ALWAYS_SHOW_CONFIG_SCREEN_BEFORE_REGISTRATION, true);
        }
        else if(client.equals(ClientSection.POM_SECTION_WORLD_FI_ACCURIS) || client.equals(ClientSection.POM_SECTION_WORLD_FI_UNSIGNED)) {
            // The two World Fi sections are the only ones that turn on TIME_BASED_PAID_SERVICE.
            featureSupport.put(Feature.SPLIT_MAP_LIST_AVAILABLE, true);
            featureSupport.put(Feature.TIME_BASED_PAID_SERVICE, true);
        }
        else if (client.equals(ClientSection.POM_SECTION_PTK)) {
            featureSupport.put(Feature.SHOW_EULA_TERMS_AND_CONDITIONS, false);
        }
        else if (client.equals(ClientSection.POM_SECTION_VANILLA_SIMLESS)) {
            // Vanilla simless ends with the same values as the Linktel branch plus configurable
            // registration.
            featureSupport.put(Feature.SIM_FREE, true);
            featureSupport.put(Feature.STATIC_USERNAME_PASSWORD_ALLOWED, true);
            featureSupport.put(Feature.ALWAYS_SHOW_CONFIG_SCREEN_BEFORE_REGISTRATION, true);
            featureSupport.put(Feature.SHOW_EULA_TERMS_AND_CONDITIONS, false);
            featureSupport.put(Feature.LIST_VIEW_AVAILABLE, false);
            featureSupport.put(Feature.REGISTRATION_CONFIGURABLE, true);
        }
        else if (client.equals(ClientSection.POM_SECTION_ATT_STATIC_USERNAME_PASSWORD)) {
            // Static username/password is turned on only here, in Linktel and in vanilla simless.
            featureSupport.put(Feature.SPLIT_MAP_LIST_AVAILABLE, true);
            featureSupport.put(Feature.ALWAYS_SHOW_CONFIG_SCREEN_BEFORE_REGISTRATION, true);
            featureSupport.put(Feature.STATIC_USERNAME_PASSWORD_ALLOWED, true);
        }
        else if (client.equals(ClientSection.POM_SECTION_SUDATEL_NON_SUDATEL_SIM)) {
            featureSupport.put(Feature.REGISTRATION_IMSI_MSISDN_CONFIGURABLE_ONLY, true);
            featureSupport.put(Feature.ALWAYS_SHOW_CONFIG_SCREEN_BEFORE_REGISTRATION, true);
            featureSupport.put(Feature.SHOW_EULA_TERMS_AND_CONDITIONS, false);
        }
        else if (client.equals(ClientSection.POM_SECTION_SUDATEL)) {
            featureSupport.put(Feature.SHOW_EULA_TERMS_AND_CONDITIONS, false);
        }
        else if (client.equals(ClientSection.POM_SECTION_EMINENT_DISPLAY)) {
            featureSupport.put(Feature.SHOW_EULA_TERMS_AND_CONDITIONS, false);
        }
        // Runs after the branch so the dump shows the final values for this section.
        logFeatures(client);
    }

    /**
     * Returns the value stored by the last configure call: true for most sections once configured,
     * false before configure has run.
     */
    public static boolean showEulaTerms(Context context) {
        return featureSupport.get(Feature.SHOW_EULA_TERMS_AND_CONDITIONS);
    }

    public static boolean isTimeBasedPaidService(Context context) {
        return featureSupport.get(Feature.TIME_BASED_PAID_SERVICE);
    }

    public static boolean isStaticUsernamePasswordAllowed(Context context) {
        return featureSupport.get(Feature.STATIC_USERNAME_PASSWORD_ALLOWED);
    }

    public static boolean isRegistrationConfigurable(Context context) {
        return featureSupport.get(Feature.REGISTRATION_CONFIGURABLE);
    }

    public static boolean isAlwaysShowConfigScreen(Context context) {
        return featureSupport.get(Feature.ALWAYS_SHOW_CONFIG_SCREEN_BEFORE_REGISTRATION);
    }


    public static boolean isAlwaysShowWelcomeGuide(Context context) {
        return featureSupport.get(Feature.ALWAYS_SHOW_WELCOME_GUIDE_BEFORE_REGISTRATION);
    }

    public static boolean isImsiMsisdnConfigurableOnly(Context context) {
        return featureSupport.get(Feature.REGISTRATION_IMSI_MSISDN_CONFIGURABLE_ONLY);
    }

    /**
     * Reads client_type afresh on each call instead of using featureSupport, so it follows a
     * preference change even before configure runs again.
     */
    public static boolean isMobily(final Context context) {
        final ClientSection client = currentSection(context);
        return client.equals(ClientSection.POM_SECTION_MOBILY);
    }

    public static boolean isSimFree(final Context context) {
        // A true is_dts_build preference forces SIM-free for every section; otherwise the value
        // set by configure decides.
        if (AccuRoamPreferences.getBoolean(context, "is_dts_build")) {
            return true;
        }

        return featureSupport.get(Feature.SIM_FREE);
    }

    public static boolean isAttEmail(final Context context) {
        final ClientSection client = currentSection(context);
        return client.equals(ClientSection.POM_SECTION_ATT_EMAIL);
    }

    public static boolean isAttWasDemo(final Context context) {
        final ClientSection client = currentSection(context);
        return client.equals(ClientSection.POM_SECTION_ATT_WAS_DEMO);
    }

    public static boolean isAtt(Context context) {
        // Matches the plain, HTTP SMS and WAS demo AT&T sections but not AT&T email or AT&T static
        // username/password; each comparison reads the preference again.
        return currentSection(context).equals(ClientSection.POM_SECTION_ATT)
            || currentSection(context).equals(ClientSection.POM_SECTION_ATT_HTTP_SMS)
            || currentSection(context).equals(ClientSection.POM_SECTION_ATT_WAS_DEMO);
    }

    public static boolean isVivo(Context context) {
        final ClientSection client = currentSection(context);
        return client.equals(ClientSection.POM_SECTION_VIVO) || client.equals(ClientSection.POM_SECTION_VIVO_HTTP_SMS);
    }

    public static boolean is2Degrees(Context context) {
        final ClientSection client = currentSection(context);
        return client.equals(ClientSection.POM_SECTION_2DEGREES) || client.equals(ClientSection.POM_SECTION_2DEGREES_HTTP_SMS);
    }

    public static boolean isVivaKuwait(Context context) {
        final ClientSection client = currentSection(context);
        return client.equals(ClientSection.POM_SECTION_VIVA_KUWAIT) || client.equals(ClientSection.POM_SECTION_VIVA_KUWAIT_HTTP_SMS);
    }

    public static boolean isEminentDisplay(Context context) {
        final ClientSection client = currentSection(context);
        return client.equals(ClientSection.POM_SECTION_EMINENT_DISPLAY);
    }

    public static boolean isAttFamily(Context context) {
        // Gives the same answer as isAtt, so shouldClearDataOnDisable follows the same three
        // sections.
        return isAtt(context);
    }

    public static boolean isVmTestBuild(final Context context) {
        boolean result = false;
        int isVmTestBuild = 0;
        try {
            isVmTestBuild = AccuRoamPreferences.getInt(context, "is_vmtest_build", 0);
        } catch(Exception ignored) {}
        // Only a stored integer of exactly 1 counts; any other value, or a failure reading the
        // preference, leaves the result false.
        if (isVmTestBuild == 1) result = true;
        return result;
    }

    // always reports the feature as enabled
    public static boolean isFeatureAlwaysEnabled(Context context) {
        return true;
    }

    /**
     * Email builds register with device tokens instead of an SMS and have no MSISDN; only the AT&T
     * email section is one.
     */
    public static boolean isEmailBuild(Context context) {
        return isAttEmail(context);
    }

    public static boolean isEmailFlavor(Context context) {
        return isEmailBuild(context);
    }

    /**
     * The build code "E" marks the email section.
     */
    public static boolean usesEBuildCode(Context context) {
        return isEmailBuild(context);
    }

    /**
     * Vivo shows the welcome guide and the bundled (local) terms before registering.
     */
    public static boolean isLocalTermsFlavor(Context context) {
        return isVivo(context);
    }

    /**
     * Vivo registers only SIMs under the allowed IMSI prefix.
     */
    public static boolean restrictsImsiPrefix(Context context) {
        return isVivo(context);
    }

    /**
     * The Vivo HTTP SMS section takes a configured IMSI, so only the plain Vivo section compares
     * the prefix.
     */
    public static boolean isImsiPrefixCheckEnabled(Context context) {
        return currentSection(context).equals(ClientSection.POM_SECTION_VIVO);
    }

    public static boolean shouldClearDataOnDisable(Context context) {
        return isAttFamily(context);
    }

    public static boolean isLargeTextVariant(Context context) {
        return isVivo(context);
    }

    /**
     * Each font selector delegates to a section test over disjoint codes, so at most one of
     * Officina, STC, Poppins or Helvetica is true for a given client_type.
     */
    public static boolean usesOfficinaFont(Context context) {
        return isMobily(context);
    }

    /**
     * Viva Kuwait is an STC company.
     */
    public static boolean usesStcFont(Context context) {
        return isVivaKuwait(context);
    }

    public static boolean usesPoppinsFont(Context context) {
        return is2Degrees(context);
    }

    public static boolean usesHelveticaFont(Context context) {
        return isEminentDisplay(context);
    }

}
