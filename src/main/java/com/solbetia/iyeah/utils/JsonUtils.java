/*
 * Converts objects to JSON text and back with a new Jackson ObjectMapper per call.
 */
package com.solbetia.iyeah.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbetia.iyeah.model.ISexData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JsonUtils {

    /**
     * Any serialisation failure is printed and yields an empty string, which loadISexData later
     * treats as no stored data.
     */
    public static String objectToJSON(Object object) {
        ObjectMapper mapper = new ObjectMapper();
        String objectJSONString = "";
        try {
            objectJSONString = mapper.writeValueAsString(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objectJSONString;
    }

    /**
     * Null or empty input returns an empty list without parsing; a parse error is printed and
     * rethrown to the caller.
     */
    public static List<String> jsonToList(String dataString) throws IOException {
        List<String> data = new ArrayList<String>();
        if (dataString != null && !dataString.equals("")) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                data = mapper.readValue(dataString, new TypeReference<List<String>>() {});
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
        return data;
    }

    /**
     * Returns null both for null or empty input and for any parse failure, so unlike jsonToList it
     * never throws.
     */
    public static ISexData jsonToISexData(String isexDataString) {

        if (isexDataString != null && !isexDataString.equals("")) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                return mapper.readValue(isexDataString, new TypeReference<ISexData>() {});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
