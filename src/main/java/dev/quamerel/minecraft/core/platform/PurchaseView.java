package dev.quamerel.minecraft.core.platform;

import dev.quamerel.minecraft.core.catalog.Product;
import dev.quamerel.minecraft.core.purchase.Purchase;

/** What each platform shows when it processes a purchase. */
public interface PurchaseView {
    /** A purchase was paid. */
    void paid(Purchase purchase, Product product);

    /** A purchase expired. */
    void expired(Purchase purchase, boolean replacedByNewer);

    /** A purchase was paid while the player was offline. */
    void paidWhileOffline(Purchase purchase);
}
