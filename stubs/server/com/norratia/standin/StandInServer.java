/*
 * Stand-in for the SDK's server (sdk.clipshare.example and data.clipshare.example, which cannot
 * be had), for tests and the start command: an in-memory replacement on 127.0.0.1.
 */
package com.norratia.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test stand-in for the SDK's server (sdk.clipshare.example and data.clipshare.example, which
 * cannot be had). Plain Java on com.sun.net.httpserver, started in-process on 127.0.0.1 and an
 * ephemeral port; both hosts are served on that one port. Its state lives in memory, seeded from
 * standin-data.json beside it, and every answer is computed from that state and the request.
 *
 * <p>SDK host answers are {"status":{"status_code","status_reason"},"response":...}: 200 OK;
 * 401 invalid credentials; 403 not signed in or not allowed; 400 invalid input (the reason says
 * why); 404 unknown id. These come with HTTP 200. A missing or wrong {@code signature} header
 * (HMAC-SHA256, keyed with the developer secret, of developer-key + user-token + device-token +
 * body without line breaks, lower-case hex) or an unknown {@code developer-key} is answered with
 * HTTP 401, an unknown path with HTTP 404. "user" marks the endpoints that need the
 * {@code user-token} of a signed-in user. Lists come in pages of 4; {@code ?page=} takes the
 * {@code next_page} token of the previous page (the offset of the next item), absent on the last
 * page.
 *
 * <pre>
 * Method  Path (SDK host, signed)                  user  Body                       Response
 * GET     /sdk/v1/feeds                                  -                          {feed_info_list:[{id,name,description}]}
 * GET     /sdk/v1/feeds/{feedId}[?page]                  -                          {video_list,next_page,total}  (trending, recent,
 *                                                                                   my_feed_game_feed, my_likes_game_feed: empty signed out,
 *                                                                                   seeded tag feeds)
 * GET     /sdk/v1/users/recommended[?page]               -                          {user_list,next_page,total}  (not self, not followed)
 * GET     /sdk/v1/users/{id}                             -                          UserModel
 * GET     /sdk/v1/users/{id}/followers[?page]            -                          {user_list,next_page,total}
 * GET     /sdk/v1/users/{id}/videos[?page]               -                          {video_list,next_page,total}  (newest first)
 * POST    /sdk/v1/users/{id}/follow                 user  -                          UserModel, updated
 * DELETE  /sdk/v1/users/{id}/follow                 user  -                          UserModel, updated
 * GET     /sdk/v1/videos/{id}                            -                          VideoModel  (private: owner only)
 * PUT     /sdk/v1/videos/{id}/views                      -                          -  (view_count + 1)
 * POST    /sdk/v1/videos/{id}/like                  user  -                          -
 * DELETE  /sdk/v1/videos/{id}/like                  user  -                          -
 * PUT     /sdk/v1/videos/{id}/public                user  -                          -  (owner only)
 * PUT     /sdk/v1/videos/{id}/private               user  -                          -  (owner only)
 * GET     /sdk/v1/videos/{id}/metadata/{key}             -                          {api_metadata_model:[{type,key,value}]}
 * GET     /sdk/v1/videos/{id}/comments[?page]            -                          {comment_list,next_page,total}  (newest first)
 * POST    /sdk/v1/videos/{id}/comments              user  {text}                     CommentModel
 * DELETE  /sdk/v1/comments/{id}                     user  -                          -  (own comments only)
 * POST    /sdk/v1/search/videos[?page]                   {text,cat,sort,facets,     {video_list,next_page,total,facets:[{type,size,key,
 *                                                         filters}]                  values:[{value,count}]}]}
 * GET     /sdk/v1/notifications[?page]              user  -                          {notification_list,next_page}  (newest first)
 * GET     /sdk/v1/notifications/getbadgecount       user  -                          {badge_count}  (notifications not yet seen)
 * POST    /sdk/v1/notifications/clearbadges         user  -                          -  (marks all seen)
 * GET     /sdk/v1/notifications/{id}[?page]         user  -                          {id,header_text,next_page,user_list:{...},video_list:{...}}
 * PUT     /sdk/v1/notifications/{id}/read           user  -                          -
 * POST    /sdk/v1/auth/token                             {username,password}        {user,auth_token,has_unclaimed_videos}  (401 if wrong)
 * POST    /sdk/v1/auth/token/validate                    {auth_token}               {user,auth_token,has_unclaimed_videos}  (401 if unknown)
 * POST    /sdk/v1/validate/{username|email|password}     {"field":value}            -  (400 with the reason when not usable)
 * POST    /sdk/v1/account/                               {username,email,password}  {user,auth_token,has_unclaimed_videos}
 * POST    /sdk/v1/account/changeemail               user  {email,code=password}      UserModel  (401 if the password is wrong)
 * GET     /sdk/v1/devices/config?board&device            -                          device configuration (snake_case keys of
 *                                                                                   DeviceInfoBuilderModel): exact, then board *, device *
 *
 * Method  Path (data host, unsigned)                     Body                       Answer
 * POST    /v1/analytics/                                 {guid,developer_key,...}   HTTP 200 {status}; stored (analyticsUploads)
 * POST    /v1/codecinfo/                                 {codec_info:[...]}         HTTP 200 {status}; stored (codecReports)
 * POST    /v1/videocodecinfo/                            {video_codec_info,video_id} HTTP 200 {status}; stored (codecReports)
 *
 * Method  Path (OAuth providers, see OAuthProvider; {p} = twitter for 1.0, youtube for 2.0)
 * POST    /oauth1/{p}/request_token     signed HMAC-SHA1 with oauth_callback -> oauth_token&oauth_token_secret
 * GET     /oauth1/{p}/authorize?oauth_token  HTML page; its links go to the callback with oauth_verifier / denied
 * POST    /oauth1/{p}/access_token      signed with the request token and oauth_verifier -> oauth_token&oauth_token_secret
 * GET     /oauth1/{p}/user              signed with the access token -> {username}
 * GET     /oauth2/{p}/authorize?response_type=code&client_id&redirect_uri[&scope]  HTML page; links to
 *                                       redirect_uri with code / error=access_denied
 * GET     /oauth2/{p}/token?client_id&client_secret&code&redirect_uri[&scope]
 *                                       -> access_token (form-encoded)
 * GET     /oauth2/{p}/user?access_token -> {username}
 *
 * GET     /pages/{name}                 a small HTML page (targets of the browser and web view notifications)
 * </pre>
 * Video urls are http://127.0.0.1:{port}/media/{id}.mp4; they are not served, since playback runs
 * on Robolectric's ShadowMediaPlayer, which is given media info per url and never fetches it.
 */
