package dev.quamerel.minecraft.core.purchase;

import dev.quamerel.minecraft.core.J8;
import dev.quamerel.minecraft.core.api.AgentOrder;
import dev.quamerel.minecraft.libs.gson.JsonArray;
import dev.quamerel.minecraft.libs.gson.JsonElement;
import dev.quamerel.minecraft.libs.gson.JsonObject;
import dev.quamerel.minecraft.libs.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Base de compras em JSON. Versão do schema presente em {@value #VERSION}. Invariante central:
 * uma compra vai para {@code DELIVERED} exatamente uma vez (CAS sob o lock).
 */
public final class PurchaseStore {
    private static final int VERSION = 1;

    private final Map<String, Purchase> purchases = new ConcurrentHashMap<>();
    private final Path file;
    private final Logger log;
    private final Clock clock;

    public PurchaseStore(Path file, Logger log, Clock clock) {
        this.file = file;
        this.log = log;
        this.clock = clock;
    }

    public void load() {
        // A missing file means a first start: the store stays empty and nothing is renamed.
        if (!Files.exists(file)) return;
        try {
            JsonObject root = new JsonParser().parse(J8.readString(file)).getAsJsonObject();
            for (JsonElement el : root.getAsJsonArray("purchases")) {
                Purchase p = fromJson(el.getAsJsonObject());
                this.purchases.put(p.chargeId, p);
            }
        } catch (IOException | RuntimeException e) {
            // Drops entries added before the failure, so the store starts fully empty instead of
            // half loaded.
            this.purchases.clear();
            // Preserva o arquivo ilegível renomeando-o, para a store nunca carregar um pela metade
            // silenciosamente e perder o histórico.
            Path corrupt = file.resolveSibling(file.getFileName() + ".corrupt-" + clock.instant().toEpochMilli());
            // The epoch-millis suffix gives each failed load its own preserved copy, unless two
            // happen within the same millisecond.
            try {
                Files.move(file, corrupt);
            } catch (IOException moveError) {
                // Não conseguiu preservar o arquivo. A startup não pode seguir e apagar ele no próximo save a partir de uma store vazia, perdendo o histórico, então a falha é dura e o operador conserta o arquivo antes do próximo boot.
                throw new IllegalStateException("Arquivo de compras ilegível (" + e.getMessage() + ") e não foi possível preservá-lo em "
                        + corrupt.getFileName() + " (" + moveError.getMessage() + "). Corrija ou mova " + file
                        + " e reinicie.", e);
            }
            this.log.severe("Arquivo de compras ilegível (" + e.getMessage() + "). Guardado em "
                    + corrupt.getFileName() + "; iniciando vazio. As entregas vêm da fila de comandos da Quamerel.");
        }
    }

    /** Persiste uma compra nova, retornando sucesso do save; em falha, restaura a entrada anterior. */
    public synchronized boolean add(Purchase p) {
        // The entry is put first so save() writes it. If the write fails, the previous entry is
        // put back, or the key is removed if it was new.
        Purchase previous = this.purchases.put(p.chargeId, p);
        if (save()) return true;
        if (previous == null) this.purchases.remove(p.chargeId);
        else this.purchases.put(p.chargeId, previous);
        return false;
    }

    /** Insere as que ainda não existem e persiste uma vez. */
    public synchronized boolean addAll(Collection<Purchase> all) {
        // putIfAbsent never overwrites an existing entry or its state. Save runs even when nothing
        // was added.
        all.forEach(p -> this.purchases.putIfAbsent(p.chargeId, p));
        return save();
    }

    public Purchase newPurchase(AgentOrder order, UUID playerId, String playerName, String sku) {
        return new Purchase(order.id(), playerId, playerName, sku, order.amount(), order.brCode(),
                order.checkoutUrl(), this.clock.instant(), order.expiresAt(), State.PENDING, null);
    }

    /** Transição de estado com CAS: retorna {@code false} quando o estado esperado não bate. */
    public synchronized boolean transition(Purchase p, State from, State to) {
        // Compare-and-set: memory is rolled back if the write fails, so it never shows a state the
        // file lacks.
        if (p.state != from) return false;
        State oldState = p.state;
        p.state = to;
        if (!save()) { p.state = oldState; return false; }
        return true;
    }

    /**
     * Marca uma compra como entregue com um CAS único e persiste. DELIVERED é terminal, então entre chamadas
     * concorrentes só uma retorna {@code true}.
     */
    public synchronized boolean markDelivered(Purchase p) {
        // Any state other than DELIVERED can move here, including PENDING and EXPIRED. A repeat
        // call returns false without writing.
        if (p.state == State.DELIVERED) return false;
        State oldState = p.state;
        p.state = State.DELIVERED;
        if (!save()) { p.state = oldState; return false; }
        return true;
    }

    public synchronized void setMapId(Purchase p, int mapId) {
        p.mapId = mapId;
        save();
    }

    public Optional<Purchase> get(String chargeId) {
        return Optional.ofNullable(this.purchases.get(chargeId));
    }

    public Optional<Purchase> byMapId(int mapId) {
        // A linear scan. If several purchases share a mapId, which one is returned depends on map
        // iteration order.
        return this.purchases.values().stream().filter(p -> p.mapId != null && p.mapId == mapId).findFirst();
    }

    public List<Purchase> inState(State state) {
        List<Purchase> out = new ArrayList<>();
        for (Purchase p : this.purchases.values()) if (p.state == state) out.add(p);
        // The tie-break on chargeId gives equal createdAt values a fixed order. latestPendingOf
        // takes the last element as the newest.
        out.sort(Comparator.comparing((Purchase p) -> p.createdAt).thenComparing(p -> p.chargeId));
        return out;
    }

    /** A pendência mais recente do jogador que ainda não expirou. */
    public Optional<Purchase> latestPendingOf(UUID playerId) {
        Instant now = this.clock.instant();
        // expiresAt must be strictly after now, so a charge expiring at this exact instant is
        // excluded. The result is empty when nothing matches.
        return inState(State.PENDING).stream()
                .filter(p -> p.playerId.equals(playerId) && p.expiresAt.isAfter(now))
                .reduce((a, b) -> b); // inState já está ordenada por criação
    }

    /**
     * Sorting by chargeId makes identical data produce an identical file.
     */
    private synchronized boolean save() {
        JsonArray list = new JsonArray();
        this.purchases.values().stream()
                .sorted(Comparator.comparing(p -> p.chargeId))
                .forEach(p -> list.add(toJson(p)));
        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        root.add("purchases", list);
        // Writing to .tmp and then moving it atomically leaves the file either old or new, never
        // half written. A filesystem without atomic move makes every save return false.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.createDirectories(file.getParent());
            J8.writeString(tmp, root.toString());
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            this.log.severe("Falha ao salvar " + file.getFileName() + ": " + e.getMessage());
            return false;
        }
    }

    private static JsonObject toJson(Purchase p) {
        JsonObject o = new JsonObject();
        o.addProperty("chargeId", p.chargeId);
        o.addProperty("playerId", p.playerId.toString());
        o.addProperty("playerName", p.playerName);
        o.addProperty("sku", p.sku);
        o.addProperty("amount", p.amount);
        o.addProperty("brCode", p.brCode);
        o.addProperty("url", p.url);
        o.addProperty("createdAt", p.createdAt.toString());
        o.addProperty("expiresAt", p.expiresAt.toString());
        o.addProperty("state", p.state.name());
        if (p.mapId != null) o.addProperty("mapId", p.mapId);
        return o;
    }

    private static Purchase fromJson(JsonObject o) {
        // Only playerName may be missing or null. Any other missing or bad field throws, and load
        // then treats the whole file as unreadable.
        return new Purchase(
                o.get("chargeId").getAsString(),
                UUID.fromString(o.get("playerId").getAsString()),
                o.has("playerName") && !o.get("playerName").isJsonNull() ? o.get("playerName").getAsString() : null,
                o.get("sku").getAsString(),
                o.get("amount").getAsInt(),
                o.get("brCode").getAsString(),
                o.get("url").getAsString(),
                Instant.parse(o.get("createdAt").getAsString()),
                Instant.parse(o.get("expiresAt").getAsString()),
                State.valueOf(o.get("state").getAsString()),
                o.has("mapId") ? o.get("mapId").getAsInt() : null);
    }
}
