/*
 * Method-use meta event: adds the method name to the data that MetaEvent created, and the second
 * constructor also adds the args map.
 */
package com.lanviza.events;

import java.util.Map;

import com.lanviza.data.json.DataMap;

public class MethodUseEvent extends MetaEvent {

    public MethodUseEvent(String method) {
        super(META_TYPE_METHOD_USE);
        DataMap data = getData();
        data.put("method", method);
        setData(data);
    }

    public MethodUseEvent(String method, Map<String, String> args) {
        super(META_TYPE_METHOD_USE);
        DataMap data = getData();
        data.put("method", method);
        data.put("args", args);
        setData(data);
    }
}
