/*
 * Maps key names to ResourceInfo and converts the whole map to and from one JSON object whose
 * property names are those keys. Each entry's fields are read and written by ResourceInfoIO.
 */
package com.renralia.joshige.mirror.download.resource;

import com.renralia.joshige.mirror.download.resource.io.ResourceInfoIO;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ResourceList extends HashMap<String, ResourceInfo> {

    /**
     * An empty string yields an empty map without parsing. Malformed JSON or a bad entry throws,
     * so no half-filled list is returned.
     */
    public ResourceList(String jsonStr) throws Exception {
        if (jsonStr.equals("")) {
            return;
        }
        JSONObject jResourceInfo = new JSONObject(jsonStr);
        Iterator<String> it = jResourceInfo.keys();
        while (it.hasNext()) {
            String key = it.next();
            ResourceInfo info = ResourceInfoIO.createListValue(key, jResourceInfo.getJSONObject(key));
            put(key, info);
        }
    }

    /**
     * The inverse of the constructor; every value must have a use date, because ResourceInfoIO
     * formats it.
     */
    public String toJsonString() throws Exception {
        JSONObject jResourceMap = new JSONObject();
        for (Map.Entry<String, ResourceInfo> entry : entrySet()) {
            JSONObject jResourceInfo = ResourceInfoIO.toJsonObject(entry.getValue());
            jResourceMap.put(entry.getKey(), jResourceInfo);
        }
        return jResourceMap.toString();
    }
}
