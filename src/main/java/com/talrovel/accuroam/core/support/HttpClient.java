/*
 * Performs HTTP and HTTPS GET and POST requests for the WISPr client through HttpURLConnection,
 * reading response bodies into Strings. In getString and postString redirects are never left to
 * the connection: after the body and Location header are read, isRedirectRequested decides whether
 * to fetch the absolute target recursively, and a 3xx whose body holds WISPr gateway params is
 * returned instead unless ignoreWisprRedirect is set. Each request checks Wi-Fi through WifiUtils
 * and releases it in a finally block, unless setSuccessful has turned ignoreNetworkCheck on.
 * Timeouts, TLS choice, default user agent and tracker id are per-instance state shared by all
 * calls.
 */
package com.talrovel.accuroam.core.support;

import android.content.Context;
import android.net.Uri;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.wispr.exception.SsidMismatchException;
import com.talrovel.accuroam.core.text.validation.StringUtils;
import com.talrovel.accuroam.core.text.validation.Tls12SocketFactory;
import com.talrovel.accuroam.core.wispr.WisprCallback;
import com.talrovel.accuroam.core.wispr.WisprParamExtractor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpClient implements WisprCallback {

    private static final String TAG = AccuRoamPreferences.getTag(HttpClient.class);
    /**
     * Default User-Agent, sent whenever the per-call agent passed to a request is empty.
     */
    private final String userAgent;
    private final String wisprHeader;
    /**
     * Connect and read timeouts are in milliseconds; both constructors replace these defaults with
     * their timeout argument.
     */
    private int connectTimeout = 10000;
    private int readTimeout = 10000;
    /**
     * getString stops following once the incoming hop count exceeds this: calls with redirects 0
     * through 20 may follow, the call at 21 returns its 3xx body, so at most 21 hops are followed
     * in one chain.
     */
    private int maxRedirects = 20;
    /**
     * When true, requests neither call canForceWifi nor removeForcedWifi; setSuccessful is the
     * only setter.
     */
    private boolean ignoreNetworkCheck = false;
    /**
     * -1 means no tracker; log then uses untagged debug output.
     */
    private int trackerId = -1;
    /**
     * When true, each HTTPS connection goes through Tls12SocketFactory.enableTls12 before
     * connecting.
     */
    private boolean useTls = false;
    /**
     * When false, a 3xx response whose body holds WISPr gateway params is handed back to the
     * caller instead of being followed. It is set through setIgnoreWisprRedirect.
     */
    private boolean ignoreWisprRedirect = false;
    /**
     * Application context from AccuRoamPreferences, passed to every WifiUtils call.
     */
    private Context context;

    /**
     * Message of the SsidMismatchException thrown when canForceWifi returns false.
     */
    private static String NO_WIFI_MESSAGE = "No Wi-Fi available";

    /**
     * Uses one timeout value, in milliseconds, for both connecting and reading; useTls stays
     * false.
     */
    public HttpClient(int timeout, String userAgent, String wisprHeader) {
        this.userAgent = userAgent;
        this.wisprHeader = wisprHeader;
        this.readTimeout = timeout;
        this.connectTimeout = timeout;
        context = AccuRoamPreferences.getContext();

    }

    /**
     * Same as the three-argument constructor, but also chooses whether HTTPS connections are
     * passed to Tls12SocketFactory.enableTls12.
     */
    public HttpClient(int timeout, String userAgent, String wisprHeader, boolean useTls) {
        this.userAgent = userAgent;
        this.wisprHeader = wisprHeader;
        this.readTimeout = timeout;
        this.connectTimeout = timeout;
        this.context = AccuRoamPreferences.getContext();
        this.useTls = useTls;

    }

    @Override
    public void setIgnoreWisprRedirect(boolean ignoreWisprRedirect) {
        this.ignoreWisprRedirect = ignoreWisprRedirect;
    }

    /**
     * Returns the SSID reported by com.talrovel.client.ptesting.WifiUtils for the application
     * context; setLogoffUrl stores nothing this could return.
     */
    @Override
    public String getLogoffUrl() {
        String s = com.talrovel.client.ptesting.WifiUtils.getCurrentSsid(AccuRoamPreferences.getContext());
        return s;
    }

    /**
     * Builds a new HotspotAuthenticator on each call and reports its isLoginAborted(0) result.
     */
    @Override
    public boolean isCancelled() {
        return new HotspotAuthenticator(AccuRoamPreferences.getContext()).isLoginAborted(0);
    }

    /**
     * Passing true switches off the Wi-Fi check and release for every later request on this
     * instance, including ones whose checkNetwork is true.
     */
    @Override
    public void setSuccessful(boolean successful) {
        ignoreNetworkCheck = successful;
    }

    /**
     * Logs every response header, and only when debug logging is on.
     */
    private void logHeaders(HttpURLConnection c) {

        if (AppLog.debugEnabled) {
            String headerKey;
            String headerValue;
            // Walks header fields by index until one has both key and value null; index 0 usually
            // carries the status line with a null key, so a null key alone must not end the loop.
            for (int i = 0; true; i++) {
                headerKey = c.getHeaderFieldKey(i);
                headerValue = c.getHeaderField(i);

                if (headerKey != null || headerValue != null) {
                    AppLog.logTrackerDebug(TAG, trackerId, "Header " + headerKey + ":" + headerValue);
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Returns true for 301, 302, 303 and 307 only, then back to false when the body holds WISPr
     * gateway params and ignoreWisprRedirect is false. Example: a 302 carrying gateway params with
     * the flag false gives false, so the caller returns that body for WISPr parsing; the same 302
     * with the flag true is followed. Any other code, 200 included, gives false.
     */
    private boolean isRedirectRequested(int responseCode, String response) {
        if (AppLog.debugEnabled) {
            AppLog.logTrackerDebug(TAG, trackerId,
                    "in isRedirectRequested with responseCode " + responseCode);
        }
        boolean found = false;
        switch (responseCode) {
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:
            case 307:
                found = true;
                break;
            default:
                if (AppLog.debugEnabled) {
                    AppLog.logTrackerDebug(TAG, trackerId, "isRedirectRequested: responseCode is not a redirect");
                }
                break;
        }
        if (found) {
            if (AppLog.debugEnabled) {
                AppLog.logTrackerDebug(TAG, trackerId, "isRedirectRequested: responseCode is a redirect");
            }
            // The body is only parsed for redirect codes; a null result counts as no WISPr params.
            final String redirParams = parseWispr(response);
            if (redirParams != null) {
                if (AppLog.debugEnabled) {
                    AppLog.logTrackerDebug(TAG, trackerId, "isRedirectRequested: There is some WISPR in the redirect");
                }
                if (!ignoreWisprRedirect) {
                    if (AppLog.debugEnabled) {
                        AppLog.logTrackerDebug(TAG, trackerId, "isRedirectRequested: And we are not to ignore it");
                    }
                    // Clearing found keeps the caller from fetching Location and hands it the
                    // redirect body instead.
                    found = false;
                } else {
                    if (AppLog.debugEnabled) {
                        AppLog.logTrackerDebug(TAG, trackerId, "isRedirectRequested: But we are to ignore it");
                    }
                }
            }

        }
        return found;
    }

    private static boolean isSameOrigin(URL origin, String target) {
        if (target == null) {
            return false;
        }
        try {
            final URL other = new URL(target);
            final int originPort = origin.getPort() != -1 ? origin.getPort() : origin.getDefaultPort();
            final int otherPort = other.getPort() != -1 ? other.getPort() : other.getDefaultPort();
            return origin.getProtocol().equalsIgnoreCase(other.getProtocol())
                    && origin.getHost().equalsIgnoreCase(other.getHost())
                    && originPort == otherPort;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Delegates to a fresh WisprParamExtractor; callers treat null as no gateway params.
     */
    private String parseWispr(String response) {
        final WisprParamExtractor extractor = new WisprParamExtractor();
        final String wisprConnectString = extractor.extractGatewayParams(response);
        return wisprConnectString;
    }

    /**
     * Converts a relative url to an absolute url using the given context url.
     * Returns null when the url is null, and the url unchanged when it cannot
     * be parsed, instead of throwing an exception.
     */
    public static String toAbsoluteUrl(URL context, String url) {
        if (url == null) {
            return null;
        }
        try {
            final URI uri = new URI(url);
            // A URI with a scheme counts as absolute and comes back as given.
            if (uri.isAbsolute()) {
                return url;
            } else {
                if (url.charAt(0) != '/') {
                    return new URL(context, url).toString();
                } else {
                    String prefix = context.getProtocol() + "://" + context.getHost();
                    if (context.getPort() != -1) {
                        prefix += ":" + context.getPort();
                    }
                    return prefix + url;
                }
            }
        } catch (Exception e) {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(TAG, "toAbsolute: Trying to convert " + AppLog.sanitize(url)
                        + " to absolute using " + AppLog.sanitize(context.toString()) + " caused exception "
                        + e.getMessage());
            }
            return url;
        }
    }

    @Override
    public String getPage(String url, String userAgent) throws SsidMismatchException, IOException {
        return getString(url, userAgent, true);
    }

    /**
     * These convenience forms start the hop count at 0; a null authorization sends no header.
     */
    public String getString(String url, String userAgent, boolean checkNetwork)
            throws SsidMismatchException, IOException {
        return getString(url, userAgent, checkNetwork, 0, null);
    }

    public String getString(String url, String userAgent, boolean checkNetwork, String authorization)
            throws SsidMismatchException, IOException {
        return getString(url, userAgent, checkNetwork, 0, authorization);
    }

    /**
     * Performs a GET with redirects handled by hand; redirects counts hops already taken. The body
     * is read, Location resolved against urlToFetch and Wi-Fi released before isRedirectRequested
     * decides whether to recurse, so each hop repeats the Wi-Fi check in its own call.
     */
    public String getString(String urlToFetch, String userAgent, boolean checkNetwork, int redirects, String authorization)
            throws SsidMismatchException, IOException {

        if (AppLog.debugEnabled) {
            AppLog.logTrackerDebug(TAG, trackerId, "GET URL " + AppLog.sanitize(urlToFetch));
        }
        // A malformed url throws MalformedURLException here, before the try, so no Wi-Fi release
        // is reached on that path.
        final URL url = new URL(urlToFetch);
        HttpURLConnection connection;
        String redirectUrl;
        String response;
        int resp = 0;
        try {
            // canForceWifi runs only when the caller asks for a network check and setSuccessful
            // has not switched checks off; the finally block tests the same condition before
            // removeForcedWifi, so both tests must stay identical.
            if (checkNetwork & !ignoreNetworkCheck) {
                if (!WifiUtils.canForceWifi(context)) {
                    throw new SsidMismatchException(NO_WIFI_MESSAGE);
                }
            }
            // Both branches set the same request options; only the HTTPS one can enable TLS 1.2,
            // and only the plain one logs connect failures itself.
            if (url.getProtocol().equals("https")) {
                final HttpsURLConnection connectionSsl = (HttpsURLConnection) url.openConnection();
                if (useTls) {
                    Tls12SocketFactory.enableTls12(connectionSsl);
                }
                // The per-call agent wins when it is not empty; otherwise the instance default is
                // sent.
                if (!StringUtils.isEmpty(userAgent)) {
                    if (AppLog.debugEnabled) {
                        AppLog.logTrackerDebug(TAG, trackerId,
                                "Overriding user agent to: " + userAgent);
                    }
                    connectionSsl.setRequestProperty("User-Agent", userAgent);
                } else {
                    // Fall back to the client's default user agent
                    connectionSsl.setRequestProperty("User-Agent", this.userAgent);
                }

                // Automatic following is off so every 3xx body reaches isRedirectRequested, which
                // may keep a WISPr redirect rather than follow it.
                connectionSsl.setInstanceFollowRedirects(false);
                connectionSsl.setReadTimeout(readTimeout);
                connectionSsl.setConnectTimeout(connectTimeout);
                connectionSsl.setRequestMethod("GET");
                connectionSsl.setDoInput(true);
                connectionSsl.setDoOutput(false);
                // Caching is off so each request goes to the network rather than a stored copy.
                connectionSsl.setUseCaches(false);
                connectionSsl.setDefaultUseCaches(false);

                // HTTP header names are case-insensitive, so the lower-case name serves as
                // Authorization.
                if (authorization != null) {
                    connectionSsl.setRequestProperty("authorization", authorization);
                }
                connectionSsl.connect();
                resp = connectionSsl.getResponseCode();
                if (AppLog.debugEnabled) {
                    if (resp == 200) {
                        AppLog.logTrackerDebug(TAG, trackerId, "GET was ok");
                    } else {
                        AppLog.logTrackerDebug(TAG, trackerId, "GET returned code: " + resp);
                    }
                    logHeaders(connectionSsl);
                }
                // HttpURLConnection throws IOException here for status 400 and above, so error
                // responses leave the method, after the finally block runs, without a body.
                final InputStream inStream = connectionSsl.getInputStream();
                response = readStream(inStream);
                // Location may be absent; toAbsoluteUrl then gives null.
                final String location = connectionSsl.getHeaderField("Location");

                connectionSsl.disconnect();

                redirectUrl = HttpClient.toAbsoluteUrl(url, location);

            } else {

                connection = (HttpURLConnection) url.openConnection();
                if (!StringUtils.isEmpty(userAgent)) {
                    if (AppLog.debugEnabled) {
                        AppLog.logTrackerDebug(TAG, trackerId,
                                "Overriding user agent to: " + userAgent);
                    }
                    connection.setRequestProperty("User-Agent", userAgent);

                } else {
                    // Fall back to the client's default user agent
                    connection.setRequestProperty("User-Agent", this.userAgent);
                }

                connection.setInstanceFollowRedirects(false);
                connection.setReadTimeout(readTimeout);
                connection.setConnectTimeout(connectTimeout);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.setDoOutput(false);
                connection.setUseCaches(false);
                connection.setDefaultUseCaches(false);

                if (authorization != null) {
                    connection.setRequestProperty("authorization", authorization);
                }
                // Connect failures are logged with the tracker id and rethrown unchanged.
                try {
                    connection.connect();
                } catch (Exception e) {
                    if (AppLog.errorEnabled) {
                        AppLog.logTrackerError(TAG, trackerId, "getString hit exception: ", e);
                    }
                    throw e;
                }
                resp = connection.getResponseCode();
                if (AppLog.debugEnabled) {
                    if (resp == 200) {
                        AppLog.logTrackerDebug(TAG, trackerId, "GET was ok");
                    } else {
                        AppLog.logTrackerDebug(TAG, trackerId, "GET returned code: " + resp);
                    }
                    logHeaders(connection);
                }

                final InputStream inStream = connection.getInputStream();
                response = readStream(inStream);

                final String location = connection.getHeaderField("Location");

                connection.disconnect();

                redirectUrl = HttpClient.toAbsoluteUrl(url, location);
            }
        } finally {
            // Runs on every exit, including the SsidMismatchException from the check above and
            // read failures.
            if (checkNetwork & !ignoreNetworkCheck) {
                WifiUtils.removeForcedWifi(context);
            }
        }

        if (AppLog.debugEnabled) {
            AppLog.logTrackerError2(TAG, trackerId,
                    "getString Http response: " + AppLog.sanitize(response));
        }

        // Runs after cleanup, so a followed redirect performs its own Wi-Fi check and release.
        if (isRedirectRequested(resp, response)) {
            if (redirects <= maxRedirects) {
                // Authorization is forwarded only when the target has the same protocol, host and
                // port as the current url.
                final String redirectAuthorization = isSameOrigin(url, redirectUrl) ? authorization : null;
                response = getString(redirectUrl, userAgent, checkNetwork, redirects + 1, redirectAuthorization);
            } else {
                // Past the limit the 3xx body itself is returned.
                if (AppLog.debugEnabled) {
                    AppLog.logDebug(TAG,
                            "Hit limit on following redirects - probably stuck in a look at bad hotspot");
                }
            }
        }
        return response;
    }

    /**
     * Tags later log output from this instance with id and records the change through log.
     */
    public void setTracker(int id) {
        trackerId = id;
        log("Tracker set to " + trackerId);
    }

    /**
     * Sanitizes and logs at debug level only, tagged with trackerId unless it is -1.
     */
    @Override
    public void log(String logEntry) {
        if (trackerId != -1) {
            if (AppLog.debugEnabled) {
                AppLog.logTrackerDebug(TAG, trackerId, "WISPR-CLIENT: " + AppLog.sanitize(logEntry));
            }
        } else {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(TAG, "WISPR-CLIENT: " + AppLog.sanitize(logEntry));
            }
        }
    }

    /**
     * Only logs the sanitized value at debug level; nothing is stored.
     */
    @Override
    public void setLogoffUrl(String logoffUrl) {

        if (AppLog.debugEnabled) {
            if (trackerId != -1) {
                AppLog.logTrackerError2(TAG, trackerId, "WISPR-CLIENT: " + AppLog.sanitize(logoffUrl));
            } else {
                AppLog.logLongMessage(TAG, "WISPR-CLIENT: " + AppLog.sanitize(logoffUrl));
            }
        }
    }

    // ------------------------------------------------------------------------
    // Utility methods
    // ------------------------------------------------------------------------

    /**
     * Reads an input stream line by line and returns its content as a String.
     */
    private String readStream(InputStream in) {

        final BufferedReader br = new BufferedReader(new InputStreamReader(in));

        String nextLine = null;
        final StringBuilder sb = new StringBuilder();
        try {
            // Each line gains a newline, so CR LF endings become LF and a last line without one
            // gets one: a, CR LF, b turns into a LF b LF. The reader decodes with the platform
            // default charset.
            while ((nextLine = br.readLine()) != null) {
                sb.append(nextLine + "\n");
            }
        } catch (IOException ioe) {
            if (AppLog.errorEnabled) {
                AppLog.logDebug(TAG, "WISPR-CLIENT: Exception on contentToString reading buffer", ioe);
            }
        } finally {
            try {
                // Closing the reader also closes the stream passed in.
                br.close();
            } catch (IOException closeIoe) {
                if (AppLog.errorEnabled) {
                    AppLog.logDebug(TAG, "WISPR-CLIENT: Exception on contentToString closing buffer", closeIoe);
                }
            }
        }
        return sb.toString();

    }

    /**
     * POSTs the builder's encoded query as a form and discards the response: the status is only
     * logged and no body or Location is read. It sets no User-Agent, takes no checkNetwork flag so
     * the Wi-Fi check depends on ignoreNetworkCheck alone, and leaves setInstanceFollowRedirects
     * at the HttpURLConnection default.
     */
    public void postStringNoRedirect(String url, Uri.Builder b) throws SsidMismatchException, IOException {

        final String parameters = b.build().getEncodedQuery();
        if (AppLog.debugEnabled) {
            AppLog.logTrackerDebug(TAG, trackerId, "postStringNoRedirect POST URL " + AppLog.sanitize(url));
        }
        if (AppLog.debugEnabled) {
            AppLog.logTrackerDebug(TAG, trackerId, "postStringNoRedirect POST Params " + AppLog.sanitize(parameters));
        }
        final URL urlObject = new URL(url);
        HttpURLConnection connection;

        try {
            if (!ignoreNetworkCheck) {
                if (!WifiUtils.canForceWifi(context)) {
                    throw (new SsidMismatchException(NO_WIFI_MESSAGE));
                }
            }
            if (urlObject.getProtocol().equals("https")) {
                final HttpsURLConnection connectionSsl = (HttpsURLConnection) urlObject.openConnection();
                if (useTls) {
                    Tls12SocketFactory.enableTls12(connectionSsl);
                }
                connectionSsl.setReadTimeout(readTimeout);
                connectionSsl.setConnectTimeout(connectTimeout);
                connectionSsl.setRequestMethod("POST");
                connectionSsl.setDoInput(true);
                connectionSsl.setDoOutput(true);
                connectionSsl.setUseCaches(false);
                connectionSsl.setDefaultUseCaches(false);
                connectionSsl.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The body is written and its streams closed before getResponseCode, which
                // completes the request.
                connectionSsl.connect();
                final OutputStream out = connectionSsl.getOutputStream();
                final BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                bw.write(parameters);
                bw.flush();
                bw.close();
                out.close();
                // getResponseCode returns 4xx and 5xx codes without throwing, so this method ends
                // normally for them.
                final int resp = connectionSsl.getResponseCode();
                if (AppLog.debugEnabled) {
                    if (resp == 200) {
                        AppLog.logTrackerDebug(TAG, trackerId, "postStringNoRedirect POST was ok");
                    } else {
                        AppLog.logTrackerDebug(TAG, trackerId, "postStringNoRedirect POST returned code: " + resp);
                    }
                    logHeaders(connectionSsl);
                }
                connectionSsl.disconnect();

            } else {
                connection = (HttpURLConnection) urlObject.openConnection();
                connection.setReadTimeout(readTimeout);
                connection.setConnectTimeout(connectTimeout);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setDefaultUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.connect();

                final OutputStream out = connection.getOutputStream();
                final BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                bw.write(parameters);
                bw.flush();
                bw.close();
                out.close();
                final int resp = connection.getResponseCode();
                if (AppLog.debugEnabled) {
                    if (resp == 200) {
                        AppLog.logTrackerDebug(TAG, trackerId, "postStringNoRedirect POST was ok");
                    } else {
                        AppLog.logTrackerDebug(TAG, trackerId, "postStringNoRedirect POST returned code: " + resp);
                    }
                    logHeaders(connection);
                }
                connection.disconnect();

            }
        } finally {
            // Releases only under the same condition that let the check above run.
            if (!ignoreNetworkCheck) {
                WifiUtils.removeForcedWifi(context);
            }
        }
    }

    /**
     * WisprCallback form post: encodes the builder's query, asks for the network check and starts
     * with zero hops.
     */
    @Override
    public String postForm(String url, Uri.Builder b, String userAgent) throws SsidMismatchException, IOException {

        return postString(url, b.build().getEncodedQuery(), userAgent);
    }

    public String postString(String url, String parameters, String userAgent)
            throws SsidMismatchException, IOException {
        return postString(url, parameters, userAgent, true);
    }

    public String postString(String url, Uri.Builder b, String userAgent, boolean checkNetwork)
            throws SsidMismatchException, IOException {

        return postString(url, b.build().getEncodedQuery(), userAgent, checkNetwork);
    }

    public String postString(String url, String parameters, String userAgent, boolean checkNetwork)
            throws SsidMismatchException, IOException {

        return postString(url, parameters, userAgent, checkNetwork, null, null);

    }

    /**
     * Overloads funnel into the private seven-argument form; a null contentType means form
     * encoding and a null authorization sends no header.
     */
    public String postString(String urlToFetch, String parameters, String userAgent, boolean checkNetwork,
                             String contentType, String authorization) throws SsidMismatchException, IOException {
        return postString(urlToFetch, parameters, userAgent, checkNetwork, contentType, authorization, 0);
    }

    /**
     * Like getString, but sends parameters as a UTF-8 body. A 307 repeats the POST, counted
     * against maxRedirects; any other followed redirect turns into a GET.
     */
    private String postString(String urlToFetch, String parameters, String userAgent, boolean checkNetwork,
                              String contentType, String authorization, int redirects)
            throws SsidMismatchException, IOException {
        if (AppLog.debugEnabled) {
            AppLog.logTrackerDebug(TAG, trackerId, "postString POST URL " + AppLog.sanitize(urlToFetch));
        }
        if (AppLog.debugEnabled) {
            AppLog.logTrackerDebug(TAG, trackerId, "postString POST Params " + AppLog.sanitize(parameters));
        }
        final URL urlObject = new URL(urlToFetch);
        HttpURLConnection connection;
        String redirectUrl;
        String response;
        String location;
        int resp = 0;

        try {
            if (checkNetwork & !ignoreNetworkCheck) {
                if (!WifiUtils.canForceWifi(context)) {
                    throw (new SsidMismatchException(NO_WIFI_MESSAGE));
                }
            }
            if (urlObject.getProtocol().equals("https")) {
                final HttpsURLConnection connectionSsl = (HttpsURLConnection) urlObject.openConnection();
                if (useTls) {
                    Tls12SocketFactory.enableTls12(connectionSsl);
                }
                if (!StringUtils.isEmpty(userAgent)) {
                    connectionSsl.setRequestProperty("User-Agent", userAgent);
                } else {
                    // Fall back to the client's default user agent
                    connectionSsl.setRequestProperty("User-Agent", this.userAgent);
                }
                connectionSsl.setInstanceFollowRedirects(false);
                connectionSsl.setReadTimeout(readTimeout);
                connectionSsl.setConnectTimeout(connectTimeout);
                connectionSsl.setRequestMethod("POST");
                connectionSsl.setDoInput(true);
                connectionSsl.setDoOutput(true);
                connectionSsl.setUseCaches(false);
                connectionSsl.setDefaultUseCaches(false);
                // Without a content type the body is declared as form data.
                if (contentType == null) {
                    connectionSsl.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                } else {
                    connectionSsl.setRequestProperty("Content-Type", contentType);
                }
                if (authorization != null) {
                    connectionSsl.setRequestProperty("authorization", authorization);
                }
                connectionSsl.connect();
                // connect is followed by writing the body and closing both writers before
                // getResponseCode, which sends the request and reads the status.
                final OutputStream out = connectionSsl.getOutputStream();
                final BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                bw.write(parameters);
                bw.flush();
                bw.close();
                out.close();

                resp = connectionSsl.getResponseCode();
                if (AppLog.debugEnabled) {
                    if (resp == 200) {
                        AppLog.logTrackerDebug(TAG, trackerId, "postString POST was ok");
                    } else {
                        AppLog.logTrackerDebug(TAG, trackerId, "postString POST returned code: " + resp);
                    }
                    logHeaders(connectionSsl);
                }
                // Status 400 and above throws IOException here, so only success and redirect
                // bodies are read.
                InputStream inStream = connectionSsl.getInputStream();

                response = readStream(inStream);
                location = connectionSsl.getHeaderField("Location");
                connectionSsl.disconnect();
                redirectUrl = HttpClient.toAbsoluteUrl(urlObject, location);
            } else {

                connection = (HttpURLConnection) urlObject.openConnection();

                if (!StringUtils.isEmpty(userAgent)) {
                    connection.setRequestProperty("User-Agent", userAgent);

                } else {
                    // Fall back to the client's default user agent
                    connection.setRequestProperty("User-Agent", this.userAgent);
                }
                connection.setInstanceFollowRedirects(false);
                connection.setReadTimeout(readTimeout);
                connection.setConnectTimeout(connectTimeout);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setDefaultUseCaches(false);
                if (contentType == null) {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                } else {
                    connection.setRequestProperty("Content-Type", contentType);
                }
                if (authorization != null) {
                    connection.setRequestProperty("authorization", authorization);
                }
                connection.connect();
                final OutputStream out = connection.getOutputStream();
                final BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                bw.write(parameters);
                bw.flush();
                bw.close();
                out.close();

                resp = connection.getResponseCode();
                if (AppLog.debugEnabled) {
                    if (resp == 200) {
                        AppLog.logTrackerDebug(TAG, trackerId, "postString POST was ok");
                    } else {
                        AppLog.logTrackerDebug(TAG, trackerId, "postString POST returned code: " + resp);
                    }
                    logHeaders(connection);
                }
                InputStream inStream = connection.getInputStream();

                response = readStream(inStream);
                location = connection.getHeaderField("Location");
                connection.disconnect();
                redirectUrl = HttpClient.toAbsoluteUrl(urlObject, location);
            }
        } finally {
            // Same condition as the check above, so a check that ran is always paired with its
            // release.
            if (checkNetwork & !ignoreNetworkCheck) {
                WifiUtils.removeForcedWifi(context);
            }
        }

        if (AppLog.debugEnabled) {
            AppLog.logTrackerError2(TAG, trackerId,
                    "postString Http response: " + AppLog.sanitize(response));
        }

        // A 307 keeps the POST and its body; 301, 302 and 303 become a GET. Example: a POST
        // answered with 302 fetches Location through getString's three-argument form.
        if (isRedirectRequested(resp, response)) {
            if (resp == 307) {
                if (AppLog.debugEnabled) {
                    AppLog.logTrackerDebug(TAG, trackerId,
                            "postString will redirect to a POST to " + AppLog.sanitize(redirectUrl));
                }
                // The follow-up POST keeps the content type and adds one to the hop count, but
                // sends no authorization.
                if (redirects <= maxRedirects) {
                    response = postString(redirectUrl, parameters, userAgent, checkNetwork, contentType, null,
                            redirects + 1);
                } else if (AppLog.debugEnabled) {
                    AppLog.logDebug(TAG,
                            "Hit limit on following redirects - probably stuck in a look at bad hotspot");
                }
            } else {
                if (AppLog.debugEnabled) {
                    AppLog.logTrackerDebug(TAG, trackerId,
                            "postString will redirect to a GET to " + AppLog.sanitize(redirectUrl));
                }
                // This GET starts its own hop count at 0 and sends no authorization, so a chain
                // that switches from POST to GET gets a fresh limit.
                response = getString(redirectUrl, userAgent, checkNetwork);

            }

        }

        return response;
    }

    /**
     * POSTs form params like postStringNoRedirect but returns the body as a BufferedInputStream
     * over the still-open connection; the caller owns that stream and must close it. Each normal
     * return is non-null, and status 400 and above throws IOException from getInputStream.
     */
    public InputStream postStringGetInputStream(String url, Uri.Builder b)
            throws SsidMismatchException, IOException {

        final String parameters = b.build().getEncodedQuery();
        if (AppLog.debugEnabled) {
            AppLog.logTrackerDebug(TAG, trackerId, "postStringGetInputStream POST URL " + AppLog.sanitize(url));
        }
        if (AppLog.debugEnabled) {
            AppLog.logTrackerDebug(TAG, trackerId, "postStringGetInputStream POST Params " + AppLog.sanitize(parameters));
        }
        final URL urlObject = new URL(url);
        HttpURLConnection connection;
        BufferedInputStream in = null;

        try {
            if (!ignoreNetworkCheck) {
                if (!WifiUtils.canForceWifi(context)) {
                    throw (new SsidMismatchException(NO_WIFI_MESSAGE));
                }
            }
            if (urlObject.getProtocol().equals("https")) {
                final HttpsURLConnection connectionSsl = (HttpsURLConnection) urlObject.openConnection();
                if (useTls) {
                    Tls12SocketFactory.enableTls12(connectionSsl);
                }
                connectionSsl.setReadTimeout(readTimeout);
                connectionSsl.setConnectTimeout(connectTimeout);
                connectionSsl.setRequestMethod("POST");
                connectionSsl.setDoInput(true);
                connectionSsl.setDoOutput(true);
                connectionSsl.setUseCaches(false);
                connectionSsl.setDefaultUseCaches(false);
                connectionSsl.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connectionSsl.connect();
                final OutputStream out = connectionSsl.getOutputStream();
                final BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                bw.write(parameters);
                bw.flush();
                bw.close();
                out.close();
                final int resp = connectionSsl.getResponseCode();
                if (AppLog.debugEnabled) {
                    if (resp == 200) {
                        AppLog.logTrackerDebug(TAG, trackerId, "postStringGetInputStream POST was ok");
                    } else {
                        AppLog.logTrackerDebug(TAG, trackerId, "postStringGetInputStream POST returned code: " + resp);
                    }
                    logHeaders(connectionSsl);
                }
                in = new BufferedInputStream(connectionSsl.getInputStream());

            } else {
                connection = (HttpURLConnection) urlObject.openConnection();
                connection.setReadTimeout(readTimeout);
                connection.setConnectTimeout(connectTimeout);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setDefaultUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.connect();

                final OutputStream out = connection.getOutputStream();
                final BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                bw.write(parameters);
                bw.flush();
                bw.close();
                out.close();
                final int resp = connection.getResponseCode();
                if (AppLog.debugEnabled) {
                    if (resp == 200) {
                        AppLog.logTrackerDebug(TAG, trackerId, "postStringGetInputStream POST was ok");
                    } else {
                        AppLog.logTrackerDebug(TAG, trackerId, "postStringGetInputStream POST returned code: " + resp);
                    }
                    logHeaders(connection);
                }
                in = new BufferedInputStream(connection.getInputStream());

            }

        } finally {
            // Runs before the stream is returned, so the caller reads it after removeForcedWifi
            // has been called.
            if (!ignoreNetworkCheck) {
                WifiUtils.removeForcedWifi(context);
            }
        }

        return in;

    }
}
