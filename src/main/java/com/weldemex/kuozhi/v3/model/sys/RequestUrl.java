package com.weldemex.kuozhi.v3.model.sys;

import java.util.HashMap;

/**
 * A request's url with its headers and form parameters.
 */
public class RequestUrl {
    public String url;
    public HashMap<String, String> heads = new HashMap<>();
    private HashMap<String, String> params = new HashMap<>();

    public RequestUrl(String url) {
        this.url = url;
    }

    public HashMap<String, String> getHeads() {
        return heads;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    /**
     * Takes key, value, key, value ...; a null value leaves its key out.
     */
    public void setParams(String[] keyValues) {
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                params.put(keyValues[i], keyValues[i + 1]);
            }
        }
    }
}
