/*
 * Stand-in for the Supabase back end (a hosted service this machine cannot reach). A small HTTP
 * server on the JDK's com.sun.net.httpserver that speaks the part of Supabase's API the app calls:
 *   POST /auth/v1/token?grant_type=password  sign-in against the seed's users (e-mail or user name);
 *                                             a random token is issued and remembered, so a restart
 *                                             ends every session
 *   GET  /rest/v1/<table>?col=eq.value&order=col.desc   rows of a table
 *   POST /rest/v1/<table>                    inserts a JSON object or array of objects
 * Every call needs the seed's anon key as apikey; REST calls answer 401 without a token it issued.
 * Data comes from seed.json beside this file. Run: SupabaseServer [port, default 54321] [seed file].
 */
package supabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves seeded tables and password sign-in over loopback HTTP, all held in memory. handle checks
 * the apikey header first, then sends auth calls to signIn and REST paths naming one of the three
 * seeded tables to select or insert. Those REST calls only go ahead if the bearer token is one
 * that signIn added to the shared tokens set.
 */
public class SupabaseServer {
    public static final int DEFAULT_PORT = 54321;
    public static final String DEFAULT_SEED = "stubs/supabase/seed.json";

    private final HttpServer server;
    private final String anonKey;
    private final JSONArray users;
    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public SupabaseServer(int port, File seed) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        anonKey = data.getString("anon_key");
        users = data.getJSONArray("users");
        JSONObject seedTables = data.getJSONObject("tables");
        for (String name : new String[]{"assets", "transfer_events", "tenants"}) {
            List<JSONObject> rows = Collections.synchronizedList(new ArrayList<JSONObject>());
            JSONArray seedRows = seedTables.optJSONArray(name);
            for (int i = 0; seedRows != null && i < seedRows.length(); i++) {
                rows.add(seedRows.getJSONObject(i));
            }
            tables.put(name, rows);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public List<JSONObject> rows(String table) {
        return tables.get(table);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        SupabaseServer s = new SupabaseServer(port, new File(args.length > 1 ? args[1] : DEFAULT_SEED));
        s.start();
        System.out.println("Supabase stand-in listening on http://127.0.0.1:" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!anonKey.equals(ex.getRequestHeaders().getFirst("apikey"))) {
                reply(ex, 401, new JSONObject().put("message", "Invalid API key").toString());
            } else if ("/auth/v1/token".equals(path) && "POST".equals(method)) {
                signIn(ex, new JSONObject(body.isEmpty() ? "{}" : body));
            } else if (path.startsWith("/rest/v1/") && tables.containsKey(path.substring(9))) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                    reply(ex, 401, new JSONObject().put("message", "JWT expired").toString());
                } else if ("GET".equals(method)) {
                    reply(ex, 200, select(tables.get(path.substring(9)), query(ex)).toString());
                } else if ("POST".equals(method)) {
                    // Inserted rows always come back with 201, whereas PostgREST returns an empty
                    // body unless the request sends Prefer: return=representation.
                    reply(ex, 201, insert(path.substring(9), body).toString());
                } else {
                    reply(ex, 405, "{}");
                }
            } else {
                reply(ex, 404, new JSONObject().put("message", "not found").toString());
            }
        } catch (JSONException | RuntimeException e) {
            reply(ex, 400, "{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private void signIn(HttpExchange ex, JSONObject credentials) throws IOException, JSONException {
        String login = credentials.optString("email", "");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            JSONObject meta = user.optJSONObject("user_metadata");
            boolean named = login.equalsIgnoreCase(user.optString("email"))
                    || (meta != null && login.equals(meta.optString("username")));
            if (named && user.optString("password").equals(credentials.optString("password", null))) {
                // The token is a random UUID, not a signed JWT as Supabase issues, and it is never
                // expired even though expires_in says 3600.
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                JSONObject publicUser = new JSONObject().put("id", user.optString("id"))
                        .put("email", user.optString("email")).put("user_metadata", meta);
                reply(ex, 200, new JSONObject().put("access_token", token).put("token_type", "bearer")
                        .put("expires_in", 3600).put("user", publicUser).toString());
                return;
            }
        }
        reply(ex, 400, new JSONObject().put("error", "invalid_grant")
                .put("error_description", "Invalid login credentials").toString());
    }

    /** Rows whose columns equal every col=eq.value filter, sorted by order=col[.asc|.desc]. */
    private static JSONArray select(List<JSONObject> table, Map<String, String> query) {
        List<JSONObject> result = new ArrayList<>();
        synchronized (table) {
            for (JSONObject row : table) {
                boolean keep = true;
                for (Map.Entry<String, String> f : query.entrySet()) {
                    // Only eq. filters are applied here; PostgREST operators such as gt. or in.
                    // are silently ignored, whereas Supabase applies them.
                    if (f.getValue().startsWith("eq.")) {
                        keep &= f.getValue().substring(3).equals(row.optString(f.getKey(), null));
                    }
                }
                if (keep) {
                    result.add(row);
                }
            }
        }
        String order = query.get("order");
        if (order != null) {
            final String[] parts = order.split("\\.");
            final int sign = parts.length > 1 && "desc".equals(parts[1]) ? -1 : 1;
            // Only the first order column is used and values compare as strings, so 10 sorts
            // before 9, unlike PostgREST's typed multi-column ordering.
            Collections.sort(result, (a, b) -> sign * a.optString(parts[0]).compareTo(b.optString(parts[0])));
        }
        return new JSONArray(result);
    }

    /** Appends the posted rows; transfer events without an id get one. Returns the rows. */
    private JSONArray insert(String table, String body) throws JSONException {
        String trimmed = body.trim();
        JSONArray rows = trimmed.startsWith("[") ? new JSONArray(trimmed) : new JSONArray().put(new JSONObject(trimmed));
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if ("transfer_events".equals(table) && !row.has("event_id")) {
                row.put("event_id", UUID.randomUUID().toString());
            }
            tables.get(table).add(row);
        }
        return rows;
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
