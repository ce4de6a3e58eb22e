package dev.quamerel.minecraft.core.connect;

import dev.quamerel.minecraft.core.api.ApiException;
import dev.quamerel.minecraft.core.api.QuamerelApi;
import dev.quamerel.minecraft.core.api.ServerInfo;

import java.io.IOException;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Turns a site key ({@code rck_}) into an active connection.
 *
 * <p>Order: read the connection first, then persist the key, then hand the API and info to
 * {@code onConnected}. A 401/403 on the read rejects the key; any other failure leaves everything
 * unchanged.</p>
 */
public final class SecretConnector {

    /**
     * Shown to users; it states the rck_ prefix that connect requires.
     */
    public static final String REJECTED = "Chave inválida ou revogada (a chave começa com rck_); gere outra no painel.";
    public static final String UNREACHABLE = "Não foi possível falar com a Quamerel; nada mudou.";

    public static final class Connected implements Result {
        private final ServerInfo info;

        public Connected(ServerInfo info) {
            this.info = info;
        }

        public ServerInfo info() {
            return info;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Connected)) {
                return false;
            }
            Connected o = (Connected) other;
            return Objects.equals(info, o.info);
        }

        @Override
        public int hashCode() {
            return Objects.hash(info);
        }

        @Override
        public String toString() {
            return "Connected[info=" + info + "]";
        }
    }

    public static final class Rejected implements Result {
        @Override
        public boolean equals(Object other) {
            // Stateless: every Rejected equals every other.
            return other instanceof Rejected;
        }

        @Override
        public int hashCode() {
            return Rejected.class.hashCode();
        }

        @Override
        public String toString() {
            return "Rejected[]";
        }
    }

    /** The key could not be confirmed or persisted; nothing changed. */
    public static final class Unreachable implements Result {
        @Override
        public boolean equals(Object other) {
            return other instanceof Unreachable;
        }

        @Override
        public int hashCode() {
            return Unreachable.class.hashCode();
        }

        @Override
        public String toString() {
            return "Unreachable[]";
        }
    }

    private final Function<String, QuamerelApi> apiFor;
    private final KeyFile keyFile;
    private final BiConsumer<QuamerelApi, ServerInfo> onConnected;

    public SecretConnector(Function<String, QuamerelApi> apiFor, KeyFile keyFile,
                           BiConsumer<QuamerelApi, ServerInfo> onConnected) {
        this.apiFor = apiFor;
        this.keyFile = keyFile;
        this.onConnected = onConnected;
    }

    public static String connectedMessage(ServerInfo info) {
        return "Conectado: " + info.serverName() + " · projeto " + info.projectName();
    }

    /**
     * Read the connection first; with a successful read in hand, persist the key and call
     * {@code onConnected} on the caller's thread.
     *
     * <p>Persisting before handing over means a failed disk write changes nothing.</p>
     */
    public Result connect(String rawKey) {
        // Null becomes empty and fails the prefix check below without any API call; surrounding
        // whitespace is dropped.
        String key = rawKey == null ? "" : rawKey.trim();
        if (!key.startsWith("rck_")) {
            return new Rejected();
        }
        // Reached only for rck_-prefixed keys.
        QuamerelApi api = apiFor.apply(key);
        ServerInfo info;
        try {
            info = api.connection();
        } catch (ApiException e) {
            // Only 401/403 reject the key; other HTTP statuses count as unreachable.
            return e.unauthorized() ? new Rejected() : new Unreachable();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Unreachable();
        } catch (IOException e) {
            return new Unreachable();
        }
        try {
            // Persisted only after a successful read, so a rejected or unreachable key never
            // replaces the stored one.
            keyFile.write(key);
        } catch (IOException e) {
            // onConnected is not called on a failed write.
            return new Unreachable();
        }
        // An exception from onConnected reaches the caller after the key is already saved.
        onConnected.accept(api, info);
        return new Connected(info);
    }

    /**
     * Implemented by Connected, Rejected and Unreachable; callers test with instanceof, and
     * PairingFlow treats anything other than Connected or Rejected as a retryable failure.
     */
    public interface Result {}
}
