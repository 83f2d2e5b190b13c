/*
 * Stand-in for the hub server that Peppermint talks to (not the real one), at hub.example,
 * hub-sandbox.example and hub-staging.example (one server behind the three names). It holds hub
 * accounts and answers from what it holds:
 * - POST /api/auth {device, country, language, uid?, sessionkey?}: signs in again to the account of
 *   a current session, else to the device's account (made on its first sign-in); a new session key
 *   each time, sent back in the X-Peppermint-Uid/-Session headers of later calls.
 * - POST /api/<api> with a current session: user/me, user/me/notifications, users, user/<uid>,
 *   friends(/game, /other), message/write, message/noticount, message/get_invitations,
 *   upload/image_with_json, wall/write, savedata/upload, savedata/download (per app),
 *   guest/bind, logout. Two users who have sent each other an invite (message/write with invite)
 *   become friends; a friend who has signed in to the calling app is a game friend.
 * - POST /api/social/...: no social service (Facebook, Google+/Play Games, Sina Weibo) can be
 *   linked to a hub account here, so each gets NOT_LINKED.
 * - GET /dialog/<type>: the hub's pages (friends, message, message/view/<uid>, wall with the posts
 *   and their pictures); GET /images/<n>: uploaded images.
 * Every reply carries error_code (0 for success) and error_msg.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class HubServer {
    static final String[] HOSTS = {"hub.example", "hub-sandbox.example", "hub-staging.example"};
    static final int NOT_LINKED = 1001;
    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, String> deviceAccounts = new HashMap<>();
    private static final List<byte[]> images = new ArrayList<>();
    private static long lastUid = 100000;

    private static final class Account {
        String uid;
        String country;
        String sessionkey;
        String boundTo;
        final Set<String> apps = new LinkedHashSet<>();
        final Set<String> friends = new LinkedHashSet<>();
        final Set<String> invitedBy = new LinkedHashSet<>();
        int newFriends;
        final List<JsonObject> inbox = new ArrayList<>();
        final List<JsonObject> wall = new ArrayList<>();
        final Map<String, JsonObject> saves = new HashMap<>();
    }

    static void register() {
        for (String host : HOSTS) {
            StubServer.route(host, "/api/", HubServer::api);
            StubServer.route(host, "/dialog/", HubServer::dialog);
            StubServer.route(host, "/images/", HubServer::image);
        }
    }

    /** Whether token is the current session key of the hub account uid (the login center asks). */
    static synchronized boolean signedIn(String uid, String token) {
        Account account = accounts.get(uid);
        return account != null && token != null && token.equals(account.sessionkey);
    }

    private static void api(HttpExchange exchange) throws IOException {
        String api = exchange.getRequestURI().getPath().substring("/api/".length());
        String body = StubServer.body(exchange);
        JsonObject request = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String app = exchange.getRequestHeaders().getFirst("X-Peppermint-App");
        JsonObject reply;
        synchronized (HubServer.class) {
            Account me = session(exchange);
            if (api.startsWith("social/")) {
                reply = error(NOT_LINKED, text(request, "service") + " is not linked to this hub account");
                reply.add("service", request.get("service"));
                if (api.equals("social/pgs_login")) {
                    reply.addProperty("use_pgs", false);
                    reply.addProperty("didLogout", false);
                }
            } else if (api.equals("auth")) {
                reply = auth(app, request);
            } else if (me == null) {
                reply = error(401, "not signed in");
            } else {
                reply = call(me, app, api, request, exchange.getRequestHeaders().getFirst("Host"));
            }
        }
        StubServer.replyJson(exchange, reply);
    }

    private static JsonObject auth(String app, JsonObject request) {
        Account account = accounts.get(text(request, "uid"));
        if (account == null || !signedIn(account.uid, text(request, "sessionkey"))) {
            String device = text(request, "device");
            if (device == null || app == null) {
                return error(400, "device and app are required");
            }
            account = accounts.get(deviceAccounts.get(device));
            if (account == null) {
                account = new Account();
                account.uid = String.valueOf(++lastUid);
                account.country = text(request, "country");
                accounts.put(account.uid, account);
                deviceAccounts.put(device, account.uid);
            }
        }
        while (account.boundTo != null) {
            account = accounts.get(account.boundTo);
        }
        account.apps.add(app);
        account.sessionkey = UUID.randomUUID().toString();
        JsonObject reply = error(0, null);
        reply.addProperty("uid", account.uid);
        reply.addProperty("sessionkey", account.sessionkey);
        return reply;
    }

    private static JsonObject call(Account me, String app, String api, JsonObject request, String host) {
        JsonObject reply = error(0, null);
        if (api.equals("logout")) {
            me.sessionkey = null;
        } else if (api.equals("user/me")) {
            reply = user(me);
        } else if (api.equals("user/me/notifications")) {
            reply.addProperty("new_messages", unread(me, null));
            reply.addProperty("new_friend_count", me.newFriends);
            reply.addProperty("new_friend_request", me.invitedBy.size());
        } else if (api.equals("users")) {
            JsonArray list = new JsonArray();
            for (JsonElement uid : request.has("uid_list") ? request.getAsJsonArray("uid_list") : new JsonArray()) {
                Account user = accounts.get(uid.getAsString());
                if (user != null) {
                    list.add(user(user));
                }
            }
            reply.add("user_list", list);
        } else if (api.startsWith("user/")) {
            Account user = accounts.get(api.substring("user/".length()));
            reply = user == null ? error(404, "no such user") : user(user);
        } else if (api.equals("friends") || api.equals("friends/game") || api.equals("friends/other")) {
            JsonArray list = new JsonArray();
            for (String uid : me.friends) {
                JsonObject friend = user(accounts.get(uid));
                boolean game = accounts.get(uid).apps.contains(app);
                if (api.equals("friends") || game == api.equals("friends/game")) {
                    friend.addProperty("game_friend", game);
                    friend.addProperty("is_facebook", false);
                    friend.addProperty("is_hive", true);
                    friend.addProperty("is_game", game);
                    friend.addProperty("is_contact", false);
                    list.add(friend);
                }
            }
            reply.add("friend_list", list);
        } else if (api.equals("message/write")) {
            List<String> delivered = new ArrayList<>();
            String text = text(request, "text");
            for (String uid : String.valueOf(text(request, "uid")).split(",")) {
                Account to = accounts.get(uid.trim());
                if (text == null || to == null || to == me) {
                    continue;
                }
                JsonObject message = new JsonObject();
                message.addProperty("message_id", UUID.randomUUID().toString());
                message.addProperty("uid", me.uid);
                message.addProperty("name", "User " + me.uid);
                message.addProperty("text", text);
                message.add("picture", request.get("picture"));
                message.add("thumbnail", request.get("thumbnail"));
                message.addProperty("invite", request.has("invite") && request.get("invite").getAsBoolean());
                message.addProperty("date", System.currentTimeMillis() / 1000);
                message.addProperty("read", false);
                to.inbox.add(message);
                if (message.get("invite").getAsBoolean()) {
                    invite(me, to);
                }
                delivered.add(to.uid);
            }
            if (delivered.isEmpty()) {
                return error(404, "no recipient");
            }
            reply.addProperty("uid", String.join(",", delivered));
        } else if (api.equals("message/noticount")) {
            JsonObject data = new JsonObject();
            data.addProperty("messages_count", unread(me, null));
            reply.add("data", data);
        } else if (api.equals("message/get_invitations")) {
            int limit = request.has("limit") ? request.get("limit").getAsInt() : 50;
            JsonArray messages = new JsonArray();
            for (int i = me.inbox.size() - 1; i >= 0 && messages.size() < limit; i--) {
                if (me.inbox.get(i).get("invite").getAsBoolean()) {
                    messages.add(me.inbox.get(i));
                }
            }
            reply.add("messages", messages);
        } else if (api.equals("upload/image_with_json")) {
            byte[] image;
            try {
                image = Base64.getMimeDecoder().decode(String.valueOf(text(request, "image")));
            } catch (IllegalArgumentException e) {
                image = new byte[0];
            }
            if (image.length == 0) {
                return error(400, "image is not base64 data");
            }
            images.add(image);
            reply.addProperty("img_url", "https://" + host + "/images/" + (images.size() - 1));
        } else if (api.equals("wall/write")) {
            if (text(request, "text") == null) {
                return error(400, "text is required");
            }
            request.addProperty("post_id", me.uid + "-" + (me.wall.size() + 1));
            me.wall.add(request);
            reply.addProperty("post_id", request.get("post_id").getAsString());
        } else if (api.equals("savedata/upload")) {
            if (text(request, "data") == null || text(request, "hash") == null) {
                return error(400, "data and hash are required");
            }
            me.saves.put(app, request);
        } else if (api.equals("savedata/download")) {
            JsonObject saved = me.saves.get(app);
            reply.addProperty("data", saved == null ? "" : text(saved, "data"));
            reply.addProperty("hash", saved == null ? "" : text(saved, "hash"));
            reply.addProperty("retry_required", false);
        } else if (api.equals("guest/bind")) {
            Account to = accounts.get(text(request, "uid"));
            if (!me.uid.equals(text(request, "guest_uid")) || to == null || to == me) {
                return error(400, "guest_uid must be the signed-in account and uid another account");
            }
            me.boundTo = to.uid;
            reply.addProperty("uid", to.uid);
        } else {
            return error(404, "unknown api " + api);
        }
        // a user's record is the reply itself; it too carries error_code
        if (!reply.has("error_code")) {
            reply.addProperty("error_code", 0);
        }
        return reply;
    }

    // An invite answered by an invite makes the two friends.
    private static void invite(Account from, Account to) {
        if (from.invitedBy.remove(to.uid)) {
            from.friends.add(to.uid);
            to.friends.add(from.uid);
            from.newFriends++;
            to.newFriends++;
        } else if (!to.friends.contains(from.uid)) {
            to.invitedBy.add(from.uid);
        }
    }

    private static int unread(Account me, String from) {
        int count = 0;
        for (JsonObject message : me.inbox) {
            if (!message.get("read").getAsBoolean() && (from == null || from.equals(text(message, "uid")))) {
                count++;
            }
        }
        return count;
    }

    private static void dialog(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestURI().getPath().substring("/dialog/".length());
        StringBuilder page = new StringBuilder();
        int status = 200;
        synchronized (HubServer.class) {
            Account me = session(exchange);
            if (me == null) {
                status = 401;
                page.append("<h1>Sign in to the hub first</h1>");
            } else if (type.equals("friends")) {
                page.append("<h1>Friends</h1><ul>");
                for (String uid : me.friends) {
                    page.append("<li>User ").append(uid).append("</li>");
                }
                page.append("</ul>");
                me.newFriends = 0;
            } else if (type.equals("message") || type.startsWith("message/view/")) {
                String from = type.equals("message") ? null : type.substring("message/view/".length());
                page.append("<h1>Messages</h1><ul>");
                for (JsonObject message : me.inbox) {
                    if (from == null || from.equals(text(message, "uid"))) {
                        page.append("<li>User ").append(text(message, "uid")).append(": ")
                                .append(escape(text(message, "text"))).append("</li>");
                        message.addProperty("read", true);
                    }
                }
                page.append("</ul>");
            } else if (type.equals("wall")) {
                page.append("<h1>Wall</h1><ul>");
                for (JsonObject post : me.wall) {
                    page.append("<li>").append(escape(text(post, "text")));
                    if (text(post, "picture") != null) {
                        page.append(" <img src=\"").append(escape(text(post, "picture"))).append("\">");
                    }
                    page.append("</li>");
                }
                page.append("</ul>");
            } else {
                status = 404;
                page.append("<h1>No such page</h1>");
            }
        }
        page.append("<p><a href=\"peppermint://close\">Back to game</a></p>");
        StubServer.reply(exchange, status, "text/html; charset=utf-8", "<html><body>" + page + "</body></html>");
    }

    private static void image(HttpExchange exchange) throws IOException {
        byte[] image = null;
        synchronized (HubServer.class) {
            try {
                image = images.get(Integer.parseInt(exchange.getRequestURI().getPath().substring("/images/".length())));
            } catch (RuntimeException e) {
                // no such image
            }
        }
        if (image == null) {
            StubServer.reply(exchange, 404, "text/plain", "no such image");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, image.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(image);
        }
    }

    private static Account session(HttpExchange exchange) {
        String uid = exchange.getRequestHeaders().getFirst("X-Peppermint-Uid");
        return signedIn(uid, exchange.getRequestHeaders().getFirst("X-Peppermint-Session")) ? accounts.get(uid) : null;
    }

    private static JsonObject user(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("uid", account.uid);
        user.addProperty("id", "user" + account.uid);
        user.addProperty("name", "User " + account.uid);
        user.addProperty("picture", "");
        user.addProperty("country", account.country);
        user.addProperty("comment", "");
        return user;
    }

    private static JsonObject error(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error_code", code);
        reply.addProperty("error_msg", message);
        return reply;
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
