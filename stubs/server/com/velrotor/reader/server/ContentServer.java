/*
 * ContentServer: a stand-in for the publisher's content server, for the tests and local runs. It
 * serves the issues, pages, articles, teasers, feeds, regions, playlist, templates and users'
 * bookmarks in stubs/data and computes every answer from that data and the request.
 *
 * Alone: javac -d /tmp/srv $(find stubs/server -name '*.java')
 *        java -cp /tmp/srv com.velrotor.reader.server.ContentServer [port]
 * Port: first argument, else -Dcontentserver.port, else 8080. Data: -Dcontentserver.data, else
 * stubs/data. Tests: start(8080), addUser(name, password, subscriber), stop(). No user exists until
 * addUser; stop() forgets users, access tokens, push registrations and bookmark changes.
 * Data: issues.json (issues; pages = the section of each page; articles), structure.json, rss.json,
 * playlist.json, notifications.json, ads.json, bookmarks.json (by user name), images/ (placeholder
 * PNGs, sizes read from their headers), templates/, web/ (help, info, offline, privacy, signup, link,
 * kiosk card pages).
 *
 * An issue's date is today (Europe/Copenhagen) plus its "day" in issues.json. Dates are yyyy-MM-dd,
 * times "yyyy-MM-dd HH:mm"; date parameters also take today, yesterday, tomorrow. customer and folder
 * filters: empty matches all, a comma list matches any. Errors: JSON {error, error_message}, 4xx.
 *
 * Provisional (JSON): customer, folder, catalog_id, version, date, key (= date, the paging key),
 *   readable_date ("Tuesday 5 May"), title, free, page_count, image_url/_width/_height (the cover,
 *   page 1 preview), top_photo_url, front_pages [{page, section, image_url, image_width,
 *   image_height}] (each section's first page; [0] is the cover).
 * Article (JSON): id (int), ref ("<catalog_id>-<n>"), customer, catalog_id, page, priority,
 *   sections [name], headline, subtitle, content (HTML), published, large_images [{id, url,
 *   fallback_url (thumb.png), width, height}].
 *
 * GET /provisionals?customer&folder&key&bias&limit  {items: [Provisional]} newest first; key ""
 *   gives the newest `limit` (10); with a date key bias "older"/"newer" gives the issues before/after
 *   it, "" those around it (limit/2 newer, then up to limit).
 * /demo?customer  {items: [Provisional]} the customer's free issues.
 * /regions?name  structure.json (or structure_<name>.json): {title, editions: [{title, customer,
 *   folder, use_image, publish_date (newest issue + " 06:00"), image_url (its cover), editions}]}.
 * /structure.json?customer&version  {customer, folders: [{id, title, min_date, max_date, folders}]}
 *   the customer's editions with their oldest and newest issue dates.
 * /teasers?customer&catalog_id  {customer, catalog_id, version, items: [{customer, catalog_id,
 *   article_ref, version, priority, label, title, subtitle, body, page, published, image_url,
 *   image_width, image_height, thumbnail_url, crop_rect [left, top, right, bottom] (the article's
 *   "crop", if any)}]} one per article.
 * /authenticate?customer&catalog_id&user&password&client_id&device_id  the access check: free
 *   issues pass, paid ones for a user with a subscription: {customer, catalog_id, version, free,
 *   token}; refused (200): {error: not_logged_in | no_subscription ("No access!") | invalid_login,
 *   error_message}; unknown issue 404.
 * /issue?customer&catalog_id&token  Provisional + pages [{page, section, image_url (full, with the
 *   token), preview_url, width, height, size (bytes of the full page)}] + articles [Article]; paid
 *   issues need the token (403).
 * /page?customer&catalog_id&page&size=preview|full&token  the page PNG (full + paid: token).
 * /login?user&password&client_id&device_id  {valid, status: NONE | INVALID | VALID, message,
 *   subscriber}; NONE when both are empty.
 * /password/reset?user  text/plain message.
 * /bookmarks?user&password  {user, items: [{customer, catalog_id, article_ref, provisional,
 *   article}]} in the order added (401 for a wrong login); /bookmarks/add and /bookmarks/remove
 *   (+ customer&catalog_id&article_ref) change the list and answer the same.
 * /search?q&from&to&offset&customer&folder&datefilter  XML, 10 hits from offset, newest issue
 *   first; all words of q as whole words, any case, in headline, subtitle or content of articles
 *   of issues dated from..to (empty: open); datefilter is not used.
 *   <search query total offset count><hit article_ref page section headline><snippet/>
 *   <provisional>CDATA Provisional JSON</provisional></hit></search>
 * /rss  RSS 2.0, newest first: item guid, title, link (/rss/item?guid), description, category,
 *   pubDate (RFC 822), media:content url width height (items with an image).
 * /youtube/v3/playlistItems?part&playlistId&maxResults&key  YouTube Data API shape: {kind,
 *   pageInfo, items: [{kind, id, snippet: {publishedAt (yyyy-MM-dd'T'10:00:00.000Z), title,
 *   description, playlistId, position, thumbnails {default, medium, high: {url, width, height}},
 *   resourceId {kind, videoId}}}]}; 400 without key, 404 for another playlist.
 * /pull?device_id&last_id  the first message with a higher id {id, message}, or an empty body.
 * /push/register?token&device_id&titles  {registered: true, token, device_id, titles: [..]};
 *   /push/unregister?token  {registered: false, token, was_registered}.
 * /ads?customer  {customer, ads: [{id, position, file, url, link, width, height}]}.
 * /templates/manifest?customer&folder  {customer, folder, version (CRC32), files: [{name, url,
 *   size}]}; 404 for a customer/folder without issues.
 * /images/*, /templates/*, /web/*  the files; /rss/item?guid  the item as an HTML page.
 */
