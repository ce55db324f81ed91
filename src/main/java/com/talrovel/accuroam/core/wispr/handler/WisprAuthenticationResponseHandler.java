/*
 * Collects the logoff URL, login results URL and reply message from an authentication reply. It
 * uses the base handler's append-then-trim scheme, and reset empties the fields between pages.
 */
package com.talrovel.accuroam.core.wispr.handler;

public class WisprAuthenticationResponseHandler extends WisprResponseHandler {

    private String logoffUrl = "";
    private String loginResultsUrl = "";
    private String replyMessage = "";

    /**
     * Only three tags are stored here; message type, response code and delay are consumed by the
     * base class before this is reached.
     */
    @Override
    public void handleValue(String value, Tag tag) {
        switch (tag) {
            case logoffurl:
                logoffUrl += value;
                break;
            case loginresultsurl:
                loginResultsUrl += value;
                break;
            case replymessage:
                replyMessage += value;
                break;
            default:
                break;
        }
    }

    public String getLoginResultsUrl() { return loginResultsUrl.trim(); }

    public String getLogoffUrl() { return logoffUrl.trim(); }

    @Override
    public String toString() {
        return "WisprAuthenticationResponseHandler{" +
                "logoffURL: " + logoffUrl + ", " +
                "replyMessage: " + replyMessage+ ", " +
                super.toString() +
                "}";
    }

    @Override
    public void reset() {
        super.reset();
        logoffUrl="";
        loginResultsUrl="";
        replyMessage="";
    }
}
