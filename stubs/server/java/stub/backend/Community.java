/*
 * Part of the backend STAND-IN (see BackendServer): the community. Users (profiles, follow with
 * requests for private profiles, mute), posts, comments and replies, likes, groups from the data file
 * (join, mute, group posts), search, and the notifications these actions leave for other users.
 * The data file's posts (a coach's, with a video) are there from the start, their authors beside the accounts.
 * Every v1.3/community/... endpoint of PositiveApi; lists are paged.
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stub.backend.BackendServer.ApiError;
import static stub.backend.BackendServer.Req;
import static stub.backend.BackendServer.arr;
import static stub.backend.BackendServer.badRequest;
import static stub.backend.BackendServer.bool;
import static stub.backend.BackendServer.byId;
import static stub.backend.BackendServer.forbidden;
import static stub.backend.BackendServer.notFound;
import static stub.backend.BackendServer.obj;
import static stub.backend.BackendServer.page;
import static stub.backend.BackendServer.str;

final class Community implements BackendServer.Handler {
    static final class Post {
        String id;
        long seq;
        long created;
        String authorId;
        String groupId;
        String text;
        JsonArray media;
        JsonObject video;
        final Set<String> likes = new HashSet<>();
        final List<Comment> comments = new ArrayList<>();
    }

    static final class Comment {
        String id;
        String postId;
        String parentId;
        String authorId;
        String text;
        long created;
        final Set<String> likes = new HashSet<>();
    }

    static final class Notification {
        String id;
        long seq;
        String userId;
        String type;
        String actorId;
        String postId;
        String text;
        long created;
        boolean seen;
    }

    private final BackendServer server;
    private long seq;
    private final Map<String, Post> posts = new LinkedHashMap<>();
    private final List<Notification> notifications = new ArrayList<>();
    /** User id → the users they follow / who asked to follow them / they muted; group id → members; user id → muted groups. */
    private final Map<String, Set<String>> following = new HashMap<>();
    private final Map<String, Set<String>> requests = new HashMap<>();
    private final Map<String, Set<String>> mutedUsers = new HashMap<>();
    private final Map<String, Set<String>> members = new HashMap<>();
    private final Map<String, Set<String>> mutedGroups = new HashMap<>();
    /** The authors of the data file's posts by id: profiles, not accounts (they don't sign in). */
    private final Map<String, Accounts.User> authors = new LinkedHashMap<>();

    Community(BackendServer server) {
        this.server = server;
        for (JsonElement e : arr(server.content, "posts")) {
            Accounts.User author = new Accounts.User();
            author.profile = obj(e.getAsJsonObject(), "author").deepCopy();
            author.id = str(author.profile, "user_id");
            author.chatName = str(author.profile, "chat_username");
            authors.put(author.id, author);
            create(author, str(e.getAsJsonObject(), "group_id"), e.getAsJsonObject());
        }
    }

    private static Set<String> set(Map<String, Set<String>> m, String key) {
        Set<String> s = m.get(key);
        if (s == null) m.put(key, s = new HashSet<>());
        return s;
    }

    @Override
    public Object handle(Req r) {
        Accounts.User me = r.user;
        String[] s = r.seg;
        // users
        if (r.is("GET", "community", "users", "followers")) return page(r, users(me, followersOf(me.id)));
        if (r.is("GET", "community", "users", "following")) return page(r, users(me, set(following, me.id)));
        if (r.is("GET", "community", "users", "followers", "pending")) return page(r, users(me, set(requests, me.id)));
        if (r.is("POST", "community", "users", "followers", "*")) {
            Accounts.User other = user(s[3]);
            if (!set(requests, me.id).remove(other.id)) throw notFound("follow request");
            set(following, other.id).add(me.id);
            leaveNotification(other.id, "follow_approved", me.id, null, null);
            return userJson(me, other);
        }
        if (r.is("POST", "community", "users", "following", "*")) {
            Accounts.User other = user(s[3]);
            if (other == me) throw badRequest("you can't follow yourself");
            if (!set(following, me.id).contains(other.id)) {
                if (Accounts.isPrivate(other)) {
                    if (set(requests, other.id).add(me.id)) leaveNotification(other.id, "follow_request", me.id, null, null);
                } else {
                    set(following, me.id).add(other.id);
                    leaveNotification(other.id, "follow", me.id, null, null);
                }
            }
            return userJson(me, other);
        }
        if (r.is("DELETE", "community", "users", "following", "*")) {
            Accounts.User other = user(s[3]);
            set(following, me.id).remove(other.id);
            set(requests, other.id).remove(me.id);
            return userJson(me, other);
        }
        if (r.is("POST", "community", "users", "muted", "*") || r.is("DELETE", "community", "users", "muted", "*")) {
            Accounts.User other = user(s[3]);
            if (r.method.equals("POST")) set(mutedUsers, me.id).add(other.id);
            else set(mutedUsers, me.id).remove(other.id);
            return userJson(me, other);
        }
        if (r.is("GET", "community", "users", "*")) return userJson(me, user(s[2]));
        if (r.is("GET", "community", "users", "*", "posts")) {
            Accounts.User other = user(s[2]);
            // A private profile that the user doesn't follow: its header (GET users/{id}) with no posts.
            List<JsonObject> out = new ArrayList<>();
            for (Post p : newest()) if (p.authorId.equals(other.id) && canSee(me, other)) out.add(postJson(me, p));
            return page(r, out);
        }
        // posts
        if (r.is("GET", "community", "posts", "new")) return page(r, feed(me, newest(), false));
        if (r.is("GET", "community", "posts", "following")) return page(r, feed(me, newest(), true));
        if (r.is("GET", "community", "posts", "trending")) {
            List<Post> l = newest();
            l.sort(Comparator.comparingInt((Post p) -> -(p.likes.size() + p.comments.size())));
            return page(r, feed(me, l, false));
        }
        if (r.is("POST", "community", "posts")) return postJson(me, create(me, null, r.obj()));
        if (r.is("POST", "community", "groups", "*", "posts")) {
            JsonObject group = group(s[2]);
            if (bool(group, "posting_disabled")) throw forbidden("posting is disabled in this group");
            if (!set(members, s[2]).contains(me.id)) throw forbidden("join the group to post in it");
            return postJson(me, create(me, s[2], r.obj()));
        }
        if (s.length >= 3 && s[1].equals("posts")) {
            Post p = posts.get(s[2]);
            if (p == null || !canSee(me, account(p.authorId))) throw notFound("post");
            if (r.is("GET", "community", "posts", "*")) return postJson(me, p);
            if (r.is("POST", "community", "posts", "*")) {
                if (!p.authorId.equals(me.id)) throw forbidden("only the author edits a post");
                JsonObject body = r.obj();
                if (body.has("text")) p.text = str(body, "text");
                if (body.has("media")) p.media = body.get("media").isJsonArray() ? body.getAsJsonArray("media") : null;
                return postJson(me, p);
            }
            if (r.is("DELETE", "community", "posts", "*")) {
                if (!p.authorId.equals(me.id)) throw forbidden("only the author deletes a post");
                posts.remove(p.id);
                return postJson(me, p);
            }
            if (r.is("POST", "community", "posts", "*", "likes")) {
                if (p.likes.add(me.id)) leaveNotification(p.authorId, "post_liked", me.id, p.id, p.text);
                return postJson(me, p);
            }
            if (r.is("DELETE", "community", "posts", "*", "likes")) {
                p.likes.remove(me.id);
                return postJson(me, p);
            }
            if (r.is("GET", "community", "posts", "*", "comments")) {
                List<JsonObject> out = new ArrayList<>();
                for (Comment c : p.comments) out.add(commentJson(me, p, c));
                return page(r, out);
            }
            if (r.is("POST", "community", "posts", "*", "comments")) {
                JsonObject body = r.obj();
                String text = str(body, "text");
                if (text == null || text.trim().isEmpty()) throw badRequest("a comment needs text");
                Comment parent = str(body, "parent_id") == null ? null : comment(p, str(body, "parent_id"));
                Comment c = new Comment();
                c.id = "c" + (++seq);
                c.postId = p.id;
                c.parentId = parent == null ? null : parent.id;
                c.authorId = me.id;
                c.text = text;
                c.created = System.currentTimeMillis();
                p.comments.add(c);
                leaveNotification(p.authorId, "post_commented", me.id, p.id, text);
                if (parent != null && !parent.authorId.equals(p.authorId)) leaveNotification(parent.authorId, "comment_replied", me.id, p.id, text);
                return commentJson(me, p, c);
            }
            if (s.length >= 5 && s[3].equals("comments")) {
                Comment c = comment(p, s[4]);
                if (r.is("DELETE", "community", "posts", "*", "comments", "*")) {
                    if (!c.authorId.equals(me.id) && !p.authorId.equals(me.id)) throw forbidden("only the author deletes a comment");
                    p.comments.remove(c);
                    return commentJson(me, p, c);
                }
                if (r.is("POST", "community", "posts", "*", "comments", "*", "likes")) {
                    if (c.likes.add(me.id)) leaveNotification(c.authorId, "comment_liked", me.id, p.id, c.text);
                    return commentJson(me, p, c);
                }
                if (r.is("DELETE", "community", "posts", "*", "comments", "*", "likes")) {
                    c.likes.remove(me.id);
                    return commentJson(me, p, c);
                }
            }
        }
        // groups
        if (r.is("GET", "community", "groups")) return page(r, groups(me, false));
        if (r.is("GET", "community", "groups", "following")) {
            JsonArray a = new JsonArray();
            for (JsonObject g : groups(me, true)) a.add(g);
            return a;
        }
        if (r.is("GET", "community", "groups", "*")) return groupJson(me, group(s[2]));
        if (r.is("GET", "community", "groups", "*", "posts")) {
            group(s[2]);
            List<JsonObject> out = new ArrayList<>();
            for (Post p : newest()) if (s[2].equals(p.groupId)) out.add(postJson(me, p));
            return page(r, out);
        }
        if (s.length == 4 && (s[2].equals("following") || s[2].equals("muted")) && s[1].equals("groups")) {
            JsonObject group = group(s[3]);
            boolean on = r.method.equals("POST");
            if (!on && !r.method.equals("DELETE")) throw notFound("endpoint");
            if (s[2].equals("following")) {
                if (on && bool(group, "locked") && !me.subscribed) throw new ApiError(403, "BR009", "subscription required");
                if (on) set(members, s[3]).add(me.id);
                else set(members, s[3]).remove(me.id);
            } else if (on) {
                set(mutedGroups, me.id).add(s[3]);
            } else {
                set(mutedGroups, me.id).remove(s[3]);
            }
            return groupJson(me, group);
        }
        // search and notifications
        if (r.is("GET", "community", "explore")) return page(r, explore(me, r.q("query")));
        if (r.is("GET", "community", "notifications")) {
            List<JsonObject> out = new ArrayList<>();
            for (int i = notifications.size() - 1; i >= 0; i--) {
                if (notifications.get(i).userId.equals(me.id)) out.add(notificationJson(notifications.get(i)));
            }
            return page(r, out);
        }
        if (r.is("GET", "community", "notifications", "seen") || r.is("POST", "community", "notifications", "seen")) {
            int unseen = 0;
            for (Notification n : notifications) {
                if (!n.userId.equals(me.id)) continue;
                if (r.method.equals("POST")) n.seen = true;
                if (!n.seen) unseen++;
            }
            JsonObject o = new JsonObject();
            o.addProperty("unseen_count", unseen);
            return o;
        }
        throw notFound("endpoint");
    }

    // region users

    private Accounts.User user(String id) {
        Accounts.User u = account(id);
        if (u == null) throw notFound("user");
        return u;
    }

    /** An account or an author of the data file's posts; null when there is none. */
    private Accounts.User account(String id) {
        Accounts.User u = server.accounts.byId.get(id);
        return u != null ? u : authors.get(id);
    }

    private List<Accounts.User> everyone() {
        List<Accounts.User> all = new ArrayList<>(server.accounts.byId.values());
        all.addAll(authors.values());
        return all;
    }

    private Set<String> followersOf(String id) {
        Set<String> out = new HashSet<>();
        for (Map.Entry<String, Set<String>> e : following.entrySet()) if (e.getValue().contains(id)) out.add(e.getKey());
        return out;
    }

    private boolean canSee(Accounts.User me, Accounts.User other) {
        return other == me || !Accounts.isPrivate(other) || set(following, me.id).contains(other.id);
    }

    private List<JsonObject> users(Accounts.User me, Set<String> ids) {
        List<JsonObject> out = new ArrayList<>();
        for (Accounts.User u : everyone()) if (ids.contains(u.id)) out.add(userJson(me, u));
        return out;
    }

    /** {id, user_id, username, full_name, display_name, name, avatar_url}. */
    private static JsonObject userRef(Accounts.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("user_id", u.id);
        o.addProperty("username", u.chatName);
        String full = ((str(u.profile, "first_name") == null ? "" : str(u.profile, "first_name")) + " "
                + (str(u.profile, "last_name") == null ? "" : str(u.profile, "last_name"))).trim();
        o.addProperty("full_name", full);
        o.addProperty("display_name", full.isEmpty() ? u.chatName : full);
        o.addProperty("name", full.isEmpty() ? u.chatName : full);
        o.addProperty("avatar_url", str(u.profile, "avatar"));
        return o;
    }

    private JsonObject userJson(Accounts.User me, Accounts.User u) {
        JsonObject o = userRef(u);
        JsonObject community = obj(u.profile, "community");
        o.addProperty("first_name", str(u.profile, "first_name"));
        o.addProperty("last_name", str(u.profile, "last_name"));
        o.addProperty("bio", str(community, "bio"));
        o.addProperty("web_site", str(community, "web_site"));
        o.addProperty("first_top_saboteur", str(u.profile, "first_top_saboteur"));
        o.addProperty("second_top_saboteur", str(u.profile, "second_top_saboteur"));
        o.addProperty("private", Accounts.isPrivate(u));
        o.addProperty("current_user", u == me);
        // Read as "followed" by the profile screen and as "following" by the connection lists; the same
        // holds for a sent follow request.
        o.addProperty("followed", set(following, me.id).contains(u.id));
        o.addProperty("following", set(following, me.id).contains(u.id));
        o.addProperty("follow_requested", set(requests, u.id).contains(me.id));
        o.addProperty("has_follow_request", set(requests, u.id).contains(me.id));
        o.addProperty("incoming_request", set(requests, me.id).contains(u.id));
        o.addProperty("notifications_muted", set(mutedUsers, me.id).contains(u.id));
        o.addProperty("can_create_post", u == me && bool(community, "profile_posting_available"));
        o.addProperty("count", followersOf(u.id).size());
        return o;
    }

    // endregion

    // region posts and comments

    private Post create(Accounts.User me, String groupId, JsonObject body) {
        Post p = new Post();
        p.text = str(body, "text");
        p.media = body.has("media") && body.get("media").isJsonArray() ? body.getAsJsonArray("media") : null;
        p.video = obj(body, "video");
        if ((p.text == null || p.text.trim().isEmpty()) && (p.media == null || p.media.size() == 0)) throw badRequest("a post needs text or media");
        p.seq = ++seq;
        p.id = "post" + p.seq;
        p.created = System.currentTimeMillis();
        p.authorId = me.id;
        p.groupId = groupId;
        posts.put(p.id, p);
        return p;
    }

    private List<Post> newest() {
        List<Post> l = new ArrayList<>(posts.values());
        l.sort(Comparator.comparingLong((Post p) -> -p.seq));
        return l;
    }

    /** The posts this user may see, less muted users and groups; with onlyFollowed, only their own, followed users' and joined groups' posts. */
    private List<JsonObject> feed(Accounts.User me, List<Post> sorted, boolean onlyFollowed) {
        List<JsonObject> out = new ArrayList<>();
        for (Post p : sorted) {
            Accounts.User author = account(p.authorId);
            if (!canSee(me, author) || set(mutedUsers, me.id).contains(p.authorId)
                    || (p.groupId != null && set(mutedGroups, me.id).contains(p.groupId))) continue;
            if (onlyFollowed && author != me && !set(following, me.id).contains(p.authorId)
                    && (p.groupId == null || !set(members, p.groupId).contains(me.id))) continue;
            out.add(postJson(me, p));
        }
        return out;
    }

    private static Comment comment(Post p, String id) {
        for (Comment c : p.comments) if (c.id.equals(id)) return c;
        throw notFound("comment");
    }

    private JsonObject postJson(Accounts.User me, Post p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("text", p.text);
        if (p.media != null) o.add("media", p.media.deepCopy());
        if (p.video != null) o.add("video", p.video.deepCopy());
        o.addProperty("created_at", p.created);
        o.add("author", userRef(account(p.authorId)));
        if (p.groupId != null) {
            JsonObject g = new JsonObject();
            g.addProperty("id", p.groupId);
            g.addProperty("title", str(group(p.groupId), "title"));
            g.addProperty("name", str(group(p.groupId), "title"));
            o.add("group", g);
        }
        o.addProperty("likes_count", p.likes.size());
        o.addProperty("comments_count", p.comments.size());
        o.addProperty("liked", p.likes.contains(me.id));
        o.addProperty("can_edit", p.authorId.equals(me.id));
        o.addProperty("can_delete", p.authorId.equals(me.id));
        JsonArray latest = new JsonArray();
        for (int i = Math.max(0, p.comments.size() - 2); i < p.comments.size(); i++) latest.add(commentJson(me, p, p.comments.get(i)));
        o.add("comments", latest);
        return o;
    }

    private JsonObject commentJson(Accounts.User me, Post p, Comment c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("post_id", c.postId);
        o.addProperty("parent_id", c.parentId);
        o.addProperty("text", c.text);
        o.addProperty("created_at", c.created);
        o.add("author", userRef(account(c.authorId)));
        if (c.parentId != null) {
            for (Comment parent : p.comments) {
                if (parent.id.equals(c.parentId)) o.add("reply_to", userRef(account(parent.authorId)));
            }
        }
        o.addProperty("likes_count", c.likes.size());
        o.addProperty("liked", c.likes.contains(me.id));
        o.addProperty("can_delete", c.authorId.equals(me.id) || p.authorId.equals(me.id));
        return o;
    }

    // endregion

    // region groups, search, notifications

    private JsonObject group(String id) {
        JsonObject g = byId(server.content.getAsJsonArray("groups"), id);
        if (g == null) throw notFound("group");
        return g;
    }

    private List<JsonObject> groups(Accounts.User me, boolean joinedOnly) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement g : server.content.getAsJsonArray("groups")) {
            if (!joinedOnly || set(members, str(g.getAsJsonObject(), "id")).contains(me.id)) out.add(groupJson(me, g.getAsJsonObject()));
        }
        return out;
    }

    /** The data file's group with {name (its title, as the group refs of posts), member, muted, participants_count, count, posts_and_comments_count}. */
    private JsonObject groupJson(Accounts.User me, JsonObject group) {
        JsonObject o = group.deepCopy();
        String id = str(group, "id");
        o.addProperty("name", str(group, "title"));
        o.addProperty("member", set(members, id).contains(me.id));
        o.addProperty("muted", set(mutedGroups, me.id).contains(id));
        o.addProperty("participants_count", set(members, id).size());
        o.addProperty("count", set(members, id).size());
        int count = 0;
        for (Post p : posts.values()) if (id.equals(p.groupId)) count += 1 + p.comments.size();
        o.addProperty("posts_and_comments_count", count);
        return o;
    }

    /** Users whose name and groups whose title hold the query, each with its title, type ("user" or "community_group") and count. */
    private List<JsonObject> explore(Accounts.User me, String query) {
        if (query == null || query.trim().isEmpty()) throw badRequest("query is required");
        String q = query.trim().toLowerCase();
        List<JsonObject> out = new ArrayList<>();
        for (Accounts.User u : everyone()) {
            JsonObject ref = userRef(u);
            if ((str(ref, "username") + " " + str(ref, "full_name")).toLowerCase().contains(q)) {
                JsonObject o = userJson(me, u);
                o.addProperty("title", str(o, "name"));
                o.addProperty("type", "user");
                out.add(o);
            }
        }
        for (JsonObject g : groups(me, false)) {
            if (String.valueOf(str(g, "title")).toLowerCase().contains(q)) {
                g.addProperty("type", "community_group");
                out.add(g);
            }
        }
        return out;
    }

    private void leaveNotification(String userId, String type, String actorId, String postId, String text) {
        if (userId.equals(actorId) || set(mutedUsers, userId).contains(actorId)) return;
        Notification n = new Notification();
        n.seq = ++seq;
        n.id = "n" + n.seq;
        n.userId = userId;
        n.type = type;
        n.actorId = actorId;
        n.postId = postId;
        n.text = text;
        n.created = System.currentTimeMillis();
        notifications.add(n);
    }

    /** {id, type, text, created_at, payload: {author, post_id}}. */
    private JsonObject notificationJson(Notification n) {
        JsonObject o = new JsonObject();
        o.addProperty("id", n.id);
        o.addProperty("type", n.type);
        o.addProperty("text", n.text);
        o.addProperty("created_at", n.created);
        JsonObject payload = new JsonObject();
        payload.add("author", userRef(account(n.actorId)));
        payload.addProperty("post_id", n.postId);
        o.add("payload", payload);
        return o;
    }

    // endregion
}
