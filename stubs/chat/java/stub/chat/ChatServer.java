/*
 * Stand-in for the app's chat server, which can't be had. A small socket.io 2.x server (Engine.IO 3,
 * engine.io path "/chat", done by netty-socketio) on 127.0.0.1 that serves the events
 * community/ChatService.kt emits and listens for. It keeps direct conversations and their messages
 * in memory and checks access tokens against the backend stand-in's users: start(port, token to
 * user id, user profiles) joins the two. Every ack is (Boolean success, JSON object); a failure's
 * object is {code, message}. Stop it with stop().
 */
package stub.chat;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatServer {

    private static final int PAGE_SIZE = 20;
    private static final Pattern MENTION = Pattern.compile("@(\\S+)");

    /** Access token to user id; null when the token is unknown or expired. */
    private Function<String, String> userIdOfToken;
    /** Every user's profile (user_id, chat_username, first_name, last_name, avatar). */
    private Supplier<? extends Collection<JsonObject>> profiles;
    private final SocketIOServer server;
    /** Authenticated clients: session id to user id. */
    private final Map<UUID, String> sessions = new HashMap<>();
    private final List<Conversation> conversations = new ArrayList<>();

    /** A direct conversation between two users. */
    private static final class Conversation {
        final String id = UUID.randomUUID().toString();
        final List<String> members;
        /** Oldest first, replies among them; a message's index orders the read marks. */
        final List<Map<String, Object>> messages = new ArrayList<>();
        /** User id to the index of the last message that user has read. */
        final Map<String, Integer> readUpTo = new HashMap<>();

        Conversation(String... members) {
            this.members = Arrays.asList(members);
        }
    }

    /** A request that is refused: acked as (false, {code, message}). */
    private static final class Refusal extends Exception {
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private interface Handler {
        Object handle(SocketIOClient client, String userId, List<Object> args) throws Refusal;
    }

    private static ChatServer current;
    private final int port;

    /**
     * Starts the server on 127.0.0.1 (port 0 picks a free one), with tokens and users from the
     * backend stand-in; returns the port. Called again with the same port, the running server
     * forgets its conversations and drops its clients instead.
     */
    public static synchronized int start(int port, Function<String, String> userIdOfToken,
                                         Supplier<? extends Collection<JsonObject>> profiles) throws IOException {
        if (current == null || current.port != port) {
            stop();
            if (port == 0) {
                try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                    port = free.getLocalPort();
                }
            }
            current = new ChatServer(port);
            current.server.start();
        }
        current.reset(userIdOfToken, profiles);
        return port;
    }

    /** Alone: the backend stand-in on args[0] (8080), then this server joined to it on args[1] (8081). */
    public static void main(String[] args) throws IOException {
        int api = stub.backend.BackendServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        int port = start(args.length > 1 ? Integer.parseInt(args[1]) : 8081,
                stub.backend.BackendServer::userIdOf, stub.backend.BackendServer::profiles);
        System.out.println("Backend stand-in on http://127.0.0.1:" + api + ", chat stand-in on http://127.0.0.1:" + port);
    }

    public static synchronized void stop() {
        if (current != null) {
            current.server.stop();
            current = null;
        }
    }

    private synchronized void reset(Function<String, String> userIdOfToken,
                                    Supplier<? extends Collection<JsonObject>> profiles) {
        this.userIdOfToken = userIdOfToken;
        this.profiles = profiles;
        sessions.clear();
        conversations.clear();
        for (SocketIOClient client : server.getAllClients()) {
            client.disconnect();
        }
    }

    private ChatServer(int port) {
        this.port = port;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setContext("/chat");
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);

        server.addEventListener("authenticate", Object.class, (client, token, ack) -> {
            synchronized (this) {
                String userId = token instanceof String ? userIdOfToken.apply((String) token) : null;
                if (userId == null) {
                    ack.sendAckData(false, error("FB003", "The access token is unknown or expired"));
                    return;
                }
                boolean wasOnline = isOnline(userId);
                sessions.put(client.getSessionId(), userId);
                ack.sendAckData(true, new LinkedHashMap<String, Object>());
                if (!wasOnline) {
                    broadcast(client, "user online", userId);
                }
            }
        });
        server.addDisconnectListener(client -> {
            synchronized (this) {
                String userId = sessions.remove(client.getSessionId());
                if (userId != null && !isOnline(userId)) {
                    broadcast(client, "user offline", userId);
                }
            }
        });
        on("get conversations", (client, me, args) -> {
            List<Object> data = new ArrayList<>();
            List<Conversation> mine = new ArrayList<>();
            for (Conversation c : conversations) {
                if (c.members.contains(me)) {
                    mine.add(c);
                }
            }
            mine.sort((a, b) -> Long.compare(lastActivity(b), lastActivity(a)));
            for (Conversation c : mine) {
                data.add(conversationJson(c, me));
            }
            return Collections.singletonMap("data", data);
        });
        on("get conversation", (client, me, args) -> conversationJson(conversation(me, arg(args, "id")), me));
        on("new conversation", (client, me, args) -> {
            Object other = arg(args, "user");
            if (other == null || other.equals(me) || profile(other) == null) {
                throw new Refusal("not_found", "No such user");
            }
            for (Conversation c : conversations) {
                if (c.members.contains(me) && c.members.contains(other)) {
                    return conversationJson(c, me);
                }
            }
            Conversation c = new Conversation(me, (String) other);
            conversations.add(c);
            sendTo(c, client, "new conversation", userId -> conversationJson(c, userId));
            return conversationJson(c, me);
        });
        on("get messages", (client, me, args) -> {
            Conversation c = conversation(me, arg(args, "conversation"));
            Object parentId = arg(args, "message");
            List<Object> data = new ArrayList<>();
            for (int i = c.messages.size() - 1; i >= 0; i--) {
                Map<String, Object> m = c.messages.get(i);
                if (parentId == null ? m.get("parent_id") == null : parentId.equals(m.get("parent_id"))) {
                    data.add(messageJson(c, m, me));
                }
            }
            return page(data, arg(args, "page"));
        });
        on("get message", (client, me, args) -> {
            Conversation c = conversation(me, arg(args, "conversation"));
            return messageJson(c, message(c, arg(args, "id")), me);
        });
        on("get participants", (client, me, args) -> {
            Object conversationId = arg(args, "conversation");
            List<String> members = conversationId == null ? null : conversation(me, conversationId).members;
            Object query = arg(args, "query");
            List<Object> data = new ArrayList<>();
            for (JsonObject p : profiles.get()) {
                String id = str(p, "user_id");
                if (id.equals(me) || members != null && !members.contains(id)) {
                    continue;
                }
                if (query == null || contains(str(p, "chat_username"), query) || contains(displayName(p), query)) {
                    data.add(userJson(p, me));
                }
            }
            return page(data, arg(args, "page"));
        });
        on("new message", (client, me, args) -> {
            Conversation c = conversation(me, arg(args, "channel_id"));
            Object text = arg(args, "text");
            if (!(text instanceof String) || ((String) text).trim().isEmpty()) {
                throw new Refusal("bad_request", "A message needs a text");
            }
            Object parentId = arg(args, "parent_id");
            Map<String, Object> parent = parentId == null ? null : message(c, parentId);
            Object id = arg(args, "id");
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id instanceof String && !hasMessage(id) ? id : UUID.randomUUID().toString());
            m.put("chat_id", c.id);
            m.put("channel_id", c.id);
            m.put("parent_id", parentId);
            m.put("sender_id", me);
            m.put("user_id", me);
            m.put("text", text);
            m.put("anonymous", Boolean.TRUE.equals(arg(args, "anonymous")));
            m.put("timestamp", System.currentTimeMillis());
            m.put("reply_count", 0);
            m.put("mentions", mentions(c, (String) text));
            c.messages.add(m);
            if (parent != null) {
                parent.put("reply_count", (Integer) parent.get("reply_count") + 1);
            }
            sendTo(c, client, "new message", userId -> messageJson(c, m, userId));
            return messageJson(c, m, me);
        });
        // (chat id, message id): that message and every earlier one count as read by the user.
        on("message read", (client, me, args) -> {
            Conversation c = conversation(me, args.isEmpty() ? null : args.get(0));
            int index = c.messages.indexOf(message(c, args.size() < 2 ? null : args.get(1)));
            c.readUpTo.put(me, Math.max(index, c.readUpTo.getOrDefault(me, -1)));
            return new LinkedHashMap<String, Object>();
        }, Object.class, Object.class);
    }

    /** Answers an event from an authenticated client with ack(true, result) or ack(false, error). */
    private void on(String event, Handler handler, Class<?>... argTypes) {
        server.addMultiTypeEventListener(event, (client, args, ack) -> {
            synchronized (this) {
                String me = sessions.get(client.getSessionId());
                try {
                    if (me == null) {
                        throw new Refusal("not_authenticated", "Authenticate first");
                    }
                    ack.sendAckData(true, handler.handle(client, me, args.getArgs()));
                } catch (Refusal refusal) {
                    ack.sendAckData(false, error(refusal.code, refusal.getMessage()));
                }
            }
        }, argTypes.length == 0 ? new Class<?>[] {Object.class} : argTypes);
    }

    /** A field of the event's JSON object argument. */
    private static Object arg(List<Object> args, String key) {
        return !args.isEmpty() && args.get(0) instanceof Map ? ((Map<?, ?>) args.get(0)).get(key) : null;
    }

    private static Map<String, Object> error(String code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        return error;
    }

    /** One page (1-based, PAGE_SIZE items) of data, as {data, paging: {next_page, total}}. */
    private static Map<String, Object> page(List<Object> all, Object page) throws Refusal {
        int number;
        try {
            number = page == null ? 1 : Integer.parseInt(String.valueOf(page));
        } catch (NumberFormatException e) {
            throw new Refusal("bad_request", "No such page");
        }
        int from = Math.min(Math.max(number - 1, 0) * PAGE_SIZE, all.size());
        int to = Math.min(from + PAGE_SIZE, all.size());
        Map<String, Object> paging = new LinkedHashMap<>();
        if (to < all.size()) {
            paging.put("next_page", String.valueOf(number + 1));
        }
        paging.put("total", all.size());
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("data", new ArrayList<>(all.subList(from, to)));
        reply.put("paging", paging);
        return reply;
    }

    private Conversation conversation(String me, Object id) throws Refusal {
        for (Conversation c : conversations) {
            if (c.id.equals(id) && c.members.contains(me)) {
                return c;
            }
        }
        throw new Refusal("not_found", "No such conversation");
    }

    private static Map<String, Object> message(Conversation c, Object id) throws Refusal {
        for (Map<String, Object> m : c.messages) {
            if (m.get("id").equals(id)) {
                return m;
            }
        }
        throw new Refusal("not_found", "No such message");
    }

    private boolean hasMessage(Object id) {
        for (Conversation c : conversations) {
            for (Map<String, Object> m : c.messages) {
                if (m.get("id").equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static long lastActivity(Conversation c) {
        return c.messages.isEmpty() ? 0 : (Long) c.messages.get(c.messages.size() - 1).get("timestamp");
    }

    private JsonObject profile(Object userId) {
        for (JsonObject p : profiles.get()) {
            if (str(p, "user_id").equals(userId)) {
                return p;
            }
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement value = o.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private boolean isOnline(String userId) {
        return sessions.containsValue(userId);
    }

    private static String displayName(JsonObject profile) {
        String name = (str(profile, "first_name") + " " + str(profile, "last_name")).trim();
        return name.isEmpty() ? str(profile, "chat_username") : name;
    }

    private static boolean contains(String value, Object query) {
        return value.toLowerCase().contains(query.toString().toLowerCase());
    }

    /** The "@username" words of a text that name a member of the conversation. */
    private List<Object> mentions(Conversation c, String text) {
        List<Object> mentions = new ArrayList<>();
        Matcher matcher = MENTION.matcher(text);
        while (matcher.find()) {
            for (String member : c.members) {
                JsonObject p = profile(member);
                if (p != null && matcher.group(1).equals(str(p, "chat_username"))) {
                    Map<String, Object> mention = new LinkedHashMap<>();
                    mention.put("user_id", member);
                    mention.put("start", matcher.start());
                    mention.put("end", matcher.end());
                    mentions.add(mention);
                }
            }
        }
        return mentions;
    }

    private Map<String, Object> userJson(JsonObject profile, String viewer) {
        String id = str(profile, "user_id");
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", id);
        user.put("user_id", id);
        user.put("username", str(profile, "chat_username"));
        user.put("display_name", displayName(profile));
        user.put("name", displayName(profile));
        user.put("avatar_url", profile.has("avatar") ? str(profile, "avatar") : null);
        user.put("online", isOnline(id));
        user.put("selectable", !id.equals(viewer));
        return user;
    }

    private boolean isRead(Conversation c, Map<String, Object> m, String viewer) {
        return viewer.equals(m.get("sender_id")) || c.messages.indexOf(m) <= c.readUpTo.getOrDefault(viewer, -1);
    }

    /**
     * A stored message as the viewer sees it: its read state, sender (none when anonymous),
     * conversation and the thread it opens (thread_id: chat id, thread_title: message id).
     */
    private Map<String, Object> messageJson(Conversation c, Map<String, Object> m, String viewer) {
        Map<String, Object> json = new LinkedHashMap<>(m);
        json.put("read", isRead(c, m, viewer));
        JsonObject sender = profile(m.get("sender_id"));
        if (Boolean.TRUE.equals(m.get("anonymous"))) {
            if (!viewer.equals(m.get("sender_id"))) {
                json.remove("sender_id");
                json.remove("user_id");
            }
        } else if (sender != null) {
            json.put("author", userJson(sender, viewer));
            json.put("sender", userJson(sender, viewer));
        }
        json.put("thread_id", c.id);
        json.put("thread_title", m.get("id"));
        Map<String, Object> conversation = new LinkedHashMap<>();
        conversation.put("id", c.id);
        conversation.put("chat_id", c.id);
        conversation.put("type", "direct");
        json.put("conversation", conversation);
        return json;
    }

    /** A direct conversation as one member sees it: named after the other member. */
    private Map<String, Object> conversationJson(Conversation c, String viewer) {
        String other = c.members.get(c.members.get(0).equals(viewer) ? 1 : 0);
        JsonObject otherProfile = profile(other);
        int unread = 0;
        List<Object> items = new ArrayList<>();
        for (int i = c.messages.size() - 1; i >= 0; i--) {
            Map<String, Object> m = c.messages.get(i);
            if (!isRead(c, m, viewer)) {
                unread++;
            }
            if (items.size() < PAGE_SIZE && m.get("parent_id") == null) {
                items.add(messageJson(c, m, viewer));
            }
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", c.id);
        json.put("chat_id", c.id);
        json.put("type", "direct");
        json.put("name", otherProfile == null ? null : displayName(otherProfile));
        json.put("chat_name", json.get("name"));
        json.put("online", isOnline(other));
        json.put("unread_count", unread);
        json.put("items", items);
        return json;
    }

    /** Sends an event to every client of the conversation's members but the one given. */
    private void sendTo(Conversation c, SocketIOClient except, String event, Function<String, Object> render) {
        for (Map.Entry<UUID, String> session : sessions.entrySet()) {
            SocketIOClient client = server.getClient(session.getKey());
            if (client != null && client != except && c.members.contains(session.getValue())) {
                client.sendEvent(event, render.apply(session.getValue()));
            }
        }
    }

    private void broadcast(SocketIOClient except, String event, Object data) {
        for (SocketIOClient client : server.getAllClients()) {
            if (client != except) {
                client.sendEvent(event, data);
            }
        }
    }
}
