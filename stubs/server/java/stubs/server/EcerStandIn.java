/*
 * Serves in-memory companies, products and pictures as JSON strings through routes registered on
 * an HttpStandIn, and records the contact messages and quotation requests posted to it. Company
 * ids, product ids and message qids all come from one counter that starts at 500, so the first id
 * handed out is 501 and no two of them repeat within one instance. A search keeps the products
 * whose lowercased name contains the lowercased text, then slices the matches into pages of
 * PAGE_SIZE; a page below 1 becomes 1, so page 2 of 23 matches gives matches 11 to 20. A details
 * call takes the last product whose pid equals either the pid or the cid parameter.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the product search API (https://ajax.tradehub.example/corp/...), which can't be had;
 * written from the ecerapp screens' calls and parsing. Companies and products live in memory (a run
 * or test adds them); the contact messages (appsend, completed by appupdate) and quotation requests
 * (appsends) it receives are kept for the next call or a check. Answers: {code, msg, data}, code 200.
 * The pictures given to it are served on the picture host (//img.tradehub.example/photo/<name>).
 */
public class EcerStandIn {

    public static class Company {
        public int cid;
        public String name, corpname, employees = "", established = "", businessType = "", annualSales = "", remark = "";
        public final List<String> headerImages = new CopyOnWriteArrayList<>(), images = new CopyOnWriteArrayList<>(),
                certifications = new CopyOnWriteArrayList<>();
    }

    public static class Product {
        public int pid;
        public Company company;
        public String name, price = "", moq = "", deliveryTime = "", brand = "", description = "";
        public final Map<String, String> attributes = new LinkedHashMap<>();
        public final List<String> images = new CopyOnWriteArrayList<>(), promotionWords = new CopyOnWriteArrayList<>();
    }

    /** Ten results a page. */
    static final int PAGE_SIZE = 10;

    private final Map<Integer, Company> companies = new ConcurrentHashMap<>();
    private final List<Product> products = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextId = new AtomicInteger(500);
    /** Contact messages by qid (appsend's fields plus appupdate's), and the quotation requests. */
    public final Map<String, Map<String, String>> messages = new ConcurrentHashMap<>();
    public final List<Map<String, String>> quotations = new CopyOnWriteArrayList<>();
    /** The pictures by name. */
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();

    public Company addCompany(String name, String corpname) {
        Company company = new Company();
        company.cid = nextId.incrementAndGet();
        company.name = name;
        company.corpname = corpname;
        companies.put(company.cid, company);
        return company;
    }

    public Product addProduct(Company company, String name, String price) {
        Product product = new Product();
        product.pid = nextId.incrementAndGet();
        product.company = company;
        product.name = name;
        product.price = price;
        products.add(product);
        return product;
    }

    /** Keeps a picture; its address, as the API gives picture addresses. */
    public String addPicture(String name, byte[] picture) {
        pictures.put(name, picture);
        return "//img.tradehub.example/photo/" + name;
    }

    public void routes(HttpStandIn http) {
        http.route("/photo", call -> {
            byte[] picture = pictures.get(call.path.substring("/photo/".length()));
            return picture != null ? picture : answer(404, "no such picture", new JsonObject());
        })
                .route("/corp/appindex", this::search)
                .route("/corp/appdetails", this::details)
                .route("/corp/appaboutus", this::aboutUs)
                .route("/corp/appsend", call -> {
                    String qid = String.valueOf(nextId.incrementAndGet());
                    messages.put(qid, new ConcurrentHashMap<>(call.params));
                    JsonObject data = new JsonObject();
                    data.addProperty("qid", qid);
                    return answer(200, "ok", data);
                })
                .route("/corp/appupdate", call -> {
                    Map<String, String> message = messages.get(call.param("qid"));
                    if (message == null) {
                        return answer(404, "no such message", new JsonObject());
                    }
                    message.putAll(call.params);
                    return answer(200, "ok", new JsonObject());
                })
                .route("/corp/appsends", call -> {
                    quotations.add(new ConcurrentHashMap<>(call.params));
                    return answer(200, "ok", new JsonObject());
                });
    }

