/*
 * Stand-in for the channel SDK's game servers (not the real ones): the pay server's
 * proto.Pay/BuildOrder, the platform server's sign-in proto.PlatformLogin/Login and its address
 * lookup (/nik).
 */
package stubserver;

import com.google.gson.JsonObject;
import com.miririx.nano.PayGrpc;
import com.miririx.nano.PayProto;
import com.miririx.nano.PlatformLoginGrpc;
import com.miririx.nano.PlatformProto;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

final class PlatformServer extends PayGrpc.AbstractPay {
    static final String PLATFORM_HOST = "platform.game.example";
    private static final AtomicLong orders = new AtomicLong();
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    static void register() {
        StubServer.grpc(new PlatformServer());
        StubServer.grpc(new Login());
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

    /** Signs in a new user (empty uuid), or a known uuid with its token; refuses any other. */
    static final class Login extends PlatformLoginGrpc.AbstractPlatformLogin {
        @Override
        public void login(PlatformProto.LoginRequest request, StreamObserver<PlatformProto.LoginReply> responseObserver) {
            PlatformProto.LoginReply reply = new PlatformProto.LoginReply();
            if (request.uUID.isEmpty()) {
                reply.uuid = UUID.randomUUID().toString();
                reply.token = UUID.randomUUID().toString();
                tokens.put(reply.uuid, reply.token);
            } else if (request.token.equals(tokens.get(request.uUID))) {
                reply.uuid = request.uUID;
                reply.token = request.token;
            } else {
                responseObserver.onError(Status.UNAUTHENTICATED.withDescription("unknown uuid or wrong token").asRuntimeException());
                return;
            }
            reply.autoCode = UUID.randomUUID().toString();
            responseObserver.onNext(reply);
            responseObserver.onCompleted();
        }
    }
}
