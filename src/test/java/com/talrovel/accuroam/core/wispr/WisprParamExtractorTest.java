/*
 * Checks extractGatewayParams on two inputs. It pulls the WISPAccessGatewayParam element out of an
 * HTML comment and drops the XML declaration and the page around it. It rewrites a bare & in the
 * LoginURL as &amp; so the text parses as XML. An element that is opened but never closed yields
 * null.
 */
package com.talrovel.accuroam.core.wispr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WisprParamExtractorTest {

    @Test
    public void extractsTheGatewayXmlFromAPortalPageAndEscapesBareAmpersands() {
        String page = "<html><head></head><body><!--\n<?xml version=\"1.0\"?>"
                + "<WISPAccessGatewayParam><Redirect><MessageType>100</MessageType>"
                + "<LoginURL>http://localhost/login?a=1&b=2</LoginURL></Redirect>"
                + "</WISPAccessGatewayParam>\n--></body></html>";
        assertEquals("<WISPAccessGatewayParam><Redirect><MessageType>100</MessageType>"
                + "<LoginURL>http://localhost/login?a=1&amp;b=2</LoginURL></Redirect>"
                + "</WISPAccessGatewayParam>", new WisprParamExtractor().extractGatewayParams(page));
        assertNull(new WisprParamExtractor().extractGatewayParams("<WISPAccessGatewayParam><Redirect>"));
    }
}
