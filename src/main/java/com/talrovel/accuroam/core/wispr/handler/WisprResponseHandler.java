/*
 * SAX handler that turns a WISPr XML reply into strings for message type, response code, delay and
 * subclass fields. startElement records which known tag is open and characters appends text to
 * that tag's field. parse2 runs a new parser over sanitized input with this object as the handler.
 * Fields accumulate across calls, so reset must run before each parse.
 */
package com.talrovel.accuroam.core.wispr.handler;

import com.talrovel.accuroam.core.text.validation.StringUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class for a WISPR xml response handler
 *
 */
public abstract class WisprResponseHandler extends DefaultHandler {

    private String messageType = "";
    private String responseCode = "";
    private String delay="";
    /**
     * Tag whose text is being collected, or null for unknown elements so their text is dropped. It
     * stays set after the element closes, so whitespace between elements lands in the last field,
     * which is why the getters trim.
     */
    private WisprResponseHandler.Tag currentTag;

    /**
     * Get the value of the MessageType element
     */
    public String getMessageType() {
        return messageType.trim();
    }

    /**
     * Get the value of the ResponseCode element
     */
    public String getResponseCode() {
        return responseCode.trim();
    }

    /**
     * Get the value of the Delay element
     */
    public String getDelay() {
        return delay.trim();
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qualifiedName, Attributes atts) {

        String elementName;
        // Without namespace awareness the local name is empty, so the qualified name is used
        // instead.
        if (!StringUtils.isEmpty(localName)) {
            elementName = localName;
        } else {
            elementName = qualifiedName;
        }
        try {
            // Names match Tag case-insensitively, so MessageType becomes messagetype. A name with
            // no constant makes valueOf throw, leaving currentTag null.
            this.currentTag = WisprResponseHandler.Tag.valueOf(elementName.trim().toLowerCase());
        } catch (Exception ignored) {
            this.currentTag = null;
        }

    }

    @Override
    public void characters(char ch[], int start, int length) {
        // Text is appended, not assigned, because one element's content can arrive in several
        // chunks.
        String value = new String(ch, start, length);
        if (this.currentTag != null) {
            switch (this.currentTag) {
                case messagetype:
                    this.messageType += value;
                    break;
                case responsecode:
                    this.responseCode += value;
                    break;
                case delay:
                    this.delay += value;
                    break;
                default:
                    // Every other known tag goes to the subclass hook.
                    handleValue(value, this.currentTag);
                    break;
            }
        }

    }


    /**
     * Abstract method to be overridden - should handle anything that isn't the messageType,
     * responseCode or delay.
     *
     * @param value The contents of the tag of interest.
     * @param tag   The tag for which we have the contents.
     */
    protected abstract void handleValue(String value, WisprResponseHandler.Tag tag);

    @Override
    public String toString() {
        return "messageType: " + messageType + ", responseCode: " + responseCode + "delay: " + delay + ", ";
    }

    /**
     * Clears the base fields and the open tag; subclasses call this from their own reset.
     */
    public void reset() {
        messageType = "";
        responseCode = "";
        delay = "";
        currentTag = null;
    }

    public void parse2(InputStream inputStream) throws IOException, ParserConfigurationException, SAXException {

        // A new factory and parser are made per call with default settings, so parsing is not
        // namespace-aware.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser sp = factory.newSAXParser();
        XmlSanitizer sanitizer = new XmlSanitizer();
        sp.parse(sanitizer.filter(inputStream), this);
    }

    /**
     * Constant names are the lowercase element names that startElement matches.
     */
    enum Tag {
        wispaccessgatewayparam,
        redirect,
        accessprocedure,
        loginurl,
        abortloginurl,
        messagetype,
        responsecode,
        accesslocation,
        locationname,
        logoffurl,
        replymessage,
        authenticationpollreply,
        authenticationreply,
        loginresultsurl,
        delay,
        nexturl
    }
}
