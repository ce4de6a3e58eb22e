/*
 * Implements the client side of an HTTP JSON API for a Minecraft server agent. It covers pairing
 * by shared secret, then bearer-key calls for connection info, heartbeats, the product catalog,
 * orders, pending deliveries, and a long-poll that fetches commands to run and later acknowledges
 * them. Each public call builds a Req value through request, authed or post and hands it to send.
 * send opens an HttpURLConnection, writes the JSON body, turns non-2xx replies into ApiException
 * and parses the reply into a JsonObject, which the static helpers obj, str, cents, instant and
 * uuid read with null-tolerant checks. Apart from per-request Req objects, the only instance state
 * that changes after construction is openPoll and interrupted. Together they let interruptPoll,
 * called from another thread, cut a poll in flight so that pollCommands returns an empty page
 * instead of failing.
 */
package dev.quamerel.minecraft.core.api;

import dev.quamerel.minecraft.core.J8;
import dev.quamerel.minecraft.core.catalog.Product;
import dev.quamerel.minecraft.libs.gson.Gson;
import dev.quamerel.minecraft.libs.gson.JsonArray;
import dev.quamerel.minecraft.libs.gson.JsonElement;
import dev.quamerel.minecraft.libs.gson.JsonObject;
import dev.quamerel.minecraft.libs.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implementação de {@link QuamerelApi} e {@link PairingApi} sobre {@link HttpURLConnection}. Chamadas
 * bloqueantes — chamar fora da thread principal. Qualquer 2xx é sucesso e devolve o corpo decodificado;
 * os demais códigos viram {@link ApiException} (com o {@code Retry-After}). 204 ou corpo vazio
 * materializam {@code {}}.
 * <p>
 * {@link #interruptPoll()} interrompe a long-poll de comandos em voo.
 */
public final class QuamerelClient implements QuamerelApi, PairingApi {

    /**
     * TYPE is sent as the pairing request's "type", and KEY_PREFIX is prepended to the secret
     * before it is hashed into keyHash.
     */
    public static final String TYPE = "MINECRAFT";
    public static final String KEY_PREFIX = "rck_";

    /**
     * This is the default read timeout of every Req; pollCommands adds the wait on top of it, so a
     * 30 s wait gets a 40 s read timeout.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10L);
    /**
     * This Gson is used only to turn the heartbeat details map into a JSON tree.
     */
    private static final Gson GSON = new Gson();

    /** connect timeout em milissegundos. */
    private static final int CONNECT_TIMEOUT_MS = 5_000;

    /**
     * Trailing slashes are stripped in the constructor, so paths that begin with "/" join without
     * producing a double slash.
     */
    private final String baseUrl;
    private final String apiKey;
    private final String pluginVersion;

    /** long-poll de /commands em voo — alvo do {@link #interruptPoll()}. */
    private volatile HttpURLConnection openPoll;
    /** conexão cortada na mão pelo {@link #interruptPoll()} — distingue de timeout/rede para a page vazia. */
    private volatile HttpURLConnection interrupted;

    /**
     * Passing a null pluginVersion makes the User-Agent end in "dev".
     */
    public QuamerelClient(String baseUrl, String apiKey) { this(baseUrl, apiKey, null); }

    public QuamerelClient(String baseUrl, String apiKey, String pluginVersion) {
        // The pattern "/+$" removes every trailing slash, so "host/api//" becomes "host/api".
        this.baseUrl = baseUrl.replaceAll("/+$", "");
        this.apiKey = apiKey;
        this.pluginVersion = pluginVersion;
    }

    /** SHA-256 hex em minúsculas (64 chars) — para {@code lookupHash} e {@code keyHash} do pareamento. */
    public static String sha256Hex(String value) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                // Each byte is split into its high and low nibble, and masking with 0xF undoes
                // sign extension of negative bytes. For example, byte -1 (0xFF) gives "ff" and
                // 0x0A gives "0a", so leading zeros are kept and the length stays fixed.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so this branch is not expected; it
            // is wrapped unchecked so callers need no checked exception.
            throw new IllegalStateException(e);
        }
    }

    /** Higieniza o MOTD para o servidor: tira códigos §x e controles, limita a 100 chars. */
    public static String cleanMotd(String motd) {
        if (motd == null) return null;
        // "§." removes the section sign together with the character after it, so "§aHi§r" becomes
        // "Hi". Then C0 controls, including newlines, and DEL are removed. The 100-char cut comes
        // after stripping, so colour codes do not count toward the limit.
        String clean = motd.replaceAll("§.", "").replaceAll("[\\x00-\\x1f\\x7f]", "");
        return clean.length() > 100 ? clean.substring(0, 100) : clean;
    }

    // --- pareamento ------------------------------------------------------------------------------------------------

    @Override
    public PairingTicket startPairing(String secret, String agentVersion, String gameVersion, String motd, int port)
            throws IOException, InterruptedException {
        JsonObject server = new JsonObject();
        // Optional fields are added only when known: gameVersion is cut to 32 chars, and a port
        // outside 1..65535 (such as 0) is left out.
        if (gameVersion != null) server.addProperty("gameVersion", cut(gameVersion, 32));
        if (motd != null) server.addProperty("motd", cleanMotd(motd));
        if (port > 0 && port <= 65535) server.addProperty("port", port);

        JsonObject body = new JsonObject();
        body.addProperty("type", TYPE);
        body.addProperty("agentVersion", cut(agentVersion != null ? agentVersion : "dev", 32));
        // The raw secret is not put in the body; the two different prefixes ("pair:" and "rck_")
        // make lookupHash and keyHash differ even though both come from the same secret.
        body.addProperty("lookupHash", sha256Hex("pair:" + secret));
        body.addProperty("keyHash", sha256Hex(KEY_PREFIX + secret));
        body.add("server", server);

        // pollSeconds defaults to 5 when absent. expiresAt goes through OffsetDateTime, so it must
        // carry a zone offset.
        JsonObject data = send(post("/v1/agent/pairings", body).build());
        return new PairingTicket(
                str(data, "code"),
                instant(str(data, "expiresAt")),
                data.has("pollSeconds") ? data.get("pollSeconds").getAsInt() : 5);
    }

    @Override
    public PairingStatus pairingStatus(String secret) throws IOException, InterruptedException {
        // Pairing status authenticates with the raw secret under a "Pairing" scheme rather than
        // the bearer key.
        JsonObject data = send(request("/v1/agent/pairings/current")
                .header("Authorization", "Pairing " + secret).GET().build());
        // Any status other than "claimed", including a missing one, maps to PENDING. A claimed
        // reply without connection or project gives null names, because obj and str tolerate null.
        if (!"claimed".equals(str(data, "status"))) return PairingStatus.PENDING;
        JsonObject conn = obj(data, "connection");
        JsonObject project = obj(data, "project");
        return new PairingStatus(true, str(conn, "name"), str(project, "name"));
    }

    // --- agente autenticado (Authorization: Bearer) ----------------------------------------------------------------

    @Override
    public ServerInfo connection() throws IOException, InterruptedException {
        // authed attaches the Bearer key, so this call needs a paired apiKey.
        JsonObject data = send(authed("/v1/agent/connection").GET().build());
        JsonObject conn = obj(data, "connection");
        JsonObject project = obj(data, "project");
        return new ServerInfo(str(conn, "id"), str(conn, "name"), str(project, "name"),
                str(data, "minAgentVersion"));
    }

    @Override
    public void heartbeat(String agentVersion, Map<String, Object> details) throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("agentVersion", cut(agentVersion != null ? agentVersion : "dev", 32));
        // Null details leaves the key out; otherwise the whole map is serialised by Gson.
        if (details != null) body.add("details", GSON.toJsonTree(details));
        // post sets no Authorization header, so Bearer is added here. The reply body is discarded
        // and only failures surface, as exceptions from send.
        send(post("/v1/agent/heartbeat", body).header("Authorization", "Bearer " + apiKey).build());
    }

    @Override
    public List<Product> catalog() throws IOException, InterruptedException {
        return products(send(authed("/v1/agent/catalog").GET().build()));
    }

    /**
     * Parse do {@code /catalog} (Gson), testável sem HTTP. Produtos sem {@code sku} são pulados.
     */
    static List<Product> products(JsonObject data) {
        List<Product> products = new ArrayList<>();
        // A reply without "categories" yields an empty list rather than an error; categories are
        // flattened in order.
        if (!data.has("categories")) return products;
        for (JsonElement c : data.getAsJsonArray("categories")) {
            JsonObject cat = c.getAsJsonObject();
            if (!cat.has("products")) continue;
            for (JsonElement el : cat.getAsJsonArray("products")) {
                JsonObject o = el.getAsJsonObject();
                String sku = str(o, "sku");
                if (sku == null) continue;
                String name = str(o, "name");
                // A missing or JSON-null value counts as false, and the same holds for iconGlint
                // below; iconAmount defaults to 1.
                boolean giftable = o.has("giftable") && !o.get("giftable").isJsonNull()
                        && o.get("giftable").getAsBoolean();
                int amount = o.has("iconAmount") && !o.get("iconAmount").isJsonNull()
                        ? o.get("iconAmount").getAsInt() : 1;
                boolean glint = o.has("iconGlint") && !o.get("iconGlint").isJsonNull()
                        && o.get("iconGlint").getAsBoolean();
                // The name falls back to the sku. cents reads price.amount and gives 0 when price
                // is absent.
                products.add(new Product(sku, name != null ? name : sku, cents(obj(o, "price")),
                        J8.list(),
                        str(o, "icon"), giftable, amount, glint));
            }
        }
        return products;
    }

    @Override
    public AgentOrder createOrder(String sku, UUID playerId, String playerName, String giftTo, String idempotencyKey)
            throws IOException, InterruptedException {
        // post adds only JSON headers, so Bearer and the caller's Idempotency-Key are attached
        // explicitly.
        JsonObject data = send(post("/v1/agent/orders", orderBody(sku, playerId, playerName, giftTo))
                .header("Authorization", "Bearer " + apiKey)
                .header("Idempotency-Key", idempotencyKey).build());
        JsonObject order = obj(data, "order");
        JsonObject payment = obj(data, "payment");
        JsonObject next = obj(payment, "nextAction");

        // The reply counts as PIX only when nextAction.type is "pix_qr" and brCode is present.
        // Otherwise brCode and expiry are null and only checkoutUrl is carried. Expiry prefers
        // nextAction.expiresAt and falls back to payment.expiresAt.
        boolean pix = next != null && "pix_qr".equals(str(next, "type")) && str(next, "brCode") != null;
        String expires = pix ? firstNonNull(str(next, "expiresAt"), str(payment, "expiresAt")) : null;

        return new AgentOrder(
                str(order, "id"),
                str(order, "status"),
                cents(obj(order, "total")),
                pix ? str(next, "brCode") : null,
                str(data, "checkoutUrl"),
                expires != null ? instant(expires) : null);
    }

    @Override
    public String orderStatus(String orderId) throws IOException, InterruptedException {
        // The id is URL-encoded so it stays one path segment; for example, "a/b" becomes "a%2Fb".
        JsonObject data = send(authed("/v1/agent/orders/" + encode(orderId)).GET().build());
        return str(data, "status");
    }

    @Override
    public CommandPage pollCommands(int waitSeconds, int limit, List<OnlinePlayer> online)
            throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("wait", waitSeconds);
        body.addProperty("limit", limit);
        JsonArray players = new JsonArray();
        for (OnlinePlayer p : online) {
            JsonObject o = new JsonObject();
            if (p.uuid() != null) o.addProperty("uuid", p.uuid().toString());
            o.addProperty("name", p.name());
            // freeSlots is clamped to 0..36, so -3 is sent as 0 and 40 as 36.
            o.addProperty("freeSlots", Math.max(0, Math.min(36, p.freeSlots())));
            players.add(o);
        }
        body.add("players", players);

        // o servidor segura até {@code wait}s; o timeout de leitura cobre essa espera + 10s.
        // IOException causada por interruptPoll() vira page vazia; timeout/erro de rede genuínos
        // seguem propagando.
        Req req = post("/v1/agent/commands", body).header("Authorization", "Bearer " + apiKey)
                .timeout(TIMEOUT.plusSeconds(waitSeconds)).build();
        JsonObject page;
        try {
            // Passing poll=true registers this connection in openPoll so interruptPoll can reach
            // it.
            page = send(req, true);
        } catch (IOException e) {
            // The check is reference identity. The failure is swallowed only when interruptPoll
            // disconnected this very connection; a null conn means the connection was never
            // opened. The empty page has no runs, hasMore false and no slot waits.
            if (req.conn != null && interrupted == req.conn) {
                return new CommandPage(new ArrayList<>(), false, new ArrayList<>());
            }
            throw e;
        }

        List<CommandRun> runs = new ArrayList<>();
        // requireOnline defaults to true when absent and requiredSlots to 0. A malformed recipient
        // uuid becomes null through uuid().
        for (JsonElement el : page.getAsJsonArray("data")) {
            JsonObject o = el.getAsJsonObject();
            JsonObject recipient = obj(o, "recipient");
            runs.add(new CommandRun(
                    str(o, "id"),
                    str(o, "command"),
                    uuid(str(recipient, "uuid")),
                    str(recipient, "name"),
                    !o.has("requireOnline") || o.get("requireOnline").getAsBoolean(),
                    o.has("requiredSlots") && !o.get("requiredSlots").isJsonNull()
                            ? o.get("requiredSlots").getAsInt() : 0,
                    str(o, "product")));
        }
        // comandos bloqueados por falta de slots livres; campo opcional — ausente vira lista vazia.
        List<CommandPage.SlotWait> needSlots = new ArrayList<>();
        if (page.has("needSlots") && page.get("needSlots").isJsonArray()) {
            for (JsonElement el : page.getAsJsonArray("needSlots")) {
                JsonObject o = el.getAsJsonObject();
                JsonObject recipient = obj(o, "recipient");
                needSlots.add(new CommandPage.SlotWait(
                        uuid(str(recipient, "uuid")), str(recipient, "name"),
                        o.get("requiredSlots").getAsInt()));
            }
        }
        // A missing hasMore is read as false.
        return new CommandPage(runs, page.has("hasMore") && page.get("hasMore").getAsBoolean(), needSlots);
    }

    @Override
    public List<Pending> pending(UUID uuid, String name) throws IOException, InterruptedException {
        // A null name is sent as an empty value; both query values are form-encoded, so spaces
        // become "+".
        String query = "?uuid=" + encode(uuid.toString()) + "&name=" + encode(name != null ? name : "");
        return pendingOf(send(authed("/v1/agent/pending" + query).GET().build()));
    }

    /**
     * {@link Pending} de um {@code /pending}: {@code data} ausente ou que não é array → lista vazia.
     * Entradas que não são objeto ou sem {@code product} são puladas. Testável sem HTTP.
     */
    static List<Pending> pendingOf(JsonObject res) {
        List<Pending> out = new ArrayList<>();
        if (!res.has("data") || !res.get("data").isJsonArray()) return out;
        for (JsonElement el : res.getAsJsonArray("data")) {
            if (!el.isJsonObject()) continue;
            JsonObject g = el.getAsJsonObject();
            String product = str(g, "product");
            // Whitespace-only product names are skipped as well as missing ones. requiredSlots
            // defaults to 0 when missing or null.
            if (product == null || J8.isBlank(product)) continue;
            int slots = g.has("requiredSlots") && !g.get("requiredSlots").isJsonNull()
                    ? g.get("requiredSlots").getAsInt() : 0;
            out.add(new Pending(product, slots));
        }
        return out;
    }

    @Override
    public List<String> ackCommands(List<AckResult> results) throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        JsonArray list = new JsonArray();
        for (AckResult r : results) {
            JsonObject o = new JsonObject();
            o.addProperty("id", r.id());
            // ok maps to "ok" and anything else to "failed"; error and output are sent only when
            // non-null.
            o.addProperty("status", r.ok() ? "ok" : "failed");
            if (r.error() != null) o.addProperty("error", r.error());
            if (r.output() != null) o.addProperty("output", r.output());
            list.add(o);
        }
        body.add("results", list);
        JsonObject res = send(post("/v1/agent/commands/ack", body)
                .header("Authorization", "Bearer " + apiKey).build());

        // Ids listed under "acked" come first, then those under "ignored", in one list; a missing
        // key contributes nothing.
        List<String> done = new ArrayList<>();
        for (String key : J8.list("acked", "ignored")) {
            if (res.has(key)) res.getAsJsonArray(key).forEach(e -> done.add(e.getAsString()));
        }
        return done;
    }

    // --- transporte (HttpURLConnection) ------------------------------------------------------------------------------

    /** Requisição montada como valor — testável sem rede. */
    static final class Req {
        final String url;
        final Map<String, String> headers = new LinkedHashMap<>();
        String method = "GET";
        String body;
        Duration timeout = TIMEOUT;
        /** conexão aberta por {@code send} para esta requisição. */
        volatile HttpURLConnection conn;

        Req(String url) { this.url = url; }

        Req header(String name, String value) { headers.put(name, value); return this; }

        Req timeout(Duration t) { timeout = t; return this; }

        Req GET() { method = "GET"; return this; }

        Req build() { return this; }
    }

    private Req request(String path) {
        // Every request carries Accept JSON and a User-Agent holding the plugin version, or "dev"
        // when there is none.
        return new Req(baseUrl + path)
                .header("Accept", "application/json")
                .header("User-Agent", "QuamerelMinecraft/" + (pluginVersion != null ? pluginVersion : "dev"));
    }

    private Req authed(String path) {
        return request(path).header("Authorization", "Bearer " + apiKey);
    }

    private Req post(String path, JsonObject body) {
        // post adds no Authorization header, so callers add it. The body is serialised here, so
        // later edits to the JsonObject do not change what is sent.
        Req r = request(path).header("Content-Type", "application/json");
        r.method = "POST";
        r.body = body.toString();
        return r;
    }

    @Override
    public void interruptPoll() {
        // The local copy keeps the check and the disconnect on the same connection, even if send's
        // finally clears openPoll in between.
        HttpURLConnection conn = openPoll;
        if (conn == null) return;
        // marca ANTES do corte: a IOException que a espera em voo receber é desta parada, não falha
        interrupted = conn;
        // Disconnecting from another thread makes the blocked read in send throw IOException,
        // which pollCommands then recognises through interrupted.
        conn.disconnect();
    }

    /** Transporta e decodifica a resposta; status não-2xx vira {@link ApiException}. */
    private JsonObject send(Req req) throws IOException {
        return send(req, false);
    }

    /**
     * {@code poll} registra a conexão como a long-poll em voo ({@link #interruptPoll()}). As demais
     * chamadas não são alvo do corte.
     */
    private JsonObject send(Req req, boolean poll) throws IOException {
        // Each call opens a new connection. req.conn is set before any I/O, so a failure at any
        // later step can still be matched against interrupted.
        HttpURLConnection conn = (HttpURLConnection) new URL(req.url).openConnection();
        req.conn = conn;
        // openPoll is registered before connecting, so interruptPoll can cut the poll even during
        // connect or while writing the body.
        if (poll) openPoll = conn;
        try {
            conn.setRequestMethod(req.method);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            // The read timeout is clamped to Integer.MAX_VALUE milliseconds, because
            // setReadTimeout takes an int.
            conn.setReadTimeout((int) Math.min(Integer.MAX_VALUE, req.timeout.toMillis()));
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(false); // 3xx não é seguido: vira ApiException
            for (Map.Entry<String, String> h : req.headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            if (req.body != null) {
                byte[] bytes = req.body.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                // Content-Length comes from the UTF-8 byte count, not the char count; "ç" counts
                // as 2 bytes.
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
            }

            int status = conn.getResponseCode();
            // For status 400 and above the body comes from getErrorStream, which can be null and
            // then yields empty text; a 3xx is read through getInputStream.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = in == null ? "" : readAll(in);
            if (status / 100 != 2) {
                throw new ApiException(status, text,
                        parseLongOrZero(conn.getHeaderField("Retry-After")));
            }
            // A 204 or a whitespace-only body becomes an empty object, so later str and obj
            // lookups return null.
            if (status == 204 || text.trim().isEmpty()) return new JsonObject();
            try {
                // Malformed text, or JSON that is not an object such as an array, raises a runtime
                // exception that is rewrapped as IOException carrying the status.
                return new JsonParser().parse(text).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new IOException("Resposta inválida da API (HTTP " + status + ")", e);
            }
        } finally {
            // openPoll is cleared only if it still points at this connection, so a newer poll's
            // registration is not lost.
            if (poll && openPoll == conn) openPoll = null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        // try-with-resources closes the stream even when a read fails; data is read in 8 KB chunks
        // until read returns -1.
        try (InputStream s = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = s.read(chunk)) != -1) buf.write(chunk, 0, n);
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e); // UTF-8 sempre existe
        }
    }

    /** Corpo do {@code POST /orders}: 1 item, recipient com nome e UUID, PIX. Testável sem rede. */
    static JsonObject orderBody(String sku, UUID playerId, String playerName, String giftTo) {
        // There is always one item with quantity 1. giftTo and the recipient name are cut to 32
        // chars, playerId must be non-null for toString, and the method is fixed to PIX.
        JsonObject item = new JsonObject();
        item.addProperty("sku", sku);
        item.addProperty("quantity", 1);
        if (giftTo != null) item.addProperty("giftTo", cut(giftTo, 32));

        JsonArray items = new JsonArray();
        items.add(item);
        JsonObject recipient = new JsonObject();
        recipient.addProperty("name", cut(playerName, 32));
        recipient.addProperty("uuid", playerId.toString());

        JsonObject body = new JsonObject();
        body.add("items", items);
        body.add("recipient", recipient);
        body.addProperty("method", "PIX");
        return body;
    }

    // --- helpers --------------------------------------------------------------------------------------------------

    private static JsonObject obj(JsonObject o, String key) {
        // obj returns null for a missing, JSON-null or non-object value, and it accepts a null
        // parent, so lookups can be chained.
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    private static String str(JsonObject o, String key) {
        // JSON null becomes Java null; numbers and booleans come back as their string form through
        // getAsString.
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static int cents(JsonObject money) {
        // A missing money object or missing amount gives 0; otherwise amount is read as an int.
        return money != null && money.has("amount") ? money.get("amount").getAsInt() : 0;
    }

    /**
     * OffsetDateTime.parse requires an offset such as "Z" or "+02:00".
     */
    private static Instant instant(String iso) { return OffsetDateTime.parse(iso).toInstant(); }

    private static UUID uuid(String raw) {
        // Null or malformed UUID text yields null instead of throwing.
        if (raw == null) return null;
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String firstNonNull(String a, String b) { return a != null ? a : b; }

    /**
     * Null passes through unchanged, and strings already within max are returned as they are.
     */
    private static String cut(String s, int max) { return s != null && s.length() > max ? s.substring(0, max) : s; }

    private static long parseLongOrZero(String s) {
        try {
            // The value is trimmed before parsing, so " 30 " gives 30, while "abc" falls into the
            // catch and gives 0.
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
