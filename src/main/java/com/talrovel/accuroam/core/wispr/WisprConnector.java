/*
 * Drives a WISPr exchange as a bounded loop of fetch, parse and redirect steps. Concrete
 * connectors supply fetch, handleResponse and the limit hooks. Each pass of connect fetches a page
 * and extracts WISPr gateway XML through WisprParamExtractor and a meta refresh through Jsoup. It
 * then either parses the XML into the reusable handler or follows the redirect. The retries and
 * redirectLimit counters are instance state consumed by connect, so one instance serves a single
 * connect call, which is also cut off by cancellation or after 60 seconds.
 */
package com.talrovel.accuroam.core.wispr;

import com.talrovel.accuroam.core.protocol.SsidMatcher;
import com.talrovel.accuroam.core.text.WisprResult;
import com.talrovel.accuroam.core.wispr.exception.ActivationException;
import com.talrovel.accuroam.core.wispr.exception.AlreadyAuthenticatedException;
import com.talrovel.accuroam.core.wispr.exception.AuthenticationException;
import com.talrovel.accuroam.core.wispr.exception.InvalidResponseException;
import com.talrovel.accuroam.core.wispr.exception.ProxyLimitException;
import com.talrovel.accuroam.core.wispr.exception.RetryLimitException;
import com.talrovel.accuroam.core.wispr.exception.SsidMismatchException;
import com.talrovel.accuroam.core.wispr.exception.WisprResponseException;
import com.talrovel.accuroam.core.wispr.handler.WisprResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xml.sax.SAXException;

/**
 * Base class for WISPR connection
 *
 */
abstract class WisprConnector<T extends WisprResponseHandler> {

    /**
     * Remaining attempts. Only IO, SAX and parser configuration failures use one up, and
     * cancellation or the 60-second cap sets it to 0.
     */
    private int retries;
    /**
     * Remaining redirects. Each followed WISPr or meta redirect decrements it, and when it reaches
     * 0 with retries left, connect ends in onProxyLimit.
     */
    private int redirectLimit;
    private boolean verbose = false;
    private boolean checkSsid;
    private String expectedSsid;
    /**
     * Callback used for logging, page fetching and cancellation checks; the value its getLogoffUrl
     * returns is what gets compared with expectedSsid.
     */
    protected WisprCallback logger;
    /**
     * Reusable parser state. Subclasses must assign it in their constructor because connect resets
     * and fills it on every attempt.
     */
    protected T handler;
    /**
     * When true, a WISPr redirect is not followed and connect returns as if the response had been
     * handled.
     */
    private boolean ignoreDelay;
    private String userAgent;

    public WisprConnector(WisprCallback callback, int retries, int redirectLimit, boolean checkSsid, String expectedSsid, boolean ignoreDelay, String userAgent, boolean verbose) {
        this.retries = retries;
        this.redirectLimit = redirectLimit;
        this.expectedSsid = expectedSsid;
        this.checkSsid = checkSsid;
        this.logger = callback;
        this.ignoreDelay = ignoreDelay;
        this.verbose = verbose;
        logger.setIgnoreWisprRedirect(verbose);
        this.userAgent = userAgent;
    }

