package com.weldemex.kuozhi.v3.model.sys;

/**
 * The school server's version info for this app code.
 */
public class AppUpdateInfo {
    public String min;
    public String androidVersion;
    public String updateInfo;
    public String updateUrl;
}
