package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the seller's trade APIs (the dashboard and its report, the buyer chat history,
 * notices, the picture centre), written from the app's calls; every route checks the trade token of
 * userInfo/GetWzUserInfo. Each seller's site lives in memory by account uid; answers are computed
 * from it, and what one call changes (a notice read, a picture moved or deleted) the next returns.
 */
public class TradeStandIn {

    /** A notice to the seller. */
    public static class Notice {
        public int id, type;
        public String subject, content, pubtime = LocalDate.now().toString();
        public boolean read;
    }

    /** A buyer's chat with the seller's site (the history), newest message last. */
    public static class Chat {
        public int id;
        public String sendername, sendermail, country = "", ip = "", phone = "";
        public final List<String> messages = new CopyOnWriteArrayList<>();
        /** When each message was sent. */
        public final List<LocalDateTime> times = new CopyOnWriteArrayList<>();
    }

    /** A picture in the picture centre; pcid "0" is no group; quote counts the products using it. */
    public static class Picture {
        public int id, quote;
        public String name, pcid = "0", addtime = LocalDate.now().toString();
        /** The picture itself, served at its address (/pic/<id>.png). */
        public byte[] bytes = new byte[0];
    }

    /** A product on the seller's site: when added and last updated, its detail level (0-5) and number of pictures. */
    public static class Product {
        public String added = LocalDate.now().toString(), updated = added;
        public int level, pictures;
    }

    /**
     * What an inquiry (ForumStandIn.Inquiry, by id) says beyond its topic, and whom it is handed to;
     * a purchase intention (lable 0) is confirmed or refused by the seller.
     */
    public static class Letter {
        public String buyer = "", email = "", country = "", content = "", current = "", category = "";
        /** The inquiry's star rating (0 none). */
        public int star;
        public boolean purchase, confirmed, refused;
        /** The points confirming a purchase intention costs (Account.points). */
        public int points;
        /** The buyer's mail (none when empty) and its attachment, served at /inquiry/attachment. */
        public String mail = "", attachment = "", attachmentText = "";
    }

    /** A buyer who chats with the seller over IM about a product (by the chat's event id). */
    public static class ImInquiry {
        public int buyerId;
        public String bname = "", bcompany = "", btel = "", ip = "", pname = "", purl = "", picurl = "";
    }

    /** The seller's site as the dashboard shows it. */
    public static class Site {
        public String domain = "", mobileUrl = "";
        /** Visits by day (month-day); the charts show the last seven days. */
        public final Map<String, Integer> visits = new ConcurrentHashMap<>();
        /** The visits from abroad among them, by day. */
        public final Map<String, Integer> abroadVisits = new ConcurrentHashMap<>();
        public final List<Product> products = new CopyOnWriteArrayList<>();
        /** Notice types by number. */
        public final Map<Integer, String> noticeTypes = new TreeMap<>();
        public final List<Notice> notices = new CopyOnWriteArrayList<>();
        public final List<Chat> chats = new CopyOnWriteArrayList<>();
        /** Picture groups by id. */
        public final Map<String, String> groups = new TreeMap<>();
        public final List<Picture> pictures = new CopyOnWriteArrayList<>();
        /** The team the seller hands inquiries to, uid to name. */
        public final Map<String, String> team = new TreeMap<>();
        public final Map<Integer, Letter> letters = new ConcurrentHashMap<>();
        /** The buyers' IM inquiries by event id. */
        public final Map<Integer, ImInquiry> imInquiries = new ConcurrentHashMap<>();
    }

    private final ForumStandIn forum;
    private final Map<String, Site> sites = new ConcurrentHashMap<>();
    /** The history's country ids, given as each country is first told of. */
    private final Map<String, Integer> countries = new ConcurrentHashMap<>();

    public TradeStandIn(ForumStandIn forum) {
        this.forum = forum;
    }

    public Site site(ForumStandIn.Account account) {
        return sites.computeIfAbsent(account.uid, uid -> new Site());
    }

    public Notice addNotice(ForumStandIn.Account to, int type, String subject, String content) {
        Notice notice = new Notice();
        notice.id = forum.nextId.incrementAndGet();
        notice.type = type;
        notice.subject = subject;
        notice.content = content;
        site(to).notices.add(notice);
        return notice;
    }

