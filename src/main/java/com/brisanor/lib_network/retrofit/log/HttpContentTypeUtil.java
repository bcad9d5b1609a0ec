/*
 * Static checks on an OkHttp MediaType that decide whether a body can be shown as text; each check
 * returns false for a null type.
 */
package com.brisanor.lib_network.retrofit.log;

import okhttp3.MediaType;

/**
 * 判断data type
 */
public class HttpContentTypeUtil {

    public static boolean isParseable(MediaType contentType) {
        // True if any check matches. For example, text/csv passes through isText alone, while
        // multipart/form-data fails every check.
        return isText(contentType) || isPlain(contentType) || isJson(contentType) || isForm(contentType) || isHtml(contentType) || isXml(contentType);
    }

    public static boolean isText(MediaType mediaType) {
        if (mediaType != null && mediaType.type() != null) {
            // Compares the primary type exactly, unlike the other checks, which search the
            // lowercased subtype.
            return mediaType.type().equals("text");
        } else {
            return false;
        }
    }

    public static boolean isPlain(MediaType mediaType) {
        if (mediaType != null && mediaType.subtype() != null) {
            return mediaType.subtype().toLowerCase().contains("plain");
        } else {
            return false;
        }
    }

    public static boolean isJson(MediaType mediaType) {
        if (mediaType != null && mediaType.subtype() != null) {
            // Substring matching also accepts suffixed types, so application/vnd.api+json counts
            // as JSON.
            return mediaType.subtype().toLowerCase().contains("json");
        } else {
            return false;
        }
    }

    public static boolean isXml(MediaType mediaType) {
        // application/xhtml+xml matches both this check and isHtml.
        if (mediaType != null && mediaType.subtype() != null) {
            return mediaType.subtype().toLowerCase().contains("xml");
        } else {
            return false;
        }
    }

    public static boolean isHtml(MediaType mediaType) {
        if (mediaType != null && mediaType.subtype() != null) {
            return mediaType.subtype().toLowerCase().contains("html");
        } else {
            return false;
        }
    }

    public static boolean isForm(MediaType mediaType) {
        if (mediaType != null && mediaType.subtype() != null) {
            return mediaType.subtype().toLowerCase().contains("x-www-form-urlencoded");
        } else {
            return false;
        }
    }
}
