/*
 * Builds the delivery settings from the plugin config, clamping each value it reads into a usable
 * range.
 */
package dev.quamerel.minecraft.paper;

import dev.quamerel.minecraft.core.delivery.DeliveryConfig;

import java.time.Duration;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

final class PaperConfig {

  private PaperConfig() {}

  /**
   * Tempos em SEGUNDOS, inteiros e não negativos.
   */
  static DeliveryConfig delivery(FileConfiguration config, String agentVersion,
      Map<String, Object> agentDetails) {
    // The delivery interval is at least 1 second (default 2), and the polling interval is at least
    // 3 (default 3), so a 0 becomes 3. The fourth duration is fixed at 60 seconds. As an example,
    // wait-seconds 45 becomes 30 and -2 becomes 0.
    return new DeliveryConfig(
        Duration.ofSeconds(Math.max(1, config.getLong("delivery.interval-seconds", 2))),
        // Espera limitada entre 0 e 30 segundos.
        (int) Math.min(30, Math.max(0, config.getLong("delivery.wait-seconds", 5))),
        Duration.ofSeconds(Math.max(3, config.getLong("polling.interval-seconds", 3))),
        Duration.ofSeconds(60),
        agentVersion,
        agentDetails);
  }
}
