/*
 * Stand-in for the SDK server's push part: the device-token upload, which records the newest
 * token of the user whose access token came with the request. Test scope only.
 */
package lcmserver;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushRoutes {

    public static final String UPLOAD_PATH = "/push/token/upload";

    private final Map<String, String> tokenByUser = new ConcurrentHashMap<>();

    public PushRoutes(LcmServer s) {
        s.route("/push", call -> {
            if (!UPLOAD_PATH.equals(call.path) || !"POST".equals(call.method)) {
                return LcmServer.Reply.error(404, "No such path");
            }
            if (call.userId == null) {
                return LcmServer.Reply.error(401, "Invalid access token");
            }
            String deviceToken = call.body.optString("deviceToken");
            if (deviceToken.isEmpty()) {
                return LcmServer.Reply.error(400, "deviceToken is required");
            }
            tokenByUser.put(call.userId, deviceToken);
            return LcmServer.Reply.json(new JSONObject().put("status", "OK").put("message", "Device token uploaded"));
        });
    }

    /** The device token last uploaded for the user, or null. */
    public String deviceTokenOf(String userId) {
        return tokenByUser.get(userId);
    }
}
