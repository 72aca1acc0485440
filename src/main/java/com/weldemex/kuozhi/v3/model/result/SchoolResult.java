package com.weldemex.kuozhi.v3.model.result;

import com.weldemex.kuozhi.v3.model.sys.School;

import java.util.HashMap;

/**
 * A school site answer: the site and its settings.
 */
public class SchoolResult {
    public HashMap<String, String> auth;
    public School site;
}
