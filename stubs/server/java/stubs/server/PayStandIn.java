package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the trade server's points recharge routes (index.php?r=app/...), written from
 * BalanceActivity's and LackPointsActivity's calls: the balance (ForumStandIn's Account.points), the recharge levels and
 * pay types, a level's price, and the pay request. Payment itself is a billing service (WeChat /
 * Alipay) that is not here: an order is made and stays unpaid, so no points are ever added.
 * By trade token; result 0 is success there and errors say "message".
 */
public class PayStandIn {

    /** One recharge level: points, bonus points, price in yuan. */
    public static class Level {
        public final String level;
        public final int points, gift, price;

        Level(String level, int points, int gift, int price) {
            this.level = level;
            this.points = points;
            this.gift = gift;
            this.price = price;
        }
    }

    /** A pay request: the order the billing service would be asked to collect. */
    public static class Order {
        public String payno, level, paytype, status = "unpaid", iid = "";
        public int points, price;
    }

    private final ForumStandIn forum;
    /** The levels on sale (a run or test may change them); 1 Alipay and 2 WeChat are offered. */
    public final List<Level> levels = new CopyOnWriteArrayList<>(Arrays.asList(
            new Level("1", 100, 0, 10), new Level("2", 500, 50, 50), new Level("3", 1000, 200, 100)));
    /** Orders by account uid. */
    public final Map<String, List<Order>> orders = new ConcurrentHashMap<>();

    public PayStandIn(ForumStandIn forum) {
        this.forum = forum;
    }

    public void routes(HttpStandIn http) {
        http.route("app/balance", this::balance)
                .route("app/forpaylevel", this::levels)
                .route("app/getpayprice", this::price)
                .route("app/gotopay", this::pay)
                .route("app/inquirypoints", this::levels) // LackPointsActivity: the levels to recharge a purchase intention's points
                .route("app/gopay", this::pay); // and its pay request, for the inquiry "iid"
    }

    public List<Order> orders(ForumStandIn.Account account) {
        return orders.computeIfAbsent(account.uid, k -> new CopyOnWriteArrayList<>());
    }

    private String balance(HttpStandIn.Call call) {
        ForumStandIn.Account account = forum.byToken.get(call.param("token"));
        if (account == null) {
            return VoipStandIn.answer(1, "token invalid", null);
        }
        JsonObject data = new JsonObject();
        data.addProperty("leftpoints", String.valueOf(account.points));
        return VoipStandIn.answer(0, "ok", data);
    }

    private String levels(HttpStandIn.Call call) {
        if (forum.byToken.get(call.param("token")) == null) {
            return VoipStandIn.answer(1, "token invalid", null);
        }
        JsonArray points = new JsonArray();
        for (Level level : levels) {
            JsonObject row = new JsonObject();
            row.addProperty("level", level.level);
            row.addProperty("point", String.valueOf(level.points));
            row.addProperty("giftpoint", String.valueOf(level.gift));
            row.addProperty("enable", "1");
            points.add(row);
        }
        JsonArray paytypes = new JsonArray();
        for (String typeid : new String[]{"1", "2"}) {
            JsonObject row = new JsonObject();
            row.addProperty("typeid", typeid);
            paytypes.add(row);
        }
        JsonObject data = new JsonObject();
        data.add("point", points);
        data.add("paytype", paytypes);
        return VoipStandIn.answer(0, "ok", data);
    }

    private Level level(String name) {
        for (Level level : levels) {
            if (level.level.equals(name)) {
                return level;
            }
        }
        return null;
    }

    private String price(HttpStandIn.Call call) {
        if (forum.byToken.get(call.param("token")) == null) {
            return VoipStandIn.answer(1, "token invalid", null);
        }
        Level level = level(call.param("level"));
        if (level == null) {
            return VoipStandIn.answer(2, "没有这个充值档位", null);
        }
        JsonObject data = new JsonObject();
        data.addProperty("totalpoints", String.valueOf(level.points + level.gift));
        data.addProperty("totalprice", String.valueOf(level.price));
        data.addProperty("discount", "1");
        return VoipStandIn.answer(0, "ok", data);
    }

    /** Makes the order; what the billing service would collect it with goes back as retstring. */
    private String pay(HttpStandIn.Call call) {
        ForumStandIn.Account account = forum.byToken.get(call.param("token"));
        if (account == null) {
            return VoipStandIn.answer(1, "token invalid", null);
        }
        Level level = level(call.param("level"));
        String paytype = call.param("paytype");
        if (level == null || !paytype.matches("[12]")) {
            return VoipStandIn.answer(2, "充值参数错误", null);
        }
        Order order = new Order();
        order.payno = "P" + account.uid + "-" + forum.nextId.incrementAndGet();
        order.level = level.level;
        order.paytype = paytype;
        order.iid = call.param("iid");
        order.points = level.points + level.gift;
        order.price = level.price;
        orders(account).add(order);
        JsonObject data = new JsonObject();
        data.addProperty("paytype", paytype);
        data.addProperty("payno", order.payno);
        if ("2".equals(paytype)) {
            JsonObject wx = new JsonObject();
            wx.addProperty("prepayid", order.payno);
            wx.addProperty("package", "Sign=WXPay");
            wx.addProperty("totalfee", order.price * 100);
            data.add("retstring", wx);
        } else {
            data.addProperty("retstring", "out_trade_no=" + order.payno + "&total_amount=" + order.price);
        }
        return VoipStandIn.answer(0, "ok", data);
    }
}
