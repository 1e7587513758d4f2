/*
 * Converts org.json objects and arrays into plain Java maps and lists. jsonToMap walks an object's
 * keys and hands nested arrays to jsonToList, which sends each object element back through
 * jsonToMap, so one call converts a whole nested tree. The abstract class also carries paging and
 * retry counters and a FinalDb handle, which the two static helpers never touch.
 */
package com.zl.bulogame.data;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类说明：个人数据处理公共类
 */
public abstract class PersonalDataParser {

    /**
     * Paging starts at page 1, with 0 retries done out of 3 allowed; nothing in this class reads
     * or changes these values.
     */
    public int startPage = 1;
    public int maxRetries = 3;
    public int retryCount = 0;

    protected FinalDb db;

    /**
     * 将JSONObject转换为HashMap
     */
    public static HashMap jsonToMap(JSONObject obj) {
        // A null object gives null here, but a null array given to jsonToList gives an empty list,
        // so callers must handle both shapes.
        if (obj == null) return null;
        HashMap map = new HashMap();
        Iterator it = obj.keys();
        while (it.hasNext()) {
            String key = (String) it.next();

            try {
                Object value = obj.get(key);
                if (value instanceof JSONObject) {
                    Map sub = jsonToMap((JSONObject) value);
                    map.put(key, sub);
                } else if (value instanceof JSONArray) {
                    List list = jsonToList((JSONArray) value);
                    map.put(key, list);
                } else {
                    map.put(key, value);
                }
            } catch (JSONException e) {
                Log.e("PersonalData", key + ":获取JSONObject数据失败");
            }
        }

        return map;
    }

    /**
     * JSONArray to List，只保留 JSONObject 元素，并按倒序插入
     */
    public static LinkedList jsonToList(JSONArray ary) {
        LinkedList list = new LinkedList();
        // An empty list is returned rather than null, so callers can iterate without a check.
        if (ary == null || ary.length() == 0)
            return list;
        int len = ary.length();
        for (int i = 0; i < len; i++) {
            try {
                Object value = ary.get(i);
                if (value instanceof JSONObject) {
                    Map map = jsonToMap((JSONObject) value);
                    // addFirst reverses the order, so the array [A,B,C] becomes the list [C,B,A];
                    // elements that are not objects are dropped.
                    list.addFirst(map);
                }
            } catch (JSONException e) {
                Log.e("PersonalData", "解析JSONArray数据失败");
            }
        }
        return list;
    }
}
