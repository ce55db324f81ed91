/*
 * Collects activation-reply fields from SAX character callbacks by appending each chunk to the
 * field for the current tag. The getters trim the result, and reset clears these fields along with
 * the base ones before each new page is parsed.
 */
package com.talrovel.accuroam.core.wispr.handler;

public class WisprActivationResponseHandler extends WisprResponseHandler {

    private String accessProcedure = "";
    private String accessLocation = "";
    private String loginUrl = "";
    private String abortLoginUrl = "";
    private String locationName = "";
    private String nextUrl = "";

    /**
     * Appending is needed because SAX may split one element's text across several characters
     * calls. Tags without a field here are ignored.
     */
    @Override
    public void handleValue(String value, Tag tag) {
        switch (tag) {
            case accessprocedure:
                accessProcedure += value;
                break;
            case loginurl:
                loginUrl += value;
                break;
            case abortloginurl:
                abortLoginUrl += value;
                break;
            case accesslocation:
                accessLocation += value;
                break;
            case locationname:
                locationName += value;
                break;
            case nexturl:
                nextUrl += value;
                break;
            default:
                break;
        }
    }

    public String getLoginUrl() { return loginUrl.trim(); }
    /**
     * Trimmed because whitespace around the element text is collected too; this is the redirect
     * target ActivationConnector follows.
     */
    public String getNextUrl() { return nextUrl.trim(); }

    @Override
    public String toString() {
        return "WisprActivationResponseHandler{" +
                "accessProcedure: " + accessProcedure +
                ", accessLocation: " + accessLocation +
                ", locationName: " + locationName +
                ", loginURL: " + loginUrl +
                ", abortLoginURL: " + abortLoginUrl +
                ", " + super.toString()+
                "}";
    }

    @Override
    public void reset() {
        super.reset();
        accessProcedure = "";
        accessLocation = "";
        loginUrl = "";
        abortLoginUrl = "";
        locationName = "";
        nextUrl = "";
    }
}