package com.velrotor.reader.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class ContentServer {
    private static final TimeZone CPH = TimeZone.getTimeZone("Europe/Copenhagen");
    private static final String JSON = "application/json; charset=utf-8";
    private static final int SEARCH_PAGE = 10;
    /** User name -> {password, subscriber}. */
    private static final Map<String, Object[]> users = new ConcurrentHashMap<>();
    /** Access token -> catalog id. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Push token -> registered titles. */
    private static final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private static Map<String, Object> bookmarks;
    private static HttpServer server;
    private static ExecutorService executor;
    private static int port;
    private static File dataDir;
    private static String base;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("contentserver.port", 8080));
        System.out.println("Content server at " + base + "/ serving " + dataDir.getAbsolutePath());
    }

    /** Starts the server on the port, reading stubs/data; does nothing when it already runs there. */
    public static synchronized void start(int onPort) throws IOException {
        if (server != null && port == onPort) {
            return;
        }
        if (server != null) {
            stop();
        }
        dataDir = new File(System.getProperty("contentserver.data", "stubs/data"));
        if (!new File(dataDir, "issues.json").isFile()) {
            throw new IOException("No content data in " + dataDir.getAbsolutePath());
        }
        port = onPort;
        base = "http://localhost:" + port;
        bookmarks = map(data("bookmarks.json"));
        executor = Executors.newCachedThreadPool();
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", ContentServer::serve);
        server.setExecutor(executor);
        server.start();
    }

    /** Stops the server and forgets users, tokens, push registrations and bookmark changes. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
        users.clear();
        tokens.clear();
        pushTokens.clear();
    }

    /** Test hook: the only way a user (and a subscriber) comes to exist. */
    public static void addUser(String name, String password, boolean subscriber) {
        users.put(name, new Object[]{password, subscriber});
    }

    /** Test hook: the push tokens registered so far, with their titles. */
    public static Map<String, String> pushTokens() {
        return Collections.unmodifiableMap(pushTokens);
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
        } catch (RuntimeException | IOException e) {
            reply = new Reply(500, "text/plain", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Reply route(String path, Map<String, String> q) throws IOException {
        switch (path) {
            case "/provisionals": return json(obj("items", provisionals(q)));
            case "/demo": return demo(q);
            case "/regions": return regions(q);
            case "/structure.json": return json(obj("customer", p(q, "customer"), "folders", folders(list(regionTree("").get("editions")), p(q, "customer"))));
            case "/teasers": return teasers(q);
            case "/authenticate": return authenticate(q);
            case "/issue": return content(q);
            case "/page": return page(q);
            case "/login": return login(q);
            case "/password/reset": return new Reply(200, "text/plain; charset=utf-8", users.containsKey(p(q, "user"))
                    ? "A link to reset the password of " + p(q, "user") + " has been sent." : "No user named " + p(q, "user") + ".");
            case "/bookmarks": case "/bookmarks/add": case "/bookmarks/remove": return bookmarks(path, q);
            case "/search": return search(q);
            case "/rss": return rss();
            case "/rss/item": return rssItem(p(q, "guid"));
            case "/youtube/v3/playlistItems": return playlist(q);
            case "/pull": return pull(q);
            case "/push/register": case "/push/unregister": return push(path, q);
            case "/ads": return ads(p(q, "customer"));
            case "/templates/manifest": return manifest(q);
            default: return file(path);
        }
    }

    // ---- issues ----

    private static List<Map<String, Object>> issues() throws IOException {
        return maps(data("issues.json"));
    }

    /** The issues of the customer(s) and folder(s), newest first. */
    private static List<Map<String, Object>> issues(String customer, String folder) throws IOException {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> issue : issues()) {
            if (in(customer, str(issue, "customer")) && in(folder, str(issue, "folder"))) {
                result.add(issue);
            }
        }
        result.sort((a, b) -> a.get("day").equals(b.get("day")) ? num(b, "catalog_id") - num(a, "catalog_id") : num(b, "day") - num(a, "day"));
        return result;
    }

    private static Map<String, Object> issue(String customer, String catalogId) throws IOException {
        for (Map<String, Object> issue : issues()) {
            if (in(customer, str(issue, "customer")) && str(issue, "catalog_id").equals(catalogId)) {
                return issue;
            }
        }
        return null;
    }

    private static Map<String, Object> issue(Map<String, String> q) throws IOException {
        return issue(p(q, "customer"), p(q, "catalog_id"));
    }

    private static boolean free(Map<String, Object> issue) {
        return Boolean.TRUE.equals(issue.get("free"));
    }

    private static String date(Map<String, Object> issue) {
        return day(num(issue, "day"));
    }

    private static List<Object> provisionals(Map<String, String> q) throws IOException {
        List<Map<String, Object>> all = issues(p(q, "customer"), p(q, "folder"));
        String key = resolve(p(q, "key"));
        String bias = p(q, "bias").toLowerCase(Locale.ROOT);
        int limit = number(p(q, "limit"), 10);
        int newer = 0;
        int notOlder = 0;
        for (Map<String, Object> issue : all) {
            newer += date(issue).compareTo(key) > 0 ? 1 : 0;
            notOlder += date(issue).compareTo(key) >= 0 ? 1 : 0;
        }
        int from;
        int to;
        if (key.isEmpty()) {
            from = 0;
            to = limit;
        } else if (bias.equals("older")) {
            from = notOlder;
            to = notOlder + limit;
        } else if (bias.equals("newer")) {
            from = newer - limit;
            to = newer;
        } else {
            from = newer - limit / 2;
            to = newer + limit;
        }
        List<Object> items = new ArrayList<>();
        from = Math.min(all.size(), Math.max(0, from));
        for (Map<String, Object> issue : all.subList(from, Math.max(from, Math.min(all.size(), to)))) {
            items.add(provisional(issue));
        }
        return items;
    }

    private static Map<String, Object> provisional(Map<String, Object> issue) {
        String customer = str(issue, "customer");
        String id = str(issue, "catalog_id");
        String date = date(issue);
        List<Object> pages = list(issue.get("pages"));
        int[] size = size("page.png");
        List<Object> fronts = new ArrayList<>();
        for (int page = 1; page <= pages.size(); page++) {
            if (page == 1 || !pages.get(page - 1).equals(pages.get(page - 2))) {
                fronts.add(obj("page", page, "section", pages.get(page - 1), "image_url", pageUrl(customer, id, page, "preview"),
                        "image_width", size[0], "image_height", size[1]));
            }
        }
        String topPhoto = null;
        for (Map<String, Object> article : maps(issue.get("articles"))) {
            if (topPhoto == null && article.containsKey("img")) {
                topPhoto = base + "/images/" + str(article, "img");
            }
        }
        return obj("customer", customer, "folder", str(issue, "folder"), "catalog_id", num(issue, "catalog_id"),
                "version", num(issue, "version"), "date", date, "key", date, "readable_date", readable(date),
                "title", str(issue, "title"), "free", free(issue), "page_count", pages.size(),
                "image_url", pageUrl(customer, id, 1, "preview"), "image_width", size[0], "image_height", size[1],
                "top_photo_url", topPhoto, "front_pages", fronts);
    }

    private static Map<String, Object> article(Map<String, Object> issue, int index) {
        Map<String, Object> article = maps(issue.get("articles")).get(index);
        String ref = str(issue, "catalog_id") + "-" + (index + 1);
        List<Object> images = new ArrayList<>();
        if (article.containsKey("img")) {
            int[] size = size(str(article, "img"));
            images.add(obj("id", ref + "-1", "url", base + "/images/" + str(article, "img"), "fallback_url", base + "/images/thumb.png",
                    "width", size[0], "height", size[1]));
        }
        StringBuilder html = new StringBuilder();
        for (String paragraph : str(article, "content").split("\n")) {
            html.append("<p>").append(escape(paragraph)).append("</p>");
        }
        return obj("id", num(issue, "catalog_id") * 100 + index + 1, "ref", ref, "customer", str(issue, "customer"),
                "catalog_id", num(issue, "catalog_id"), "page", num(article, "page"), "priority", index + 1,
                "sections", Collections.singletonList(section(issue, article)), "headline", str(article, "headline"),
                "subtitle", str(article, "subtitle"), "content", html.toString(), "published", date(issue) + " 06:00", "large_images", images);
    }

    private static Object section(Map<String, Object> issue, Map<String, Object> article) {
        return list(issue.get("pages")).get(num(article, "page") - 1);
    }

    /** The index of the article with this reference in the issue, or -1. */
    private static int articleIndex(Map<String, Object> issue, String ref) {
        String prefix = str(issue, "catalog_id") + "-";
        int n = ref.startsWith(prefix) ? number(ref.substring(prefix.length()), 0) : 0;
        return n >= 1 && n <= maps(issue.get("articles")).size() ? n - 1 : -1;
    }

    private static String pageUrl(String customer, String catalogId, int page, String size) {
        return base + "/page?customer=" + customer + "&catalog_id=" + catalogId + "&page=" + page + "&size=" + size;
    }

    private static Reply demo(Map<String, String> q) throws IOException {
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> issue : issues(p(q, "customer"), "")) {
            if (free(issue)) {
                items.add(provisional(issue));
            }
        }
        return json(obj("items", items));
    }

    private static Reply teasers(Map<String, String> q) throws IOException {
        Map<String, Object> issue = issue(q);
        if (issue == null) {
            return error(404, "not_found", "No such issue");
        }
        List<Object> items = new ArrayList<>();
        List<Map<String, Object>> articles = maps(issue.get("articles"));
        for (int i = 0; i < articles.size(); i++) {
            Map<String, Object> article = article(issue, i);
            List<Map<String, Object>> images = maps(article.get("large_images"));
            Map<String, Object> image = images.isEmpty() ? new HashMap<String, Object>() : images.get(0);
            items.add(obj("customer", article.get("customer"), "catalog_id", article.get("catalog_id"), "article_ref", article.get("ref"),
                    "version", num(issue, "version"), "priority", i + 1, "label", section(issue, articles.get(i)),
                    "title", article.get("headline"), "subtitle", article.get("subtitle"), "body", str(articles.get(i), "content").split("\n")[0],
                    "page", article.get("page"), "published", article.get("published"), "image_url", image.get("url"),
                    "image_width", image.get("width"), "image_height", image.get("height"), "thumbnail_url", image.get("url"),
                    "crop_rect", articles.get(i).get("crop")));
        }
        return json(obj("customer", str(issue, "customer"), "catalog_id", num(issue, "catalog_id"), "version", num(issue, "version"), "items", items));
    }

    // ---- structure ----

    private static Map<String, Object> regionTree(String name) throws IOException {
        return map(data(name.isEmpty() ? "structure.json" : "structure_" + name + ".json"));
    }

    private static Reply regions(Map<String, String> q) throws IOException {
        String name = p(q, "name");
        if (!name.matches("[A-Za-z0-9_]*") || !new File(dataDir, name.isEmpty() ? "structure.json" : "structure_" + name + ".json").isFile()) {
            return error(404, "not_found", "No structure " + name);
        }
        Map<String, Object> root = regionTree(name);
        addPublishDates(list(root.get("editions")));
        return json(root);
    }

    private static void addPublishDates(List<Object> editions) throws IOException {
        for (Map<String, Object> edition : maps(editions)) {
            List<Map<String, Object>> list = issues(str(edition, "customer"), str(edition, "folder"));
            if (!list.isEmpty()) {
                edition.put("publish_date", date(list.get(0)) + " 06:00");
                edition.put("image_url", pageUrl(str(edition, "customer"), str(list.get(0), "catalog_id"), 1, "preview"));
            }
            addPublishDates(list(edition.get("editions")));
        }
    }

    /** The customer's editions as folders with their issue date range; others only lend their children. */
    private static List<Object> folders(List<Object> editions, String customer) throws IOException {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> edition : maps(editions)) {
            List<Object> nested = folders(list(edition.get("editions")), customer);
            if (str(edition, "customer").equals(customer)) {
                List<Map<String, Object>> list = issues(customer, str(edition, "folder"));
                result.add(obj("id", str(edition, "folder"), "title", str(edition, "title"),
                        "min_date", list.isEmpty() ? null : date(list.get(list.size() - 1)),
                        "max_date", list.isEmpty() ? null : date(list.get(0)), "folders", nested.isEmpty() ? null : nested));
            } else {
                result.addAll(nested);
            }
        }
        return result;
    }

    // ---- access, users, bookmarks ----

    private static Object[] user(Map<String, String> q) {
        Object[] user = users.get(p(q, "user"));
        return user != null && user[0].equals(p(q, "password")) ? user : null;
    }

    private static Reply authenticate(Map<String, String> q) throws IOException {
        Map<String, Object> issue = issue(q);
        if (issue == null) {
            return error(404, "not_found", "No such issue");
        }
        boolean free = free(issue);
        if (!free) {
            Object[] user = user(q);
            if (user == null) {
                return p(q, "user").isEmpty() ? json(obj("error", "not_logged_in", "error_message", "No access!"))
                        : json(obj("error", "invalid_login", "error_message", "Wrong user name or password"));
            }
            if (!Boolean.TRUE.equals(user[1])) {
                return json(obj("error", "no_subscription", "error_message", "No access!"));
            }
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, str(issue, "catalog_id"));
        return json(obj("customer", str(issue, "customer"), "catalog_id", num(issue, "catalog_id"), "version", num(issue, "version"),
                "free", free, "token", token));
    }

    private static boolean allowed(Map<String, Object> issue, String token) {
        return free(issue) || str(issue, "catalog_id").equals(tokens.get(token));
    }

    private static Reply content(Map<String, String> q) throws IOException {
        Map<String, Object> issue = issue(q);
        if (issue == null) {
            return error(404, "not_found", "No such issue");
        }
        if (!allowed(issue, p(q, "token"))) {
            return error(403, "no_access", "No access!");
        }
        String customer = str(issue, "customer");
        String id = str(issue, "catalog_id");
        int[] size = size("page.png");
        List<Object> pages = new ArrayList<>();
        List<Object> sections = list(issue.get("pages"));
        for (int page = 1; page <= sections.size(); page++) {
            pages.add(obj("page", page, "section", sections.get(page - 1), "image_url", pageUrl(customer, id, page, "full") + "&token=" + p(q, "token"),
                    "preview_url", pageUrl(customer, id, page, "preview"), "width", size[0], "height", size[1], "size", new File(dataDir, "images/page.png").length()));
        }
        List<Object> articles = new ArrayList<>();
        for (int i = 0; i < maps(issue.get("articles")).size(); i++) {
            articles.add(article(issue, i));
        }
        Map<String, Object> result = provisional(issue);
        result.put("pages", pages);
        result.put("articles", articles);
        return json(result);
    }

    private static Reply page(Map<String, String> q) throws IOException {
        Map<String, Object> issue = issue(q);
        int page = number(p(q, "page"), 0);
        if (issue == null || page < 1 || page > list(issue.get("pages")).size()) {
            return error(404, "not_found", "No such page");
        }
        if (!p(q, "size").equals("preview") && !allowed(issue, p(q, "token"))) {
            return error(403, "no_access", "No access!");
        }
        return file("/images/page.png");
    }

    private static Reply login(Map<String, String> q) {
        if (p(q, "user").isEmpty() && p(q, "password").isEmpty()) {
            return json(obj("valid", false, "status", "NONE", "message", "Not logged in"));
        }
        Object[] user = user(q);
        if (user == null) {
            return json(obj("valid", false, "status", "INVALID", "message", "Wrong user name or password"));
        }
        return json(obj("valid", true, "status", "VALID", "message", "Logged in as " + p(q, "user"), "subscriber", user[1]));
    }

    private static synchronized Reply bookmarks(String path, Map<String, String> q) throws IOException {
        if (user(q) == null) {
            return error(401, "invalid_login", "Wrong user name or password");
        }
        List<Object> list = list(bookmarks.get(p(q, "user")));
        bookmarks.put(p(q, "user"), list);
        if (!path.equals("/bookmarks")) {
            Map<String, Object> issue = issue(q);
            if (issue == null || articleIndex(issue, p(q, "article_ref")) < 0) {
                return error(404, "not_found", "No such article");
            }
            list.removeIf(b -> str(map(b), "article_ref").equals(p(q, "article_ref")));
            if (path.endsWith("/add")) {
                list.add(obj("catalog_id", num(issue, "catalog_id"), "article_ref", p(q, "article_ref")));
            }
        }
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> bookmark : maps(list)) {
            Map<String, Object> issue = issue("", str(bookmark, "catalog_id"));
            items.add(obj("customer", str(issue, "customer"), "catalog_id", num(issue, "catalog_id"), "article_ref", str(bookmark, "article_ref"),
                    "provisional", provisional(issue), "article", article(issue, articleIndex(issue, str(bookmark, "article_ref")))));
        }
        return json(obj("user", p(q, "user"), "items", items));
    }

    // ---- search ----

    private static Reply search(Map<String, String> q) throws IOException {
        String query = p(q, "q").trim();
        String from = resolve(p(q, "from"));
        String to = resolve(p(q, "to"));
        List<Pattern> words = new ArrayList<>();
        for (String word : query.isEmpty() ? new String[0] : query.split("\\s+")) {
            words.add(Pattern.compile("\\b" + Pattern.quote(word) + "\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
        }
        List<String> hits = new ArrayList<>();
        for (Map<String, Object> issue : words.isEmpty() ? new ArrayList<Map<String, Object>>() : issues(p(q, "customer"), p(q, "folder"))) {
            String date = date(issue);
            if ((!from.isEmpty() && date.compareTo(from) < 0) || (!to.isEmpty() && date.compareTo(to) > 0)) {
                continue;
            }
            List<Map<String, Object>> articles = maps(issue.get("articles"));
            for (int i = 0; i < articles.size(); i++) {
                Map<String, Object> a = articles.get(i);
                String text = str(a, "headline") + "\n" + str(a, "subtitle") + "\n" + str(a, "content").replace('\n', ' ');
                boolean all = true;
                for (Pattern word : words) {
                    all &= word.matcher(text).find();
                }
                if (all) {
                    Matcher m = words.get(0).matcher(text);
                    m.find();
                    String snippet = text.substring(Math.max(0, m.start() - 60), Math.min(text.length(), m.end() + 60)).replace('\n', ' ').trim();
                    hits.add("<hit article_ref=\"" + issue.get("catalog_id") + "-" + (i + 1) + "\" page=\"" + num(a, "page")
                            + "\" section=\"" + escape(section(issue, a).toString()) + "\" headline=\"" + escape(str(a, "headline")) + "\">\n<snippet>"
                            + escape(snippet) + "</snippet>\n<provisional><![CDATA[" + toJson(provisional(issue)) + "]]></provisional>\n</hit>\n");
                }
            }
        }
        int offset = Math.max(0, number(p(q, "offset"), 0));
        List<String> page = hits.subList(Math.min(offset, hits.size()), Math.min(hits.size(), offset + SEARCH_PAGE));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<search query=\"").append(escape(query))
                .append("\" total=\"").append(hits.size()).append("\" offset=\"").append(offset).append("\" count=\"").append(page.size()).append("\">\n");
        for (String hit : page) {
            xml.append(hit);
        }
        return new Reply(200, "text/xml; charset=utf-8", xml.append("</search>\n").toString());
    }

    // ---- feeds, videos, notifications, push, ads, templates ----

    private static Reply rss() throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n<channel>\n<title>Reader news</title>\n<link>")
                .append(base).append("/rss</link>\n<description>News from the regions</description>\n");
        List<Map<String, Object>> items = maps(data("rss.json"));
        items.sort((a, b) -> (day(num(b, "day")) + str(b, "time")).compareTo(day(num(a, "day")) + str(a, "time")));
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        rfc822.setTimeZone(CPH);
        local.setTimeZone(CPH);
        for (Map<String, Object> item : items) {
            xml.append("<item>\n<guid isPermaLink=\"false\">").append(escape(str(item, "guid"))).append("</guid>\n<title>").append(escape(str(item, "title")))
                    .append("</title>\n<link>").append(base).append("/rss/item?guid=").append(escape(str(item, "guid"))).append("</link>\n<description>")
                    .append(escape(str(item, "description"))).append("</description>\n<category>").append(escape(str(item, "category")))
                    .append("</category>\n<pubDate>").append(rfc822.format(parse(local, day(num(item, "day")) + " " + str(item, "time")))).append("</pubDate>\n");
            if (item.containsKey("img")) {
                int[] size = size(str(item, "img"));
                xml.append("<media:content medium=\"image\" url=\"").append(base).append("/images/").append(str(item, "img"))
                        .append("\" width=\"").append(size[0]).append("\" height=\"").append(size[1]).append("\"/>\n");
            }
            xml.append("</item>\n");
        }
        return new Reply(200, "application/rss+xml; charset=utf-8", xml.append("</channel>\n</rss>\n").toString());
    }

    private static Reply rssItem(String guid) throws IOException {
        for (Map<String, Object> item : maps(data("rss.json"))) {
            if (str(item, "guid").equals(guid)) {
                String title = escape(str(item, "title"));
                return new Reply(200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title
                        + "</title></head>\n<body><h1>" + title + "</h1>\n<p>" + escape(str(item, "description")) + "</p></body></html>\n");
            }
        }
        return error(404, "not_found", "No such item");
    }

    private static Reply playlist(Map<String, String> q) throws IOException {
        Map<String, Object> playlist = map(data("playlist.json"));
        if (p(q, "key").isEmpty()) {
            return error(400, "keyInvalid", "The request is missing a valid API key.");
        }
        if (!str(playlist, "id").equals(p(q, "playlistId"))) {
            return error(404, "playlistNotFound", "No playlist " + p(q, "playlistId"));
        }
        List<Map<String, Object>> videos = maps(playlist.get("items"));
        // Here part is never read and maxResults is not capped, so every item carries a full
        // snippet and pageInfo never has nextPageToken. The YouTube Data API requires part,
        // returns only the parts named, accepts maxResults from 0 to 50 and returns nextPageToken
        // while more items remain.
        int max = number(p(q, "maxResults"), 5);
        int[] size = size("thumb.png");
        // One thumbnail serves all three sizes here, whereas the YouTube Data API gives default,
        // medium and high different dimensions.
        Map<String, Object> thumbnail = obj("url", base + "/images/thumb.png", "width", size[0], "height", size[1]);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < Math.min(max, videos.size()); i++) {
            Map<String, Object> video = videos.get(i);
            items.add(obj("kind", "youtube#playlistItem", "id", str(playlist, "id") + "." + i, "snippet", obj(
                    "publishedAt", day(-num(video, "days")) + "T10:00:00.000Z",
                    "title", str(video, "title"), "description", str(video, "description"), "playlistId", str(playlist, "id"), "position", i,
                    "thumbnails", obj("default", thumbnail, "medium", thumbnail, "high", thumbnail),
                    "resourceId", obj("kind", "youtube#video", "videoId", str(video, "video")))));
        }
        return json(obj("kind", "youtube#playlistItemListResponse", "pageInfo", obj("totalResults", videos.size(), "resultsPerPage", max), "items", items));
    }

    private static Reply pull(Map<String, String> q) throws IOException {
        if (p(q, "device_id").isEmpty()) {
            return error(400, "no_device", "device_id is missing");
        }
        for (Map<String, Object> message : maps(data("notifications.json"))) {
            if (num(message, "id") > number(p(q, "last_id"), 0)) {
                return json(message);
            }
        }
        return new Reply(200, JSON, new byte[0]);
    }

    private static Reply push(String path, Map<String, String> q) {
        String token = p(q, "token");
        if (token.isEmpty()) {
            return error(400, "no_token", "token is missing");
        }
        if (path.endsWith("/unregister")) {
            return json(obj("registered", false, "token", token, "was_registered", pushTokens.remove(token) != null));
        }
        pushTokens.put(token, p(q, "titles"));
        return json(obj("registered", true, "token", token, "device_id", p(q, "device_id"),
                "titles", p(q, "titles").isEmpty() ? new ArrayList<>() : Arrays.asList(p(q, "titles").split(","))));
    }

    private static Reply ads(String customer) throws IOException {
        List<Object> ads = new ArrayList<>();
        for (Map<String, Object> ad : maps(data("ads.json"))) {
            if (list(ad.get("customers")).contains(customer)) {
                int[] size = size(str(ad, "file"));
                ads.add(obj("id", str(ad, "id"), "position", str(ad, "position"), "file", str(ad, "file"), "url", base + "/images/" + str(ad, "file"),
                        "link", base + str(ad, "link"), "width", size[0], "height", size[1]));
            }
        }
        return json(obj("customer", customer, "ads", ads));
    }

    private static Reply manifest(Map<String, String> q) throws IOException {
        if (p(q, "customer").isEmpty() || issues(p(q, "customer"), p(q, "folder")).isEmpty()) {
            return error(404, "not_found", "No templates for " + p(q, "customer") + "/" + p(q, "folder"));
        }
        File[] files = new File(dataDir, "templates").listFiles();
        Arrays.sort(files);
        CRC32 crc = new CRC32();
        List<Object> list = new ArrayList<>();
        for (File f : files) {
            crc.update(Files.readAllBytes(f.toPath()));
            list.add(obj("name", f.getName(), "url", base + "/templates/" + f.getName(), "size", f.length()));
        }
        return json(obj("customer", p(q, "customer"), "folder", p(q, "folder"), "version", crc.getValue(), "files", list));
    }

    private static Reply file(String path) throws IOException {
        File f = new File(dataDir, path);
        if (path.contains("..") || !path.matches("/(images|templates|web)/.+") || !f.isFile()) {
            return error(404, "not_found", "Nothing at " + path);
        }
        String type = path.endsWith(".png") ? "image/png" : path.endsWith(".css") ? "text/css" : "text/html; charset=utf-8";
        return new Reply(200, type, Files.readAllBytes(f.toPath()));
    }

    // ---- helpers: data, dates, JSON ----

    private static Object data(String name) throws IOException {
        return new JsonParser(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8)).value();
    }

    /** Width and height from a PNG's header. */
    private static int[] size(String image) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(dataDir, "images/" + image)))) {
            in.skipBytes(16);
            return new int[]{in.readInt(), in.readInt()};
        } catch (IOException e) {
            return new int[]{0, 0};
        }
    }

    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance(CPH);
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(CPH);
        return format.format(calendar.getTime());
    }

    private static String resolve(String key) {
        return key.equals("today") ? day(0) : key.equals("yesterday") ? day(-1) : key.equals("tomorrow") ? day(1) : key;
    }

    private static String readable(String date) {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat out = new SimpleDateFormat("EEEE d MMMM", Locale.US);
        in.setTimeZone(CPH);
        out.setTimeZone(CPH);
        return out.format(parse(in, date));
    }

    private static Date parse(SimpleDateFormat format, String date) {
        try {
            return format.parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static boolean in(String filter, String value) {
        if (filter.isEmpty()) {
            return true;
        }
        for (String f : filter.split(",")) {
            if (f.trim().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static String p(Map<String, String> q, String key) {
        String value = q.get(key);
        return value == null ? "" : value;
    }

    private static int number(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String str(Map<String, Object> m, String key) {
        Object value = m.get(key);
        return value == null ? "" : value.toString();
    }

    private static int num(Map<String, Object> m, String key) {
        Object value = m.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o == null ? new ArrayList<>() : (List<Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Object o) {
        return (List<Map<String, Object>>) (List<?>) list(o);
    }

    /** A JSON object from key, value pairs; null values are left out when written. */
    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static Reply json(Object o) {
        return new Reply(200, JSON, toJson(o));
    }

    private static Reply error(int status, String code, String message) {
        return new Reply(status, JSON, toJson(obj("error", code, "error_message", message)));
    }

    private static String toJson(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    private static void write(StringBuilder b, Object o) {
        if (o instanceof Map) {
            String separator = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (e.getValue() != null) {
                    b.append(separator);
                    write(b, e.getKey().toString());
                    b.append(':');
                    write(b, e.getValue());
                    separator = ",";
                }
            }
            b.append(separator.equals("{") ? "{}" : "}");
        } else if (o instanceof List) {
            b.append('[');
            for (int i = 0; i < ((List<?>) o).size(); i++) {
                b.append(i > 0 ? "," : "");
                write(b, ((List<?>) o).get(i));
            }
            b.append(']');
        } else if (o instanceof String) {
            b.append('"');
            for (char c : ((String) o).toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            b.append('"');
        } else {
            b.append(o);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Reads the data files: objects, arrays, strings, numbers (Long or Double), true, false, null. */
    private static final class JsonParser {
        private final String s;
        private int i;

        JsonParser(String s) {
            this.s = s;
        }

        Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                if (close('}')) {
                    return m;
                }
                do {
                    space();
                    String key = string();
                    space();
                    i++;
                    m.put(key, value());
                    space();
                } while (s.charAt(i++) == ',');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                if (close(']')) {
                    return l;
                }
                do {
                    l.add(value());
                    space();
                } while (s.charAt(i++) == ',');
                return l;
            }
            if (c == '"') {
                return string();
            }
            int start = i;
            while (i < s.length() && ",]} \n\r\t".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String t = s.substring(start, i);
            return t.equals("true") ? Boolean.TRUE : t.equals("false") ? Boolean.FALSE : t.equals("null") ? null
                    : t.contains(".") ? (Object) Double.valueOf(t) : (Object) Long.valueOf(t);
        }

        /** Steps over the opening bracket; true (and over the closing one) when the container is empty. */
        private boolean close(char closing) {
            i++;
            space();
            if (s.charAt(i) == closing) {
                i++;
                return true;
            }
            return false;
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++;
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else if (c == 'n' || c == 't') {
                        c = c == 'n' ? '\n' : '\t';
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
