/*
 * Serializable data holder for one column: its public fields carry the column attributes and a
 * list of items whose type T extends DiscoveryCardProperty.
 */
package com.weldemex.kuozhi.v3.entity.discovery;

import java.io.Serializable;
import java.util.List;

public class DiscoveryColumn<T extends DiscoveryCardProperty> implements Serializable {
    public int id;
    public int showCount;
    public int categoryId;
    public String title;
    public String seq;
    public String type;
    public String schoolType;
    public String createTime;
    public String updateTime;
    public List<T> data;
    public String orderType;
}
