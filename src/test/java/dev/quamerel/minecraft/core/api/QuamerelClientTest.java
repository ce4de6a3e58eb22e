/*
 * Exercises QuamerelClient's static JSON helpers with no network: products flattens categories
 * into Product records, pendingOf reads pending deliveries, and orderBody builds the body of a Pix
 * order.
 */
package dev.quamerel.minecraft.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quamerel.minecraft.core.catalog.Product;
import dev.quamerel.minecraft.libs.gson.JsonObject;
import dev.quamerel.minecraft.libs.gson.JsonParser;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class QuamerelClientTest {

  static JsonObject json(String text) {
    return JsonParser.parseString(text).getAsJsonObject();
  }

  @Test
  void productsReadsEveryCategoryWithDefaults() {
    // A product without a sku is dropped and a category without products adds nothing, so 2 of the
    // 3 product entries remain.
    List<Product> products = QuamerelClient.products(json("""
        {"categories":[
          {"products":[{"sku":"vip","name":"VIP","price":{"amount":1990},"icon":"DIAMOND",
                        "iconAmount":100,"iconGlint":true,"giftable":true},
                       {"name":"sem sku"}]},
          {"name":"vazia"},
          {"products":[{"sku":"kit","iconAmount":null}]}]}"""));
    assertEquals(2, products.size());
    Product vip = products.get(0);
    assertEquals(new Product("vip", "VIP", 1990, List.of(), "DIAMOND", true), vip);
    // An iconAmount of 100 is capped at 64, while a null iconAmount falls back to 1.
    assertEquals(64, vip.iconAmount());
    assertTrue(vip.iconGlint());
    Product kit = products.get(1);
    // A missing name falls back to the sku, a missing price reads as 0, and a missing icon as
    // null.
    assertEquals(new Product("kit", "kit", 0, List.of(), null, false), kit);
    assertEquals(1, kit.iconAmount());
    assertFalse(kit.iconGlint());
  }

  @Test
  void pendingOfSkipsWhatIsNotAProduct() {
    // Entries with a blank product, no product, or that aren't objects at all are skipped, and a
    // null requiredSlots reads as 0; data that isn't an array gives an empty list.
    assertEquals(List.of(new Pending("VIP", 2), new Pending("Kit", 0)), QuamerelClient.pendingOf(json("""
        {"data":[{"product":"VIP","requiredSlots":2},{"product":" "},3,{"requiredSlots":1},
                 {"product":"Kit","requiredSlots":null}]}""")));
    assertEquals(List.of(), QuamerelClient.pendingOf(json("{\"data\":{}}")));
  }

  @Test
  void orderBodyIsOnePixItemWithTheRecipient() {
    UUID id = UUID.fromString("00000000-0000-0000-0000-000000000001");
    assertEquals(json("""
        {"items":[{"sku":"vip","quantity":1,"giftTo":"Alex"}],
         "recipient":{"name":"Steve","uuid":"00000000-0000-0000-0000-000000000001"},"method":"PIX"}"""),
        QuamerelClient.orderBody("vip", id, "Steve", "Alex"));
    // giftTo is left out when there is no gift, and a 40-character name is cut to 32.
    JsonObject own = QuamerelClient.orderBody("vip", id, "N".repeat(40), null);
    assertFalse(own.getAsJsonArray("items").get(0).getAsJsonObject().has("giftTo"));
    assertEquals(32, own.getAsJsonObject("recipient").get("name").getAsString().length());
  }
}
