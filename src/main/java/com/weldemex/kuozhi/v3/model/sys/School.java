package com.weldemex.kuozhi.v3.model.sys;

import java.io.Serializable;

/**
 * A school site: its host, its API url, name and logo.
 */
public class School implements Serializable {
    public String host;
    public String url;
    public String name;
    public String logo;
}