    /**
     * Connect to the specified URL and handle any further WISPR interchanges
     *
     * @param ssidMatcher
     */
    public void connect(SsidMatcher ssidMatcher) throws AlreadyAuthenticatedException, AuthenticationException, ActivationException, ProxyLimitException, RetryLimitException, WisprResponseException, SsidMismatchException {

        // The starting URL comes from the matcher's label. The same matcher later decides whether
        // a page without WISPr or meta content means access is already granted.
        String url = ssidMatcher.label;
        long delay;

        // Start time for the 60-second cap checked in the finally block.
        long start = System.currentTimeMillis();
        // Both counters must stay positive. After the loop, retries below 1 selects onRetryLimit,
        // otherwise onProxyLimit. Example: retries 3, redirectLimit 2 and two meta redirects leave
        // redirectLimit 0 with retries 3, so onProxyLimit runs.
        while (retries > 0 && redirectLimit > 0) {
            logger.log("doConnections: Connecting: " + url + " try: " + retries + ", limit: " + redirectLimit);


            // Open the connection
            try {
                // Clears text from the previous page, since the handler appends character data
                // rather than replacing it.
                handler.reset();
                logger.log("doConnections: Connected Ssid is " + logger.getLogoffUrl());
                if (checkSsid) {
                    logger.log("doConnections: Ssid check is true and testing auth ssid " + expectedSsid + " and connected ssid " + logger.getLogoffUrl());
                    // Any mismatch, including a null value, calls onSsidMismatch. By default that
                    // throws, which passes through the generic catch and onError before leaving
                    // connect.
                    if (!ssidMatches(logger.getLogoffUrl(), expectedSsid)) {
                        logger.log("doConnections: Ssid Match fail");
                        onSsidMismatch();
                    }
                }

                String page = fetch(url, userAgent);
                logger.log("original response is " + page);

                String wisprPage = sanitizeResponse(page);
                logger.log("WISPr is " + wisprPage);

                // The meta refresh is searched in the raw page, not the extracted WISPr text; when
                // both are present the WISPr branch wins.
                MetaRefresh metaRefresh = findRedirect(page);
                if (wisprPage == null && metaRefresh == null) {
                    logger.log("doConnections: No wispr xml or meta.");
                    // Check if we are already logged in
                    if (ssidMatcher.matches(page)) {
                        // Got the expected result without authentication
                        logger.log("doConnections: Got expected result, but will throw an AlreadyAuthenticatedException for caller. Don't worry - it's not a bad thing!");
                        // Signals that the page already matched without a login. Like every
                        // non-retried exception, it goes through onError before leaving connect.
                        throw new AlreadyAuthenticatedException("Benign exception - No wispr xml in response");
                    } else {
                        // Neither the expected response nor any redirect instructions
                        String errorMsg = "200 OK but not what we expected. Received <" + page + "> is not expected <" + ssidMatcher.prefix + ">";
                        logger.log("doConnections: Will throw InvalidResponseException(" + errorMsg + ")");
                        throw new InvalidResponseException(errorMsg);
                    }
                } else if (wisprPage != null) {
                    // Redirect instructions or we got the xml that we need
                    logger.log("doConnections: Wispr: About to parse response.");
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(wisprPage.getBytes());
                    handler.parse2(inputStream);
                    // A null result means the handler reports completion; any non-null result is a
                    // redirect to follow.
                    MetaRefresh redirect = handleResponse(handler);
                    // If the redirect is null then the response handler was successful.
                    // Otherwise we have a url and a delay to redirect to.
                    if (redirect == null) {
                        logger.log("doConnections: Wispr: response handled ok.");
                        return;
                    } else {
                        // With ignoreDelay set, the first WISPr redirect ends connect without
                        // being followed; meta redirects are still followed.
                        if (!ignoreDelay) {
                            url = redirect.url;
                            delay = redirect.delay;
                            redirectLimit--;
                            logger.log("doConnections: Wispr: New url: " + url + ", limit decremeted: " + redirectLimit + ".");
                        } else {
                            logger.log("doConnections: Wispr: Delay if present not being implemented");
                            return;
                        }
                    }
                } else {
                    // No WISPr, but at least a META refresh, so get re-direct details
                    url = metaRefresh.url;
                    delay = metaRefresh.delay;
                    redirectLimit--;
                    logger.log("doConnections: Meta: New url: " + url + ", limit decremeted: " + redirectLimit + ".");
                }
                // check for "delay"
                if (delay > 0) {
                    // The delay is in seconds: sleepSeconds multiplies by 1000, so a delay of 5
                    // sleeps 5000 ms.
                    logger.log("doConnections: Delaying next WISPr request by " + delay + "s.");
                    sleepSeconds(delay);
                }

            } catch (IOException e) {
                // IO failures are retried. Unless cancelled, a 5-second pause comes before the
                // next try when more than one retry remains, and the count drops either way.
                if (logger.isCancelled()) {
                    logger.log("doConnections: Login aborted");
                } else {
                    if (retries > 1) {
                        logger.log("doConnections: IO exception " + e.getMessage() + ". Putting in 5 second delay");
                        // parseDelay("5") yields 5, so this waits 5 seconds.
                        sleepSeconds(parseDelay("5"));
                    } else {
                        logger.log("doConnections: IO exception, but will not retry - no point in delay");
                    }
                }
                retries--;
                onError(e);
            } catch (SAXException e) {
                logger.log("doConnections: SAXException");
                // XML parse failures consume a retry and refetch the same URL without a pause.
                retries--;
                onError(e);
            } catch (ParserConfigurationException e) {
                logger.log("doConnections: ParserConfigurationException");
                retries--;
                onError(e);
            } catch (InvalidResponseException e) {
                logger.log("doConnections: InvalidResponseException");
                onError(e);
                // Invalid responses are not retried; they are reported to onError and rethrown to
                // the caller.
                throw e;
            } catch (Exception e) {
                logger.log("doConnections: Exception");
                onError(e);
                // Every other exception, including the limit and already-authenticated ones, is
                // reported and propagated. Java's precise rethrow keeps the method's declared
                // checked types valid here.
                throw e;
            } finally {
                // Runs after every attempt, even one that returns or throws. Setting retries to 0
                // ends the loop and, if control reaches the end, selects onRetryLimit.
                if (logger.isCancelled()) {
                    logger.log("doConnections: Login aborted - set retry to 0");
                    retries = 0;
                } else if ((System.currentTimeMillis() - start) > 60000L) {
                    logger.log("doConnections: Login aborted - started > 60 secs ago");
                    retries = 0;
                }
            }

        }
        if (retries < 1) {
            onRetryLimit();
        } else {
            onProxyLimit();
        }
    }