    /** Products whose name contains the text (any case), a page at a time. */
    private String search(HttpStandIn.Call call) {
        String text = call.param("text").toLowerCase(Locale.ROOT);
        List<Product> found = new ArrayList<>();
        for (Product product : products) {
            if (product.name.toLowerCase(Locale.ROOT).contains(text)) {
                found.add(product);
            }
        }
        int page = call.param("page").isEmpty() ? 1 : Math.max(1, Integer.parseInt(call.param("page")));
        JsonArray list = new JsonArray();
        for (Product product : found.subList(Math.min(found.size(), (page - 1) * PAGE_SIZE), Math.min(found.size(), page * PAGE_SIZE))) {
            JsonObject companyInfo = new JsonObject();
            companyInfo.addProperty("cname", product.company.name);
            companyInfo.addProperty("corpname", product.company.corpname);
            companyInfo.addProperty("cid", product.company.cid);
            companyInfo.addProperty("pid", product.pid);
            JsonObject valueObject = new JsonObject();
            valueObject.add("company_info", companyInfo);
            valueObject.add("attrs", attrs(product));
            JsonArray words = new JsonArray();
            for (String word : product.promotionWords) {
                JsonObject item = new JsonObject();
                item.addProperty("value", word);
                words.add(item);
            }
            valueObject.add("promotion_words", words);
            JsonObject item = new JsonObject();
            item.addProperty("topic", product.images.isEmpty() ? "" : product.images.get(0));
            item.addProperty("name", product.name);
            item.add("value_object", valueObject);
            list.add(item);
        }
        JsonObject searchInfo = new JsonObject();
        searchInfo.addProperty("total", found.size());
        JsonObject inner = new JsonObject();
        inner.add("search_info", searchInfo);
        inner.add("product", list);
        JsonObject data = new JsonObject();
        data.add("data", inner);
        return answer(200, "ok", data);
    }

    /** One product with its company and the company's other products (the app sends pid as cid and cid as pid). */
    private String details(HttpStandIn.Call call) {
        Product product = null;
        for (Product candidate : products) {
            if (String.valueOf(candidate.pid).equals(call.param("pid")) || String.valueOf(candidate.pid).equals(call.param("cid"))) {
                product = candidate;
            }
        }
        if (product == null) {
            return answer(404, "no such product", new JsonObject());
        }
        JsonObject item = new JsonObject();
        item.addProperty("id", product.pid);
        item.addProperty("name", product.name);
        item.add("attrs", attrs(product));
        item.addProperty("prod_desc", product.description);
        item.addProperty("remark", product.description);
        JsonObject fullAttrs = new JsonObject();
        product.attributes.forEach(fullAttrs::addProperty);
        item.addProperty("full_attrs", fullAttrs.toString());
        item.add("product_imgs", strings(product.images));
        JsonArray similar = new JsonArray();
        for (Product other : products) {
            if (other.company == product.company && other != product) {
                JsonObject entry = new JsonObject();
                entry.addProperty("topic", other.images.isEmpty() ? "" : other.images.get(0));
                entry.addProperty("name", other.name);
                entry.addProperty("cid", other.company.cid);
                entry.addProperty("id", other.pid);
                similar.add(entry);
            }
        }
        JsonObject data = new JsonObject();
        data.add("company", company(product.company));
        data.add("product", item);
        data.add("products", similar);
        return answer(200, "ok", data);
    }

    private String aboutUs(HttpStandIn.Call call) {
        Company company = companies.get(call.param("cid").isEmpty() ? -1 : Integer.parseInt(call.param("cid")));
        if (company == null) {
            return answer(404, "no such company", new JsonObject());
        }
        JsonObject data = new JsonObject();
        data.add("company", company(company));
        return answer(200, "ok", data);
    }

    private static JsonObject company(Company company) {
        JsonObject attribute = new JsonObject();
        attribute.addProperty("annualsales", company.annualSales);
        attribute.addProperty("employees", company.employees);
        attribute.addProperty("establishedyear", company.established);
        attribute.addProperty("business_type", company.businessType);
        JsonArray certifications = new JsonArray();
        for (String photo : company.certifications) {
            JsonObject item = new JsonObject();
            item.addProperty("photos", photo);
            certifications.add(item);
        }
        JsonObject valueObject = new JsonObject();
        valueObject.add("certifications", certifications);
        JsonObject out = new JsonObject();
        out.addProperty("cid", company.cid);
        out.addProperty("name", company.name);
        out.addProperty("corpname", company.corpname);
        out.addProperty("logopath", "");
        out.addProperty("remark", company.remark);
        out.add("attribute", attribute);
        out.add("value_object", valueObject);
        out.add("company_img_paths_header", strings(company.headerImages));
        out.add("company_img_paths", strings(company.images));
        return out;
    }

    private static JsonObject attrs(Product product) {
        JsonObject attrs = new JsonObject();
        attrs.addProperty("Price", product.price);
        attrs.addProperty("MOQ", product.moq);
        attrs.addProperty("Delivery Time", product.deliveryTime);
        attrs.addProperty("Brand", product.brand);
        return attrs;
    }

    private static JsonArray strings(List<String> values) {
        JsonArray out = new JsonArray();
        values.forEach(out::add);
        return out;
    }

    private static String answer(int code, String msg, JsonObject data) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        out.addProperty("msg", msg);
        out.add("data", data);
        return out.toString();
    }
}