public final class StandInServer {
    private static final Gson GSON = new Gson();
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{3,20}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final Store store;
    private final OAuthProvider oauth;
    private final HttpServer http;
    private final ExecutorService executor;
    private final List<Route> routes = new ArrayList<>();

    private StandInServer(Store store) throws IOException {
        this.store = store;
        this.oauth = new OAuthProvider(store);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        addRoutes();
    }

    /** Loads the seed data from the class path and starts serving on 127.0.0.1 and a free port. */
    public static StandInServer start() {
        try (InputStream in = StandInServer.class.getResourceAsStream("standin-data.json")) {
            if (in == null) {
                throw new IllegalStateException("standin-data.json is not on the class path");
            }
            StandInServer server = new StandInServer(new Store(in));
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("The stand-in server did not start", e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:{port} */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Points the SDK's host setting (ServerHosts) at this server. */
    public void useForSdk() {
        System.setProperty("norratia.scheme", "http");
        System.setProperty("norratia.sdkHost", "127.0.0.1:" + port());
        System.setProperty("norratia.dataHost", "127.0.0.1:" + port());
    }

    // ---- read-only views of the state, for tests ----

    /** The analytics documents received, oldest first. */
    public List<JsonObject> analyticsUploads() {
        synchronized (store) {
            return copies(store.analyticsUploads);
        }
    }

    /** The codec reports received (codecinfo and videocodecinfo bodies), oldest first. */
    public List<JsonObject> codecReports() {
        synchronized (store) {
            return copies(store.codecReports);
        }
    }

    public int likeCount(String videoId) {
        synchronized (store) {
            return store.videos.get(videoId).likes.size();
        }
    }

    public int viewCount(String videoId) {
        synchronized (store) {
            return store.videos.get(videoId).views;
        }
    }

    public int commentCount(String videoId) {
        synchronized (store) {
            return store.commentCount(videoId);
        }
    }

    public boolean isVideoPrivate(String videoId) {
        synchronized (store) {
            return "private".equals(store.videos.get(videoId).privacy);
        }
    }

    public boolean isNotificationRead(String notificationId) {
        synchronized (store) {
            return store.notifications.get(notificationId).read;
        }
    }

    /** Whether the user named followerName follows the user named followeeName. */
    public boolean isFollowing(String followerName, String followeeName) {
        synchronized (store) {
            return store.follows(store.userByLogin(followerName).id, store.userByLogin(followeeName).id);
        }
    }

    private static List<JsonObject> copies(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) out.add(o.deepCopy());
        return out;
    }

    // ---- HTTP ----

    /** One parsed request. */
    static final class Req {
        final String method;
        final List<String> path = new ArrayList<>();
        final Map<String, String> query = new LinkedHashMap<>();
        final HttpExchange exchange;
        final byte[] body;
        final List<String> vars = new ArrayList<>();
        Store.User viewer;

        Req(HttpExchange ex) throws IOException {
            exchange = ex;
            method = ex.getRequestMethod();
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) path.add(decode(s.replace("+", "%2B")));
            }
            query.putAll(form(ex.getRequestURI().getRawQuery()));
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonObject json() {
            try {
                return JsonParser.parseString(text()).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Store.Bad(400, "The body is not a JSON object");
            }
        }

        String var(int i) {
            return vars.get(i);
        }
    }

    /** One answer: HTTP status, content type, body. */
    static final class Answer {
        final int code;
        final String type;
        final String body;

        Answer(int code, String type, String body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Answer json(int code, JsonElement body) {
            return new Answer(code, "application/json; charset=utf-8", GSON.toJson(body));
        }

        static Answer envelope(int httpCode, int statusCode, String reason, JsonElement response) {
            JsonObject status = new JsonObject();
            status.addProperty("status_code", statusCode);
            status.addProperty("status_reason", reason);
            JsonObject o = new JsonObject();
            o.add("status", status);
            o.add("response", response);
            return json(httpCode, o);
        }

        static Answer html(int code, String title, String bodyHtml) {
            return new Answer(code, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                    + escape(title) + "</title></head><body><h1>" + escape(title) + "</h1>" + bodyHtml + "</body></html>");
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        Answer a;
        try {
            Req r = new Req(ex);
            synchronized (store) {
                a = dispatch(r);
            }
        } catch (Exception e) {
            a = Answer.envelope(500, 500, "Stand-in error: " + e, null);
        }
        byte[] bytes = a.body.getBytes(StandardCharsets.UTF_8);
        // Only Content-Type is set on answers, so the 401 and 405 statuses go out without the
        // WWW-Authenticate and Allow headers that HTTP asks of them.
        ex.getResponseHeaders().set("Content-Type", a.type);
        ex.sendResponseHeaders(a.code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Answer dispatch(Req r) {
        List<String> p = r.path;
        if (p.size() >= 2 && p.get(0).equals("sdk") && p.get(1).equals("v1")) {
            return sdk(r, p.subList(2, p.size()));
        }
        if (p.size() == 2 && p.get(0).equals("v1") && r.method.equals("POST")) {
            return data(r, p.get(1));
        }
        if (p.size() == 3 && (p.get(0).equals("oauth1") || p.get(0).equals("oauth2"))) {
            return oauth.handle(r, p.get(0).equals("oauth2"), p.get(1), p.get(2));
        }
        if (p.size() == 2 && p.get(0).equals("pages") && r.method.equals("GET") && store.pages.containsKey(p.get(1))) {
            Store.Page page = store.pages.get(p.get(1));
            return Answer.html(200, page.title, "<p>" + escape(page.text) + "</p>");
        }
        return Answer.envelope(404, 404, "Not found", null);
    }

    // ---- data host ----

    private Answer data(Req r, String kind) {
        JsonObject body;
        try {
            body = r.json();
        } catch (Store.Bad e) {
            return Answer.envelope(400, 400, e.getMessage(), null);
        }
        switch (kind) {
            case "analytics":
                if (!body.has("developer_key") || body.get("developer_key").isJsonNull()
                        || !store.developers.containsKey(body.get("developer_key").getAsString())) {
                    return Answer.envelope(403, 403, "Unknown developer key", null);
                }
                store.analyticsUploads.add(body);
                break;
            case "codecinfo":
            case "videocodecinfo":
                store.codecReports.add(body);
                break;
            default:
                return Answer.envelope(404, 404, "Not found", null);
        }
        return Answer.envelope(200, 200, "OK", null);
    }

    // ---- SDK host ----

    private interface Handler {
        /** The payload of an OK answer (null for none); throws Store.Bad for an error status. */
        JsonElement handle(Req r);
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final boolean signedIn;
        final Handler handler;

        Route(String method, String path, boolean signedIn, Handler handler) {
            this.method = method;
            this.parts = path.split("/");
            this.signedIn = signedIn;
            this.handler = handler;
        }

        /** The path variables when the path matches, else null. */
        List<String> match(List<String> path) {
            if (path.size() != parts.length) return null;
            List<String> vars = new ArrayList<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("{}")) vars.add(path.get(i));
                else if (!parts[i].equals(path.get(i))) return null;
            }
            return vars;
        }
    }

    private void route(String method, String path, boolean signedIn, Handler handler) {
        routes.add(new Route(method, path, signedIn, handler));
    }

    private Answer sdk(Req r, List<String> path) {
        if (!signatureValid(r)) {
            return Answer.envelope(401, 401, "Missing or invalid request signature", null);
        }
        boolean pathKnown = false;
        for (Route route : routes) {
            List<String> vars = route.match(path);
            if (vars == null) continue;
            pathKnown = true;
            if (!route.method.equals(r.method)) continue;
            r.vars.addAll(vars);
            r.viewer = store.userByToken(r.header("user-token"));
            try {
                if (route.signedIn && r.viewer == null) {
                    throw new Store.Bad(403, "User not authorized");
                }
                return Answer.envelope(200, 200, "OK", route.handler.handle(r));
            } catch (Store.Bad e) {
                return Answer.envelope(200, e.code, e.getMessage(), null);
            }
        }
        return pathKnown ? Answer.envelope(405, 405, "Method not allowed", null) : Answer.envelope(404, 404, "Not found", null);
    }

    /**
     * Checks the signature the SDK's CommonUtils.signRequest adds. The SDK reads the body with the
     * platform charset, which is this JVM's too; UTF-8 is accepted as well.
     */
    private boolean signatureValid(Req r) {
        String key = r.header("developer-key");
        String signature = r.header("signature");
        Store.Developer dev = key == null ? null : store.developers.get(key);
        if (dev == null || signature == null) return false;
        String prefix = key + orEmpty(r.header("user-token")) + orEmpty(r.header("device-token"));
        for (Charset cs : new Charset[] {Charset.defaultCharset(), StandardCharsets.UTF_8}) {
            String body = new String(r.body, cs).replace("\r", "").replace("\n", "");
            if (hmacSha256Hex(dev.secret, prefix + body).equals(signature)) return true;
        }
        return false;
    }

    static String hmacSha256Hex(String secret, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void addRoutes() {
        // Literal paths come before the {} forms they would also match.
        route("GET", "feeds", false, r -> {
            JsonArray list = new JsonArray();
            for (Store.Feed f : store.feeds) {
                JsonObject o = new JsonObject();
                o.addProperty("id", f.id);
                o.addProperty("name", f.name);
                o.addProperty("description", f.description);
                list.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("feed_info_list", list);
            return o;
        });
        route("GET", "feeds/{}", false, r -> videoPage(r, store.feedVideos(r.var(0), r.viewer)));

        route("GET", "users/recommended", false, r -> {
            List<Store.User> list = new ArrayList<>();
            for (Store.User u : store.users.values()) {
                if (r.viewer == null || (!u.id.equals(r.viewer.id) && !store.follows(r.viewer.id, u.id))) list.add(u);
            }
            list.sort((a, b) -> {
                int c = Integer.compare(store.followers(b.id).size(), store.followers(a.id).size());
                return c != 0 ? c : a.username.compareToIgnoreCase(b.username);
            });
            return userPage(r, list);
        });
        route("GET", "users/{}", false, r -> store.userJson(store.user(r.var(0)), r.viewer));
        route("GET", "users/{}/followers", false, r -> userPage(r, store.followers(store.user(r.var(0)).id)));
        route("GET", "users/{}/videos", false, r -> {
            Store.User u = store.user(r.var(0));
            List<Store.Video> list = new ArrayList<>();
            for (Store.Video v : store.videos.values()) {
                if (v.owner.equals(u.id) && Store.visible(v, r.viewer)) list.add(v);
            }
            return videoPage(r, store.sort(list, "RECENT"));
        });
        route("POST", "users/{}/follow", true, r -> follow(r, true));
        route("DELETE", "users/{}/follow", true, r -> follow(r, false));

        route("GET", "videos/{}", false, r -> store.videoJson(store.visibleVideo(r.var(0), r.viewer), r.viewer, baseUrl()));
        route("PUT", "videos/{}/views", false, r -> {
            store.visibleVideo(r.var(0), r.viewer).views++;
            return null;
        });
        route("POST", "videos/{}/like", true, r -> {
            store.visibleVideo(r.var(0), r.viewer).likes.add(r.viewer.id);
            return null;
        });
        route("DELETE", "videos/{}/like", true, r -> {
            store.visibleVideo(r.var(0), r.viewer).likes.remove(r.viewer.id);
            return null;
        });
        route("PUT", "videos/{}/public", true, r -> setPrivacy(r, "public"));
        route("PUT", "videos/{}/private", true, r -> setPrivacy(r, "private"));
        route("GET", "videos/{}/metadata/{}", false, r -> {
            JsonArray list = new JsonArray();
            for (Store.Meta m : store.visibleVideo(r.var(0), r.viewer).metadata) {
                if (!m.key.equals(r.var(1))) continue;
                JsonObject o = new JsonObject();
                o.addProperty("type", m.type);
                o.addProperty("key", m.key);
                o.add("value", Store.typed(m.type, m.value));
                list.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("api_metadata_model", list);
            return o;
        });
        route("GET", "videos/{}/comments", false, r -> {
            Store.Video v = store.visibleVideo(r.var(0), r.viewer);
            List<Store.Comment> list = new ArrayList<>();
            for (Store.Comment c : store.comments.values()) if (c.video.equals(v.id)) list.add(c);
            list.sort((a, b) -> Long.compare(b.time, a.time));
            return Store.page(list, r.query.get("page"), "comment_list", c -> store.commentJson(c, r.viewer));
        });
        route("POST", "videos/{}/comments", true, r -> {
            Store.Video v = store.visibleVideo(r.var(0), r.viewer);
            String text = string(r.json(), "text").trim();
            if (text.isEmpty()) throw new Store.Bad(400, "A comment needs some text");
            if (text.length() > 500) throw new Store.Bad(400, "Comments are at most 500 characters");
            Store.Comment c = new Store.Comment();
            c.id = store.newId("c");
            c.video = v.id;
            c.user = r.viewer.id;
            c.text = text;
            c.time = System.currentTimeMillis();
            store.comments.put(c.id, c);
            return store.commentJson(c, r.viewer);
        });
        route("DELETE", "comments/{}", true, r -> {
            Store.Comment c = store.comments.get(r.var(0));
            if (c == null) throw new Store.Bad(404, "Comment not found");
            if (!c.user.equals(r.viewer.id)) throw new Store.Bad(403, "User not authorized");
            store.comments.remove(c.id);
            return null;
        });

        route("POST", "search/videos", false, this::search);

        route("GET", "notifications", true, r -> {
            JsonObject page = Store.page(myNotifications(r.viewer), r.query.get("page"), "notification_list",
                    n -> store.notificationJson(n, baseUrl()));
            page.remove("total");
            return page;
        });
        route("GET", "notifications/getbadgecount", true, r -> {
            int count = 0;
            for (Store.Notification n : myNotifications(r.viewer)) if (!n.seen) count++;
            JsonObject o = new JsonObject();
            o.addProperty("badge_count", count);
            return o;
        });
        route("POST", "notifications/clearbadges", true, r -> {
            for (Store.Notification n : myNotifications(r.viewer)) n.seen = true;
            return null;
        });
        route("GET", "notifications/{}", true, r -> {
            Store.Notification n = myNotification(r);
            List<Store.User> users = new ArrayList<>();
            for (String id : n.users) users.add(store.users.get(id));
            List<Store.Video> videos = new ArrayList<>();
            for (String id : n.videos) {
                Store.Video v = store.videos.get(id);
                if (Store.visible(v, r.viewer)) videos.add(v);
            }
            JsonObject userList = userPage(r, users);
            // The videos come all at once; only the users are paged.
            JsonArray all = new JsonArray();
            for (Store.Video v : videos) all.add(store.videoJson(v, r.viewer, baseUrl()));
            JsonObject videoList = new JsonObject();
            videoList.add("video_list", all);
            videoList.addProperty("total", videos.size());
            JsonObject o = new JsonObject();
            o.addProperty("id", n.id);
            o.addProperty("header_text", n.header_text);
            o.add("next_page", userList.get("next_page"));
            o.add("user_list", userList);
            o.add("video_list", videoList);
            return o;
        });
        route("PUT", "notifications/{}/read", true, r -> {
            myNotification(r).read = true;
            return null;
        });

        route("POST", "auth/token", false, r -> {
            JsonObject body = r.json();
            Store.User u = store.userByLogin(string(body, "username"));
            if (u == null || !u.password.equals(string(body, "password"))) {
                throw new Store.Bad(401, "Invalid username or password");
            }
            String token = Store.newToken("token-");
            u.tokens.add(token);
            return authToken(u, token);
        });
        route("POST", "auth/token/validate", false, r -> {
            String token = string(r.json(), "auth_token");
            Store.User u = store.userByToken(token);
            if (u == null) throw new Store.Bad(401, "Invalid or expired token");
            return authToken(u, token);
        });
        route("POST", "validate/username", false, r -> {
            checkUsername(string(r.json(), "username"));
            return null;
        });
        route("POST", "validate/email", false, r -> {
            checkEmail(string(r.json(), "email"), null);
            return null;
        });
        route("POST", "validate/password", false, r -> {
            checkPassword(string(r.json(), "password"));
            return null;
        });
        route("POST", "account", false, r -> {
            JsonObject body = r.json();
            String username = string(body, "username");
            String email = string(body, "email");
            String password = string(body, "password");
            checkUsername(username);
            checkEmail(email, null);
            checkPassword(password);
            Store.User u = new Store.User();
            u.id = store.newId("u");
            u.username = username;
            u.email = email;
            u.password = password;
            String[] colors = {"#e8543f", "#3fa7e8", "#7ac74f", "#8e5fd1", "#f2b134", "#2bb39a"};
            u.profile_color = colors[store.users.size() % colors.length];
            String token = Store.newToken("token-");
            u.tokens.add(token);
            store.users.put(u.id, u);
            return authToken(u, token);
        });
        route("POST", "account/changeemail", true, r -> {
            JsonObject body = r.json();
            if (!r.viewer.password.equals(string(body, "code"))) {
                throw new Store.Bad(401, "The password is not correct");
            }
            String email = string(body, "email");
            checkEmail(email, r.viewer);
            r.viewer.email = email;
            return store.userJson(r.viewer, r.viewer);
        });

        route("GET", "devices/config", false, r -> {
            String board = r.query.getOrDefault("board", "");
            String device = r.query.getOrDefault("device", "");
            String[][] tries = {{board, device}, {"*", device}, {board, "*"}, {"*", "*"}};
            for (String[] t : tries) {
                for (Store.DeviceConfigEntry e : store.deviceConfigs) {
                    if (e.board.equalsIgnoreCase(t[0]) && e.device.equalsIgnoreCase(t[1])) return e.config.deepCopy();
                }
            }
            throw new Store.Bad(404, "No configuration for this device");
        });
    }

    // ---- handler helpers ----

    private JsonObject videoPage(Req r, List<Store.Video> list) {
        return Store.page(list, r.query.get("page"), "video_list", v -> store.videoJson(v, r.viewer, baseUrl()));
    }

    private JsonObject userPage(Req r, List<Store.User> list) {
        return Store.page(list, r.query.get("page"), "user_list", u -> store.userJson(u, r.viewer));
    }

    private JsonElement follow(Req r, boolean follow) {
        Store.User target = store.user(r.var(0));
        if (target.id.equals(r.viewer.id)) throw new Store.Bad(400, "You cannot follow yourself");
        if (follow) {
            store.following.computeIfAbsent(r.viewer.id, k -> new LinkedHashSet<>()).add(target.id);
        } else if (store.following.containsKey(r.viewer.id)) {
            store.following.get(r.viewer.id).remove(target.id);
        }
        return store.userJson(target, r.viewer);
    }

    private JsonElement setPrivacy(Req r, String privacy) {
        Store.Video v = store.videos.get(r.var(0));
        if (v == null) throw new Store.Bad(404, "Video not found");
        if (!v.owner.equals(r.viewer.id)) throw new Store.Bad(403, "User not authorized");
        v.privacy = privacy;
        return null;
    }

    private List<Store.Notification> myNotifications(Store.User viewer) {
        List<Store.Notification> list = new ArrayList<>();
        for (Store.Notification n : store.notifications.values()) if (n.user.equals(viewer.id)) list.add(n);
        list.sort((a, b) -> Long.compare(b.time, a.time));
        return list;
    }

    private Store.Notification myNotification(Req r) {
        Store.Notification n = store.notifications.get(r.var(0));
        if (n == null || !n.user.equals(r.viewer.id)) throw new Store.Bad(404, "Notification not found");
        return n;
    }

    private JsonObject authToken(Store.User u, String token) {
        JsonObject o = new JsonObject();
        o.add("user", store.userJson(u, u));
        o.addProperty("auth_token", token);
        o.addProperty("has_unclaimed_videos", u.has_unclaimed_videos);
        return o;
    }

    private void checkUsername(String username) {
        if (username.isEmpty()) throw new Store.Bad(400, "Please enter a username");
        if (!USERNAME.matcher(username).matches()) {
            throw new Store.Bad(400, "Usernames have 3 to 20 letters, digits or underscores");
        }
        for (Store.User u : store.users.values()) {
            if (u.username.equalsIgnoreCase(username)) throw new Store.Bad(400, "That username is taken");
        }
    }

    private void checkEmail(String email, Store.User self) {
        if (email.isEmpty()) throw new Store.Bad(400, "Please enter an email address");
        if (!EMAIL.matcher(email).matches()) throw new Store.Bad(400, "That is not an email address");
        for (Store.User u : store.users.values()) {
            if (u != self && email.equalsIgnoreCase(u.email)) throw new Store.Bad(400, "That email address is already in use");
        }
    }

    private static void checkPassword(String password) {
        if (password.length() < 6) throw new Store.Bad(400, "Passwords have at least 6 characters");
        if (password.length() > 64) throw new Store.Bad(400, "Passwords have at most 64 characters");
    }

    /** A string member of a request body; "" when absent or null. */
    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    // ---- search ----

    private JsonElement search(Req r) {
        JsonObject body = r.json();
        List<Store.Video> base = body.has("cat") && !body.get("cat").isJsonNull()
                ? store.feedVideos(body.get("cat").getAsString(), r.viewer) : store.publicVideos();
        String[] words = Store.lower(string(body, "text")).trim().split("\\s+");
        JsonArray filters = body.has("filters") && body.get("filters").isJsonArray() ? body.getAsJsonArray("filters") : new JsonArray();
        List<Store.Video> hits = new ArrayList<>();
        for (Store.Video v : base) {
            if (textMatches(v, words) && filtersMatch(v, filters)) hits.add(v);
        }
        String sort = body.has("sort") && !body.get("sort").isJsonNull() ? body.get("sort").getAsString() : null;
        hits = store.sort(hits, sort);
        JsonObject page = videoPage(r, hits);
        JsonArray facets = new JsonArray();
        if (body.has("facets") && body.get("facets").isJsonArray()) {
            for (JsonElement f : body.getAsJsonArray("facets")) facets.add(facet(f.getAsJsonObject(), hits));
        }
        page.add("facets", facets);
        return page;
    }

    private boolean textMatches(Store.Video v, String[] words) {
        StringBuilder text = new StringBuilder();
        text.append(v.title).append(' ').append(v.description).append(' ').append(store.users.get(v.owner).username);
        for (Store.Meta m : v.metadata) if ("STRING".equals(m.type)) text.append(' ').append(m.value);
        String hay = Store.lower(text.toString());
        for (String w : words) if (!w.isEmpty() && !hay.contains(w)) return false;
        return true;
    }

    /** Every filter (the SDK sends EQ only) must equal some metadata value of its key. */
    private static boolean filtersMatch(Store.Video v, JsonArray filters) {
        for (JsonElement e : filters) {
            JsonObject f = e.getAsJsonObject();
            boolean any = false;
            for (Store.Meta m : v.metadata) {
                if (m.key.equals(string(f, "key")) && equal(m, f)) any = true;
            }
            if (!any) return false;
        }
        return true;
    }

    /** Whether the metadata value equals the filter's value, by the filter's type. */
    private static boolean equal(Store.Meta m, JsonObject f) {
        String type = f.has("type") ? f.get("type").getAsString() : "STRING";
        if (type.equals("STRING")) return m.value.equalsIgnoreCase(string(f, "value"));
        try {
            return Double.parseDouble(m.value) == f.get("value").getAsDouble();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A facet over all the hits: its values of that key and type, most frequent first. */
    private JsonObject facet(JsonObject f, List<Store.Video> hits) {
        String type = f.has("type") ? f.get("type").getAsString() : "STRING";
        String key = string(f, "key");
        int size = f.has("size") ? f.get("size").getAsInt() : 0;
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Store.Video v : hits) {
            for (Store.Meta m : v.metadata) if (m.key.equals(key) && m.type.equals(type)) counts.merge(m.value, 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
        entries.sort((a, b) -> {
            int c = Integer.compare(b.getValue(), a.getValue());
            return c != 0 ? c : a.getKey().compareTo(b.getKey());
        });
        JsonArray values = new JsonArray();
        for (Map.Entry<String, Integer> e : entries) {
            if (size > 0 && values.size() == size) break;
            JsonObject o = new JsonObject();
            o.add("value", Store.typed(type, e.getKey()));
            o.addProperty("count", e.getValue());
            values.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("size", size);
        o.addProperty("key", key);
        o.add("values", values);
        return o;
    }

    // ---- small helpers ----

    static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            String[] nv = pair.split("=", 2);
            out.put(decode(nv[0]), nv.length > 1 ? decode(nv[1]) : "");
        }
        return out;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
