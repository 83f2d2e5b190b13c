package com.daldavel.module;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Module parameter which is following 3rd paty module's standard.
 * It extends java.util.Hashmap class.
 */
public class C2SModuleArgument extends HashMap<String, Object> {


    private static final long serialVersionUID = -6546857311511278110L;


    /**
     * Constructor method of C2SModuleArgument.
     */
    public C2SModuleArgument() {

    }


    /**
     * Constructor method of C2SModuleArgument which having argument copyof.
     *
     * @param argument
     *            The existed C2SModuleArgument object for copy.
     */
    public C2SModuleArgument(C2SModuleArgument argument) {
        if (argument != null) {
            this.putAll(argument);
        }
    }


    /**
     * Constructor method of C2SModuleArgument which having argument json object.
     *
     * @param json
     *            The json object for instance.
     *
     * @throws JSONException
     *             throws JSONException when a value of the json object cannot be read.
     */
    public C2SModuleArgument(JSONObject json) throws JSONException {
        this.putAll(convert(json));
    }


    /**
     * Builds a new argument from one JSON object, descending into nested objects and arrays.
     * Nested objects become C2SModuleArgument maps, so callers can read them with the typed
     * getters.
     */
    private C2SModuleArgument convert(JSONObject json) throws JSONException {
        C2SModuleArgument jsonArg = new C2SModuleArgument();

        Iterator<?> iter = json.keys();

        while (iter.hasNext()) {
            String key = iter.next().toString();
            // Values that are neither object nor array are stored as returned by the JSON library,
            // including its null marker object, which the typed getters then treat as a missing or
            // mismatched value.
            Object value = json.get(key);

            if (value instanceof JSONObject) {
                jsonArg.put(key, this.convert((JSONObject)value));
            } else if (value instanceof JSONArray) {
                jsonArg.put(key, this.convert((JSONArray)value));
            } else {
                jsonArg.put(key, value);
            }
        }

        return jsonArg;
    }


    /**
     * JSON arrays become plain Object arrays rather than lists, with the same recursive handling
     * for each element. An empty array gives a zero-length array.
     */
    private Object[] convert(JSONArray array) throws JSONException {
        Object[] objects = new Object[array.length()];

        for (int i = 0; i < array.length(); ++i) {
            Object value = array.get(i);

            if (value instanceof JSONObject) {
                objects[i] = this.convert((JSONObject)value);
            } else if (value instanceof JSONArray) {
                objects[i] = this.convert((JSONArray)value);
            } else {
                objects[i] = value;
            }
        }

        return objects;
    }


