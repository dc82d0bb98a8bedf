/*
 * Stand-in for the SDK server's auth and announcement parts: app init, sessions, social links,
 * one-time codes, load, reset and switch of the user ids of a store account. The store
 * credential's token names the store account; each account is on one user at a time, and a user
 * belongs to one account (the device that holds it): a load moves it, and the old holder's
 * session update is then refused with 403. Test scope only.
 */
package lcmserver;

import lcmserver.LcmServer.Call;
import lcmserver.LcmServer.Reply;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AuthRoutes {

    public static final String ANNOUNCEMENT_PATH = "/announcement/check";
    private static final String ONE_TIME_CODE = "oneTimeCode";
    /** The social types a user can link, in the order link info lists them. */
    private static final List<String> SOCIAL_TYPES = List.of(ONE_TIME_CODE, "facebook");

    /** A user: the store account holding it, the capability of its last session and its links. */
    private static class User {
        final String id;
        String owner;
        JSONObject capability;
        /** Social type -> {account, profile}; a one-time code is the oneTimeCode account. */
        final Map<String, String[]> links = new HashMap<>();

        User(String id, String owner, JSONObject capability) {
            this.id = id;
            this.owner = owner;
            this.capability = capability;
        }
    }

    private final LcmServer s;
    private final Map<String, User> users = new LinkedHashMap<>();
    /** The user each store account is on now. */
    private final Map<String, String> current = new HashMap<>();
    /** The store account each access token was issued to. */
    private final Map<String, String> accountOfToken = new HashMap<>();
    private long nextId = 100001;

    public AuthRoutes(LcmServer s) {
        this.s = s;
        s.route("/auth", this::auth);
        s.route("/announcement", this::announcement);
    }

    private synchronized Reply auth(Call call) throws Exception {
        if ("/auth/init".equals(call.path)) {
            return init(call);
        }
        if ("/auth/session/create".equals(call.path)) {
            return create(call.body);
        }
        User me = call.userId == null ? null : users.get(call.userId);
        if (me == null) {
            return Reply.error(401, "Invalid access token");
        }
        String account = accountOfToken.get(call.token);
        switch (call.path) {
            case "/auth/session/update":
                // The user was loaded onto another store account since this token was issued.
                if (!account.equals(me.owner)) {
                    return Reply.error(403, "Session occupied by another device");
                }
                return session(account, me);
            case "/auth/link/info":
                return linkInfo(me);
            case "/auth/link":
                return link(me, call.body);
            case "/auth/unlink":
                if (me.links.remove(text(call.body, "social_type")) == null) {
                    return Reply.error(400, "Not linked: " + text(call.body, "social_type"));
                }
                return Reply.json(new JSONObject().put("code", 200).put("message", "unlinked"));
            case "/auth/load":
                return load(account, me, call.body);
            case "/auth/lid/list":
                JSONArray lids = new JSONArray();
                for (User u : users.values()) {
                    if (account.equals(u.owner)) {
                        lids.put(new JSONObject().put("lid", u.id));
                    }
                }
                return Reply.json(new JSONObject().put("lids", lids));
            case "/auth/lid/reset":
                return moved(account, me, newUser(account, me.capability));
            case "/auth/lid/switch":
                User target = users.get(text(call.body, "targetLid"));
                if (target == null || !account.equals(target.owner)) {
                    return Reply.error(404, "No such user id on this store account");
                }
                return moved(account, me, target);
            default:
                return Reply.error(404, "No such path");
        }
    }

    /**
     * Refuses while setting "initRefusals" counts down; else the store to use, the ads of
     * setting "advs" and the update part.
     */
    private Reply init(Call call) throws JSONException {
        int refusals = Integer.parseInt(s.settings.getOrDefault("initRefusals", "0"));
        if (refusals > 0) {
            s.settings.put("initRefusals", String.valueOf(refusals - 1));
            return Reply.error(500, "Server busy");
        }
        JSONObject answer = s.update.initFields()
                .put("productId", param(call.query, "bundleId"))
                .put("storeType", "GOOGLE")
                .put("apiProvider", "GOOGLE")
                .put("advs", new JSONArray(s.settings.getOrDefault("advs", "[]")));
        return Reply.json(answer);
    }

    /** The account's current user, or a new one when it has none (or lost it to a load). */
    private Reply create(JSONObject body) throws JSONException {
        // The store's token ("ya29.<account id>" from the Google stand-in) names the store account.
        String token = new JSONObject(body.optString("credential")).optString("credential");
        String account = token.substring(token.indexOf('.') + 1);
        if (account.isEmpty()) {
            return Reply.error(401, "Invalid store credential");
        }
        JSONObject capability = body.optJSONObject("capability");
        User user = users.get(current.get(account));
        if (user == null || !account.equals(user.owner)) {
            user = newUser(account, capability);
        }
        user.capability = capability;
        return session(account, user);
    }

    private Reply linkInfo(User me) throws JSONException {
        JSONArray list = new JSONArray();
        for (String type : SOCIAL_TYPES) {
            String[] link = me.links.getOrDefault(type, new String[] {"", ""});
            list.put(new JSONObject().put("socialType", type).put("socialAccount", link[0]).put("socialInfo", link[1]));
        }
        return Reply.json(new JSONObject().put("socialList", list));
    }

    /** A oneTimeCode link issues a fresh code (the old one lapses); the message is the account. */
    private Reply link(User me, JSONObject body) throws JSONException {
        String type = text(body, "social_type");
        if (!SOCIAL_TYPES.contains(type)) {
            return Reply.error(400, "Unknown social type: " + type);
        }
        String account = ONE_TIME_CODE.equals(type)
                ? UUID.randomUUID().toString().substring(0, 8).toUpperCase() : text(body, "social_account");
        if (account.isEmpty()) {
            return Reply.error(400, "social_account is required");
        }
        User holder = holder(type, account);
        if (holder != null && holder != me) {
            return Reply.error(409, "Account is linked to another user");
        }
        me.links.put(type, new String[] {account, text(body, "social_info")});
        return Reply.json(new JSONObject().put("code", 200).put("message", account));
    }

    /** Moves the user linked to the account (a code is used up) onto the caller's store account. */
    private Reply load(String account, User me, JSONObject body) throws JSONException {
        String type = text(body, "social_type");
        User owner = holder(type, text(body, "social_account"));
        if (owner == null) {
            return Reply.error(404, "No user is linked to this " + type);
        }
        if (ONE_TIME_CODE.equals(type)) {
            owner.links.remove(ONE_TIME_CODE);
        }
        return moved(account, me, owner);
    }

    private Reply announcement(Call call) throws JSONException {
        if (!ANNOUNCEMENT_PATH.equals(call.path)) {
            return Reply.error(404, "No such path");
        }
        if (call.userId == null) {
            return Reply.error(401, "Invalid access token");
        }
        // Setting "announcement" holds the layout JSON of the one announcement in force.
        String layout = s.settings.get("announcement");
        if (layout == null) {
            return Reply.json(new JSONObject());
        }
        long now = System.currentTimeMillis();
        return Reply.json(new JSONObject().put("announcementId", 1).put("layoutJson", layout)
                .put("startTime", now).put("endTime", now + 86400000L).put("targetLid", call.userId));
    }

    private User holder(String type, String account) {
        for (User u : users.values()) {
            String[] link = u.links.get(type);
            if (link != null && link[0].equals(account)) {
                return u;
            }
        }
        return null;
    }

    private User newUser(String account, JSONObject capability) {
        User user = new User(String.valueOf(nextId++), account, capability);
        users.put(user.id, user);
        return user;
    }

    /** Puts the store account on the user and gives it a token for that account. */
    private String enter(String account, User user) {
        user.owner = account;
        current.put(account, user.id);
        String token = s.issueToken(user.id);
        accountOfToken.put(token, account);
        return token;
    }

    private Reply session(String account, User user) throws JSONException {
        return Reply.json(new JSONObject().put("accessToken", enter(account, user)).put("userInfo", info(user)));
    }

    private Reply moved(String account, User before, User after) throws JSONException {
        return Reply.json(new JSONObject().put("userInfoBefore", info(before))
                .put("accessToken", enter(account, after)).put("userInfoAfter", info(after)));
    }

    /** The user as User.parseFromJson reads it. */
    private static JSONObject info(User u) throws JSONException {
        JSONObject cap = u.capability == null ? new JSONObject() : u.capability;
        JSONObject store = new JSONObject().put("storeType", cap.optString("storeType")).put("storeUserId", u.owner)
                .put("advertisingId", cap.optString("advertisingId")).put("deviceToken", cap.optString("deviceToken"));
        return new JSONObject().put("userId", Long.parseLong(u.id)).put("region", cap.optString("region"))
                .put("storeAccount", store);
    }

    /** A body field as text; absent or JSON null gives "". */
    private static String text(JSONObject body, String key) {
        return body.isNull(key) ? "" : body.optString(key);
    }

    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }
}
