/*
 * Stand-in for OneStore's IAP plugin (com.skplanet.dodo), which no registry serves: one answer of
 * the store, with the fields its callers read.
 */
package com.skplanet.dodo.pdu;

import com.skplanet.dodo.helper.ConverterFactory;

import java.util.List;

public class Response {
    public String api_version;
    public String identifier;
    public String method;
    public Result result;

    public static class Result {
        public String code;
        public String message;
        public String txid;
        public String receipt;
        public Integer count;
        public List<Product> product;
    }

    public static class Product {
        public String appid;
        public String id;
        public String name;
        public String type;
        public String kind;
        public Number validity;
        public String startDate;
        public String endDate;
        public Number price;
        public Boolean purchasability;
        public Status status;
    }

    public static class Status {
        public String code;
        public String message;
    }

    @Override
    public String toString() {
        return ConverterFactory.getConverter().toJson(this);
    }
}