    public Chat addChat(ForumStandIn.Account seller, String buyer, String mail, String... messages) {
        Chat chat = new Chat();
        chat.id = forum.nextId.incrementAndGet();
        chat.sendername = buyer;
        chat.sendermail = mail;
        chat.messages.addAll(Arrays.asList(messages));
        chat.messages.forEach(text -> chat.times.add(LocalDateTime.now()));
        site(seller).chats.add(chat);
        return chat;
    }

    public Picture addPicture(ForumStandIn.Account seller, String name, int quote) {
        Picture picture = new Picture();
        picture.id = forum.nextId.incrementAndGet();
        picture.name = name;
        picture.quote = quote;
        site(seller).pictures.add(picture);
        return picture;
    }

    public void routes(HttpStandIn http) {
        http.route("app/index", call -> signed(call, this::index))
                .route("app/report", call -> signed(call, this::report))
                .route("app/historylist", call -> signed(call, this::history))
                .route("app/historydetail", call -> signed(call, this::historyDetail))
                .route("app/noticelist", call -> signed(call, this::notices))
                .route("app/noticeinfo", call -> signed(call, this::notice))
                .route("app/picturelist", call -> signed(call, this::pictures))
                .route("app/changepicturecenter", call -> signed(call, this::movePictures))
                .route("app/deletepicture", call -> signed(call, this::deletePictures))
                .route("app/inquirylist", call -> signed(call, this::inquiries))
                .route("app/inquiryinfo", call -> signed(call, this::inquiry))
                .route("app/deliverinquiry", call -> signed(call, this::deliver))
                .route("app/setinquirytag", call -> signed(call, this::setTag))
                .route("app/buyerandproductinfo", call -> signed(call, this::buyerAndProduct))
                .route("/inquiry/attachment", this::attachment)
                .route("/pic", this::picture);
    }

    private interface Route {
        JsonObject answer(HttpStandIn.Call call, ForumStandIn.Account account, Site site) throws Exception;
    }

    /** Runs a route for the token's account; a wrong token or a refused change gets result 1 (the trade API's error). */
    private String signed(HttpStandIn.Call call, Route route) throws Exception {
        ForumStandIn.Account account = forum.byToken.get(call.param("token"));
        if (account == null) {
            return ForumStandIn.answer(1, "token invalid").toString();
        }
        try {
            return ForumStandIn.answer(0, "ok", route.answer(call, account, site(account))).toString();
        } catch (Refused refused) {
            return ForumStandIn.answer(1, refused.getMessage(), refused.data).toString();
        } catch (IllegalArgumentException refused) {
            return ForumStandIn.answer(1, refused.getMessage()).toString();
        }
    }

    /** A refusal that says why in its data. */
    private static class Refused extends IllegalArgumentException {
        final JsonObject data;

        Refused(String message, JsonObject data) {
            super(message);
            this.data = data;
        }
    }

    /** MaoytConversationActivity2: the buyer and product of the chat's event (pid), if that buyer (buyerid) is its buyer. */
    private JsonObject buyerAndProduct(HttpStandIn.Call call, ForumStandIn.Account account, Site site) {
        ImInquiry inquiry = site.imInquiries.get(Integer.valueOf(call.param("pid")));
        if (inquiry == null || !String.valueOf(inquiry.buyerId).equals(call.param("buyerid"))) {
            throw new IllegalArgumentException("询盘不存在");
        }
        JsonObject data = new JsonObject();
        data.add("inquiryIm", new Gson().toJsonTree(inquiry));
        return data;
    }

    /** The last seven days (month-day) and their counts, as the charts read them. */
    private static JsonObject byDay(Map<String, Integer> days) {
        JsonObject out = new JsonObject();
        for (int i = 6; i >= 0; i--) {
            String day = LocalDate.now().minusDays(i).toString().substring(5);
            out.addProperty(day, days.getOrDefault(day, 0));
        }
        return out;
    }

