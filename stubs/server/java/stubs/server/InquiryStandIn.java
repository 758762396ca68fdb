package stubs.server;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the inquiry centre's recommended inquiries bought with coins (index.php?r=inquiry/
 * detail, cost, BuyInquiry), written from XunpanDetailsActivity's calls: by the UC cookie (uc_auth,
 * uc_uid), answering {"code":0,"data":{..}} or a code and "msg". An inquiry's buyer contact shows
 * once the account bought it, which costs its price in coins (ForumStandIn's Account.coins).
 */
public class InquiryStandIn {

    /** A recommended inquiry and its buyer. */
    public static class Offer {
        public int id, cost;
        public String topic, content = "", country = "", addtime = LocalDate.now().toString();
        public String buyer = "", company = "", email = "", tel = "";
    }

    private final ForumStandIn forum;
    public final Map<Integer, Offer> offers = new ConcurrentHashMap<>();
    /** The offers each account (uid) bought. */
    public final Map<String, Set<Integer>> bought = new ConcurrentHashMap<>();

    public InquiryStandIn(ForumStandIn forum) {
        this.forum = forum;
    }

    public void routes(HttpStandIn http) {
        http.route("inquiry/detail", call -> signed(call, this::detail))
                .route("inquiry/cost", call -> signed(call, this::cost))
                .route("inquiry/BuyInquiry", call -> signed(call, this::buy));
    }

    public Offer add(String topic, int cost) {
        Offer offer = new Offer();
        offer.id = forum.nextId.incrementAndGet();
        offer.topic = topic;
        offer.cost = cost;
        offers.put(offer.id, offer);
        return offer;
    }

    public Set<Integer> bought(ForumStandIn.Account account) {
        return bought.computeIfAbsent(account.uid, k -> ConcurrentHashMap.newKeySet());
    }

    private interface Route {
        JsonObject answer(ForumStandIn.Account account, Offer offer);
    }

    private String signed(HttpStandIn.Call call, Route route) {
        ForumStandIn.Account account = forum.byAuth.get(String.valueOf(call.cookies.get("uc_auth")));
        JsonObject out = new JsonObject();
        Offer offer = offers.get(call.param("id").matches("\\d+") ? Integer.valueOf(call.param("id")) : -1);
        if (account == null || !account.uid.equals(call.cookies.get("uc_uid"))) {
            out.addProperty("code", 1);
            out.addProperty("msg", "请重新登录");
        } else if (offer == null) {
            out.addProperty("code", 2);
            out.addProperty("msg", "询盘不存在");
        } else {
            JsonObject data = route.answer(account, offer);
            out.addProperty("code", data.has("msg") ? 3 : 0);
            out.addProperty("msg", data.has("msg") ? data.get("msg").getAsString() : "ok");
            out.add("data", data);
        }
        return out.toString();
    }

    /** The inquiry; its buyer's contact once bought. */
    private JsonObject detail(ForumStandIn.Account account, Offer offer) {
        JsonObject data = new JsonObject();
        data.addProperty("topic", offer.topic);
        data.addProperty("addtime", offer.addtime);
        data.addProperty("country", offer.country);
        data.addProperty("content", offer.content);
        boolean own = bought(account).contains(offer.id);
        data.addProperty("is_buy", own ? 1 : 0);
        if (own) {
            data.addProperty("buyer_name", offer.buyer);
            data.addProperty("buyer_company", offer.company);
            data.addProperty("buyer_email", offer.email);
            data.addProperty("buyer_tel", offer.tel);
        }
        return data;
    }

    private JsonObject cost(ForumStandIn.Account account, Offer offer) {
        JsonObject data = new JsonObject();
        data.addProperty("cost", offer.cost);
        data.addProperty("coins", account.coins);
        return data;
    }

    /** Buys the inquiry with coins (once); too few coins are refused. */
    private JsonObject buy(ForumStandIn.Account account, Offer offer) {
        JsonObject data = new JsonObject();
        if (bought(account).contains(offer.id)) {
            return data;
        }
        if (account.coins < offer.cost) {
            data.addProperty("msg", "金币不足");
            return data;
        }
        account.coins -= offer.cost;
        bought(account).add(offer.id);
        return data;
    }
}
