/*
 * Stand-in for OneStore's IAP plugin (com.skplanet.dodo), which no registry serves: the body of
 * one answer, a JSON text that ConverterFactory turns into a pdu.Response.
 */
package com.skplanet.dodo;

public class IapResponse {
    private final String content;

    IapResponse(String content) {
        this.content = content;
    }

    public int getContentLength() {
        return content == null ? 0 : content.length();
    }

    public String getContentToString() {
        return content;
    }
}