    /** The trade home (FragmentMaoytMain, WelcomeActivity): user, company, summary, chart, unread notices. */
    private JsonObject index(HttpStandIn.Call call, ForumStandIn.Account account, Site site) {
        JsonObject user = new JsonObject();
        user.addProperty("uid", account.uid);
        user.addProperty("username", account.username);
        user.addProperty("webim", account.uid);
        user.addProperty("tel", account.mobile == null ? "" : account.mobile); // the caller phone VoIP activation verifies
        JsonObject company = new JsonObject();
        company.addProperty("domain", site.domain);
        company.addProperty("mobile_url", site.mobileUrl);
        String today = LocalDate.now().toString();
        JsonObject inquiry = new JsonObject();
        inquiry.addProperty("unread", String.valueOf(account.inquiries.stream().filter(i -> !i.read).count()));
        inquiry.addProperty("today", String.valueOf(account.inquiries.stream().filter(i -> today.equals(i.addtime)).count()));
        inquiry.addProperty("total", String.valueOf(account.inquiries.size()));
        inquiry.addProperty("week", String.valueOf(account.inquiries.stream().filter(i -> LocalDate.parse(i.addtime).isAfter(LocalDate.now().minusDays(7))).count()));
        JsonObject traffic = new JsonObject();
        traffic.addProperty("yesterday", String.valueOf(site.visits.getOrDefault(LocalDate.now().minusDays(1).toString().substring(5), 0)));
        traffic.addProperty("week", String.valueOf(byDay(site.visits).entrySet().stream().mapToInt(day -> day.getValue().getAsInt()).sum()));
        traffic.addProperty("total", String.valueOf(site.visits.values().stream().mapToInt(Integer::intValue).sum()));
        JsonObject summary = new JsonObject();
        summary.add("inquiry_summary", inquiry);
        summary.add("traffic_summary", traffic);
        JsonObject data = new JsonObject();
        data.add("user", user);
        data.add("company", company);
        data.add("summary", summary);
        JsonObject report = new JsonObject();
        report.add("inquiry", byDay(inquiriesByDay(account)));
        report.add("traffic", byDay(site.visits));
        data.add("report", report);
        JsonArray unread = new JsonArray();
        for (Notice notice : site.notices) {
            if (!notice.read) {
                unread.add(noticeItem(notice));
            }
        }
        data.add("message", unread);
        JsonArray types = new JsonArray();
        site.noticeTypes.forEach((type, name) -> {
            JsonObject item = new JsonObject();
            item.addProperty("type", type);
            item.addProperty("name", name);
            types.add(item);
        });
        data.add("message_type", types);
        return data;
    }

    private static Map<String, Integer> inquiriesByDay(ForumStandIn.Account account) {
        Map<String, Integer> days = new TreeMap<>();
        for (ForumStandIn.Inquiry inquiry : account.inquiries) {
            days.merge(inquiry.addtime.substring(5), 1, Integer::sum);
        }
        return days;
    }

    /** FragmentMaoytReport: the week's inquiries and visits by day, and the month's charts. */
    private JsonObject report(HttpStandIn.Call call, ForumStandIn.Account account, Site site) {
        JsonObject week = new JsonObject();
        week.add("inquiry", byDay(inquiriesByDay(account)));
        week.add("traffic", byDay(site.visits));
        JsonObject data = new JsonObject();
        data.add("week", week);
        data.add("month", month(account, site));
        return data;
    }

