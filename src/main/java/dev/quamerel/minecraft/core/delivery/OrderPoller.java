package dev.quamerel.minecraft.core.delivery;

import dev.quamerel.minecraft.core.J8;
import dev.quamerel.minecraft.core.api.ApiException;
import dev.quamerel.minecraft.core.api.QuamerelApi;
import dev.quamerel.minecraft.core.purchase.Purchase;
import dev.quamerel.minecraft.core.purchase.PurchaseStore;
import dev.quamerel.minecraft.core.purchase.State;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Asks the API for the state of the pending orders, one per call. It marks a paid
 * order delivered, expires an order that is dead or still pending past its time,
 * and on a 429 pauses the whole loop for the time the API asks for or a growing
 * back-off, whichever is longer. It writes the outcome to the store and calls
 * {@code onPaid}/{@code onExpired}.
 */
public final class OrderPoller implements Runnable {
    /** Extra time past {@code expiresAt} before a pending order is considered expired. */
    static final Duration EXPIRY_GRACE = Duration.ofMinutes(2);

    /**
     * Refunded statuses count as paid too, so a refund never turns a pending order into an expired
     * one.
     */
    private static final Set<String> PAID = J8.set("PAID", "PARTIALLY_REFUNDED", "REFUNDED");
    private static final Set<String> DEAD = J8.set("EXPIRED", "CANCELED");

    private final QuamerelApi api;
    private final PurchaseStore store;
    private final Consumer<Purchase> onPaid;
    private final Consumer<Purchase> onExpired;
    private final Runnable onUnauthorized;
    private final Logger log;
    private final Clock clock;
    private final AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * Grows without bound; floorMod below keeps the index in range even after the int wraps
     * negative.
     */
    private volatile int cursor;
    private volatile Instant backoffUntil = Instant.EPOCH;
    private volatile long backoffSeconds = 5;

    public OrderPoller(QuamerelApi api, PurchaseStore store, Consumer<Purchase> onPaid,
            Consumer<Purchase> onExpired, Runnable onUnauthorized, Logger log, Clock clock) {
        this.api = api;
        this.store = store;
        this.onPaid = onPaid;
        this.onExpired = onExpired;
        this.onUnauthorized = onUnauthorized;
        this.log = log;
        this.clock = clock;
    }

    /** Checks one pending order per call, rotating through them with the {@code cursor}. */
    @Override
    public void run() {
        // Checked before taking the busy flag, so a paused loop returns without touching it.
        if (clock.instant().isBefore(backoffUntil)) {
            return; // on the back-off because of a rate limit
        }
        // Stops overlapping scheduled runs from polling at the same time.
        if (!busy.compareAndSet(false, true)) {
            return; // the previous call is still in progress
        }
        try {
            poll();
        } finally {
            busy.set(false);
        }
    }

    private void poll() {
        final List<Purchase> pending = store.inState(State.PENDING);
        if (pending.isEmpty()) {
            return;
        }
        // Example: cursor -3 with 4 pending gives index 1. If the list shrinks between calls, the
        // rotation shifts and one order may be skipped or checked twice.
        final Purchase p = pending.get(Math.floorMod(cursor++, pending.size()));
        try {
            final String status = api.orderStatus(p.chargeId);
            // Any answer from the API resets the back-off to its 5 s start.
            backoffSeconds = 5;
            if (PAID.contains(status)) {
                paid(p);
            } else if (DEAD.contains(status) || clock.instant().isAfter(p.expiresAt.plus(EXPIRY_GRACE))) {
                expire(p);
            }
        } catch (ApiException e) {
            if (e.unauthorized()) {
                onUnauthorized.run();
            } else if (e.httpStatus == 404) {
                // The API doesn't know the order, so it is expired like a dead one.
                expire(p);
            } else if (e.rateLimited()) {
                // Example: Retry-After 3 with back-off 5 waits 5 s. The back-off then grows 10,
                // 20, 40, 80, and stays capped at 120.
                final long wait = Math.max(e.retryAfterSeconds, backoffSeconds);
                backoffUntil = clock.instant().plusSeconds(wait);
                backoffSeconds = Math.min(backoffSeconds * 2, 120);
                log.warning("Rate limit (429). Pausando a consulta de pedidos por " + wait + "s");
            } else {
                log.warning("Erro consultando o pedido " + p.chargeId + ": " + e.getMessage());
            }
        } catch (final InterruptedException e) {
            // Restores the interrupt flag so the scheduler can still see it.
            Thread.currentThread().interrupt();
        } catch (final Exception e) {
            log.warning("Falha de rede consultando o pedido " + p.chargeId + ": " + e);
        }
    }

    private void paid(Purchase p) {
        // onPaid runs only when this call made the change, so a delivery already recorded isn't
        // repeated.
        if (store.markDelivered(p)) {
            log.info("Pago: " + p.chargeId + " (" + p.playerName + ", " + p.sku + ")");
            onPaid.accept(p);
        }
    }

    private void expire(Purchase p) {
        // Moves only from PENDING, so an order that is already delivered or expired is left alone.
        if (store.transition(p, State.PENDING, State.EXPIRED)) {
            log.info("Expirado: " + p.chargeId);
            onExpired.accept(p);
        }
    }
}
