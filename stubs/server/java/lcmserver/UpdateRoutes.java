/*
 * Stand-in for the SDK server's forced-update part: the forceUpdate field of the /auth/init
 * answer, when the settings ask for one, and the update file it points at, served with Range
 * support so a partial download can continue. Test scope only.
 */
package lcmserver;

import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateRoutes {

    public static final String PATH = "/update/app.apk";
    private static final String TYPE = "application/vnd.android.package-archive";

    /** The update file: a fixed byte pattern of 20000 bytes. */
    public final byte[] file = new byte[20000];
    /** Every Range header the download path was asked with, in order. */
    public final List<String> rangesAsked = new CopyOnWriteArrayList<>();

    private final LcmServer s;

    public UpdateRoutes(LcmServer s) {
        this.s = s;
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 7 + i / 256);
        }
        s.route("/update", call -> {
            if (!PATH.equals(call.path)) {
                return LcmServer.Reply.error(404, "No such file");
            }
            String range = call.headers.getFirst("Range");
            if (range == null) {
                return new LcmServer.Reply(200, TYPE, file);
            }
            // Only the open form "bytes=<from>-" that the client sends.
            rangesAsked.add(range);
            int from = Integer.parseInt(range.substring(range.indexOf('=') + 1, range.indexOf('-')));
            LcmServer.Reply reply = new LcmServer.Reply(206, TYPE, Arrays.copyOfRange(file, from, file.length));
            reply.headers.put("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
            return reply;
        });
    }

    /**
     * The forceUpdate part of the init answer: empty unless setting "targetAppVersion" is set;
     * settings "canSkip", "urlType" (0 store page, 1 download) and "description" fill the rest.
     */
    public JSONObject initFields() {
        String version = s.settings.get("targetAppVersion");
        if (version == null) {
            return new JSONObject();
        }
        Map<String, Object> update = new HashMap<>();
        update.put("targetAppVersion", version);
        update.put("canSkip", Boolean.parseBoolean(s.settings.get("canSkip")));
        update.put("urlType", Integer.parseInt(s.settings.getOrDefault("urlType", "0")));
        update.put("description", s.settings.getOrDefault("description", "Version " + version + " is out."));
        update.put("downloadUrl", s.url() + PATH);
        update.put("fileMd5", md5(file));
        return new JSONObject(Map.of("forceUpdate", new JSONObject(update)));
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
