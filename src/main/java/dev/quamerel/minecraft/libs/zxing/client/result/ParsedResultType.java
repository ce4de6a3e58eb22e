/*
 * Enumerates the kinds of parsed result, such as URI, TEL or WIFI.
 */
package dev.quamerel.minecraft.libs.zxing.client.result;

public enum ParsedResultType {
  ADDRESSBOOK, EMAIL_ADDRESS, PRODUCT, URI, TEXT, GEO, TEL, SMS, CALENDAR, WIFI, ISBN, VIN;
}
