/*
 * Represents what came of a player's attempt to buy a product as six final value classes nested in
 * one interface: a free order, a created order, a redirect to pay on the site, an order already
 * awaiting payment, an unknown SKU and a failed creation. Each variant carries only the data its
 * message needs, set once through its constructor with no checks, so null fields are stored as
 * given. Every variant bases equals, hashCode and toString on all of its fields, so two results of
 * the same variant with equal fields are interchangeable.
 */
package dev.quamerel.minecraft.core.delivery;

import dev.quamerel.minecraft.core.catalog.Product;
import dev.quamerel.minecraft.core.purchase.Purchase;

import java.util.List;
import java.util.Objects;

/** Resultado de tentar comprar um produto pelo jogador. Cada variante é uma mensagem diferente. */
public interface BuyResult {
    /** Pedido gratuito. */
    final class Free implements BuyResult {
        /**
         * Kept as passed; a null product is allowed and compares equal to another null product
         * through Objects.equals.
         */
        private final Product product;

        public Free(Product product) {
            this.product = product;
        }

        public Product product() {
            return product;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Free)) return false;
            Free that = (Free) other;
            return Objects.equals(product, that.product);
        }

        @Override
        public int hashCode() {
            return Objects.hash(product);
        }

        @Override
        public String toString() {
            // The product is rendered through its own toString, so this text depends on how
            // Product prints itself.
            return "Free[product=" + product + "]";
        }
    }

    /** Pedido criado. */
    final class Created implements BuyResult {
        private final Purchase purchase;
        private final Product product;
        /**
         * Held by reference with no copy, so later changes to the caller's list show through
         * superseded() and alter equals and hashCode.
         */
        private final List<Purchase> superseded;

        public Created(Purchase purchase, Product product, List<Purchase> superseded) {
            this.purchase = purchase;
            this.product = product;
            this.superseded = superseded;
        }

        public Purchase purchase() {
            return purchase;
        }

        public Product product() {
            return product;
        }

        public List<Purchase> superseded() {
            return superseded;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Created)) return false;
            Created that = (Created) other;
            // List equality is element by element and in order, so the same superseded purchases
            // in a different order make two results unequal.
            return Objects.equals(purchase, that.purchase) && Objects.equals(product, that.product)
                    && Objects.equals(superseded, that.superseded);
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, so equal results always get equal hash codes.
            return Objects.hash(purchase, product, superseded);
        }

        @Override
        public String toString() {
            return "Created[purchase=" + purchase + ", product=" + product + ", superseded=" + superseded + "]";
        }
    }

    /** A loja está em modo Pay on Site — manda o jogador pagar no site. */
    final class PayOnSite implements BuyResult {
        private final Product product;
        private final String checkoutUrl;

        public PayOnSite(Product product, String checkoutUrl) {
            this.product = product;
            this.checkoutUrl = checkoutUrl;
        }

        public Product product() {
            return product;
        }

        public String checkoutUrl() {
            return checkoutUrl;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof PayOnSite)) return false;
            PayOnSite that = (PayOnSite) other;
            // Two results for the same product with different checkout URLs are unequal.
            return Objects.equals(product, that.product) && Objects.equals(checkoutUrl, that.checkoutUrl);
        }

        @Override
        public int hashCode() {
            return Objects.hash(product, checkoutUrl);
        }

        @Override
        public String toString() {
            return "PayOnSite[product=" + product + ", checkoutUrl=" + checkoutUrl + "]";
        }
    }

    /** Já existe um pedido aguardando pagamento para este produto. */
    final class AlreadyPending implements BuyResult {
        private final Purchase purchase;
        private final Product product;

        /**
         * Nothing checks that the purchase belongs to the product; both are stored as given.
         */
        public AlreadyPending(Purchase purchase, Product product) {
            this.purchase = purchase;
            this.product = product;
        }

        public Purchase purchase() {
            return purchase;
        }

        public Product product() {
            return product;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof AlreadyPending)) return false;
            AlreadyPending that = (AlreadyPending) other;
            return Objects.equals(purchase, that.purchase) && Objects.equals(product, that.product);
        }

        @Override
        public int hashCode() {
            return Objects.hash(purchase, product);
        }

        @Override
        public String toString() {
            return "AlreadyPending[purchase=" + purchase + ", product=" + product + "]";
        }
    }

    /** O SKU não bate com nenhum produto da loja. */
    final class UnknownProduct implements BuyResult {
        /**
         * Holds the raw SKU rather than a Product, since no product matched it.
         */
        private final String sku;

        public UnknownProduct(String sku) {
            this.sku = sku;
        }

        public String sku() {
            return sku;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof UnknownProduct)) return false;
            UnknownProduct that = (UnknownProduct) other;
            return Objects.equals(sku, that.sku);
        }

        @Override
        public int hashCode() {
            // Objects.hash wraps the single field in an array, so the value differs from
            // sku.hashCode() but stays consistent with equals; for example a null sku hashes to
            // 31.
            return Objects.hash(sku);
        }

        @Override
        public String toString() {
            return "UnknownProduct[sku=" + sku + "]";
        }
    }

    /** A criação do pedido falhou. */
    final class Failed implements BuyResult {
        /**
         * Carries only a message text; no Product or Purchase is attached to a failure.
         */
        private final String message;

        public Failed(String message) {
            this.message = message;
        }

        public String message() {
            return message;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Failed)) return false;
            Failed that = (Failed) other;
            return Objects.equals(message, that.message);
        }

        @Override
        public int hashCode() {
            return Objects.hash(message);
        }

        @Override
        public String toString() {
            // A null message prints as the text null through string concatenation.
            return "Failed[message=" + message + "]";
        }
    }
}
