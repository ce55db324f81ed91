/*
 * Holds an SMS message's source, destination and text, both as fields and as map parameters, all
 * stored as given.
 */
package com.talrovel.accuroam.core.b.protocol;

public class SmsMessage2 extends ParamMap {

    private String destination;
    private String source;
    private String text;


    public SmsMessage2(String source,String destination,String text){
        setSource(source);
        setDestination(destination);
        setText(text);
    }

    public void setDestination(String destination){
        this.destination = destination;
        putParam("destination", destination);
    }

    public void setSource(String source){
        this.source = source;
        putParam("source",source);
    }

    public void setText(String text){
        this.text = text;
        putParam("text",text);
    }
}
