/*
 * Stand-in for OneStore's IAP plugin (com.skplanet.dodo), which no registry serves: turns the JSON
 * text of an answer into a pdu.Response (null when the text is not such JSON).
 */
package com.skplanet.dodo.helper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.skplanet.dodo.pdu.Response;

public class ConverterFactory {
    private static final Converter CONVERTER = new Converter();

    public static Converter getConverter() {
        return CONVERTER;
    }

    public static class Converter {
        private final Gson gson = new Gson();

        public Response fromJson(String json) {
            try {
                Response response = gson.fromJson(json, Response.class);
                return response == null || response.result == null ? null : response;
            } catch (JsonParseException e) {
                return null;
            }
        }

        public String toJson(Response response) {
            return gson.toJson(response);
        }
    }
}
