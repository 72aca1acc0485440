/*
 * Pins CommonUtil.isNeedUpdate to the results 1, 2, 0 and -1 for four version triples, including a
 * two-part version, a two-digit part and a v prefix.
 */
package com.weldemex.kuozhi;

import com.weldemex.kuozhi.v3.util.CommonUtil;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CommonUtilTest {

    @Test
    public void versionRule() {
        assertEquals(1, CommonUtil.isNeedUpdate("1.2.0", "1.3.0", "1.1.9"));
        assertEquals(2, CommonUtil.isNeedUpdate("1.2.0", "1.3.0", "1.2.10"));
        assertEquals(0, CommonUtil.isNeedUpdate("1.2", "1.10.0", "1.10.0"));
        assertEquals(-1, CommonUtil.isNeedUpdate("1.2.0", "v1.3", "1.2.0"));
    }
}
