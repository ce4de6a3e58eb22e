package dev.quamerel.minecraft.core.connect;

import dev.quamerel.minecraft.core.api.ApiException;
import dev.quamerel.minecraft.core.api.PairingApi;
import dev.quamerel.minecraft.core.api.PairingStatus;
import dev.quamerel.minecraft.core.api.PairingTicket;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Pairing flow: requests a one-time code, polls until it is claimed, then connects with the
 * {@code rck_}-prefixed secret through {@link SecretConnector} and announces the result.
 *
 * <p>The caller drives it by calling {@link #tick()}; a tick does nothing before {@code nextAt} or
 * while another tick is running, and performs at most one API call. Failures back off exponentially
 * up to {@link #MAX_BACKOFF_SECONDS}; a 429 honours the server's retry window; an expired code is
 * replaced at most every {@link #NEW_CODE_EVERY}.</p>
 */
public final class PairingFlow {

    public static final String CODE_BANNER = "==================================================";
    public static final String NETWORK_WARNING = "Não foi possível falar com a Quamerel para parear; tentando de novo.";
    public static final String REJECTED_WARNING = "Pareamento falhou; gerando novo código.";

    static final Duration NEW_CODE_EVERY = Duration.ofMinutes(10);
    static final long MAX_BACKOFF_SECONDS = 300;
    /** Wait used for a 429 that carries no retry hint. */
    static final long RATE_LIMIT_FALLBACK_SECONDS = 60;
    /**
     * 36 symbols; 32 draws give about 165 bits of randomness.
     */
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Server facts sent when requesting a code. */
    public static final class ServerFacts {
        private final String pluginVersion;
        private final String mcVersion;
        private final String motd;
        private final int port;

        public ServerFacts(String pluginVersion, String mcVersion, String motd, int port) {
            this.pluginVersion = pluginVersion;
            this.mcVersion = mcVersion;
            this.motd = motd;
            this.port = port;
        }

        public String pluginVersion() {
            return pluginVersion;
        }

        public String mcVersion() {
            return mcVersion;
        }

        public String motd() {
            return motd;
        }

        public int port() {
            return port;
        }

        // Value semantics (the getters are named without a get prefix on purpose).
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ServerFacts)) {
                return false;
            }
            ServerFacts o = (ServerFacts) other;
            return Objects.equals(pluginVersion, o.pluginVersion)
                    && Objects.equals(mcVersion, o.mcVersion)
                    && Objects.equals(motd, o.motd) && port == o.port;
        }

        @Override
        public int hashCode() {
            return Objects.hash(pluginVersion, mcVersion, motd, port);
        }

        @Override
        public String toString() {
            return "ServerFacts[pluginVersion=" + pluginVersion
                    + ", mcVersion=" + mcVersion + ", motd=" + motd + ", port=" + port + "]";
        }
    }

    private final PairingApi api;
    private final SecretConnector connector;
    private final ServerFacts facts;
    private final Clock clock;
    private final Logger log;
    private final Consumer<String> announce;
    private final Supplier<String> secrets;

    private final AtomicBoolean ticking = new AtomicBoolean();
    private volatile boolean active;
    /** Set by start() to force a fresh code on the next tick. */
    private volatile boolean restart;
    /** Current code; read from other threads by the hint/status accessors. */
    private volatile PairingTicket ticket;

    // Tick-confined state below — touched only inside tick().
    /** Secret the current code was requested with. */
    private String secret;
    /**
     * Instant.MIN lets the first tick run immediately.
     */
    private Instant nextAt = Instant.MIN;
    private Instant lastCodeAt;
    private int failures;
    /** Earliest instant the API may be called again after a 429. */
    private Instant rateLimitedUntil = Instant.MIN;

    public PairingFlow(PairingApi api, SecretConnector connector, ServerFacts facts, Clock clock,
                       Logger log, Consumer<String> announce, Supplier<String> secrets) {
        this.api = api;
        this.connector = connector;
        this.facts = facts;
        this.clock = clock;
        this.log = log;
        this.announce = announce;
        this.secrets = secrets;
    }

    public static String randomSecret() {
        StringBuilder sb = new StringBuilder(32);
        for (int i = 0; i < 32; i++) sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        return sb.toString();
    }

    /** (Re)start: the next tick drops any current code and requests a new one. */
    public void start() {
        // Written before active: a tick that reads active as true then also sees restart as true.
        restart = true;
        active = true;
    }

    /** Start only when not already pairing. */
    public void startIfIdle() {
        if (!active) start();
    }

    /** Stop and drop the current code. */
    public void stop() {
        // The secret, backoff and nextAt stay as they are; the next start() resets them through
        // restart.
        active = false;
        ticket = null;
    }

    public boolean active() {
        return active;
    }

    /**
     * Chat hint for the current code. Empty when the flow is inactive or no code exists yet.
     */
    public Optional<String> chatHint() {
        PairingTicket t = ticket;
        if (!active || t == null) return Optional.empty();
        return Optional.of(chatHint(t));
    }

    private static String chatHint(PairingTicket t) {
        return "Código da Quamerel: " + t.code() + " (cole no painel, em Entrega → Servidores)";
    }

    /** Status line: "Aguardando pareamento: código … (expira em N min)", minutes rounded up. */
    public Optional<String> statusLine() {
        PairingTicket t = ticket;
        if (!active || t == null) return Optional.empty();
        long minutes = Math.max(0,
                (Duration.between(clock.instant(), t.expiresAt()).getSeconds() + 59) / 60);
        return Optional.of("Aguardando pareamento: código " + t.code() + " (expira em " + minutes + " min)");
    }

    /** At most one API call per invocation; overlapping calls are skipped. */
    public void tick() {
        // A concurrent tick returns immediately instead of waiting for the running one.
        if (!ticking.compareAndSet(false, true)) return;
        try {
            step();
        } finally {
            ticking.set(false);
        }
    }

    private void step() {
        if (!active) return;
        Instant now = clock.instant();

        if (restart) {
            restart = false;
            ticket = null;
            secret = null;
            lastCodeAt = null;
            failures = 0;
            // Still under a 429 window? Keep the backpressure; otherwise call at once.
            nextAt = now.isBefore(rateLimitedUntil) ? rateLimitedUntil : now;
        }
        if (now.isBefore(nextAt)) return;

        PairingTicket t = ticket;
        if (t == null) requestCode(now);
        else poll(now, t);
    }

    private void requestCode(Instant now) {
        // A fresh secret for each request; it is kept only if the request succeeds.
        String s = secrets.get();
        PairingTicket t;
        try {
            t = api.startPairing(s, facts.pluginVersion(), facts.mcVersion(), facts.motd(), facts.port());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        } catch (IOException e) {
            failed(now, e);
            return;
        }
        // The secret stays paired with this ticket; polling and the final key use it.
        secret = s;
        ticket = t;
        lastCodeAt = now;
        failures = 0;
        nextAt = now.plusSeconds(t.pollSeconds());

        log.warning(CODE_BANNER);
        log.warning("Conecte este servidor à Quamerel: no painel, Entrega → Servidores → Conectar servidor, "
                + "cole o código " + t.code() + " (vale 10 min)");
        log.warning(CODE_BANNER);
        announce.accept(chatHint(t));
    }

    private void poll(Instant now, PairingTicket t) {
        PairingStatus st;
        try {
            // Polling uses the secret, not the displayed code.
            st = api.pairingStatus(secret);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        } catch (ApiException e) {
            // 404 = the code is no longer pending: get a new one.
            if (e.httpStatus == 404) expired(now);
            else failed(now, e);
            return;
        } catch (IOException e) {
            failed(now, e);
            return;
        }

        if (!st.claimed()) {
            // The failure streak ends on a status read that still waits for the claim; a claimed
            // code's streak runs on while connecting with the key keeps failing.
            failures = 0;
            nextAt = now.plusSeconds(t.pollSeconds());
            return;
        }
        // SecretConnector rejects any key without the rck_ prefix.
        String key = "rck_" + secret;
        SecretConnector.Result result = connector.connect(key);
        if (result instanceof SecretConnector.Connected) {
            // Pairing ends; restart is left false, so only start() resumes it.
            active = false;
            ticket = null;
            secret = null;
            announce.accept("Loja conectada: " + st.projectName() + " · " + st.connectionName());
        } else if (result instanceof SecretConnector.Rejected) {
            // Discard the code and request a new one.
            log.warning(REJECTED_WARNING);
            ticket = null;
            failures = 0;
            // Unlike a 404, a rejected key requests a new code on the next tick without the
            // NEW_CODE_EVERY wait.
            nextAt = now;
        } else {
            // No exception, so the network warning is used for the first failure of a streak.
            failed(now, null); // keep the code; the next poll retries the connect
        }
    }

    /** 404 on poll: this code is dead. Request a new one, at most every {@link #NEW_CODE_EVERY}. */
    private void expired(Instant now) {
        ticket = null;
        // A code issued at t and a 404 at t+3 min give a new request at t+10 min; with no recorded
        // code, immediately.
        Instant earliest = lastCodeAt == null ? now : lastCodeAt.plus(NEW_CODE_EVERY);
        nextAt = earliest.isAfter(now) ? earliest : now;
    }

    private void failed(Instant now, IOException e) {
        ApiException a = e instanceof ApiException ? (ApiException) e : null;
        if (a != null && a.rateLimited()) {
            // Rate limited: honour the server's window (at least 5 s).
            long wait = a.retryAfterSeconds > 0 ? a.retryAfterSeconds : RATE_LIMIT_FALLBACK_SECONDS;
            // At least 5 s: a hint of 2 s waits 5 s; no hint waits 60 s. A restart also keeps this
            // window.
            rateLimitedUntil = now.plusSeconds(Math.max(5, wait));
            nextAt = rateLimitedUntil;
            return;
        }
        // Post-increment: only the first failure of a streak logs.
        if (failures++ == 0) {
            // Warn once per failure streak (the count resets on success).
            boolean refused = a != null && a.httpStatus >= 400 && a.httpStatus < 500;
            log.warning(refused
                    ? "A Quamerel recusou o pedido de pareamento (HTTP " + a.httpStatus + "); tentando de novo."
                    : NETWORK_WARNING);
        }
        // Backoff by consecutive failures: 5, 10, 20, 40, 80, 160 s, then 300 s (5 << 6 = 320 is
        // capped). The shift is capped at 6.
        long seconds = Math.min(MAX_BACKOFF_SECONDS, 5L << Math.min(failures - 1, 6));
        nextAt = now.plusSeconds(seconds);
    }
}
