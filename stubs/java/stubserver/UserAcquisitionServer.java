/*
 * Stand-in for the user-acquisition gateway (not the real server): POST <gateway>/ua/user with the
 * user's JSON answers with that user's invite links, the QR code (a PNG, in hex) of the common
 * link, and the campaign lists of stubs/data/ua-campaigns.json. A request without appid or vid is
 * refused with a non-zero result_code.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Registers one handler for each gateway host. The invite link takes the first 16 hex digits of
 * the SHA-256 of appid|vid|world, so the same triple always yields the same link. The QR code is a
 * 200 by 200 PNG returned as lowercase hex.
 */
final class UserAcquisitionServer {
    static final String[] HOSTS = {"promotion.ua-gateway.example", "test-promotion.ua-gateway.example", "sandbox-promotion.ua-gateway.example"};

    private UserAcquisitionServer() {
    }

    static void register() {
        for (String host : HOSTS) {
            StubServer.route(host, "/ua/user", exchange -> {
                JsonObject request = StubServer.json(exchange);
                JsonObject reply = new JsonObject();
                String appid = text(request, "appid");
                String vid = text(request, "vid");
                if (appid == null || vid == null) {
                    reply.addProperty("result_code", 1);
                    reply.addProperty("result_message", "appid and vid are required");
                    StubServer.replyJson(exchange, reply);
                    return;
                }
                String common = "https://" + host + "/ua/invite/"
                        + StubServer.sha256(appid + "|" + vid + "|" + text(request, "world")).substring(0, 16);
                JsonObject links = new JsonObject();
                links.addProperty("common", common);
                links.addProperty("hivemsg", common + "?via=hivemsg");
                links.addProperty("facebook", common + "?via=facebook");
                links.addProperty("qrcode", qrPng(common));
                reply.addProperty("result_code", 0);
                reply.addProperty("result_message", "success");
                reply.add("invite_link", links);
                reply.add("campaigns", JsonParser.parseString(StubServer.data("ua-campaigns.json")));
                StubServer.replyJson(exchange, reply);
            });
        }
    }

    private static String text(JsonObject request, String key) {
        return request.has(key) && !request.get(key).isJsonNull() ? request.get(key).getAsString() : null;
    }

    // The QR code of text as a PNG, in hex.
    private static String qrPng(String text) throws java.io.IOException {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            StringBuilder hex = new StringBuilder();
            for (byte b : png.toByteArray()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (com.google.zxing.WriterException e) {
            throw new java.io.IOException(e);
        }
    }
}
