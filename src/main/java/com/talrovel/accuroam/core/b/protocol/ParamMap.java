/*
 * Holds string parameters in a hash map and turns them into Uri query parameters. The request and
 * response classes in this package extend it and add values through putParam.
 */
package com.talrovel.accuroam.core.b.protocol;

import android.net.Uri;

import java.util.HashMap;
import java.util.Set;

public class ParamMap {

    protected HashMap<String,String> params = new HashMap<String,String>();

    /**
     * An existing entry is removed and put back under the equal key that findKey returns, so the
     * result matches a plain put. Subclasses override this method to filter values.
     */
    public void putParam(String key,String value){
        if (hasParam(key)){
            String tempKey = findKey(key);
            params.remove(tempKey);
            params.put(tempKey,value);
        }else{
            params.put(key,value);
        }
    }

    public void removeParam(String key){
        if(hasParam(key)){
            String tempKey = findKey(key);
            params.remove(tempKey);
        }
    }

    public Set<String> keys(){
        return params.keySet();
    }

    public String getParam(String key){
        return params.get(key);
    }

    /**
     * Query order follows HashMap iteration, so it is unspecified and can differ from insertion
     * order. The builder has no scheme or authority; the caller supplies those.
     */
    public Uri.Builder toUriBuilder(){
        Uri.Builder newUri = new Uri.Builder();
        Set<String> keys = keys();

        for(String key : keys){
            newUri.appendQueryParameter(key,getParam(key));
        }
        return newUri;
    }

    /**
     * Scans every key with a case-sensitive equals, so a null key is never found.
     */
    public boolean hasParam(String key){
        Set<String> keys = params.keySet();
        for(String k : keys){
            if(k.equals(key)){
                return true;
            }
        }
        return false;
    }

    protected String findKey(String key){
        Set<String> keys = params.keySet();
        for (String k : keys){
            if (k.equals(key)){
                return k;
            }
        }
        return null;
    }
}
