/*
 * Stand-in for the SDK's server: the in-memory state of the server stand-in (StandInServer).
 */
package com.norratia.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Test stand-in for the SDK's server (which cannot be had): the in-memory state of
 * {@link StandInServer}, seeded from standin-data.json, with the lookups and the JSON forms of its
 * models. Callers hold the store's lock.
 */
final class Store {
    static final int PAGE_SIZE = 4;

    /** An application error: answered with HTTP 200 and this status in the envelope. */
    static final class Bad extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Bad(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    static final class Developer {
        String key, secret, app;
    }

    static final class User {
        String id, username, email, password, profile_color;
        List<String> tokens = new ArrayList<>();
        boolean has_unclaimed_videos;
    }

    static final class Meta {
        String key, type, value;
    }

    static final class Video {
        String id, owner, title, description, privacy;
        long upload_time;
        int views;
        Set<String> likes = new LinkedHashSet<>();
        List<Meta> metadata = new ArrayList<>();
    }

    static final class Comment {
        String id, video, user, text;
        long time;
    }

    static final class Follow {
        String follower, followee;
    }

    static final class Notification {
        String id, user, text, header_text, action_type, url;
        long time;
        boolean read, seen;
        List<String> videos = new ArrayList<>(), users = new ArrayList<>();
    }

    static final class Feed {
        String id, name, description, tag;
    }

    static final class DeviceConfigEntry {
        String board, device;
        JsonObject config;
    }

    static final class OAuthClient {
        String provider, version, key, secret, username;
    }

    static final class Page {
        String title, text;
    }

    /** The shape of standin-data.json. */
    static final class Data {
        List<Developer> developers;
        List<User> users;
        List<Video> videos;
        List<Comment> comments;
        List<Follow> follows;
        List<Notification> notifications;
        List<Feed> feeds;
        List<DeviceConfigEntry> device_configs;
        List<OAuthClient> oauth_clients;
        Map<String, Page> pages;
    }

    final Map<String, Developer> developers = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Video> videos = new LinkedHashMap<>();
    final Map<String, Comment> comments = new LinkedHashMap<>();
    /** follower id -> the ids of the users they follow */
    final Map<String, Set<String>> following = new LinkedHashMap<>();
    final Map<String, Notification> notifications = new LinkedHashMap<>();
    final List<Feed> feeds;
    final List<DeviceConfigEntry> deviceConfigs;
    final List<OAuthClient> oauthClients;
    final Map<String, Page> pages;
    final List<JsonObject> analyticsUploads = new ArrayList<>();
    final List<JsonObject> codecReports = new ArrayList<>();
    private int nextId = 100;

    Store(InputStream in) {
        Data d = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
        for (Developer x : d.developers) developers.put(x.key, x);
        for (User x : d.users) users.put(x.id, x);
        for (Video x : d.videos) videos.put(x.id, x);
        for (Comment x : d.comments) comments.put(x.id, x);
        for (Follow f : d.follows) following.computeIfAbsent(f.follower, k -> new LinkedHashSet<>()).add(f.followee);
        for (Notification x : d.notifications) notifications.put(x.id, x);
        feeds = d.feeds;
        deviceConfigs = d.device_configs;
        oauthClients = d.oauth_clients;
        pages = d.pages;
    }

    String newId(String prefix) {
        return prefix + (nextId++);
    }

    static String newToken(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }

    // ---- lookups ----

    User userByToken(String token) {
        if (token == null) return null;
        for (User u : users.values()) if (u.tokens.contains(token)) return u;
        return null;
    }

    /** The user with this username or email, ignoring case. */
    User userByLogin(String login) {
        if (login == null) return null;
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(login) || (u.email != null && u.email.equalsIgnoreCase(login))) return u;
        }
        return null;
    }

    User user(String id) {
        User u = users.get(id);
        if (u == null) throw new Bad(404, "User not found");
        return u;
    }

    /** A video the viewer may see: public, or private and their own. */
    Video visibleVideo(String id, User viewer) {
        Video v = videos.get(id);
        if (v == null || !visible(v, viewer)) throw new Bad(404, "Video not found");
        return v;
    }

    static boolean visible(Video v, User viewer) {
        return !"private".equals(v.privacy) || (viewer != null && viewer.id.equals(v.owner));
    }

    boolean follows(String follower, String followee) {
        Set<String> s = following.get(follower);
        return s != null && s.contains(followee);
    }

    List<User> followers(String id) {
        List<User> out = new ArrayList<>();
        for (User u : users.values()) if (follows(u.id, id)) out.add(u);
        return out;
    }

    int commentCount(String videoId) {
        int n = 0;
        for (Comment c : comments.values()) if (c.video.equals(videoId)) n++;
        return n;
    }

    List<Video> publicVideos() {
        List<Video> out = new ArrayList<>();
        for (Video v : videos.values()) if (!"private".equals(v.privacy)) out.add(v);
        return out;
    }

    /** The videos of a feed for this viewer; the per-user feeds are empty for a signed-out viewer. */
    List<Video> feedVideos(String feedId, User viewer) {
        Feed feed = null;
        for (Feed f : feeds) if (f.id.equals(feedId)) feed = f;
        if (feed == null) throw new Bad(404, "Feed not found");
        List<Video> out = new ArrayList<>();
        switch (feedId) {
            case "trending":
                return sort(publicVideos(), "TRENDING");
            case "recent":
                return sort(publicVideos(), "RECENT");
            case "my_feed_game_feed":
                if (viewer != null) {
                    for (Video v : publicVideos()) if (follows(viewer.id, v.owner)) out.add(v);
                }
                return sort(out, "RECENT");
            case "my_likes_game_feed":
                if (viewer != null) {
                    for (Video v : videos.values()) if (v.likes.contains(viewer.id) && visible(v, viewer)) out.add(v);
                }
                return sort(out, "RECENT");
            default:
                for (Video v : publicVideos()) {
                    if (feed.tag == null || metaValues(v, "tags").contains(feed.tag)) out.add(v);
                }
                return sort(out, "TRENDING");
        }
    }

    List<String> metaValues(Video v, String key) {
        List<String> out = new ArrayList<>();
        for (Meta m : v.metadata) if (m.key.equals(key)) out.add(m.value);
        return out;
    }

    /** Sorts by a NorratiaSortModel name; null sorts as TRENDING. Ties go to the newer video. */
    List<Video> sort(List<Video> list, String sort) {
        Comparator<Video> newest = Comparator.comparingLong((Video v) -> v.upload_time).reversed();
        Comparator<Video> order;
        switch (sort == null ? "TRENDING" : sort) {
            case "RECENT":
                order = newest;
                break;
            case "MOST_VIEWED":
                order = Comparator.comparingInt((Video v) -> v.views).reversed().thenComparing(newest);
                break;
            case "MOST_LIKED":
                order = Comparator.comparingInt((Video v) -> v.likes.size()).reversed().thenComparing(newest);
                break;
            case "TRENDING":
                // Likes weigh 3, comments 2 and views 1.
                order = Comparator.comparingInt((Video v) -> v.views + 3 * v.likes.size() + 2 * commentCount(v.id))
                        .reversed().thenComparing(newest);
                break;
            default:
                throw new Bad(400, "Unknown sort " + sort);
        }
        List<Video> out = new ArrayList<>(list);
        out.sort(order);
        return out;
    }

    // ---- JSON forms of the SDK's models ----

    JsonObject userJson(User u, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("username", u.username);
        o.addProperty("profile_color", u.profile_color);
        o.addProperty("followers_count", followers(u.id).size());
        o.addProperty("is_user_following", viewer != null && follows(viewer.id, u.id));
        return o;
    }

    JsonObject videoJson(Video v, User viewer, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("video_id", v.id);
        o.addProperty("title", v.title);
        o.addProperty("description", v.description);
        o.addProperty("mp4_video_url", base + "/media/" + v.id + ".mp4");
        o.addProperty("upload_time", v.upload_time);
        o.add("user", userJson(users.get(v.owner), viewer));
        o.addProperty("view_count", v.views);
        o.addProperty("comment_count", commentCount(v.id));
        o.addProperty("is_user_liking", viewer != null && v.likes.contains(viewer.id));
        return o;
    }

    JsonObject commentJson(Comment c, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("text", c.text);
        o.add("user", userJson(users.get(c.user), viewer));
        return o;
    }

    JsonObject notificationJson(Notification n, String base) {
        JsonObject action = new JsonObject();
        action.addProperty("action_type", n.action_type);
        action.addProperty("url", n.url == null ? null : n.url.replace("{base}", base));
        JsonObject o = new JsonObject();
        o.addProperty("id", n.id);
        o.addProperty("read", n.read);
        o.addProperty("text", n.text);
        o.add("action", action);
        return o;
    }

    /** A metadata value as a JSON value of its type. */
    static JsonPrimitive typed(String type, String value) {
        if ("INTEGER".equals(type)) return new JsonPrimitive(Integer.parseInt(value));
        if ("DOUBLE".equals(type)) return new JsonPrimitive(Double.parseDouble(value));
        return new JsonPrimitive(value);
    }

    /**
     * One page of a list: {name: [...], next_page, total}. The page token is the offset of the
     * page's first item; next_page is absent on the last page.
     */
    static <T> JsonObject page(List<T> all, String token, String name, Function<T, JsonElement> json) {
        int from = 0;
        if (token != null) {
            try {
                from = Integer.parseInt(token);
            } catch (NumberFormatException e) {
                from = -1;
            }
            if (from < 0 || from > all.size()) throw new Bad(400, "Invalid page token");
        }
        int to = Math.min(from + PAGE_SIZE, all.size());
        JsonArray items = new JsonArray();
        for (T t : all.subList(from, to)) items.add(json.apply(t));
        JsonObject o = new JsonObject();
        o.add(name, items);
        o.addProperty("next_page", to < all.size() ? String.valueOf(to) : null);
        o.addProperty("total", all.size());
        return o;
    }

    static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ENGLISH);
    }
}
