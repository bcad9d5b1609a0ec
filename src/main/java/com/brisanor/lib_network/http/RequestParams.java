/*
 * Collects request parameters in two concurrent maps: plain values become strings in urlParams,
 * while files and Uris are grouped into per-key lists in fileParams. The single-item put overloads
 * replace whatever a key held, the add overloads append, and the list overload swaps in a copy.
 * The argument's static type picks the overload, so a File passed as Object is stringified into
 * urlParams.
 */
package com.brisanor.lib_network.http;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 定义http请求参数类
 */

public class RequestParams {
    /**
     * Values are never null: put(String, String) turns null into an empty string, and both Object
     * overloads skip null.
     */
    protected final ConcurrentHashMap<String, String> urlParams = new ConcurrentHashMap<>();
    /**
     * The raw List type lets one key mix File and Uri entries, for example add(k, file) followed
     * by add(k, uri).
     */
    protected final ConcurrentHashMap<String, List > fileParams = new ConcurrentHashMap<>();

    /**
     * 添加String类型参数
     *
     * @param key
     * @param value
     */
    public void put(String key, String value) {
        if (value == null) {
            value = "";
        }
        urlParams.put(key, value);
    }

    /**
     * 添加单个uri文件参数
     *
     * @param key
     * @param uri
     */
    public void put(String key, Uri uri) {
        if (uri == null) {
            return;
        }
        List list = fileParams.get(key);
        if (list != null) {
            // Clears the existing list in place so the key keeps exactly this one item; put(k, a),
            // add(k, b), then put(k, c) leaves [c].
            list.clear();
            list.add(uri);
        } else {
            list = new ArrayList<>();
            list.add(uri);
            fileParams.put(key, list);
        }

    }

    /**
     * 添加单个文件参数
     *
     * @param key
     * @param file
     */
    public void put(String key, File file) {
        if (file == null) {
            return;
        }
        List list = fileParams.get(key);
        if (list != null) {
            list.clear();
            list.add(file);
        } else {
            list = new ArrayList<>();
            list.add(file);
            fileParams.put(key, list);
        }

    }

    /**
     * 添加多个文件参数
     *
     * @param key
     */
    public void add(String key, File file) {
        List<File> list = fileParams.get(key);
        if (list != null) {
            list.add(file);
        } else {
            list = new ArrayList<>();
            list.add(file);
            fileParams.put(key, list);
        }
    }

    /**
     * 添加多个文件参数
     *
     * @param key
     * @param uri
     */
    public void add(String key, Uri uri) {
        List list = fileParams.get(key);
        if (list != null) {
            list.add(uri);
        } else {
            list = new ArrayList<>();
            list.add(uri);
            fileParams.put(key, list);
        }
    }

    /**
     * key:文件列表参数名，files：添加多个文件参数
     *
     * @param key
     * @param files
     */
    public void put(String key, List<File> files) {
        if (files == null || files.size() == 0)
            return;

        // Copies the caller's list, so later changes to it do not reach these params; a null or
        // empty list leaves any earlier entry for the key untouched.
        fileParams.put(key, new ArrayList<>(files));

    }

    public void putObject(String key, Object obj) {
        if (obj == null) {
            return;
        }
        urlParams.put(key, String.valueOf(obj));

    }

    /**
     * 添加obj类型参数
     *
     * @param key
     * @param obj
     */
    public void put(String key, Object obj) {
        if (obj == null) {
            return;
        }
        urlParams.put(key, String.valueOf(obj));
    }
}
