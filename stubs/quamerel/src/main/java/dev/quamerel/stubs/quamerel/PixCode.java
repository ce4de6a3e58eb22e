// Stands in for the Quamerel backend's billing: the Pix copy-and-paste text (BR Code) of an order.
package dev.quamerel.stubs.quamerel;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Builds a static Pix BR Code (EMV fields id + 2-digit length + value, CRC16 at the end). */
final class PixCode {

    private PixCode() {
    }

    /**
     * @param key      the shop's Pix key
     * @param merchant name shown to the payer (cut to 25 chars)
     * @param cents    amount; left out when 0
     * @param txid     order reference (letters and digits, cut to 25)
     */
    static String of(String key, String merchant, int cents, String txid) {
        StringBuilder s = new StringBuilder()
                .append(field("00", "01"))
                .append(field("26", field("00", "br.gov.bcb.pix") + field("01", key)))
                .append(field("52", "0000"))
                .append(field("53", "986"));
        if (cents > 0) s.append(field("54", String.format(Locale.ROOT, "%d.%02d", cents / 100, cents % 100)));
        s.append(field("58", "BR"))
                .append(field("59", cut(merchant, 25)))
                .append(field("60", "SAO PAULO"))
                .append(field("62", field("05", cut(txid.replaceAll("[^A-Za-z0-9]", ""), 25))))
                .append("6304");
        return s + String.format("%04X", crc16(s.toString()));
    }

    private static String field(String id, String value) {
        return id + String.format("%02d", value.length()) + value;
    }

    private static String cut(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** CRC16-CCITT (polynomial 0x1021, start 0xFFFF) over the UTF-8 bytes. */
    private static int crc16(String s) {
        int crc = 0xFFFF;
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            crc &= 0xFFFF;
        }
        return crc;
    }
}
