/*
 * Stand-in for the channel SDK's game servers (not the real ones): the pay server's
 * proto.Pay/BuildOrder and the platform server's address lookup (/nik).
 */
package stubserver;

import com.google.gson.JsonObject;
import com.miririx.nano.PayGrpc;
import com.miririx.nano.PayProto;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

final class PlatformServer extends PayGrpc.AbstractPay {
    static final String PLATFORM_HOST = "platform.game.example";
    private static final AtomicLong orders = new AtomicLong();

    static void register() {
        StubServer.grpc(new PlatformServer());
        StubServer.route(PLATFORM_HOST, "/nik", exchange -> {
            JsonObject result = new JsonObject();
            result.addProperty("ip", exchange.getRemoteAddress().getAddress().getHostAddress());
            JsonObject root = new JsonObject();
            root.add("result", result);
            StubServer.replyJson(exchange, root);
        });
    }

    /** A new order for each request from a user with a positive amount, signed over its fields. */
    @Override
    public void buildOrder(PayProto.Order order, StreamObserver<PayProto.OrderReply> responseObserver) {
        int amount;
        try {
            amount = Integer.parseInt(order.amount);
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (order.uUID.isEmpty() || order.productID.isEmpty() || amount <= 0) {
            responseObserver.onError(Status.INVALID_ARGUMENT.withDescription("uuid, product and a positive amount are required").asRuntimeException());
            return;
        }
        PayProto.OrderReply reply = new PayProto.OrderReply();
        long now = System.currentTimeMillis();
        reply.orderID = order.gameID + "-" + order.channel + "-" + now + "-" + orders.incrementAndGet();
        reply.preOrderID = "pre-" + StubServer.sha256(reply.orderID).substring(0, 16);
        reply.timestamp = String.valueOf(now / 1000);
        reply.random = UUID.randomUUID().toString();
        reply.sign = StubServer.sha256(String.join("&", reply.orderID, reply.preOrderID, reply.timestamp, reply.random,
                order.uUID, order.zoneID, order.productID, order.amount, order.mODE));
        responseObserver.onNext(reply);
        responseObserver.onCompleted();
    }
}
