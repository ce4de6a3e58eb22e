/*
 * One server, started on the legacy path with no key and an empty catalog, is set up once and
 * shared by every test in the class. Setup drives a full pairing: it reads the code from the
 * console, checks that the code reaches an op, claims it on the backend, and waits until status
 * reports the empty catalog. Tests read output from marks returned by run, or from index 0 for
 * what setup printed.
 */
package dev.quamerel.minecraft.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quamerel.minecraft.ServerFixture;
import dev.quamerel.stubs.quamerel.QuamerelBackend;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The legacy path started without a key, against a shop with no products: pairing, the admin
 * command and the chat fallback of the menu.
 */
class LegacyPairingTest {

  static ServerFixture f;
  static String code;

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    // A catalog with no categories gives zero products, which the menu test relies on.
    Path catalog = Files.writeString(dir.resolve("vazio.json"), "{\"project\": \"Loja Vazia\", \"categories\": []}");
    f = new ServerFixture(dir.resolve("server"), QuamerelBackend.start(0, catalog), false, true);
    // The pairing code is the word after "cole o código " in the first console line that contains
    // it.
    code = f.await(0, "cole o código ").replaceAll(".*cole o código (\\w+) .*", "$1");
    f.run("join Nop");
    // Op joins with the op argument and must be told the code; Nop joins plainly and, as the first
    // test checks, must not be.
    f.await(f.run("join Op op"), "@Op chat: Código da Quamerel: " + code);
    f.backend.claim(code, "Survival");
    f.await(0, "@Op chat: Loja conectada: Loja Vazia · Survival");
    // Runs status again until the catalog has loaded, so every test starts from a connected server
    // with 0 products.
    f.until("quamerel status", "Catálogo: 0 produto(s)");
  }

  @AfterAll
  static void stop() {
    f.stop();
  }

  @Test
  void startWithoutKeyShowsCodeOnConsoleAndHintsOpsOnly() {
    f.await(0, "[WARN] [Quamerel] Conecte este servidor à Quamerel");
    // Counted from index 0, since the hint was printed during setup.
    assertEquals(0, f.count(0, "@Nop chat: Código da Quamerel"));
  }

  @Test
  void adminCommandSecretFromConsoleOnlyStatusAndConnect() {
    // secret and connect from a player are each refused, giving two refusal lines, while status
    // still answers the player.
    int from = f.run("as Op /quamerel secret rck_x");
    f.run("as Op /quamerel connect");
    f.await(f.run("as Op /quamerel status"), "@Op chat: Pix abertos: 0");
    assertEquals(2, f.count(from, "@Op chat: Use no console do servidor."));

    // From the console, a new key switches the connection, an unknown key is refused, and connect
    // starts pairing again. This leaves the shared server waiting for a new pairing.
    f.await(f.run("quamerel secret " + f.backend.issueKey("Painel")), "Conectado: Painel · projeto Loja Vazia");
    f.await(f.run("quamerel secret rck_desconhecida"), "Chave inválida ou revogada");
    from = f.run("quamerel connect");
    f.await(from, "Gerando código de pareamento");
    f.await(from, "[WARN] [Quamerel] Conecte este servidor à Quamerel");
    f.until("quamerel status", "Aguardando pareamento: código ");
    assertTrue(f.count(0, "Servidor: Painel · projeto Loja Vazia") > 0);
  }

  @Test
  void withNothingToShowTheMenuFallsBackToChat() {
    f.run("join Lia");
    int from = f.run("as Lia /comprar");
    f.await(from, "@Lia chat: §7Nenhum produto à venda ainda.");
    f.await(f.run("as Lia /comprar presentear Op"), "@Lia chat: §eNenhum pacote pode ser presenteado agora.");
    // No inventory opened for Lia since from; both replies went to chat.
    assertEquals(0, f.count(from, "@Lia open:"));
  }
}