    /**
     * The report's month charts over the last six months: inquiries, their buyers, regions, categories
     * and stars, the visitors (all and from abroad), and the site's products (on the site, their
     * detail level, pictures, added or updated).
     */
    private static JsonObject month(ForumStandIn.Account account, Site site) {
        List<String> months = new ArrayList<>();
        for (int i = 5; i >= 0; i--) {
            months.add(LocalDate.now().minusMonths(i).toString().substring(0, 7));
        }
        Map<String, Integer> regions = new TreeMap<>();
        Map<String, Integer> categories = new TreeMap<>();
        Map<String, Integer> stars = new TreeMap<>();
        for (ForumStandIn.Inquiry inquiry : account.inquiries) {
            Letter letter = site.letters.getOrDefault(inquiry.id, new Letter());
            regions.merge(letter.country.isEmpty() ? "其他" : letter.country, 1, Integer::sum);
            categories.merge(letter.category.isEmpty() ? "其他" : letter.category, 1, Integer::sum);
            stars.merge(letter.star + "星", 1, Integer::sum);
        }
        JsonObject area = new JsonObject();
        area.add("inquiry_area_series", slices(regions, account.inquiries.size()));
        JsonArray cateNames = new JsonArray();
        JsonArray cateCounts = new JsonArray();
        categories.forEach((name, count) -> {
            cateNames.add(name);
            cateCounts.add(count);
        });
        JsonObject cate = new JsonObject();
        cate.add("inquiry_cate_categories", cateNames);
        cate.add("inquiry_cate_series", cateCounts);
        JsonObject star = new JsonObject();
        star.add("inquiry_star_series", slices(stars, account.inquiries.size()));
        JsonArray series = new JsonArray(); // all visitors, then those from abroad
        for (Map<String, Integer> visits : Arrays.asList(site.visits, site.abroadVisits)) {
            JsonObject line = new JsonObject();
            line.add("data", figures(months, m -> visits.entrySet().stream()
                    .filter(day -> day.getKey().startsWith(m.substring(5))).mapToInt(Map.Entry::getValue).sum()));
            series.add(line);
        }
        JsonObject month = new JsonObject();
        month.add("inquiry_month", byMonth("inquiry_num", months, m -> account.inquiries.stream().filter(i -> i.addtime.startsWith(m)).count()));
        month.add("buyer_month", byMonth("inquiry_buyer", months, m -> account.inquiries.stream().filter(i -> i.addtime.startsWith(m))
                .map(i -> site.letters.getOrDefault(i.id, new Letter()).buyer).distinct().count()));
        month.add("inquiry_area", area);
        month.add("inquiry_cate", cate);
        month.add("inquiry_star", star);
        month.add("uv_month", byMonth("traffic", months, series));
        month.add("product_add", byMonth("site_content_num", months, m -> onSite(site, m).count()));
        month.add("product_remark", byMonth("site_detail_level", months, m -> Math.round(10 * onSite(site, m).mapToInt(p -> p.level).average().orElse(0)) / 10f));
        month.add("product_picture", byMonth("site_photo_num", months, m -> onSite(site, m).mapToInt(p -> p.pictures).sum()));
        month.add("product_update", byMonth("site_content_update", months, m -> site.products.stream().filter(p -> p.updated.startsWith(m)).count()));
        return month;
    }

    /** A month chart: the months as its categories and a figure for each. */
    private static JsonObject byMonth(String name, List<String> months, java.util.function.Function<String, Number> figure) {
        return byMonth(name, months, figures(months, figure));
    }

    /** A month chart: the months as its categories and the series given. */
    private static JsonObject byMonth(String name, List<String> months, JsonArray series) {
        JsonArray categories = new JsonArray();
        months.forEach(categories::add);
        JsonObject chart = new JsonObject();
        chart.add(name + "_categories", categories);
        chart.add(name + "_series", series);
        return chart;
    }

    /** A figure for each month. */
    private static JsonArray figures(List<String> months, java.util.function.Function<String, Number> figure) {
        JsonArray figures = new JsonArray();
        months.forEach(month -> figures.add(figure.apply(month)));
        return figures;
    }

    /** The site's products added by the end of the month (yyyy-MM). */
    private static java.util.stream.Stream<Product> onSite(Site site, String month) {
        return site.products.stream().filter(p -> p.added.substring(0, 7).compareTo(month) <= 0);
    }

    /** A pie's slices: each name and its share of the total in percent. */
    private static JsonArray slices(Map<String, Integer> counts, int total) {
        JsonArray slices = new JsonArray();
        counts.forEach((name, count) -> {
            JsonArray slice = new JsonArray();
            slice.add(name);
            slice.add(100f * count / total);
            slices.add(slice);
        });
        return slices;
    }

