/*
 * Part of the backend STAND-IN (see BackendServer): accounts, tokens and the user's own profile.
 * POST users, GET users/{email}/status, POST auth/tokens, auth/password_reset_codes, auth/password,
 * POST users/me, users/me/avatar, users/me/assessment/emails, GET users/me/assessment.
 */
package stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static stub.backend.BackendServer.ApiError;
import static stub.backend.BackendServer.Req;
import static stub.backend.BackendServer.badRequest;
import static stub.backend.BackendServer.bool;
import static stub.backend.BackendServer.notFound;
import static stub.backend.BackendServer.obj;
import static stub.backend.BackendServer.str;

final class Accounts implements BackendServer.Handler {
    static final class User {
        String id;
        String email;
        String password;
        String chatName;
        /** The stored profile, keyed as the app's profile JSON; patched by POST users/me. */
        JsonObject profile;
        boolean subscribed;
        String resetCode;
        long resetCodeAt;
    }

    /** Profile keys that only the server sets; a patch cannot change them. */
    private static final Set<String> SERVER_KEYS = new HashSet<>(Arrays.asList(
            "user_id", "login", "chat_username", "subscription_start_day", "group_program_start_day",
            "group_program_end_day", "completed_challenges_count", "saboteur_selection_required",
            "saboteur_selection_triggered_at", "unlocked_tabs"));

    private final BackendServer server;
    private final SecureRandom random = new SecureRandom();
    final Map<String, User> byEmail = new LinkedHashMap<>();
    final Map<String, User> byId = new LinkedHashMap<>();
    /** Access token → [user id, expiry ms]. */
    private final Map<String, Object[]> accessTokens = new HashMap<>();
    private final Map<String, User> refreshTokens = new HashMap<>();

    Accounts(BackendServer server) {
        this.server = server;
    }

    User user(String email) {
        User u = byEmail.get(email.toLowerCase());
        if (u == null) throw notFound("user");
        return u;
    }

    User authenticate(Req r) {
        Object[] token = accessTokens.get(r.token);
        if (token == null) throw new ApiError(401, "FB003", "invalid access token");
        if ((Long) token[1] < System.currentTimeMillis()) throw new ApiError(401, "FB003", "access token expired");
        return byId.get((String) token[0]);
    }

    /** The user id of an access token, or null when it is unknown or expired. */
    String userIdOf(String access) {
        Object[] token = accessTokens.get(access);
        return token == null || (Long) token[1] < System.currentTimeMillis() ? null : (String) token[0];
    }

    void expireAccessTokens() {
        for (Object[] token : accessTokens.values()) token[1] = 0L;
    }

    @Override
    public Object handle(Req r) {
        if (r.is("POST", "users")) return register(r.obj(), r);
        if (r.is("GET", "users", "*", "status")) return status(r.seg(1));
        if (r.is("POST", "auth", "tokens")) return signIn(r.obj());
        if (r.is("POST", "auth", "password_reset_codes")) return sendResetCode(r.obj());
        if (r.is("POST", "auth", "password")) return resetPassword(r.obj());
        if (r.is("POST", "users", "me")) return patchProfile(r.user, r.obj(), r);
        if (r.is("POST", "users", "me", "avatar")) return newAvatar(r);
        if (r.is("POST", "users", "me", "assessment", "emails")) return findAssessment(r);
        if (r.is("GET", "users", "me", "assessment")) {
            JsonObject a = obj(r.user.profile, "saboteurs_assessment");
            if (a == null) throw notFound("assessment");
            return a;
        }
        throw notFound("endpoint");
    }

    private boolean onTeamList(String email) {
        for (JsonElement e : BackendServer.arr(server.content, "team_list")) {
            String entry = e.getAsString().toLowerCase();
            if (entry.startsWith("@") ? email.endsWith(entry) : email.equals(entry)) return true;
        }
        return false;
    }

    private JsonObject register(JsonObject body, Req r) {
        String email = str(body, "email");
        String password = str(body, "password");
        String chatName = str(body, "chat_name");
        if (email == null || password == null || chatName == null) throw badRequest("email, password and chat_name are required");
        email = email.toLowerCase();
        if (byEmail.containsKey(email)) throw new ApiError(409, "BR002", "already signed up");
        if (!onTeamList(email)) throw new ApiError(403, "BR014", "not on the team list");
        for (User other : byEmail.values()) {
            if (other.chatName.equalsIgnoreCase(chatName)) throw new ApiError(409, "BR012", "nickname in use");
        }
        User u = new User();
        u.id = "u" + (byId.size() + 1);
        u.email = email;
        u.password = password;
        u.chatName = chatName;
        u.profile = server.content.getAsJsonObject("profile_defaults").deepCopy();
        u.profile.addProperty("user_id", u.id);
        u.profile.addProperty("login", email);
        u.profile.addProperty("chat_username", chatName);
        u.profile.addProperty("group_program_start_day",
                r.today.minusDays(BackendServer.num(server.content, "program_started_days_ago")).toString());
        byEmail.put(email, u);
        byId.put(u.id, u);
        return profile(u, r);
    }

