// Stands in for the app's backend (api.novels.example, api.reader.example over http and https, api.example)
// and its web pages (www./wap.bookapp.example, wap./devwap.books.example): a JDK-only server on 127.0.0.1:80
// and :443 that routes on the path and answers from an in-memory store seeded from stubs/server/seed.json.
// Pay orders are created unpaid and nothing here ever marks one paid.
package backend;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.*;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.UTF_8;

@SuppressWarnings({"unchecked", "rawtypes"})
public class BackendServer {
    static final long DAY = 86400;
    static final String WAP = "http://wap.books.example", STATIC = WAP + "/static/";
    static final Object LOCK = new Object();
    static Map cfg, top;
    static List<List> modules, simple, tags;
    static List<Map> books = new ArrayList<>(), cats = new ArrayList<>(), comments = new ArrayList<>(),
            consumes = new ArrayList<>(), searches = new ArrayList<>(), feedback = new ArrayList<>(),
            invites = new ArrayList<>(), orders = new ArrayList<>();
    static Map<String, Map> bookById = new HashMap<>(), users = new LinkedHashMap<>();
    static Map<String, String> oauth = new HashMap<>();
    static Map<String, LinkedHashSet<String>> shelves = new HashMap<>();
    static Set<String> bought = new HashSet<>();
    static List<String> slides;
    static long nextUser = 100001, nextComment = 9001, nextOrder = 1;

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg, null, false, false); this.code = code; }
    }

    /** Args: [seed file] [wait]. Starts the servers on a daemon thread and returns, unless "wait" is given. */
    public static void main(String[] a) throws Exception {
        Exception[] err = {null};
        Thread t = new Thread(() -> {
            try { start(a.length > 0 ? a[0] : "stubs/server/seed.json"); } catch (Exception e) { err[0] = e; }
        });
        t.setDaemon(true);
        t.setContextClassLoader(ClassLoader.getSystemClassLoader());
        t.start();
        t.join();
        if (err[0] != null) throw err[0];
        if (a.length > 1) Thread.sleep(Long.MAX_VALUE);
    }

    static void start(String seed) throws Exception {
        HttpServer h = open(false), s = open(true);
        if (h == null && s == null) return;
        load((Map) Json.parse(new String(Files.readAllBytes(Paths.get(seed)), UTF_8)));
        if (s != null) ((HttpsServer) s).setHttpsConfigurator(new HttpsConfigurator(tls()));
        for (HttpServer x : new HttpServer[]{h, s}) if (x != null) { x.createContext("/", BackendServer::handle); x.start(); }
        BackendServer.class.getDeclaredClasses(); // loads them now: exec:java closes its class loader once main returns
        log("serving " + (h != null ? "http " : "") + (s != null ? "https" : ""));
    }

    static HttpServer open(boolean tls) throws IOException {
        InetSocketAddress ad = new InetSocketAddress("127.0.0.1", tls ? 443 : 80);
        try { return tls ? HttpsServer.create(ad, 0) : HttpServer.create(ad, 0); } catch (BindException e) {
            log("port " + ad.getPort() + " already served, left in place");
            return null;
        }
    }

    static SSLContext tls() throws Exception {
        Path d = Files.createTempDirectory("backend"), k = d.resolve("k.p12");
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "api", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=api.reader.example",
                "-ext", "SAN=dns:api.reader.example", "-storetype", "PKCS12", "-keystore", k.toString(),
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool: " + out);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(k)) { ks.load(in, "changeit".toCharArray()); }
        Files.delete(k);
        Files.delete(d);
        KeyManagerFactory f = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        f.init(ks, "changeit".toCharArray());
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(f.getKeyManagers(), null, null);
        return c;
    }

    static void log(String s) { System.err.println("[backend] " + s); }

    // ---- store ----

    static void load(Map sd) {
        cfg = (Map) sd.get("config");
        long now = now(), id = 1;
        Map adv = (Map) cfg.get("adv");
        adv.put("start_time", now - DAY);
        adv.put("end_time", now + n(adv.get("days")) * DAY);
        for (String site : new String[]{"1", "2"})
            for (Object name : (List) ((Map) sd.get("categories")).get(site)) cats.add(m("site", site, "id", "" + id++, "name", name));
        for (Object nick : (List) sd.get("users")) newUser(new HashMap<>()).put("nickname", nick);
        Map<String, String> authors = new HashMap<>();
        for (Map b : (List<Map>) sd.get("books")) {
            String bid = s(b, "book_id");
            books.add(b);
            bookById.put(bid, b);
            b.put("author_id", authors.computeIfAbsent(s(b, "author_name"), k -> "" + (501 + authors.size())));
            b.put("cover_url", STATIC + "cover/" + bid + ".png");
            for (Map c : cats) if (s(c, "id").equals(s(b, "category_id_1"))) b.put("category_name_1", c.get("name"));
            long on = now - n(b.get("online")) * DAY, last = now - n(b.get("updated")) * 3600, words = 0;
            b.put("online_time", on);
            b.put("last_time", last);
            List<List> raw = (List) b.remove("chapters");
            List<Map> cs = new ArrayList<>();
            for (int k = 0; k < raw.size(); k++) {
                List<Object> paras = raw.get(k).subList(1, raw.get(k).size());
                int w = paras.stream().mapToInt(x -> x.toString().length()).sum();
                words += w;
                long price = "4".equals(s(b, "charging_rules")) || k < n(b.get("free")) ? 0
                        : Math.max(1, (w * n(cfg.get("base_price")) + 999) / 1000);
                cs.add(m("content_id", "" + (Long.parseLong(bid) * 100 + k + 1), "title", raw.get(k).get(0), "words", w, "price", price,
                        "time", raw.size() < 2 ? last : on + (last - on) * k / (raw.size() - 1),
                        "content", paras.stream().map(x -> "\u3000\u3000" + x).collect(Collectors.joining("\n"))));
            }
            b.put("chapters", cs);
            b.put("word_count", words);
        }
        for (List c : (List<List>) sd.get("comments")) {
            Map u = users.get("" + (100001 + n(c.get(1))));
            Set<String> likes = new HashSet<>();
            for (String o : users.keySet()) if (likes.size() < n(c.get(5)) && !o.equals(s(u, "user_id"))) likes.add(o);
            comments.add(m("id", "" + nextComment++, "book_id", c.get(0), "user_id", u.get("user_id"), "user_name", u.get("nickname"),
                    "head_img", u.get("headimgurl"), "star", c.get(2), "time", now - n(c.get(3)) * 3600, "text", c.get(4), "likes", likes));
        }
        modules = (List) sd.get("modules");
        simple = (List) sd.get("simple");
        tags = (List) sd.get("top_tags");
        slides = Arrays.asList(s(sd, "slides").split(","));
    }

    static Map newUser(Map<String, String> p) {
        String id = "" + nextUser++;
        Map u = m("user_id", id, "user_name", "u" + id, "nickname", "书友" + id.substring(2), "headimgurl", STATIC + "head/" + id + ".png",
                "device_id", q(p, "device_id").isEmpty() ? "d-" + UUID.randomUUID().toString().substring(0, 13) : q(p, "device_id"),
                "channel_id", q(p, "channel_id"), "balance", 0L, "give_coin", 0L, "vip_start", 0L, "vip_end", 0L, "vip_type", "0");
        users.put(id, u);
        return u;
    }

    static Map user(Map<String, String> p) {
        Map u = users.get(q(p, "user_id"));
        if (u == null) throw new Fail(100001, "用户不存在，请重新登录");
        return u;
    }

    static Map profile(Map u) {
        return m("user_id", u.get("user_id"), "user_name", u.get("user_name"), "device_id", u.get("device_id"),
                "account_balance", s(u, "balance"), "give_coin", s(u, "give_coin"), "nickname", u.get("nickname"),
                "headimgurl", u.get("headimgurl"), "vip_star_time", s(u, "vip_start"), "vip_start_time", s(u, "vip_start"),
                "vip_end_time", s(u, "vip_end"), "vip_type", u.get("vip_type"), "vip_discount", cfg.get("vip_discount"),
                "base_price", cfg.get("base_price"));
    }

    static boolean vip(Map u) { return u != null && n(u.get("vip_start")) <= now() && now() < n(u.get("vip_end")); }

    static void credit(Map u, long coins) { u.put("balance", n(u.get("balance")) + coins); }

    static String code(Map u) { return Long.toString(n(u.get("user_id")) * 7 + 1000003, 36).toUpperCase(); }

    static Map book(String id) {
        Map b = bookById.get(id);
        if (b == null) throw new Fail(400001, "书籍不存在");
        if (!"1".equals(s(b, "is_online"))) throw new Fail(900000, "此书已下架");
        return b;
    }

    static List<Map> chs(Map b) { return (List<Map>) b.get("chapters"); }

    static Map chapter(Map b, String cid) {
        for (Map c : chs(b)) if (s(c, "content_id").equals(cid)) return c;
        throw new Fail(100002, "章节不存在");
    }

    static List<Map> online(Map<String, String> p) {
        String site = q(p, "site");
        return books.stream().filter(b -> "1".equals(s(b, "is_online")) && (site.isEmpty() || site.equals(s(b, "site"))))
                .collect(Collectors.toList());
    }

    static Map bj(Map b) {
        List<Map> cs = chs(b);
        Map o = new LinkedHashMap(), fr = null, vp = null;
        for (Map c : cs) if (n(c.get("price")) == 0) fr = c; else vp = c;
        for (String k : ("book_id book_title book_title_spell book_intro cover_url word_count plotlabel author_id author_name is_online "
                + "site category_id_1 category_name_1 writing_process liked_num read_num total_click_num charging_rules").split(" "))
            o.put(k, s(b, k));
        double star = comments.stream().filter(c -> b.get("book_id").equals(c.get("book_id"))).mapToLong(c -> n(c.get("star"))).average().orElse(0);
        String last = fmt(n(b.get("last_time")));
        o.putAll(m("volume_count", "1", "chapter_count", "" + cs.size(), "category_id_2", "0", "qianyue", "4".equals(s(b, "charging_rules")) ? "0" : "1",
                "last_free_chapter_id", fr == null ? "0" : fr.get("content_id"), "last_free_chapter_title", fr == null ? "" : fr.get("title"),
                "last_free_chapter_time", fr == null ? "" : fmt(n(fr.get("time"))), "last_vip_chapter_id", vp == null ? "0" : vp.get("content_id"),
                "last_vip_chapter_title", vp == null ? "" : vp.get("title"), "last_vip_chapter_time", vp == null ? "" : fmt(n(vp.get("time"))),
                "last_chapter_time", last, "star", Math.round(star * 10) / 10.0, "last_update_info", cs.size() + "|" + last));
        return o;
    }

    static Map cj(Map b, Map c, Map u, boolean text) {
        List<Map> cs = chs(b);
        int k = cs.indexOf(c);
        String ord = "" + (k + 1);
        return m("content_id", c.get("content_id"), "chapter_id", c.get("content_id"), "book_id", b.get("book_id"),
                "volume_id", b.get("book_id") + "1", "volume_title", "正文", "volume_order", "1", "content_order", ord, "order", ord,
                "title", c.get("title"), "words_count", s(c, "words"), "price", c.get("price"),
                "is_buy", text || u != null && bought.contains(u.get("user_id") + ":" + c.get("content_id")) ? 1 : 0, "versions", "1",
                "last_chapter", k > 0 ? cs.get(k - 1).get("content_id") : "0",
                "next_chapter", k < cs.size() - 1 ? cs.get(k + 1).get("content_id") : "0", "content", text ? c.get("content") : "");
    }

    static boolean free(Map u, Map b, Map c) { return n(c.get("price")) == 0 || vip(u) && "2".equals(s(b, "charging_rules")); }

    /** Buys the chapter for u unless already bought; false when the balance is short. */
    static boolean buy(Map u, Map b, Map c) {
        String key = u.get("user_id") + ":" + c.get("content_id");
        if (bought.contains(key)) return true;
        long price = n(c.get("price")), cost = vip(u) && "1".equals(s(b, "charging_rules")) ? (long) (price * d(cfg.get("vip_discount"))) : price;
        if (n(u.get("balance")) < cost) return false;
        credit(u, -cost);
        bought.add(key);
        consumes.add(m("user_id", u.get("user_id"), "book_id", b.get("book_id"), "content_id", c.get("content_id"),
                "book_title", b.get("book_title"), "chapter_title", c.get("title"), "coin", cost, "time", now()));
        return true;
    }

    // ---- requests ----

    static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), type = "application/json;charset=utf-8";
        Map<String, String> p = new HashMap<>();
        form(x.getRequestURI().getRawQuery(), p);
        form(new String(x.getRequestBody().readAllBytes(), UTF_8), p);
        byte[] out;
        int st = 200;
        try {
            synchronized (LOCK) {
                if (path.startsWith("/v1/")) out = api(path.substring(4), p).getBytes(UTF_8);
                else if (path.startsWith("/static/")) { out = png(path); type = "image/png"; }
                else {
                    String h = page(path, p);
                    if (h == null) { st = 404; h = html("未找到", "<p>页面不存在。</p>"); }
                    out = h.getBytes(UTF_8);
                    type = "text/html;charset=utf-8";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            st = 500;
            out = e.toString().getBytes(UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(st, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    static void form(String q, Map<String, String> p) {
        if (q != null) for (String kv : q.split("&")) {
            int e = kv.indexOf('=');
            String k = dec(e < 0 ? kv : kv.substring(0, e)), v = e < 0 ? "" : dec(kv.substring(e + 1));
            if (!k.isEmpty() && p.getOrDefault(k, "").isEmpty()) p.put(k, v);
        }
    }

    static String dec(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    static String api(String path, Map<String, String> p) {
        top = new LinkedHashMap();
        int code = 0;
        String msg = "succ";
        Object data;
        try { data = route(path, p); } catch (Fail f) {
            code = f.code;
            msg = f.getMessage();
            data = m();
            top.clear();
        } catch (RuntimeException e) {
            log(path + " " + p + ": " + e);
            code = 100002;
            msg = "参数错误";
            data = m();
            top.clear();
        }
        Map r = m("status", m("code", code, "msg", msg), "data", data);
        r.putAll(top);
        return Json.write(m("result", r));
    }

    static Object route(String path, Map<String, String> p) {
        String uid = q(p, "user_id");
        Map u = users.get(uid);
        switch (path) {
            case "user/login": {
                String openid = q(p, "openid");
                if (!openid.isEmpty()) {
                    String key = q(p, "type") + ":" + openid;
                    Map was = users.get(oauth.get(key));
                    if (was != null) u = was;
                    else {
                        if (u == null || u.get("oauth") != null) u = newUser(p);
                        oauth.put(key, s(u, "user_id"));
                        u.put("oauth", key);
                        Map g = (Map) ((Map) cfg.get("channels")).get(q(p, "channel_id"));
                        if (g != null && u.get("gift") == null) {
                            u.put("gift", q(p, "channel_id"));
                            credit(u, n(g.get("send_coin")));
                            u.put("vip_start", now());
                            u.put("vip_end", Math.max(now(), n(u.get("vip_end"))) + n(g.get("days")) * DAY);
                            u.put("vip_type", "1");
                        }
                    }
                    if (!q(p, "user_name").isEmpty()) u.put("nickname", q(p, "user_name"));
                } else if (u == null) u = newUser(p);
                return profile(u);
            }
            case "user/balance":
                return profile(user(p));
            case "user/issendvip": {
                Map g = (Map) ((Map) cfg.get("channels")).get(q(p, "channel_id"));
                if (g == null || u != null && u.get("gift") != null) return m("channel_id", "", "channel_name", "", "send_coin", "0", "days", "0");
                return m("channel_id", q(p, "channel_id"), "channel_name", s(g, "channel_name"), "send_coin", s(g, "send_coin"), "days", s(g, "days"));
            }
            case "book/one": {
                Map b = book(q(p, "book_id"));
                b.put("total_click_num", n(b.get("total_click_num")) + 1);
                return bj(b);
            }
            case "book/lists": {
                List<Map> l = online(p);
                if (p.containsKey("book_ids")) {
                    List<String> ids = Arrays.asList(q(p, "book_ids").split(","));
                    return l.stream().filter(b -> ids.contains(s(b, "book_id"))).map(BackendServer::bj).collect(Collectors.toList());
                }
                String cat = q(p, "category_id_1"), tag = q(p, "plotlabel"), kw = q(p, "title_or_name").replaceAll("^%+", "").toLowerCase();
                l.removeIf(b -> !cat.isEmpty() ? !cat.equals(s(b, "category_id_1")) : !tag.isEmpty() && !Arrays.asList(s(b, "plotlabel").split(",")).contains(tag));
                l.removeIf(b -> !(s(b, "book_title") + "\n" + s(b, "author_name")).toLowerCase().contains(kw));
                return books(l, p, "read_num DESC");
            }
            case "booktop/wanben":
                return books(filter(online(p), b -> "1".equals(s(b, "writing_process"))), p, "read_num DESC");
            case "booktop/newest":
                return books(online(p), p, "last_chapter_time DESC");
            case "booktop/free":
                return books(filter(online(p), b -> "4".equals(s(b, "charging_rules"))), p, "read_num DESC");
            case "booktop/vip":
                return books(filter(online(p), b -> "2".equals(s(b, "charging_rules"))), p, "read_num DESC");
            case "booktop/onlinetime": {
                List<Map> l = filter(online(p), b -> n(b.get("online_time")) >= since(p));
                return books(l.isEmpty() ? online(p) : l, p, "online_time DESC");
            }
            case "booktop/sell":
                return rank(p, consumes);
            case "booktop/search":
                return rank(p, searches);
            case "book/share":
                return m("url", WAP + "/book/share?book_id=" + s(book(q(p, "book_id")), "book_id"));
            case "recommendbook/cfg": {
                List rows = new ArrayList();
                for (List md : modules) {
                    if (!q(p, "module_no").isEmpty() && !q(p, "module_no").equals(md.get(1))) continue;
                    boolean img = "image_url".equals(md.get(3));
                    List<Map> l = ids(md.get(4));
                    Map r = m("page_no", md.get(0), "module_no", md.get(1), "module_title", md.get(2), "ids_type", md.get(3), "book_ids",
                            img ? l.stream().map(b -> b.get("book_id") + "|" + STATIC + "banner/" + b.get("book_id") + ".png").collect(Collectors.joining(","))
                                    : l.stream().map(b -> s(b, "book_id")).collect(Collectors.joining(",")));
                    if (!img && q(p, "get_detail_info").startsWith("1"))
                        r.put("ids_detail_info", p.containsKey("page") ? page(l, p, 20, BackendServer::bj) : bjs(l));
                    rows.add(r);
                }
                top.clear();
                return rows;
            }
            case "recommendbook/lists": {
                List rows = new ArrayList();
                for (List md : modules) {
                    if (!"book_id".equals(md.get(3)) || !q(p, "page_no").isEmpty() && !q(p, "page_no").equals(s(md.get(0)))
                            || !q(p, "module_no").isEmpty() && !q(p, "module_no").equals(md.get(1))) continue;
                    Map r = m("page_no", md.get(0), "module_no", md.get(1), "module_title", md.get(2));
                    if (q(p, "books_info").startsWith("1")) r.put("books_info", bjs(ids(md.get(4))));
                    rows.add(r);
                }
                rows.sort(Comparator.comparing(r -> s((Map) r, "module_no")));
                return rows;
            }
            case "recommend/cfgsimple":
                return page(simple, p, 6, md -> {
                    Map r = m("module_title", md.get(0), "layout_type", md.get(1), "sort", simple.indexOf(md) + 1, "book_ids", md.get(2));
                    if (q(p, "get_detail_info").startsWith("1")) r.put("ids_detail_info", bjs(ids(md.get(2))));
                    return r;
                });
            case "slide/lists":
                return ids(String.join(",", slides)).stream().map(b -> m("book_id", b.get("book_id"), "book_title", b.get("book_title"),
                        "author_name", b.get("author_name"), "book_intro", b.get("book_intro"), "cover_url", b.get("cover_url"),
                        "banner_url", STATIC + "slide/" + b.get("book_id") + ".png", "image_url", STATIC + "slide/" + b.get("book_id") + ".png"))
                        .collect(Collectors.toList());
            case "tag/lists": {
                Map r = m("top", tags.stream().map(t -> m("name", t.get(0), "channel", t.get(1))).collect(Collectors.toList()));
                for (String site : new String[]{"1", "2"})
                    r.put(site.equals("1") ? "boy" : "girl", cats.stream().filter(c -> site.equals(c.get("site"))).map(c -> m("name", c.get("name"),
                            "channel", site, "search_keyword", c.get("name"), "extra_keyword", c.get("id"))).collect(Collectors.toList()));
                return r;
            }
            case "chapter/lists": {
                Map b = book(q(p, "book_id"));
                int num = Math.max(1, qi(p, "num", 10)), from = Math.max(0, qi(p, "start_index", 0)) + (Math.max(1, qi(p, "page", 1)) - 1) * num;
                List<Map> cs = chs(b);
                return cs.subList(Math.min(from, cs.size()), Math.min(from + num, cs.size())).stream().map(c -> cj(b, c, users.get(uid), false)).collect(Collectors.toList());
            }
            case "chapter/alllists": {
                Map b = book(q(p, "book_id"));
                List<Map> cs = chs(b);
                return cs.subList(Math.min(Math.max(0, qi(p, "start_index", 0)), cs.size()), cs.size()).stream().map(c -> cj(b, c, users.get(uid), false)).collect(Collectors.toList());
            }
            case "chapter/one": {
                Map b = book(q(p, "book_id")), c = chapter(b, q(p, "content_id"));
                if (!free(u, b, c) && (u == null || !bought.contains(uid + ":" + c.get("content_id")))) {
                    if (u == null) throw new Fail(100001, "请先登录");
                    if (!"1".equals(q(p, "auto_buy"))) throw new Fail(200001, "章节未购买");
                    if (!buy(u, b, c)) throw new Fail(200002, "余额不足");
                }
                b.put("read_num", n(b.get("read_num")) + 1);
                return cj(b, c, u, true);
            }
            case "consume/add": {
                u = user(p);
                Map b = book(q(p, "book_id"));
                List<Map> want = new ArrayList<>(), cs = chs(b);
                if (p.containsKey("content_ids")) for (String id : q(p, "content_ids").split(",")) want.add(chapter(b, id.trim()));
                else {
                    int k = cs.indexOf(chapter(b, q(p, "content_id")));
                    want.addAll(cs.subList(k, Math.min(cs.size(), k + Math.max(1, qi(p, "num", 1)))));
                }
                List<String> ok = new ArrayList<>(), fr = new ArrayList<>(), bad = new ArrayList<>();
                for (Map c : want) (free(u, b, c) ? fr : buy(u, b, c) ? ok : bad).add(s(c, "content_id"));
                return m("succ_content_ids", ok, "free_content_ids", fr, "fail_content_ids", bad.isEmpty() ? List.of()
                        : List.of(m("code", "200002", "msg", "余额不足", "content_ids", String.join(",", bad))), "account_balance", s(u, "balance"));
            }
            case "consume/lists": {
                List<Map> l = mine(consumes, "user_id", user(p));
                return page(l, p, 20, r -> m("book_id", r.get("book_id"), "content_id", r.get("content_id"), "book_title", r.get("book_title"),
                        "chapter_title", r.get("chapter_title"), "coin", r.get("coin"), "consume_time", fmt(n(r.get("time")))));
            }
            case "comment/lists": {
                Map b = book(q(p, "book_id"));
                List<Map> l = filter(comments, c -> b.get("book_id").equals(c.get("book_id")));
                sort(l, q(p, "order_by").isEmpty() ? "comment_time DESC" : q(p, "order_by"));
                return page(l, p, 20, c -> {
                    Set likes = (Set) c.get("likes");
                    return m("id", c.get("id"), "book_id", c.get("book_id"), "user_id", c.get("user_id"), "user_name", c.get("user_name"),
                            "head_img", c.get("head_img"), "comment_content", c.get("text"), "star", c.get("star"), "comment_time", c.get("time"),
                            "comment_like_num", likes.size() - (likes.contains(uid) ? 1 : 0));
                });
            }
            case "comment/add": {
                u = user(p);
                Map b = book(q(p, "book_id"));
                Map c = m("id", "" + nextComment++, "book_id", b.get("book_id"), "user_id", uid, "user_name", u.get("nickname"), "head_img", u.get("headimgurl"),
                        "star", (long) Math.max(1, Math.min(5, qi(p, "star", 5))), "time", now(), "text", q(p, "comment_content"), "likes", new HashSet<>());
                comments.add(c);
                return m("id", c.get("id"));
            }
            case "comment/zan": {
                Map c = comments.stream().filter(x -> q(p, "comment_id").equals(x.get("id"))).findFirst().orElseThrow(() -> new Fail(100002, "评论不存在"));
                ((Set) c.get("likes")).add(s(user(p), "user_id"));
                return m("comment_like_num", ((Set) c.get("likes")).size());
            }
            case "bookshelf/lists": {
                user(p);
                List<String> l = new ArrayList<>(shelves.getOrDefault(uid, new LinkedHashSet<>()));
                Collections.reverse(l);
                return l.stream().map(bookById::get).map(BackendServer::bj).collect(Collectors.toList());
            }
            case "bookshelf/add":
            case "bookshelf/del": {
                user(p);
                LinkedHashSet<String> sh = shelves.computeIfAbsent(uid, k -> new LinkedHashSet<>());
                String id = path.endsWith("add") ? s(book(q(p, "book_id")), "book_id") : q(p, "book_id");
                sh.remove(id);
                if (path.endsWith("add")) sh.add(id);
                return m("count", sh.size());
            }
            case "search/add": {
                if (!bookById.containsKey(q(p, "book_id"))) throw new Fail(400001, "书籍不存在");
                searches.add(m("user_id", uid, "book_id", q(p, "book_id"), "time", now()));
                return m();
            }
            case "feedback/add": {
                user(p);
                if (q(p, "wrong_content").isEmpty()) throw new Fail(100002, "反馈内容不能为空");
                feedback.add(m("user_id", uid, "wrong_type", q(p, "wrong_type"), "wrong_content", q(p, "wrong_content"),
                        "content_id", q(p, "content_id"), "time", now(), "flag_content", ""));
                return m();
            }
            case "feedback/lists":
                return mine(feedback, "user_id", user(p)).stream().map(f -> m("wrong_content", f.get("wrong_content"), "wrong_time", fmt(n(f.get("time"))),
                        "flag_content", f.get("flag_content"))).collect(Collectors.toList());
            case "invite/code":
                return m("verify_code", code(user(p)));
            case "invite/count":
                return m("count", mine(invites, "inviter", user(p)).size());
            case "invite/lists":
                return page(mine(invites, "inviter", user(p)), p, 20, r -> m("friend_user_name", users.get(r.get("invitee")).get("nickname"),
                        "create_time", s(r, "time"), "invite_coin", r.get("coin")));
            case "invite/bind": {
                u = user(p);
                String vc = q(p, "verify_code").toUpperCase();
                Map by = users.values().stream().filter(o -> code(o).equals(vc)).findFirst().orElse(null);
                if (by == null) throw new Fail(300001, "兑换码不存在");
                if (by == u) throw new Fail(300002, "不能绑定自己的邀请码");
                if (u.get("invited_by") != null) throw new Fail(300003, "您已经绑定过兑换码");
                u.put("invited_by", by.get("user_id"));
                credit(u, n(cfg.get("invite_gift")));
                long month = mine(invites, "inviter", by).stream().filter(r -> n(r.get("time")) > now() - 30 * DAY && n(r.get("coin")) > 0).count();
                long coin = month < n(cfg.get("invite_cap")) ? n(cfg.get("invite_coin")) : 0;
                credit(by, coin);
                invites.add(m("inviter", by.get("user_id"), "invitee", uid, "time", now(), "coin", coin));
                return m("account_balance", s(u, "balance"));
            }
            case "pay/price":
                return cfg.get("price");
            case "pay/weixinapp":
            case "pay/aliorder":
                return order(user(p), p, path.endsWith("weixinapp"));
            case "pay/lists":
                return page(filter(mine(orders, "user_id", user(p)), o -> !"1".equals(q(p, "flag")) || n(o.get("status")) == 1), p, 20,
                        o -> m("order_id", o.get("order_id"), "buy_type", n(o.get("buy_type")), "pay_type", o.get("pay_type"), "total_fee", o.get("total_fee"),
                                "coin", o.get("coin"), "days", o.get("days"), "finish_time", o.get("finish_time")));
            case "app/version":
                return cfg.get("version");
            case "adv/start": {
                Map a = (Map) cfg.get("adv");
                return m("id", a.get("id"), "image_url", STATIC + "adv/" + a.get("id") + ".png", "start_time", a.get("start_time"),
                        "end_time", a.get("end_time"), "type", a.get("type"), "value", s(a, "value"));
            }
            default:
                log("no such endpoint: " + path);
                throw new Fail(100404, "接口不存在");
        }
    }

    static Map order(Map u, Map<String, String> p, boolean wx) {
        long fee = Math.round(Double.parseDouble(q(p, "total_fee")) * 100), coin = 0, days = 0;
        String bt = "2".equals(q(p, "buy_type")) ? "2" : "1";
        if (bt.equals("1")) coin = fee;
        for (Map e : (List<Map>) ((Map) cfg.get("price")).get(bt.equals("2") ? "vip" : "buy"))
            if (n(e.get("rmb")) == fee) { coin = n(e.get("coin")) + n(e.get("send_coin")); days = n(e.get("days")); }
        long ts = now();
        String id = "P" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (nextOrder++), nonce = Long.toHexString(new Random().nextLong());
        orders.add(m("order_id", id, "user_id", u.get("user_id"), "buy_type", bt, "pay_type", wx ? "2" : "1", "total_fee", fee, "coin", coin,
                "days", days, "status", 0, "create_time", ts, "finish_time", "", "source", q(p, "source")));
        // These WeChat Pay fields are fixed values: no prepay order is placed and no signature is
        // computed, so the WeChat client cannot start a payment from them. WeChat Pay's app
        // payment needs a prepay id from its order API and a signature over these fields.
        if (wx) return m("appId", "wx-standin", "partnerId", "0000000000", "prepayId", "standin-" + id, "packageValue", "Sign=WXPay",
                "nonceStr", nonce, "timeStamp", ts, "sign", "unsigned");
        Map a = m("app_id", "standin", "method", "alipay.trade.app.pay", "charset", "utf-8", "sign_type", "RSA2", "timestamp", fmt(ts),
                "version", "1.0", "notify_url", "http://api.example/v1/pay/notify", "biz_content", Json.write(m("out_trade_no", id,
                        "total_amount", String.format(Locale.ROOT, "%.2f", fee / 100.0), "subject", bt.equals("2") ? "VIP会员" : "书币充值")));
        StringBuilder oi = new StringBuilder();
        for (Object k : a.keySet()) oi.append(oi.length() > 0 ? "&" : "").append(k).append('=').append(URLEncoder.encode(s(a, (String) k), UTF_8));
        // The order string is built before the empty sign is added, so it carries no signature.
        // Alipay's app payment accepts only an order string signed with the merchant's key.
        a.put("sign", "");
        a.put("orderinfo", oi.toString());
        return a;
    }

    static List rank(Map<String, String> p, List<Map> recs) {
        Map<Object, Long> score = new HashMap<>();
        for (Map r : recs) if (n(r.get("time")) >= since(p)) score.merge(r.get("book_id"), 1L, Long::sum);
        List<Map> l = online(p);
        l.sort(Comparator.comparingLong((Map b) -> -score.getOrDefault(b.get("book_id"), 0L)).thenComparingLong(b -> -n(b.get("read_num"))));
        return page(l, p, 20, BackendServer::bj);
    }

    static long since(Map<String, String> p) {
        String s = q(p, "period");
        return s.equals("week") ? now() - 7 * DAY : s.equals("month") ? now() - 30 * DAY : 0;
    }

    static List books(List<Map> l, Map<String, String> p, String def) {
        sort(l, q(p, "order_by").isEmpty() ? def : q(p, "order_by"));
        return page(l, p, 20, BackendServer::bj);
    }

    static void sort(List<Map> l, String orderBy) {
        Comparator<Map> c = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            Comparator<Map> k = Comparator.comparingLong(r -> key(r, w[0]));
            if (w.length > 1 && w[1].equalsIgnoreCase("DESC")) k = k.reversed();
            c = c == null ? k : c.thenComparing(k);
        }
        l.sort(c);
    }

    static long key(Map r, String col) {
        switch (col) {
            case "comment_like_num": return ((Set) r.get("likes")).size();
            case "comment_time": return n(r.get("time"));
            case "last_chapter_time": return n(r.get("last_time"));
            case "online_time": case "read_num": case "total_click_num": case "word_count": case "liked_num": return n(r.get(col));
            default: return 0;
        }
    }

    static <T> List page(List<T> l, Map<String, String> p, int def, Function<T, Object> f) {
        int num = Math.max(1, qi(p, "num", def)), pg = Math.max(1, qi(p, "page", 1)), tp = Math.max(1, (l.size() + num - 1) / num);
        top.putAll(m("cur_page", Math.min(pg, tp), "total_page", tp, "total_num", l.size()));
        return l.subList(Math.min(l.size(), (pg - 1) * num), Math.min(l.size(), pg * num)).stream().map(f).collect(Collectors.toList());
    }

    static List<Map> ids(Object csv) {
        List<Map> l = new ArrayList<>();
        for (String id : s(csv).split(",")) if (bookById.containsKey(id) && "1".equals(s(bookById.get(id), "is_online"))) l.add(bookById.get(id));
        return l;
    }

    static List bjs(List<Map> l) { return l.stream().map(BackendServer::bj).collect(Collectors.toList()); }

    static List<Map> filter(List<Map> l, java.util.function.Predicate<Map> f) { return l.stream().filter(f).collect(Collectors.toList()); }

    static List<Map> mine(List<Map> l, String k, Map u) {
        List<Map> r = filter(l, x -> u.get("user_id").equals(x.get(k)));
        Collections.reverse(r);
        return r;
    }

    // ---- pages and images ----

    static String page(String path, Map<String, String> p) {
        if (path.equals("/")) {
            StringBuilder b = new StringBuilder("<h1>小说阅读</h1><p>海量好书，随时随地免费试读。</p><ul>");
            for (Map k : online(new HashMap<>()))
                b.append("<li><a href=\"/book/share?book_id=").append(k.get("book_id")).append("\"><img src=\"").append(k.get("cover_url"))
                        .append("\" width=60> ").append(esc(s(k, "book_title"))).append("</a> ").append(esc(s(k, "author_name"))).append("</li>");
            return html("小说阅读", b + "</ul>");
        }
        if (path.equals("/help/ios"))
            return html("苹果用户如何设置支付方式", "<h2>苹果用户如何设置支付方式</h2><ol><li>打开“设置”，点按顶部的账户名称。</li>"
                    + "<li>进入“付款与配送”，添加或更换付款方式。</li><li>回到小说阅读，在“我的”中选择充值金额完成支付。</li></ol>"
                    + "<p>如扣款后书币未到账，请在“帮助与反馈”中留言，并附上订单时间。</p>");
        if (path.equals("/active/invite")) {
            Map by = users.get(q(p, "user_id"));
            return html("邀请你一起看小说", "<h2>" + esc(by == null ? "书友" : s(by, "nickname")) + " 送你500书币</h2><p style=\"font-size:2em\">"
                    + esc(q(p, "verify_code")) + "</p><ol><li>安装并打开小说阅读</li><li>进入“我的”，点“绑兑换码”</li><li>输入上面的兑换码，书币立即到账</li></ol>");
        }
        if (path.equals("/book/share")) {
            Map b = bookById.get(q(p, "book_id"));
            if (b == null || !"1".equals(s(b, "is_online"))) return html("书籍未找到", "<p>这本书不存在或已下架。</p>");
            StringBuilder t = new StringBuilder();
            for (Map c : chs(b)) if (n(c.get("price")) == 0)
                t.append("<h3>").append(esc(s(c, "title"))).append("</h3><p>").append(esc(s(c, "content")).replace("\n", "</p><p>")).append("</p>");
            return html(s(b, "book_title"), "<img src=\"" + b.get("cover_url") + "\" width=120><h2>" + esc(s(b, "book_title")) + "</h2><p>"
                    + esc(s(b, "author_name")) + " 著</p><p>" + esc(s(b, "book_intro")) + "</p>" + t + "<p>更多章节请在小说阅读中继续阅读。</p>");
        }
        if (path.startsWith("/active/")) {
            Map a = (Map) cfg.get("adv"), b = bookById.get(s(a, "value"));
            return html("精彩活动", "<h2>本期推荐</h2>" + (b == null ? "" : "<p><a href=\"/book/share?book_id=" + b.get("book_id") + "\">"
                    + esc(s(b, "book_title")) + "</a></p><p>" + esc(s(b, "book_intro")) + "</p>"));
        }
        return null;
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>"
                + esc(title) + "</title></head><body>" + body + "</body></html>";
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    /** A solid-colour PNG, its colour taken from the path and its size from the kind of image. */
    static byte[] png(String path) throws IOException {
        int w = 64, h = 64, rgb = path.hashCode() & 0x7f7f7f | 0x404040;
        if (path.contains("/cover/")) { w = 120; h = 160; }
        else if (path.contains("/adv/")) { w = 360; h = 640; }
        else if (!path.contains("/head/")) { w = 360; h = 150; }
        ByteArrayOutputStream raw = new ByteArrayOutputStream(), o = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        DataOutputStream d = new DataOutputStream(o);
        d.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk(d, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
        chunk(d, "IDAT", raw.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return o.toByteArray();
    }

    static void chunk(DataOutputStream d, String type, byte[] b) throws IOException {
        CRC32 c = new CRC32();
        c.update(type.getBytes(UTF_8));
        c.update(b);
        d.writeInt(b.length);
        d.write(type.getBytes(UTF_8));
        d.write(b);
        d.writeInt((int) c.getValue());
    }

    // ---- small helpers ----

    static long now() { return System.currentTimeMillis() / 1000; }

    static String fmt(long sec) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return f.format(new Date(sec * 1000));
    }

    static String q(Map<String, String> p, String k) { return p.getOrDefault(k, "").trim(); }

    static int qi(Map<String, String> p, String k, int d) {
        try { return Integer.parseInt(q(p, k)); } catch (NumberFormatException e) { return d; }
    }

    static String s(Object o) { return o == null ? "" : o.toString(); }

    static String s(Map m, String k) { return s(m.get(k)); }

    static long n(Object o) { return o instanceof Number ? ((Number) o).longValue() : s(o).isEmpty() ? 0 : Long.parseLong(s(o)); }

    static double d(Object o) { return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(s(o)); }

    static Map m(Object... kv) {
        Map r = new LinkedHashMap();
        for (int i = 0; i < kv.length; i += 2) r.put(kv[i], kv[i + 1]);
        return r;
    }
}
