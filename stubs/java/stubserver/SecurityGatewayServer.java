/*
 * Stand-in for the security SDK's RPC gateway (not the real one), at
 * https://rpc.security.example/gateway. It takes the calls that the stand-in RPC client posts
 * ({"operationType", "requestData": [arguments]}) and answers with the JSON of the result:
 * - BugTrackMessageService.logCollect(log): the JSON text {"success": true} for a log that is not
 *   blank, else {"success": false};
 * - DataReportService.reportData(request): a result (an empty object) for a report object.
 * Any other call gets 404.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

final class SecurityGatewayServer {
    static final String HOST = "rpc.security.example";
    private static final String LOG_COLLECT = "com.alipay.tscenter.biz.rpc.deviceFp.BugTrackMessageService.logCollect";
    private static final String REPORT_DATA = "com.alipay.tscenter.biz.rpc.report.general.DataReportService.reportData";

    static void register() {
        StubServer.route(HOST, "/gateway", exchange -> {
            JsonObject call = StubServer.json(exchange);
            String operation = call.get("operationType").getAsString();
            JsonArray args = call.getAsJsonArray("requestData");
            JsonElement first = args.size() == 0 ? null : args.get(0);
            if (operation.equals(LOG_COLLECT)) {
                JsonObject reply = new JsonObject();
                reply.addProperty("success", first != null && first.isJsonPrimitive() && !first.getAsString().isBlank());
                StubServer.replyJson(exchange, new JsonPrimitive(reply.toString()));
            } else if (operation.equals(REPORT_DATA) && first != null && first.isJsonObject()) {
                StubServer.replyJson(exchange, new JsonObject());
            } else {
                StubServer.reply(exchange, 404, "text/plain", "no such call: " + operation);
            }
        });
    }
}
