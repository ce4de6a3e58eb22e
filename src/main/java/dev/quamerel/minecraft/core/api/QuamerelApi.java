package dev.quamerel.minecraft.core.api;

import dev.quamerel.minecraft.core.J8;
import dev.quamerel.minecraft.core.catalog.Product;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Abstração das chamadas ao Quamerel. */
public interface QuamerelApi {

  /** Valida a conexão e devolve os dados do servidor. */
  ServerInfo connection() throws IOException, InterruptedException;

  /** Prova de vida, com estatísticas do servidor. */
  void heartbeat(String agentVersion, Map<String, Object> details)
      throws IOException, InterruptedException;

  /** Coleta o catálogo de produtos. */
  List<Product> catalog() throws IOException, InterruptedException;

  /**
   * Cria um pedido via agente.
   *
   * @param sku SKU do produto.
   * @param playerId UUID do jogador.
   * @param playerName Nome do recipiente.
   * @param giftTo Nick de quem recebe o presente (se houver).
   * @param idempotencyKey Chave de idempotência do pedido.
   * @return o {@link AgentOrder} criado.
   */
  AgentOrder createOrder(
      String sku, UUID playerId, String playerName, String giftTo, String idempotencyKey)
      throws IOException, InterruptedException;

  /**
   * Consulta o status atual do pedido.
   *
   * @param orderId ID do pedido
   * @return o status do pedido.
   */
  String orderStatus(String orderId) throws IOException, InterruptedException;

  /** Busca comandos pendentes para os jogadores online informados. */
  CommandPage pollCommands(int waitSeconds, int limit, List<OnlinePlayer> online)
      throws IOException, InterruptedException;

  /** Interrompe um {@link #pollCommands} em andamento. O padrão não faz nada. */
  default void interruptPoll() {}

  /** Lista vendas pendentes daquele jogador. O padrão devolve uma lista vazia. */
  default List<Pending> pending(UUID uuid, String name) throws IOException, InterruptedException {
    // An implementation that does not override this reports no pending sales, not an error.
    // Callers cannot tell an unsupported lookup from a player with nothing pending.
    return J8.list();
  }

  /**
   * Envia à API o resultado da execução dos comandos.
   *
   * @param acks resultados de execução de cada comando.
   * @return lista de IDs devolvida pela API.
   * @throws IOException não foi possível comunicar com a API.
   * @throws InterruptedException interrupção enquanto aguardando resposta da API.
   */
  List<String> ackCommands(List<AckResult> acks) throws IOException, InterruptedException;
}
