/*
 * Stand-in for the mobile RPC client's implementation (com.alipay.android.phone.mrpc.core), which
 * no registry serves here. Each call on a proxy posts
 * {"operationType": "<interface>.<method>", "requestData": [arguments]} as JSON to the gateway URL
 * of its RpcParams, and reads the reply body as the JSON of the method's result; a reply other
 * than 200 throws.
 */
package com.alipay.android.phone.mrpc.core;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class DefaultRpcClient implements RpcClient {
    private static final Gson GSON = new Gson();

    public DefaultRpcClient(Context context) {
    }

    @Override
    public <T> T getRpcProxy(Class<T> service, RpcParams params) {
        String gwUrl = params.getGwUrl();
        return service.cast(Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service},
                (proxy, method, args) -> call(gwUrl, service.getName() + "." + method.getName(), args,
                        method.getGenericReturnType())));
    }

    private static Object call(String gwUrl, String operationType, Object[] args, Type resultType) throws IOException {
        JsonObject request = new JsonObject();
        request.addProperty("operationType", operationType);
        request.add("requestData", GSON.toJsonTree(args == null ? new Object[0] : args));
        HttpURLConnection connection = (HttpURLConnection) new URL(gwUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(operationType + ": HTTP " + connection.getResponseCode());
            }
            try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return GSON.fromJson(in, resultType);
            }
        } finally {
            connection.disconnect();
        }
    }
}
