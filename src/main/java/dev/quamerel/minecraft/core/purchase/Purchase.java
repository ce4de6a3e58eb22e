package dev.quamerel.minecraft.core.purchase;

import java.time.Instant;
import java.util.UUID;

/** Uma transação de compra. O campo {@code state} muda sob o lock da store. */
public final class Purchase {
    public final String chargeId;
    public final UUID playerId;
    public final String playerName;   // nullable para registros antigos
    public final String sku;
    public final int amount;
    public final String brCode;
    public final String url;
    public final Instant createdAt;
    public final Instant expiresAt;

    /**
     * Volatile so readers outside the store lock see the latest state; every write goes through
     * the synchronized methods of PurchaseStore.
     */
    public volatile State state;
    /**
     * Stays null until setMapId runs. toJson leaves the key out while it is null, and fromJson
     * reads a missing key back as null.
     */
    public volatile Integer mapId;    // nullable até o mapa ser criado

    public Purchase(String chargeId, UUID playerId, String playerName, String sku, int amount, String brCode,
            String url, Instant createdAt, Instant expiresAt, State state, Integer mapId)
    {
        this.chargeId = chargeId;
        this.playerId = playerId;
        this.playerName = playerName;
        this.sku = sku;
        this.amount = amount;
        this.brCode = brCode;
        this.url = url;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.state = state;
        this.mapId = mapId;
    }
}
