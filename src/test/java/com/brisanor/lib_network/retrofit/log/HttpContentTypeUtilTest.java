/*
 * Checks that HttpContentTypeUtil.isParseable accepts JSON and url-encoded form types, rejects an
 * image type, and returns false for null instead of throwing.
 */
package com.brisanor.lib_network.retrofit.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import okhttp3.MediaType;

public class HttpContentTypeUtilTest {

    @Test
    public void textTypesAreParseableOthersAndNullAreNot() {
        assertTrue(HttpContentTypeUtil.isParseable(MediaType.get("application/json; charset=utf-8")));
        assertTrue(HttpContentTypeUtil.isParseable(MediaType.get("application/x-www-form-urlencoded")));
        assertFalse(HttpContentTypeUtil.isParseable(MediaType.get("image/png")));
        assertFalse(HttpContentTypeUtil.isParseable(null));
    }
}
