/*
 * Stands in for the web pages that the app's URL resources open in one of its web screens or in the
 * browser (the operator's account page, the plans page, the licence, the menu's external pages, the
 * browser portal, the new-token and devices pages). Each answers a small page that says which page it stands in for.
 */
package com.talrovel.stubserver;

import java.nio.charset.StandardCharsets;

public class PagesStub {

    /** Path, and the page it stands in for (the URL resource and where the app opens it). */
    private static final String[][] PAGES = {
            {"/account", "the operator's account page, where a plan is bought (myatt_link: Go on the no-valid-plan screen)"},
            {"/bundles", "the plans page (config_passport_bundles_url: the plans screen opened by a link)"},
            {"/eula", "the licence (config_registration_eula_url: the licence screen)"},
            {"/external", "the menu's first external page (config_menu_external_url)"},
            {"/external2", "the menu's second external page (config_menu_external_url2)"},
            {"/portal", "the hotspot's sign-in page in the browser (browser_portal_url)"},
            {"/new-token", "the page that gives this device a new token (my_ets_new_token_link: the manage-devices screen)"},
            {"/manage-devices", "the page where the user manages the account's devices (manage_devices_url, which the"
                    + " registration and call home hand out: the manage-devices screen)"},
    };

    public static void install(StubServer stub) {
        for (String[] page : PAGES) {
            stub.http().createContext(page[0], exchange -> {
                String html = "<html><head><title>Stand-in page</title></head><body><p>This page stands in for "
                        + page[1] + ".</p></body></html>";
                StubServer.send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            });
        }
    }
}
