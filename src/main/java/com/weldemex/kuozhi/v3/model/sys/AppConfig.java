package com.weldemex.kuozhi.v3.model.sys;

/**
 * App settings kept in the "config" preferences; offlineType 0 allows playing videos only online.
 */
public class AppConfig {
    public int offlineType;
}