    /**
     * A null page value makes equals throw, which is caught and counts as a mismatch; a null
     * expected value with a non-null page simply gives false.
     */
    private static boolean ssidMatches(String page, String expected) {
        try {
            return page.equals(expected);
        } catch (NullPointerException ignored) {
        }
        return false;
    }

    protected InvalidResponseException unrecognizedResponse(WisprResponseHandler handler) {
        return new InvalidResponseException("Unrecognized response (code: " + handler.getResponseCode() + " type :" + handler.getMessageType() + ")");
    }

    /**
     * Returns 1 whenever the text cannot be parsed as a long, so an empty delay becomes a 1-second
     * wait. Example: "3" gives 3, and "" gives 1.
     */
    protected long parseDelay(String delay) {
        long result = 1;
        try {
            result = Long.parseLong(delay);
        } catch (Exception ignored) {
        }
        logger.log("getDelay: Returning delay " + result + " for [" + delay + "]");
        return result;
    }

    /**
     * Default limit hook; subclasses may report a result before throwing.
     */
    protected void onRetryLimit() throws RetryLimitException {
        throw new RetryLimitException("retry reached");
    }

    protected void onSsidMismatch() throws SsidMismatchException {
        throw new SsidMismatchException("Ssid Mismatch, not going further");
    }

    /*
    Called on any error during a connection attempt.
     */
    protected abstract void onError(Exception error);

    /**
     * Empty hook for subclasses that want to react to a WisprResult.
     */
    protected void onResult(WisprResult result) {
    }

    protected abstract void onProxyLimit() throws ActivationException, ProxyLimitException;

    /**
     * An interrupt cuts the sleep short and is swallowed, so the loop simply continues.
     */
    protected void sleepSeconds(long delay) {
        try {
            Thread.sleep(delay * 1000);
        } catch (InterruptedException ignored) {
        }
    }


    /**
     * connect treats a null return as meaning the page has no WISPr content.
     */
    public String sanitizeResponse(String page) {
        WisprParamExtractor parser = new WisprParamExtractor();
        return parser.extractGatewayParams(page);
    }


    /**
     * Reads the first http-equiv refresh meta in the head, whose content looks like "5;url=/next".
     * The part before the first semicolon is the delay (5) and everything after URL= in any case
     * is the target. Any failure, such as a missing semicolon or a non-numeric delay, is swallowed
     * and yields null.
     */
    public MetaRefresh findRedirect(String page) {
        MetaRefresh result = null;
        try {
            Document doc = Jsoup.parse(page);
            Element head = doc.head();
            Elements selection = head.select("meta[http-equiv=refresh]");
            if (!selection.isEmpty()) {
                Element meta = selection.get(0);
                String content = meta.attr("content");
                int index = content.indexOf(";");
                String delayStr = content.substring(0, index);
                long delay = Integer.parseInt(delayStr.trim());
                logger.log("delay is " + delay);
                // The lazy prefix makes the captured group start right after the first URL=
                // occurrence.
                Pattern p = Pattern.compile("^.*?URL=(.+)$", Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(content);
                if (m.matches() && m.groupCount() > 0) {
                    String redirectUrl = m.group(1);
                    logger.log("redirectUrl is " + redirectUrl);
                    result = new MetaRefresh(redirectUrl, delay);
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public T getHandler() {
        return handler;
    }

    protected abstract MetaRefresh handleResponse(T handler) throws AuthenticationException, WisprResponseException;

    protected abstract String fetch(String url, String userAgent) throws SsidMismatchException, IOException;

    /**
     * Redirect target with its delay in seconds, produced by handleResponse or findRedirect.
     */
    class MetaRefresh {
        public MetaRefresh(String url, long delay) {
            this.delay = delay;
            this.url = url;
        }

        long delay;
        String url;
    }

}