    /**
     * Convert C2SModuleArgument to json object.
     *
     * @param argument
     *            C2SModuleArgument for conversion.
     *
     * @return json object
     */
    public static JSONObject toJSONObject(C2SModuleArgument argument) {
        JSONObject json = null;

        try {
            Gson gson = new Gson();
            json = new JSONObject(gson.toJson(argument));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }


    /**
     * Convert C2SModuleArgument to string.
     *
     * @param argument
     *            C2SModuleArgument for conversion.
     *
     * @return converted string.
     */
    public static String toString(C2SModuleArgument argument) {
        String result = "Map:{";

        for (Map.Entry<String, Object> elem : argument.entrySet()) {
            String key = elem.getKey();
            Object value = elem.getValue();

            result += key + ":";

            if (value instanceof C2SModuleArgument) {
                result += C2SModuleArgument.toString((C2SModuleArgument)value);
            } else if (value instanceof Object[]) {
                result += "Array[";

                Object[] array = (Object[])value;

                for (Object item : array) {
                    // Only one level of array is expanded. A nested array element is written with
                    // Object.toString, not as "Array[...]".
                    result += item + ",";
                }

                // drop the trailing comma, if any element was written
                result = (array.length > 0 ? result.substring(0, result.length() - 1) : result) + "]";
            } else {
                result += value;
            }

            result += ",";
        }

        // An empty map gives "Map:{}". Otherwise the comma after the last entry is removed.
        return (argument.isEmpty() ? result : result.substring(0, result.length() - 1)) + "}";
    }


    /**
     * Get the boolean data that is value with the key you passed.
     *
     * @param key
     *            The key name for request data.
     *
     * @return The boolean data that is value with key you passed.
     *         if fail to convert, return false.
     */
    public boolean getBoolean(String key) {
        // Only a stored Boolean counts. A missing key or any other type, such as the string
        // "true", gives false.
        boolean isSuccess = false;
        Object data = this.get(key);

        if (data != null && data instanceof Boolean) {
            isSuccess = ((Boolean)data).booleanValue();
        }

        return isSuccess;
    }


    /**
     * Get the integer data that is value with the key you passed.
     *
     * @param key
     *            The key name for request data.
     *
     * @return The integer data that is value with key you passed.
     *         if fail to convert, return 0.
     */
    public int getInteger(String key) {
        int result = 0;
        Object data = this.get(key);

        // Any Number is accepted and narrowed with intValue, so a Long or Double is truncated. For
        // example, 3.9 becomes 3 and 2^32 + 5 becomes 5.
        if (data != null && data instanceof Number) {
            result = ((Number)data).intValue();
        }

        return result;
    }


    /**
     * Get the long data that is value with the key you passed.
     *
     * @param key
     *            The key name for request data.
     *
     * @return The long data that is value with key you passed.
     *         if fail to convert, return 0.
     */
    public long getLong(String key) {
        long result = 0;
        Object data = this.get(key);

        if (data != null && data instanceof Number) {
            result = ((Number)this.get(key)).longValue();
        }

        return result;
    }


    /**
     * Get the Object data that is value with the key you passed.
     *
     * @param key
     *            The key name for request data.
     *
     * @return The T object data that is value with key you passed.
     */
    public <T> T getObject(String key) {
        // The cast is unchecked and erased, so it never throws here. A wrong type fails later, at
        // the caller's assignment, not inside this catch.
        try {
            @SuppressWarnings("unchecked")
            T value = (T)this.get(key);

            return value;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Get the Object data that is value with the key you passed.
     *
     * @param key
     *            The key name for request data.
     * @param type
     *            if you use this api in java you must pass any class.
     *
     * @return The T object data that is value with key you passed.
     */
    public <T> T getObject(String key, Class<T> type) {
        T value;

        Object data = this.get(key);

        // isInstance is false for null, so a missing key and a wrong type both give null.
        if (!type.isInstance(data)) {
            value = null;
        } else {
            value = type.cast(data);
        }

        return value;
    }


    /**
     * Get the string data that is value with the key you passed.
     *
     * @param key
     *            The key name for request data.
     *
     * @return The string data that is value with key you passed.
     *         if fail to convert, return null.
     */
    public String getString(String key) {
        String result = null;
        Object data = this.get(key);

        if (data instanceof String) {
            result = (String)data;
        }

        return result;
    }


    /**
     * Put the byte data as key input parameter.
     *
     * @param key
     *            The key name for request data.
     * @param data
     *            The byte data for key.
     */
    public void putData(String key, byte data) {
        this.put(key, data);
    }


    /**
     * Put the char data as key input parameter.
     *
     * @param key
     *            The key name for request data.
     * @param data
     *            The char data for key.
     */
    public void putData(String key, char data) {
        this.put(key, data);
    }


    /**
     * Put the float data as key input parameter.
     *
     * @param key
     *            The key name for request data.
     * @param data
     *            The float data for key.
     */
    public void putData(String key, float data) {
        this.put(key, data);
    }


    /**
     * Put the integer data as key input parameter.
     *
     * @param key
     *            The key name for request data.
     * @param data
     *            The integer data for key.
     */
    public void putData(String key, int data) {
        this.put(key, data);
    }


    /**
     * Put the long data as key input parameter.
     *
     * @param key
     *            The key name for request data.
     * @param data
     *            The long data for key.
     */
    public void putData(String key, long data) {
        this.put(key, data);
    }


    /**
     * Put the C2SModuleArgument data as key input parameter.
     *
     * @param key
     *            The key name for request data.
     * @param data
     *            The C2SModuleArgument data for key.
     */
    public void putData(String key, C2SModuleArgument data) {
        this.put(key, data);
    }


    /**
     * Put the Object data as key input parameter.
     *
     * @param key
     *            The key name for request data.
     * @param data
     *            The Object data for key.
     */
    public void putData(String key, Object data) {
        this.put(key, data);
    }


    /**
     * Put the string data as key input parameter.
     *
     * @param key
     *            The key name for request data.
     * @param data
     *            The string data for key.
     */
    public void putData(String key, String data) {
        this.put(key, data);
    }


    /**
     * Put the short data as key input parameter.
     *
     * @param key
     *            The key name for request data.
     * @param data
     *            The short data for key.
     */
    public void putData(String key, short data) {
        this.put(key, data);
    }


    /**
     * Put the boolean data as key input parameter.
     *
     * @param key
     *            The key name for request data.
     * @param data
     *            The boolean data for key.
     */
    public void putData(String key, boolean data) {
        this.put(key, data);
    }


    /**
     * Put the byte array data as key input parameter.
     *
     * @param key
     *            The key name for request data.
     * @param data
     *            The byte array data for key.
     */
    public void putData(String key, byte[] data) {
        this.put(key, data);
    }


    /**
     * Put the vector data, stored as an array, as key input parameter.
     *
     * @param key
     *            The key name for request data.
     * @param data
     *            The vector data for key.
     */
    public void putData(String key, Vector<Object> data) {
        // The vector is copied into an Object array, matching how JSON arrays are stored by
        // convert. A null vector throws NullPointerException.
        this.put(key, data.toArray());
    }


    public JSONObject toJSONObject() {
        return C2SModuleArgument.toJSONObject(this);
    }


    @Override
    public String toString() {
        return C2SModuleArgument.toString(this);
    }
}