    private static JsonObject message(String content, String sender, LocalDateTime time) {
        JsonObject message = new JsonObject();
        boolean picture = content.startsWith("http://pictures.example/"); // a picture sent: its address
        message.addProperty("type", picture ? "4" : "1");
        message.addProperty("fileOrigurl", picture ? content : "");
        message.addProperty("sender", sender);
        message.addProperty("content", content);
        message.addProperty("date", time.format(java.time.format.DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")));
        return message;
    }

    /** LishiActivity: the chats, filtered by email (part of it), newest message shown. */
    private JsonObject history(HttpStandIn.Call call, ForumStandIn.Account account, Site site) {
        JsonArray list = new JsonArray();
        JsonObject countries = new JsonObject();
        for (Chat chat : site.chats) {
            if (!chat.country.isEmpty()) {
                countries.addProperty(chat.country, String.valueOf(this.countries.computeIfAbsent(chat.country, name -> forum.nextId.incrementAndGet())));
            }
            if (!chat.sendermail.contains(call.param("email"))) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", String.valueOf(chat.id));
            item.addProperty("sendername", chat.sendername);
            item.addProperty("sendermail", chat.sendermail);
            item.addProperty("countryname", chat.country);
            item.addProperty("lasttime", chat.times.isEmpty() ? "" : chat.times.get(chat.times.size() - 1).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            item.addProperty("ismobile", "0");
            item.addProperty("hasattachment", "0");
            item.add("message", chat.messages.isEmpty() ? new JsonObject() : message(chat.messages.get(chat.messages.size() - 1), "0", chat.times.get(chat.times.size() - 1)));
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("webimlist", list);
        data.add("country_infos", countries);
        return data;
    }

    /** LishiDiatelActivity: one chat's buyer and messages. */
    private JsonObject historyDetail(HttpStandIn.Call call, ForumStandIn.Account account, Site site) {
        JsonObject info = new JsonObject();
        JsonArray messages = new JsonArray();
        for (Chat chat : site.chats) {
            if (String.valueOf(chat.id).equals(call.param("id"))) {
                info.addProperty("sendername", chat.sendername);
                info.addProperty("sendermail", chat.sendermail);
                info.addProperty("ip", chat.ip);
                info.addProperty("senderphone", chat.phone);
                for (int i = 0; i < chat.messages.size(); i++) {
                    messages.add(message(chat.messages.get(i), "0", chat.times.get(i))); // sender 1 is the seller
                }
            }
        }
        info.add("message", messages);
        JsonObject data = new JsonObject();
        data.add("inquiry_info", info);
        return data;
    }

    private static JsonObject noticeItem(Notice notice) {
        JsonObject item = new JsonObject();
        item.addProperty("id", notice.id);
        item.addProperty("type", notice.type);
        item.addProperty("subject", notice.subject);
        item.addProperty("pubtime", notice.pubtime);
        return item;
    }

    /** NoticeListActivity: the notices of one type. */
    private JsonObject notices(HttpStandIn.Call call, ForumStandIn.Account account, Site site) {
        JsonArray list = new JsonArray();
        for (Notice notice : site.notices) {
            if (String.valueOf(notice.type).equals(call.param("type"))) {
                list.add(noticeItem(notice));
            }
        }
        JsonObject data = new JsonObject();
        data.add("message", list);
        return data;
    }

    /** NoticeInfoActivity: a notice's text; reading it marks it read. */
    private JsonObject notice(HttpStandIn.Call call, ForumStandIn.Account account, Site site) {
        JsonObject data = new JsonObject();
        for (Notice notice : site.notices) {
            if (String.valueOf(notice.id).equals(call.param("id"))) {
                notice.read = true;
                data.addProperty("message", notice.content);
            }
        }
        return data;
    }

    /** PictrueActivity, FragmentMaoytMain: a group's pictures (status 0 unquoted, 1 quoted), the groups and counts. */
    private JsonObject pictures(HttpStandIn.Call call, ForumStandIn.Account account, Site site) {
        String status = call.param("status");
        JsonArray list = new JsonArray();
        for (Picture picture : site.pictures) {
            boolean quoted = picture.quote > 0;
            if (!call.param("pcid").isEmpty() && !picture.pcid.equals(call.param("pcid"))
                    || "0".equals(status) && quoted || "1".equals(status) && !quoted) {
                continue;
            }
            String url = "http://pictures.example/pic/" + picture.id + ".png";
            JsonObject item = new JsonObject();
            item.addProperty("id", String.valueOf(picture.id));
            item.addProperty("picname", picture.name);
            item.addProperty("picurl_d", url);
            item.addProperty("picurl_l", url);
            item.addProperty("pcid", picture.pcid);
            item.addProperty("addtime", picture.addtime);
            item.addProperty("isused", quoted ? "1" : "0");
            item.addProperty("quote", String.valueOf(picture.quote));
            list.add(item);
        }
        JsonArray groups = new JsonArray();
        site.groups.forEach((id, name) -> {
            JsonObject group = new JsonObject();
            group.addProperty("id", id);
            group.addProperty("name", name);
            groups.add(group);
        });
        JsonObject data = new JsonObject();
        data.add("pictures", list);
        data.add("picture_centers", groups);
        data.addProperty("total", String.valueOf(site.pictures.size()));
        data.addProperty("total_unused", String.valueOf(site.pictures.stream().filter(p -> p.quote == 0).count()));
        return data;
    }

    private static List<String> ids(HttpStandIn.Call call) {
        return new ArrayList<>(Arrays.asList(call.param("picids[]").split(",")));
    }

    /** GroupActivity: moves the pictures to group pcid. */
    private JsonObject movePictures(HttpStandIn.Call call, ForumStandIn.Account account, Site site) {
        List<String> ids = ids(call);
        site.pictures.stream().filter(p -> ids.contains(String.valueOf(p.id))).forEach(p -> p.pcid = call.param("pcid"));
        return new JsonObject();
    }

    /** PictrueActivity: deletes the pictures. */
    private JsonObject deletePictures(HttpStandIn.Call call, ForumStandIn.Account account, Site site) {
        List<String> ids = ids(call);
        site.pictures.removeIf(p -> ids.contains(String.valueOf(p.id)));
        return new JsonObject();
    }

    /** The inquiry of the call's iid, or null. */
    private static ForumStandIn.Inquiry inquiryOf(HttpStandIn.Call call, ForumStandIn.Account account) {
        return account.inquiries.stream().filter(i -> String.valueOf(i.id).equals(call.param("iid"))).findFirst().orElse(null);
    }

    /** FragmentMaoytEnquiry: the inquiries (lable 1) or open purchase intentions (lable 0), newest first, ten a page, by keyword. */
    private JsonObject inquiries(HttpStandIn.Call call, ForumStandIn.Account account, Site site) {
        List<ForumStandIn.Inquiry> all = new ArrayList<>(account.inquiries);
        java.util.Collections.reverse(all);
        all.removeIf(i -> {
            Letter letter = site.letters.computeIfAbsent(i.id, id -> new Letter());
            return !i.topic.contains(call.param("keyword")) || letter.refused
                    || !String.valueOf(letter.purchase ? 0 : 1).equals(call.param("lable"));
        });
        int page = call.param("page").isEmpty() ? 1 : Integer.parseInt(call.param("page"));
        JsonArray list = new JsonArray();
        for (ForumStandIn.Inquiry inquiry : all.subList(Math.min(all.size(), (page - 1) * 10), Math.min(all.size(), page * 10))) {
            Letter letter = site.letters.computeIfAbsent(inquiry.id, id -> new Letter());
            JsonObject item = new JsonObject();
            item.addProperty("iid", String.valueOf(inquiry.id));
            item.addProperty("subject", inquiry.topic);
            item.addProperty("buyer", letter.buyer);
            item.addProperty("country", letter.country);
            item.addProperty("addtime", inquiry.addtime);
            item.addProperty("isread", inquiry.read ? "1" : "0");
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.addProperty("max_page", Math.max(1, (all.size() + 9) / 10));
        data.add("list", list);
        return data;
    }

    /** EnquiryDetailActivity: one inquiry, the team to hand it to and whom it is handed to; reading it marks it read. */
    private JsonObject inquiry(HttpStandIn.Call call, ForumStandIn.Account account, Site site) {
        ForumStandIn.Inquiry inquiry = inquiryOf(call, account);
        JsonObject data = new JsonObject();
        if (inquiry == null) {
            return data;
        }
        inquiry.read = true;
        Letter letter = site.letters.computeIfAbsent(inquiry.id, id -> new Letter());
        data.addProperty("subject", inquiry.topic);
        data.addProperty("addtime", inquiry.addtime);
        data.addProperty("buyer", letter.buyer);
        data.addProperty("email", letter.email);
        data.addProperty("country", letter.country);
        data.addProperty("content", letter.content);
        data.addProperty("current", letter.current);
        data.addProperty("confirmed", letter.confirmed ? 1 : 0);
        JsonArray team = new JsonArray();
        site.team.forEach((uid, name) -> {
            JsonObject member = new JsonObject();
            member.addProperty("uid", uid);
            member.addProperty("username", name);
            team.add(member);
        });
        data.add("userlist", team);
        JsonArray mails = new JsonArray();
        if (!letter.mail.isEmpty()) {
            JsonObject mail = new JsonObject();
            mail.addProperty("subject", inquiry.topic);
            mail.addProperty("fromname", letter.buyer);
            mail.addProperty("frommail", letter.email);
            mail.addProperty("toname", account.username);
            mail.addProperty("type", "1");
            mail.addProperty("sendtime", inquiry.addtime);
            mail.addProperty("message", letter.mail);
            JsonArray files = new JsonArray();
            if (!letter.attachment.isEmpty()) {
                JsonObject file = new JsonObject();
                file.addProperty("file_name", letter.attachment);
                file.addProperty("file_size", letter.attachmentText.getBytes(java.nio.charset.StandardCharsets.UTF_8).length + "B");
                file.addProperty("file_path", "http://files.service.example/inquiry/attachment?iid=" + inquiry.id + "&uid=" + account.uid);
                files.add(file);
            }
            mail.add("attachments", files);
            mails.add(mail);
        }
        data.add("maillist", mails);
        return data;
    }

    /** EnquiryDetailActivity: hands the inquiry to a team member. */
    private JsonObject deliver(HttpStandIn.Call call, ForumStandIn.Account account, Site site) {
        ForumStandIn.Inquiry inquiry = inquiryOf(call, account);
        String name = site.team.get(call.param("uid"));
        if (inquiry == null || name == null) {
            throw new IllegalArgumentException("no such inquiry or member");
        }
        site.letters.computeIfAbsent(inquiry.id, id -> new Letter()).current = name;
        return new JsonObject();
    }

    /** EnquiryDetailActivity / IsRefuseActivity: confirms (type 1) or refuses (type 2) a purchase intention. */
    private JsonObject setTag(HttpStandIn.Call call, ForumStandIn.Account account, Site site) {
        ForumStandIn.Inquiry inquiry = inquiryOf(call, account);
        Letter letter = inquiry == null ? null : site.letters.get(inquiry.id);
        if (letter == null || !letter.purchase || letter.confirmed || letter.refused) {
            throw new IllegalArgumentException("no open purchase intention");
        }
        if ("1".equals(call.param("type")) && account.points < letter.points) {
            JsonObject lack = new JsonObject();
            lack.addProperty("leftpoints", String.valueOf(account.points));
            lack.addProperty("points", String.valueOf(letter.points));
            throw new Refused("积分不足", lack);
        }
        account.points -= "1".equals(call.param("type")) ? letter.points : 0;
        letter.confirmed = "1".equals(call.param("type"));
        letter.refused = "2".equals(call.param("type"));
        return new JsonObject();
    }

    /** The picture centre's pictures at their addresses (/pic/<id>.png). */
    private byte[] picture(HttpStandIn.Call call) {
        for (Site site : sites.values()) {
            for (Picture picture : site.pictures) {
                if (call.path.equals("/pic/" + picture.id + ".png")) {
                    return picture.bytes;
                }
            }
        }
        throw new IllegalArgumentException("no such picture");
    }

    /** EmailDetailActivity's download: the attachment of an inquiry's mail. */
    private byte[] attachment(HttpStandIn.Call call) {
        Site site = sites.get(call.param("uid"));
        Letter letter = site == null ? null : site.letters.get(Integer.valueOf(call.param("iid")));
        if (letter == null || letter.attachment.isEmpty()) {
            throw new IllegalArgumentException("no attachment");
        }
        return letter.attachmentText.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }
}
