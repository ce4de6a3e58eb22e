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
  void heartbeat(String serverId, Map<String, Object> payload)
      throws IOException, InterruptedException;

  /** Coleta o catálogo de produtos. */
  List<Product> catalog() throws IOException, InterruptedException;

  /**
   * Cria um pedido via agente.
   *
   * @param productId ID do produto.
   * @param uuid UUID do jogador.
   * @param playerName Nome do recipiente.
   * @param paymentMethod Forma de pagamento.
   * @param couponCode Código do cupom (se houver).
   * @return o {@link AgentOrder} criado.
   */
  AgentOrder createOrder(
      String productId, UUID uuid, String playerName, String paymentMethod, String couponCode)
      throws IOException, InterruptedException;

  /**
   * Consulta o status atual do pedido.
   *
   * @param orderId ID do pedido
   * @return o status do pedido.
   */
  String orderStatus(String orderId) throws IOException, InterruptedException;

  /** Busca comandos pendentes para os jogadores online informados. */
  CommandPage pollCommands(int pageSize, int requestedMax, List<OnlinePlayer> onlinePlayers)
      throws IOException, InterruptedException;

  /** Interrompe um {@link #pollCommands} em andamento. O padrão não faz nada. */
  default void interruptPoll() {}

  /** Lista vendas pendentes daquele jogador. O padrão devolve uma lista vazia. */
  default List<Pending> pending(UUID uuid, String name) throws IOException, InterruptedException {
    // An implementation that does not override this reports no pending sales, not an error.
    // Callers cannot tell an unsupported lookup from a player with nothing pending.
    return J8.list(new Pending[0]);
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
