/*
 * Serializable record holding a public name and code, both freely assignable.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import java.io.Serializable;

public class Area implements Serializable {

    public String name;
    public String code;
}
