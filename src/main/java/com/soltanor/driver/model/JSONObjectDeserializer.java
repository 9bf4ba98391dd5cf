/*
 * Gson adapter that turns a JSON element into an org.json JSONObject by writing the element back
 * to text and parsing that text.
 */
package com.soltanor.driver.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectDeserializer implements JsonDeserializer<JSONObject> {
    @Override
    public JSONObject deserialize(JsonElement json, Type t, JsonDeserializationContext c)
            throws JsonParseException {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            // An element that is not an object, such as an array, fails to parse here and yields
            // null.
            return null;
        }
    }
}
