package dev.quamerel.minecraft.core.api;

import dev.quamerel.minecraft.libs.gson.JsonObject;
import dev.quamerel.minecraft.libs.gson.JsonParser;

import java.io.IOException;

/**
 * Erro HTTP da API do Quamerel, com o {@code code} e o {@code title} lidos do corpo JSON e o
 * {@code Retry-After} em segundos.
 */
public final class ApiException extends IOException {

  public final int httpStatus;
  public final long retryAfterSeconds;
  public final String code;
  public final String title;

  /**
   * The message carries the raw body. code and title stay null when the body is null, is not a
   * JSON object, or lacks the key.
   */
  public ApiException(int httpStatus, String body, long retryAfterSeconds) {
    super("HTTP " + httpStatus + ": " + body);
    this.httpStatus = httpStatus;
    this.retryAfterSeconds = retryAfterSeconds;
    JsonObject problem = parse(body);
    this.code = field(problem, "code");
    this.title = field(problem, "title");
  }

  public boolean rateLimited() {
    return httpStatus == 429;
  }

  public boolean unauthorized() {
    // Both 401 and 403 count as unauthorized.
    return httpStatus == 401 || httpStatus == 403;
  }

  private static JsonObject parse(String body) {
    try {
      return body == null ? null : new JsonParser().parse(body).getAsJsonObject();
    } catch (RuntimeException ignored) {
      return null; // corpo que não é JSON: vale o status HTTP
    }
  }

  private static String field(JsonObject o, String key) {
    // Only primitive values are read. An object, array or JSON null under the key yields null.
    return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
  }
}
