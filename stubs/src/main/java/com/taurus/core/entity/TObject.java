// Stand-in for the taurus framework's TObject, which cannot be had: a string-keyed map of values,
// with the JSON conversion that the stand-in client's wire uses.
package com.taurus.core.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class TObject implements ITObject {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public static ITObject newInstance() {
        return new TObject();
    }

    @Override
    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public Integer getInt(String key) {
        Object value = values.get(key);
        return value == null ? null : ((Number) value).intValue();
    }

    @Override
    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    @Override
    public ITObject getTObject(String key) {
        return (ITObject) values.get(key);
    }

    @Override
    public ITArray getTArray(String key) {
        return (ITArray) values.get(key);
    }

    @Override
    public void putInt(String key, int value) {
        values.put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putTObject(String key, ITObject value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return toJsonTree(this).toString();
    }

    /** A TObject, TArray or plain value as JSON. */
    public static JsonElement toJsonTree(Object value) {
        if (value instanceof TObject object) {
            JsonObject json = new JsonObject();
            object.values.forEach((key, item) -> json.add(key, toJsonTree(item)));
            return json;
        }
        if (value instanceof TArray array) {
            JsonArray json = new JsonArray();
            array.values.forEach(item -> json.add(toJsonTree(item)));
            return json;
        }
        if (value instanceof Number number) {
            return new JsonPrimitive(number);
        }
        if (value instanceof Boolean bool) {
            return new JsonPrimitive(bool);
        }
        return value == null ? JsonNull.INSTANCE : new JsonPrimitive(value.toString());
    }

    /** JSON as TObject, TArray or plain value; whole numbers become Integer. */
    public static Object fromJsonTree(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (json.isJsonObject()) {
            TObject object = new TObject();
            json.getAsJsonObject().entrySet().forEach(e -> object.values.put(e.getKey(), fromJsonTree(e.getValue())));
            return object;
        }
        if (json.isJsonArray()) {
            TArray array = new TArray();
            json.getAsJsonArray().forEach(item -> array.values.add(fromJsonTree(item)));
            return array;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            return number.scale() <= 0 ? (Object) number.intValue() : (Object) number.doubleValue();
        }
        return primitive.isBoolean() ? (Object) primitive.getAsBoolean() : primitive.getAsString();
    }
}
