/*
 * Stand-in for the login center (not the real one), at logincenter.example and
 * logincenter-staging.example (one server behind both names). It issues vids (the game's account
 * ids) with one current session key each, guest vids per device and vids bound to hub accounts,
 * keeps the mapping between vids and hub uids, and answers each JSON POST from what it holds:
 * /prelogin, /guestlogin, /login, /update, /getuid, /getvid, /logout. errno: 0 success,
 * 1 a bad request, 10 a session key that is not the vid's current one (another sign-in took it),
 * 103 a hub uid and token that the hub server does not know as signed in, 2000 a sanctioned
 * device, with the block_* fields to show (no device is, unless a test's own call to sanction
 * makes it one).
 * A hub account that is bound to another vid than the device's guest vid gets an empty session
 * key and the URL of /select, the page where the player picks the vid to keep (then /update).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class LoginCenterServer {
    static final String[] HOSTS = {"logincenter.example", "logincenter-staging.example"};
    private static final Map<String, Vid> vids = new HashMap<>();
    private static final Map<String, String> lastPlatformVid = new HashMap<>();
    private static long lastVid = 7000000;
    private static final Map<String, JsonObject> sanctions = new HashMap<>();

    private static final class Vid {
        String vid;
        String uid;
        String sessionkey;
    }

    static void register() {
        for (String host : HOSTS) {
            StubServer.route(host, "/", LoginCenterServer::command);
            StubServer.route(host, "/select", LoginCenterServer::select);
        }
    }

    /**
     * Only a test's own call: sanctions device did, whose sign-ins then get errno 2000 and this
     * notice (block_action 1 ends the game, 2 only warns).
     */
    public static synchronized void sanction(String did, int blockAction, String title, String message, String button) {
        JsonObject notice = errno(2000, "sanctioned device");
        notice.addProperty("block_action", blockAction);
        notice.addProperty("block_title", title);
        notice.addProperty("block_message", message);
        notice.addProperty("block_button", button);
        sanctions.put(did, notice);
    }

    private static void command(HttpExchange exchange) throws IOException {
        String command = exchange.getRequestURI().getPath();
        JsonObject request = StubServer.json(exchange);
        JsonObject reply;
        synchronized (LoginCenterServer.class) {
            String did = text(request, "did");
            if (text(request, "appid") == null || did == null) {
                reply = errno(1, "appid and did are required");
            } else if (sanctions.containsKey(did) && (command.equals("/guestlogin") || command.equals("/login") || command.equals("/update"))) {
                reply = sanctions.get(did);
            } else {
                reply = answer(command, did, request, exchange.getRequestHeaders().getFirst("Host"));
            }
        }
        StubServer.replyJson(exchange, reply);
    }

    private static JsonObject answer(String command, String did, JsonObject request, String host) {
        Vid given = vids.get(text(request, "vid"));
        String sessionkey = text(request, "sessionkey");
        boolean hubSignedIn = HubServer.signedIn(text(request, "uid"), text(request, "token"));
        switch (command) {
            case "/prelogin": {
                Vid last = vids.get(lastPlatformVid.get(did));
                JsonObject reply = errno(0, null);
                reply.addProperty("vid", last == null || last.uid == null ? "" : last.vid);
                reply.addProperty("platform", last == null || last.uid == null ? "" : "hub");
                reply.addProperty("uid", last == null || last.uid == null ? "" : last.uid);
                return reply;
            }
            case "/guestlogin": {
                if (given != null && sessionkey != null && !current(given, sessionkey)) {
                    return errno(10, "session key expired");
                }
                return signIn(given == null || given.uid != null ? newVid() : given, did);
            }
            case "/login": {
                if (!hubSignedIn) {
                    return errno(103, "hub sign-in is not valid");
                }
                if (given != null && sessionkey != null && !current(given, sessionkey)) {
                    return errno(10, "session key expired");
                }
                Vid bound = boundVid(text(request, "uid"));
                if (bound == null) {
                    Vid vid = given != null && given.uid == null ? given : newVid();
                    vid.uid = text(request, "uid");
                    return signIn(vid, did);
                }
                if (given == null || given == bound || given.uid != null) {
                    return signIn(bound, did);
                }
                JsonObject reply = errno(0, null);
                reply.addProperty("vid", bound.vid);
                reply.addProperty("sessionkey", "");
                reply.addProperty("url", "https://" + host + "/select");
                return reply;
            }
            case "/update": {
                if (!hubSignedIn) {
                    return errno(103, "hub sign-in is not valid");
                }
                if (given == null || !current(given, sessionkey)) {
                    return errno(10, "session key expired");
                }
                Vid bound = boundVid(text(request, "uid"));
                String update = text(request, "update_vid");
                if (given.vid.equals(update)) {
                    if (bound != null) {
                        bound.uid = null;
                    }
                    given.uid = text(request, "uid");
                    return signIn(given, did);
                }
                if (bound != null && bound.vid.equals(update)) {
                    return signIn(bound, did);
                }
                return errno(1, "update_vid is neither the guest vid nor the hub account's vid");
            }
            case "/getuid":
            case "/getvid": {
                if (given == null || !current(given, sessionkey)) {
                    return errno(10, "session key expired");
                }
                boolean byVid = command.equals("/getuid");
                JsonArray list = new JsonArray();
                for (JsonElement id : request.getAsJsonArray(byVid ? "vid_list" : "uid_list")) {
                    Vid vid = byVid ? vids.get(id.getAsString()) : boundVid(id.getAsString());
                    list.add(vid == null || vid.uid == null ? "0" : byVid ? vid.uid : vid.vid);
                }
                JsonObject reply = errno(0, null);
                reply.add(byVid ? "uid_list" : "vid_list", list);
                return reply;
            }
            case "/logout": {
                if (given == null) {
                    return errno(1, "no such vid");
                }
                if (!current(given, sessionkey)) {
                    return errno(10, "signed in on another device");
                }
                given.sessionkey = null;
                return errno(0, null);
            }
            default:
                return errno(1, "no such command " + command);
        }
    }

    // The select page: a link for each of the two accounts, which ends the page at c2s://logincenter?vid=<vid>.
    private static void select(HttpExchange exchange) throws IOException {
        StringBuilder page = new StringBuilder("<html><body><h1>Which account do you keep?</h1>");
        try {
            JsonObject posted = JsonParser.parseString(StubServer.body(exchange)).getAsJsonObject();
            for (String account : new String[] {"guest_account", "official_account"}) {
                JsonObject data = posted.getAsJsonObject(account);
                page.append("<p><a href=\"c2s://logincenter?vid=").append(text(data, "vid")).append("\">")
                        .append(data.toString().replace("&", "&amp;").replace("<", "&lt;")).append("</a></p>");
            }
        } catch (RuntimeException e) {
            StubServer.reply(exchange, 400, "text/plain", "the page needs the posted guest_account and official_account");
            return;
        }
        StubServer.reply(exchange, 200, "text/html; charset=utf-8", page + "</body></html>");
    }

    private static boolean current(Vid vid, String sessionkey) {
        return sessionkey != null && sessionkey.equals(vid.sessionkey);
    }

    private static Vid newVid() {
        Vid vid = new Vid();
        vid.vid = String.valueOf(++lastVid);
        vids.put(vid.vid, vid);
        return vid;
    }

    private static Vid boundVid(String uid) {
        for (Vid vid : vids.values()) {
            if (uid != null && uid.equals(vid.uid)) {
                return vid;
            }
        }
        return null;
    }

    // A new session key for vid, which stales the one before.
    private static JsonObject signIn(Vid vid, String did) {
        vid.sessionkey = UUID.randomUUID().toString();
        if (vid.uid != null) {
            lastPlatformVid.put(did, vid.vid);
        }
        JsonObject reply = errno(0, null);
        reply.addProperty("vid", vid.vid);
        reply.addProperty("sessionkey", vid.sessionkey);
        return reply;
    }

    private static JsonObject errno(int errno, String error) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errno", errno);
        reply.addProperty("error", error);
        return reply;
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json == null ? null : json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
