// Stand-in for the app's server, which can't be had: the token endpoint of the local replacement server.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * OAuth2-style password and refresh grants (RFC 6749 4.3 and 6). Tokens are kept in a file beside the
 * certificates, because the app keeps its tokens across server restarts and has no other way back in.
 */
class Tokens {
    static final long REFRESH_LIFETIME_MS = 14L * 24 * 60 * 60 * 1000;
    /**
     * A refresh token that was just used still works this long: the app may refresh from several threads.
     */
    static final long REUSE_GRACE_MS = 30_000;

    static class Token {
        String Kind;
        String User;
        long ExpiresAt;
        long ReplacedAt;
    }

    private final Map<String, Token> tokens = new HashMap<>();
    private final Path file;
    private final SecureRandom random = new SecureRandom();

    Tokens(Path file) {
        this.file = file;
        if (Files.exists(file)) {
            try {
                Map<String, Token> saved = State.GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, Token>>() {
                        }.getType());
                if (saved != null) {
                    tokens.putAll(saved);
                }
            } catch (Exception e) {
                System.out.println("Ignoring unreadable " + file + ": " + e.getMessage());
            }
        }
    }

    /**
     * E-mail address of the user an unexpired access token belongs to, or null.
     */
    String userOf(String accessToken) {
        Token token = accessToken == null ? null : tokens.get(accessToken);
        if (token == null || !"access".equals(token.Kind) || token.ExpiresAt <= System.currentTimeMillis()) {
            return null;
        }
        return token.User;
    }

    /**
     * Answers a token request's form fields.
     */
    Api.Reply grant(Map<String, String> form, State state, int accessSeconds) {
        String grantType = form.get("grant_type");
        if ("password".equals(grantType)) {
            State.User user = state.user(form.get("userName"));
            if (user == null || !user.checkPassword(form.get("password"))) {
                return error("invalid_grant", "The user name or password is incorrect.");
            }
            return issue(user.Email, accessSeconds);
        }
        if ("refresh_token".equals(grantType)) {
            long now = System.currentTimeMillis();
            Token token = tokens.get(form.get("refresh_token"));
            if (token == null || !"refresh".equals(token.Kind) || token.ExpiresAt <= now
                    || (token.ReplacedAt > 0 && token.ReplacedAt + REUSE_GRACE_MS <= now)
                    || state.user(token.User) == null) {
                return error("invalid_grant", "The refresh token is invalid or has expired. Please log in again.");
            }
            if (token.ReplacedAt == 0) {
                token.ReplacedAt = now;
            }
            return issue(token.User, accessSeconds);
        }
        if (grantType == null) {
            return error("invalid_request", "The request has no grant_type.");
        }
        return error("unsupported_grant_type", "The grant type " + grantType + " is not supported.");
    }

    private Api.Reply issue(String user, int accessSeconds) {
        long now = System.currentTimeMillis();
        String access = newValue();
        String refresh = newValue();
        tokens.put(access, token("access", user, now + accessSeconds * 1000L));
        tokens.put(refresh, token("refresh", user, now + REFRESH_LIFETIME_MS));
        save(now);

        JsonObject body = new JsonObject();
        body.addProperty("access_token", access);
        body.addProperty("token_type", "bearer");
        body.addProperty("expires_in", accessSeconds);
        body.addProperty("refresh_token", refresh);
        return new Api.Reply(200, body);
    }

    private static Token token(String kind, String user, long expiresAt) {
        Token token = new Token();
        token.Kind = kind;
        token.User = user;
        token.ExpiresAt = expiresAt;
        return token;
    }

    private String newValue() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private void save(long now) {
        tokens.values().removeIf(token -> token.ExpiresAt <= now);
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temp, State.GSON.toJson(tokens), StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.out.println("Cannot save tokens to " + file + ": " + e.getMessage());
        }
    }

    private static Api.Reply error(String error, String description) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("error_description", description);
        return new Api.Reply(400, body);
    }
}