    private JsonObject status(String email) {
        email = email.toLowerCase();
        JsonObject o = new JsonObject();
        if (byEmail.containsKey(email)) {
            o.addProperty("status", "active");
        } else if (onTeamList(email)) {
            o.addProperty("status", "inactive");
            o.addProperty("email", email);
        } else {
            o.addProperty("status", "not_found");
        }
        return o;
    }

    private JsonObject signIn(JsonObject body) {
        String refresh = str(body, "refresh_token");
        User u;
        if (refresh != null) {
            u = refreshTokens.remove(refresh);
            if (u == null) throw new ApiError(401, "FB001", "invalid refresh token");
        } else {
            String email = str(body, "email");
            u = email == null ? null : byEmail.get(email.toLowerCase());
            if (u == null || !u.password.equals(str(body, "password"))) throw new ApiError(401, "FB001", "invalid credentials");
        }
        return tokens(u);
    }

    private JsonObject tokens(User u) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        long ttl = server.content.get("access_token_ttl_s").getAsLong() * 1000;
        accessTokens.put(access, new Object[]{u.id, System.currentTimeMillis() + ttl});
        refreshTokens.put(refresh, u);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("refresh_token", refresh);
        return o;
    }

    private Object sendResetCode(JsonObject body) {
        String email = str(body, "email");
        User u = email == null ? null : byEmail.get(email.toLowerCase());
        if (u == null) throw notFound("user");
        if (System.currentTimeMillis() - u.resetCodeAt < 60_000) throw new ApiError(429, "BR016", "a code was sent less than a minute ago");
        u.resetCode = String.format("%06d", random.nextInt(1_000_000));
        u.resetCodeAt = System.currentTimeMillis();
        return null;
    }

    private JsonObject resetPassword(JsonObject body) {
        String email = str(body, "email");
        String code = str(body, "code");
        String password = str(body, "password");
        User found = null;
        for (User u : byEmail.values()) {
            if (code != null && code.equals(u.resetCode) && (email == null || email.equalsIgnoreCase(u.email))) found = u;
        }
        if (found == null) throw new ApiError(400, "BR015", "invalid password reset code");
        if (password == null || password.length() < 5) throw badRequest("password too short");
        found.password = password;
        found.resetCode = null;
        return tokens(found);
    }

    /** Deep-merges the patch into the stored profile, leaving the server's own keys alone. */
    private JsonObject patchProfile(User u, JsonObject patch, Req r) {
        for (Map.Entry<String, JsonElement> e : patch.entrySet()) {
            if (!SERVER_KEYS.contains(e.getKey())) merge(u.profile, e.getKey(), e.getValue());
        }
        return profile(u, r);
    }

    private static void merge(JsonObject into, String key, JsonElement value) {
        JsonElement old = into.get(key);
        if (value.isJsonObject() && old != null && old.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
                merge(old.getAsJsonObject(), e.getKey(), e.getValue());
            }
        } else {
            into.add(key, value.deepCopy());
        }
    }

    /** The profile as the app reads it, with the values the server derives from the user's state. */
    JsonObject profile(User u, Req r) {
        JsonObject p = u.profile.deepCopy();
        int completed = server.program.completedChallenges(u);
        p.addProperty("completed_challenges_count", completed);
        JsonObject deck = obj(server.content.getAsJsonObject("app_settings"), "self_command_deck");
        JsonObject tabs = new JsonObject();
        tabs.addProperty("sage_power_tab_unlocked", completed >= BackendServer.num(deck, "challenges_count"));
        tabs.addProperty("saboteur_buster_tab_unlocked", str(p, "first_top_saboteur") != null);
        p.add("unlocked_tabs", tabs);
        p.addProperty("saboteur_selection_required", server.program.saboteurSelectionRequired(u, r.today));
        return p;
    }

    private JsonObject newAvatar(Req r) {
        if (r.q("type") == null) throw badRequest("type is required");
        String url = server.newUploadUrl();
        if ("1".equals(r.q("update_url"))) r.user.profile.addProperty("avatar", url);
        JsonObject o = new JsonObject();
        o.addProperty("user_id", r.user.id);
        o.addProperty("avatar_url", url);
        return o;
    }

    /** Looks the saboteur assessment taken under that email up and keeps it on the profile. */
    private JsonObject findAssessment(Req r) {
        String email = str(r.obj(), "email");
        JsonObject a = email == null ? null : obj(obj(server.content, "assessments"), email.toLowerCase());
        if (a == null) throw notFound("assessment");
        r.user.profile.add("saboteurs_assessment", a.deepCopy());
        return a.deepCopy();
    }

    static boolean isPrivate(User u) {
        return bool(obj(u.profile, "community"), "community_private_profile");
    }
}
