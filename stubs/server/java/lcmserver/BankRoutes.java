/*
 * Stand-in for the SDK server's bank part: the bundle list of the data file bundles.json, orders
 * with their transaction ids, notify and the users' balances. A notify closes its order once: a
 * success credits the bundle's lnum (times the quantity) to the user's paid balance. Test scope
 * only.
 */
package lcmserver;

import lcmserver.LcmServer.Call;
import lcmserver.LcmServer.Reply;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BankRoutes {

    public static final String BALANCE_PATH = "/bank/balance/";
    /** The orderStatus of a notify: paid and credited, failed, cancelled. */
    public static final String ORDER_PAID = "0200";
    public static final String ORDER_FAILED = "0500";
    public static final String ORDER_CANCELLED = "0400";

    /** An order: its user, bundle, quantity and memo; closed once notified. */
    private static class Order {
        final String userId;
        final JSONObject bundle;
        final int quantity;
        final String memo;
        boolean closed;

        Order(String userId, JSONObject bundle, int quantity, String memo) {
            this.userId = userId;
            this.bundle = bundle;
            this.quantity = quantity;
            this.memo = memo;
        }
    }

    private final JSONObject data;
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Integer> paidBalance = new HashMap<>();
    private long nextOrder = 10000001;

    public BankRoutes(LcmServer s) throws IOException {
        try {
            data = new JSONObject(LcmServer.data("bundles.json"));
        } catch (JSONException e) {
            throw new IOException("bundles.json", e);
        }
        s.route("/bank", this::bank);
    }

    private synchronized Reply bank(Call call) throws Exception {
        if (call.userId == null) {
            return Reply.error(401, "Invalid access token");
        }
        switch (call.path) {
            case "/bank/vcbundle/list":
                JSONArray list = new JSONArray();
                for (int i = 0; i < data.getJSONArray("bundles").length(); i++) {
                    JSONObject b = data.getJSONArray("bundles").getJSONObject(i);
                    if (b.getString("storeType").equals(storeType(call.query))) {
                        list.put(b);
                    }
                }
                return Reply.json(new JSONObject().put("bundles", list));
            case "/bank/order/create":
                return create(call);
            case "/bank/order/notify":
                return notify(call);
            default:
                if (!call.path.startsWith(BALANCE_PATH)) {
                    return Reply.error(404, "No such path");
                }
                if (!call.path.substring(BALANCE_PATH.length()).equals(call.userId)) {
                    return Reply.error(403, "Not this user's balance");
                }
                return Reply.json(balance(call.userId).put("lid", call.userId));
        }
    }

    private Reply create(Call call) throws JSONException {
        JSONObject item = call.body.optJSONObject("item");
        JSONObject bundle = item == null ? null : bundle(item.optString("sku"));
        int quantity = item == null ? 0 : item.optInt("quantity");
        if (bundle == null || quantity < 1) {
            return Reply.error(400, "No such bundle or quantity");
        }
        String transactionId = "LCM" + nextOrder++;
        orders.put(transactionId, new Order(call.userId, bundle, quantity, call.body.optString("memo")));
        return Reply.json(new JSONObject().put("transactionId", transactionId));
    }

    /** Status 0 (paid), 1 (failed) or 2 (cancelled), as VCBundle's PURCHASE_STATE_* send it. */
    private Reply notify(Call call) throws JSONException {
        Order order = orders.get(call.body.optString("transactionId"));
        if (order == null || !order.userId.equals(call.userId)) {
            return Reply.error(404, "No such order");
        }
        if (order.closed) {
            return Reply.error(409, "Order already notified");
        }
        int status = call.body.optInt("status", -1);
        String orderStatus = status == 0 ? ORDER_PAID : status == 1 ? ORDER_FAILED : status == 2 ? ORDER_CANCELLED : null;
        if (orderStatus == null) {
            return Reply.error(400, "Unknown status " + status);
        }
        order.closed = true;
        if (status == 0) {
            paidBalance.merge(order.userId, order.bundle.getInt("lnum") * order.quantity, Integer::sum);
        }
        return Reply.json(balance(order.userId).put("orderStatus", orderStatus).put("memo", order.memo));
    }

    private JSONObject balance(String userId) throws JSONException {
        return new JSONObject().put("paidBalance", paidBalance.getOrDefault(userId, 0)).put("freeBalance", 0)
                .put("currency", data.getString("currency"));
    }

    private JSONObject bundle(String sku) throws JSONException {
        JSONArray all = data.getJSONArray("bundles");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("sku").equals(sku)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    private static String storeType(String query) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("storeType=")) {
                return pair.substring("storeType=".length());
            }
        }
        return "";
    }
}
