package dev.quamerel.minecraft.core.delivery;

import dev.quamerel.minecraft.core.J8;
import dev.quamerel.minecraft.core.api.AckResult;
import dev.quamerel.minecraft.core.api.AgentOrder;
import dev.quamerel.minecraft.core.api.ApiException;
import dev.quamerel.minecraft.core.api.CommandPage;
import dev.quamerel.minecraft.core.api.CommandRun;
import dev.quamerel.minecraft.core.api.OnlinePlayer;
import dev.quamerel.minecraft.core.api.Pending;
import dev.quamerel.minecraft.core.api.QuamerelApi;
import dev.quamerel.minecraft.core.catalog.Catalog;
import dev.quamerel.minecraft.core.catalog.Product;
import dev.quamerel.minecraft.core.platform.CommandRunner;
import dev.quamerel.minecraft.core.platform.Players;
import dev.quamerel.minecraft.core.platform.PurchaseView;
import dev.quamerel.minecraft.core.platform.Scheduler;
import dev.quamerel.minecraft.core.purchase.Purchase;
import dev.quamerel.minecraft.core.purchase.PurchaseStore;
import dev.quamerel.minecraft.core.purchase.State;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * A entrega no servidor, pela fila de comandos da Quamerel.
 *
 * <p>O agente busca os comandos pendentes, executa, guarda e confirma os acks; também cria os
 * pedidos Pix, acompanha o pagamento e expira localmente as compras pendentes vencidas.
 */
public final class DeliveryEngine {

    static final String STARTING = "A loja está iniciando. Tente em alguns segundos.";
    static final String NOT_GIFTABLE = "Este pacote não pode ser presenteado.";
    static final String IN_FLIGHT = "Já estamos gerando seu Pix.";
    static final String CREATE_FAILED = "Não foi possível gerar o Pix. Tente novamente.";

    final QuamerelApi api;
    final PurchaseStore store;
    final Catalog catalog;
    final Scheduler scheduler;
    final Players players;
    final CommandRunner commands;
    final PurchaseView view;

    final DeliveryConfig config;
    final Logger log;
    final Clock clock;

    /** Folga antes de expirar localmente uma compra pendente. */
    static final Duration LOCAL_EXPIRY_GRACE = OrderPoller.EXPIRY_GRACE;

    /** Intervalo de recarga do catálogo, em segundo plano. */
    static final Duration CATALOG_RELOAD = Duration.ofSeconds(60);

    /** Mensagem logada quando a API recusa a chave. */
    public static final String REVOKED_MESSAGE =
            "Chave da Quamerel revogada ou inválida. Um código de pareamento novo aparece no console;"
                    + " ou rode: quamerel secret <chave>";

    private final AtomicBoolean revoked = new AtomicBoolean(false);

    private volatile boolean stopped;
    private volatile boolean catalogLoaded;
    private final Set<UUID> creating = ConcurrentHashMap.newKeySet();
    private final List<Scheduler.Task> tasks = new ArrayList<>();
    private CommandPoller poller;

    final AckStore acks;

    /** Quem tá no servidor, lido no tick sync e usado pelo poller async. */
    private volatile List<OnlinePlayer> online = J8.list();

    public DeliveryEngine(QuamerelApi api, PurchaseStore store, Catalog catalog, Scheduler scheduler,
            Players players, CommandRunner commands, PurchaseView view,
            DeliveryConfig config, AckStore acks, Logger log, Clock clock) {
        this.acks = acks;
        this.api = api;
        this.store = store;
        this.catalog = catalog;
        this.scheduler = scheduler;
        this.players = players;
        this.commands = commands;
        this.view = view;
        this.config = config;
        this.log = log;
        this.clock = clock;
    }

    /** Liga as tasks. */
    public synchronized void start() {
        // Loads the catalog once right away, then reloads it every CATALOG_RELOAD.
        scheduler.async(this::reloadCatalog);
        track(scheduler.repeatAsync(this::reloadCatalog, CATALOG_RELOAD));

        // Heartbeat logo ao ligar e depois a cada intervalo.
        scheduler.async(this::heartbeat);
        track(scheduler.repeatAsync(this::heartbeat, config.heartbeatInterval()));

        // Quem tá online é lido no tick sync, uma vez por segundo; o poller async só lê essa foto.
        track(scheduler.repeatSync(this::refreshOnline, Duration.ofSeconds(1)));
        // Os acks guardados de outra sessão são enviados logo ao ligar.
        scheduler.async(this::flushStoredAcks);

        // Created after the sync refreshOnline task has been scheduled. Code that reads the poller
        // checks it for null.
        this.poller = new CommandPoller(api, config.commandWaitSeconds(),
                scheduler, () -> online, this::runCommands, this::settle, this::forgetAcked,
                this::warnSlots, log, clock, this::markRevoked, this::flushStoredAcks);
        track(scheduler.repeatAsync(this.poller, config.commandInterval()));

        // The order poller's callbacks touch players and the view, so they are handed to the sync
        // tick.
        OrderPoller orders = new OrderPoller(api, store,
                p -> scheduler.sync(() -> confirmPaid(p)),
                p -> scheduler.sync(() -> view.expired(p, store.latestPendingOf(p.playerId).isPresent())),
                this::markRevoked, log, clock);
        track(scheduler.repeatAsync(orders, config.orderInterval()));
        track(scheduler.repeatSync(this::expireLocally, Duration.ofSeconds(1)));

        log.info("Entrega via fila de comandos da Quamerel");
    }

    public synchronized void stop() {
        // Set before the tasks are cancelled. Background tasks and track() see it and do nothing
        // from then on.
        this.stopped = true;
        if (poller != null) {
            poller.stop();
        }
        tasks.forEach(Scheduler.Task::cancel);
        tasks.clear();
    }

    /** Se o {@link #stop()} já rodou. */
    public boolean stoppedForTest() {
        return stopped;
    }

    /** @return verdadeiro depois de a API recusar a chave. */
    public boolean revoked() {
        return revoked.get();
    }

    /** Chamado uma vez quando a chave é revogada, se o engine não parou. */
    private volatile Runnable onRevoked = () -> {};

    public void onRevoked(Runnable listener) {
        this.onRevoked = listener;
    }

    /** Marca a chave como revogada: loga uma vez e avisa o listener. */
    public void markRevoked() {
        // compareAndSet lets only the first thread that sees a refusal log it and notify the
        // listener.
        if (revoked.compareAndSet(false, true)) {
            log.warning(REVOKED_MESSAGE);
            // After stop(), the listener is not called, but the key still counts as revoked.
            if (!stopped) {
                onRevoked.run();
            }
        }
    }

    // ---------------------------- catalog ----------------------------

    void reloadCatalog() {
        if (stopped || revoked.get()) {
            return;
        }
        try {
            List<Product> products = api.catalog();
            // The catalog is replaced before the flag is set, so buy never sees catalogLoaded true
            // while the old catalog is still in place.
            catalog.replace(products);
            // The count is logged only on the first successful load, not on every reload.
            if (!catalogLoaded) {
                log.info("Catálogo carregado da Quamerel: " + products.size() + " produto(s)");
            }
            catalogLoaded = true;
        } catch (ApiException e) {
            if (e.unauthorized()) {
                markRevoked();
                return;
            }
            log.warning("Falha ao carregar o catálogo da Quamerel: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.warning("Falha ao carregar o catálogo da Quamerel: " + e.getMessage());
        }
    }

    // ---------------------------- heartbeat ----------------------------

    /** Avisa que o agente está vivo. */
    void heartbeat() {
        if (stopped || revoked.get()) {
            return;
        }
        try {
            api.heartbeat(config.agentVersion(), config.details());
        } catch (ApiException e) {
            if (e.unauthorized()) {
                markRevoked();
                return;
            }
            log.fine("Heartbeat recusado: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.fine("Heartbeat falhou: " + e.getMessage());
        }
    }

    // ---------------------------- sem espaço ----------------------------

    /** Intervalo mínimo entre avisos de espaço pro mesmo jogador. */
    static final Duration SLOTS_WARN_EVERY = Duration.ofMinutes(5);

    private final Map<UUID, Instant> slotsWarned = new ConcurrentHashMap<>();

    /**
     * Avisa quem tá online e espera espaço no inventário, e guarda quantos slots cada um precisa,
     * pra o {@link #refreshOnline} acordar o poller assim que couber.
     */
    void warnSlots(List<CommandPage.SlotWait> waits) {
        Map<UUID, Integer> now = new HashMap<>();
        for (CommandPage.SlotWait w : waits) {
            // Builds a throwaway CommandRun only to reuse playerOf's resolution by uuid, then by
            // name.
            UUID player = playerOf(new CommandRun("", "", w.uuid(), w.name(), true, w.requiredSlots()));
            if (player != null && players.isOnline(player)) {
                warnSlots(player, w.requiredSlots());
                // For the same player, the smallest slot count wins, so the poller is woken as
                // soon as the smallest wait fits.
                now.merge(player, w.requiredSlots(), Math::min);
            }
        }
        // Replaced as a whole on every call. Players who are no longer waiting or have gone
        // offline drop out.
        this.needSlots = now;
    }

    /** Quem espera espaço e o menor número de slots que precisa. */
    private volatile Map<UUID, Integer> needSlots = Collections.emptyMap();

    /** Quantos acks vão por chamada ao {@code ackCommands}. */
    static final int ACK_MAX = 100;

    /** Aviso a quem tá online — com cooldown, pra poll repetido não virar spam. */
    private void warnSlots(UUID player, int slots) {
        Instant now = clock.instant();
        Instant last = slotsWarned.get(player);
        // Cooldown per player. A player warned at minute 0 is warned again no sooner than minute
        // 5.
        if (last != null && last.plus(SLOTS_WARN_EVERY).isAfter(now)) {
            return;
        }
        slotsWarned.put(player, now);
        players.message(player, "§eLibere " + slots + " espaços no inventário para receber sua compra.");
    }

    /** Busca as compras pendentes de um jogador que acabou de entrar e avisa no chat. */
    public void announcePending(UUID player, String name) {
        scheduler.async(() -> {
            List<Pending> pending;
            try {
                pending = api.pending(player, name);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                log.fine("Não foi possível buscar as compras esperando: " + e.getMessage());
                return;
            }
            if (pending.isEmpty()) {
                return;
            }
            scheduler.sync(() -> {
                if (!players.isOnline(player)) {
                    return;
                }
                int free = players.freeSlots(player);
                List<String> lines = PendingNotice.lines(pending, free);
                if (lines.isEmpty()) {
                    return;
                }
                lines.forEach(line -> players.message(player, line));
                // Se alguma não cabe, o aviso de espaço já foi dado: conta o cooldown.
                if (pending.stream().anyMatch(p -> p.requiredSlots() > free)) {
                    slotsWarned.put(player, clock.instant());
                }
            });
        });
    }

    /** Atualiza quem tá online e acorda o poller na hora. */
    public void playerJoined() {
        refreshOnline();
        CommandPoller p = this.poller;
        if (p != null && !stopped && !revoked.get()) {
            p.kick();
        }
    }

    /**
     * Tira a foto de quem tá online, no tick sync, e acorda o poller se alguém que esperava
     * espaço já tem slots livres.
     */
    void refreshOnline() {
        try {
            // The copy goes into a volatile field, so the async poller always reads a complete
            // snapshot taken on the sync tick.
            this.online = J8.copyOf(players.online());
        } catch (RuntimeException e) {
            log.fine("Falha ao ler os jogadores online: " + e);
            return;
        }
        // This task starts before the poller is created in start(), so the poller may still be
        // null here.
        CommandPoller current = this.poller;
        if (current != null) {
            current.interruptIfDue();
        }
        Map<UUID, Integer> waiting = needSlots;
        if (waiting.isEmpty()) {
            return;
        }
        for (OnlinePlayer p : online) {
            Integer need = waiting.get(p.uuid());
            if (need != null && p.freeSlots() >= need) {
                // Cleared on the first player who now fits, so there is one kick per wait. The
                // next warnSlots call refills the map.
                this.needSlots = Collections.emptyMap();
                CommandPoller poller = this.poller;
                if (poller != null && !stopped && !revoked.get()) {
                    poller.kick();
                }
                return;
            }
        }
    }

    /** Envia os acks guardados em lotes; o lote que falhar fica pra próxima consulta. */
    void flushStoredAcks() {
        List<AckResult> stored = acks.all();
        if (stored.isEmpty() || stopped) {
            return;
        }
        // A failed chunk is only logged and stays in the store. The chunks after it are still
        // sent. Only the ids the API confirms are forgotten.
        for (List<AckResult> chunk : chunks(stored)) {
            if (stopped) {
                return;
            }
            try {
                forgetAcked(api.ackCommands(chunk));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                log.fine("Acks guardados ficam para a próxima consulta: " + e.getMessage());
            }
        }
    }

    /** @return pedaços de até {@value #ACK_MAX} acks, na ordem original. */
    static List<List<AckResult>> chunks(List<AckResult> results) {
        List<List<AckResult>> out = new ArrayList<>();
        // 250 acks give chunks of 100, 100 and 50. Each chunk is a subList view over the given
        // list.
        for (int i = 0; i < results.size(); i += ACK_MAX) {
            out.add(results.subList(i, Math.min(results.size(), i + ACK_MAX)));
        }
        return out;
    }

    /**
     * Executa os comandos da volta, na ordem que chegaram, e devolve os acks a mandar.
     *
     * <p>Comando que já tem ack guardado não roda de novo: o ack guardado é que volta.
     */
    List<AckResult> runCommands(List<CommandRun> runs) {
        List<AckResult> ackable = new ArrayList<>();
        // Se não conseguir gravar os acks, não executa nada.
        // Executar mas não conseguir gravar o ack pode gerar execução dupla.
        boolean canExecute = acks.healthy() || acks.retrySave();
        boolean reported = false;
        // Anúncio de chegada: uma vez por (jogador, produto) nesta volta, inclusive pras respostas tardias.
        Set<String> announced = ConcurrentHashMap.newKeySet();
        // Quem já tá respondendo um comando tardio nesta volta.
        Set<String> answering = new HashSet<>();
        boolean deferred = false;
        for (CommandRun run : runs) {
            // This check comes before the canExecute check. Commands that already have a stored
            // ack still get that ack re-sent while the disk is failing, and they never run twice.
            Optional<AckResult> done = acks.get(run.id());
            if (done.isPresent()) {
                ackable.add(done.get());
                continue;
            }
            if (!canExecute) {
                if (!reported) {
                    log.severe(
                            "Execução de comandos interrompida: não foi possível gravar acks.json. "
                            + "Os comandos ficam na fila até o disco voltar.");
                    reported = true;
                }
                continue;
            }
            UUID player = playerOf(run);
            boolean online = player != null && players.isOnline(player);
            // No ack is added for a skipped command, so it stays in the queue and comes back on a
            // later poll.
            if (run.hasRecipient() && run.requireOnline() && !online) {
                continue;
            }
            // The slot check needs an online recipient. Offline or short on space, the command
            // gets no ack and waits in the queue. A full inventory also triggers the throttled
            // warning.
            if (run.requiredSlots() > 0 && run.hasRecipient()) {
                if (!online) {
                    continue;
                }
                if (players.freeSlots(player) < run.requiredSlots()) {
                    warnSlots(player, run.requiredSlots());
                    continue;
                }
            }
            String replier = commands.replier(run.command());
            // Only one command with a late answer per replier per round. A second one is left
            // without an ack and runs on the extra round requested at the end.
            if (replier != null && answering.contains(replier)) {
                // Um comando tardio por replier por volta; este fica pra próxima.
                deferred = true;
                continue;
            }
            CommandRunner.Outcome out = execute(run);
            AckResult result = ackOf(run, out);
            if (out.late() != null) {
                // A resposta ainda tá voltando: o ack final sai no settle.
                if (replier != null) {
                    answering.add(replier);
                }
                // The ack added below is the result from when the command ran. settle swaps it for
                // the late answer if that arrives within LATE_MAX. The announced set is shared so
                // the arrival message is still sent only once.
                late.put(run.id(), new Late(run, player, announced, out.late()));
            } else if (result.ok()) {
                announce(player, run.product(), announced);
            }
            ackable.add(result);
            // The ack that failed to save still goes out in this round. Only the commands after it
            // stop running.
            if (!acks.put(result)) {
                // Sem gravar o ack, não executa mais nada nesta volta.
                canExecute = false;
            }
        }
        // Os comandos adiados rodam na próxima volta, logo em seguida.
        CommandPoller p = this.poller;
        if (deferred && p != null) {
            p.again();
        }
        return ackable;
    }

    /** Roda um comando; uma exceção vira resultado de falha. */
    private CommandRunner.Outcome execute(CommandRun run) {
        try {
            CommandRunner.Outcome out = commands.run(run.command());
            // A null outcome from the runner counts as success with no output.
            if (out == null) {
                out = CommandRunner.Outcome.ok(null);
            }
            if (out.error() == null) {
                log.info("Comando executado: " + run.id() + " " + run.command());
            } else {
                log.warning("Comando falhou (" + run.id() + ", " + run.command() + "): " + out.error());
            }
            return out;
        } catch (RuntimeException e) {
            log.warning("Comando falhou (" + run.id() + ", " + run.command() + "): " + e);
            // O erro reportado é o da causa raiz.
            Throwable root = e;
            // Stops at a cause that points to itself. The reported error is the deepest cause. If
            // that cause has no message, the outer exception's message is used.
            while (root.getCause() != null && root.getCause() != root) {
                root = root.getCause();
            }
            String why = root.getMessage() != null ? root.getMessage() : e.getMessage();
            return CommandRunner.Outcome.failed(
                    root.getClass().getSimpleName() + ": " + why, null);
        }
    }

    /** Ack a partir do resultado de um comando. */
    private static AckResult ackOf(CommandRun run, CommandRunner.Outcome out) {
        return out.error() == null
                ? AckResult.ok(run.id(), out.output())
                : AckResult.failed(run.id(), out.error(), out.output());
    }

    /** Diz que a compra chegou: uma vez por (jogador, produto) por volta. */
    private void announce(UUID player, String product, Set<String> announced) {
        // The key is "player|product". A missing player or product means no message.
        if (product == null || player == null) {
            return;
        }
        if (announced.add(player + "|" + product)) {
            players.message(player, "§aSeu " + product + " chegou!");
        }
    }

    /** Quanto o settle espera, no total, pelas respostas tardias. */
    static final Duration LATE_MAX = Duration.ofSeconds(5);

    /** Comando cuja resposta chega depois de rodar. */
    private static final class Late {
        private final CommandRun run;
        private final UUID player;
        private final Set<String> announced;
        private final CompletableFuture<CommandRunner.Outcome> outcome;

        Late(CommandRun run, UUID player, Set<String> announced,
                CompletableFuture<CommandRunner.Outcome> outcome) {
            this.run = run;
            this.player = player;
            this.announced = announced;
            this.outcome = outcome;
        }

        CommandRun run() {
            return run;
        }

        UUID player() {
            return player;
        }

        Set<String> announced() {
            return announced;
        }

        CompletableFuture<CommandRunner.Outcome> outcome() {
            return outcome;
        }
    }

    /** Respostas tardias, por id do comando. */
    private final Map<String, Late> late = new ConcurrentHashMap<>();

    /**
     * Espera as respostas tardias até {@link #LATE_MAX} e troca o ack pelo resultado final; sem
     * resposta a tempo, vale o resultado de quando rodou.
     */
    List<AckResult> settle(List<AckResult> ackable) {
        if (late.isEmpty()) {
            return ackable;
        }
        // One deadline covers every late answer in the batch, so all of them together wait at most
        // five seconds. Once it has passed, the remaining waits get 0 and take only answers that
        // are already done.
        long deadline = System.nanoTime() + LATE_MAX.toNanos();
        List<AckResult> out = new ArrayList<>(ackable.size());
        for (AckResult r : ackable) {
            Late l = late.remove(r.id());
            if (l == null) {
                out.add(r);
                continue;
            }
            AckResult result = r;
            try {
                CommandRunner.Outcome o = l.outcome()
                        .get(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (o != null) {
                    result = ackOf(l.run(), o);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                log.fine("Sem resposta do plugin a tempo para " + r.id() + "; vale o resultado de quando rodou");
            }
            // Compared by reference. The ack is saved again only when the late answer replaced it.
            if (result != r) {
                acks.put(result);
                if (!result.ok()) {
                    log.warning("Comando falhou (" + r.id() + ", "
                            + l.run().command() + "): " + result.error());
                }
            }
            if (result.ok()) {
                // The arrival message goes through the sync tick, because settle runs on the
                // poller's thread.
                scheduler.sync(() -> announce(l.player(), l.run().product(), l.announced()));
            }
            out.add(result);
        }
        return out;
    }

    /** Esquece os acks já confirmados. */
    void forgetAcked(List<String> runIds) {
        acks.forget(runIds);
    }

    /**
     * Resolve o destinatário: o uuid, se online; senão quem tá online com o nome; senão o uuid.
     */
    private UUID playerOf(CommandRun run) {
        // Returns the uuid if that player is online, otherwise the online player with the given
        // name. Failing both, it returns the uuid, which may be null.
        UUID uuid = run.recipientUuid();
        if (uuid != null && players.isOnline(uuid)) {
            return uuid;
        }
        if (run.recipientName() != null) {
            Optional<UUID> byName = players.onlineByName(run.recipientName());
            if (byName.isPresent()) {
                return byName.get();
            }
        }
        return uuid;
    }

    // ---------------------------- local confirmation ----------------------------

    /** Avisa o jogador do pagamento, online ou não. */
    private void confirmPaid(Purchase p) {
        try {
            if (players.isOnline(p.playerId)) {
                view.paid(p, productFor(p));
            } else {
                view.paidWhileOffline(p);
            }
        } catch (RuntimeException e) {
            log.warning("Falha ao avisar o jogador do pagamento de " + p.chargeId + ": " + e);
        }
    }

    /** Expira localmente as compras pendentes vencidas há mais que a folga. */
    void expireLocally() {
        Instant now = clock.instant();
        for (Purchase p : store.inState(State.PENDING)) {
            // The message is shown only if this call moved the purchase out of PENDING. If the
            // state had already changed, nothing is shown.
            if (now.isAfter(p.expiresAt.plus(LOCAL_EXPIRY_GRACE)) && store.transition(p, State.PENDING, State.EXPIRED)) {
                log.info("Expirado: " + p.chargeId);
                // The view is told whether the player still has another pending purchase.
                view.expired(p, store.latestPendingOf(p.playerId).isPresent());
            }
        }
    }

    /** Registra a task pra o {@link #stop()} cancelar; se já parou, cancela na hora. */
    synchronized Scheduler.Task track(Scheduler.Task task) {
        // If stop() already ran, a task registered late is cancelled at once instead of being left
        // running.
        if (stopped) {
            task.cancel();
        } else {
            tasks.add(task);
        }
        return task;
    }

    // ---------------------------- pay ----------------------------

    public CompletableFuture<BuyResult> buy(UUID playerId, String playerName, String sku) {
        return buy(playerId, playerName, sku, null);
    }

    public CompletableFuture<BuyResult> buy(UUID playerId, String playerName, String sku, String giftTo) {
        // No order is created before the first catalog load. The player is asked to try again.
        if (!catalogLoaded) {
            return CompletableFuture.completedFuture(new BuyResult.Failed(STARTING));
        }
        Optional<Product> product = catalog.find(sku);
        if (!product.isPresent()) {
            return CompletableFuture.completedFuture(new BuyResult.UnknownProduct(sku));
        }
        if (giftTo != null && !product.get().giftable()) {
            return CompletableFuture.completedFuture(new BuyResult.Failed(NOT_GIFTABLE));
        }
        // A player has at most one pending Pix. The open one is returned instead of creating
        // another.
        Optional<Purchase> open = store.latestPendingOf(playerId);
        if (open.isPresent()) {
            return CompletableFuture.completedFuture(new BuyResult.AlreadyPending(open.get(), productFor(open.get())));
        }
        // Stops a second buy from the same player while the first order is still being created.
        // The entry is removed in finally, or below if scheduling fails.
        if (!creating.add(playerId)) {
            return CompletableFuture.completedFuture(new BuyResult.Failed(IN_FLIGHT));
        }

        Product p = product.get();
        // Chave de idempotência do pedido.
        String idempotencyKey = UUID.randomUUID().toString();
        CompletableFuture<BuyResult> result = new CompletableFuture<>();

        try {
            scheduler.async(() -> {
                BuyResult outcome;
                try {
                    AgentOrder order = api.createOrder(sku, playerId, playerName, giftTo, idempotencyKey);
                    // O preço que vale é o do pedido.
                    Product sold = p.withPrice(order.amount());
                    if (!order.payable()) {
                        if ("PAID".equals(order.status())) {
                            log.info("Pedido gratuito: " + order.id() + " (" + playerName + ", " + sku + ")");
                            outcome = new BuyResult.Free(sold);
                        } else if (order.checkoutUrl() != null && !"CANCELED".equals(order.status())
                                && !"EXPIRED".equals(order.status())) {
                            // Sem Pix, mas com link: pago no site.
                            log.info("Pedido sem Pix, pago no site: " + order.id() + " (" + playerName + ", " + sku + ")");
                            outcome = new BuyResult.PayOnSite(sold, order.checkoutUrl());
                        } else {
                            log.warning("Pedido " + order.id() + " sem Pix (status " + order.status() + ")");
                            outcome = new BuyResult.Failed(CREATE_FAILED);
                        }
                    } else {
                        Purchase purchase = store.newPurchase(order, playerId, playerName, sku);
                        // Read before add, so this lists only the player's earlier pending
                        // purchases, not the new one.
                        List<Purchase> superseded = store.inState(State.PENDING).stream()
                                .filter(old -> old.playerId.equals(playerId))
                                .collect(Collectors.toList());
                        if (store.add(purchase)) {
                            log.info("Pedido criado: " + order.id() + " (" + playerName + ", " + sku + ")");
                            outcome = new BuyResult.Created(purchase, sold, superseded);
                        } else {
                            // Sem gravar no disco, o Pix não é entregue.
                            log.warning("Pedido " + order.id() + " criado mas não gravado em disco; compra recusada");
                            outcome = new BuyResult.Failed(CREATE_FAILED);
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    outcome = new BuyResult.Failed(CREATE_FAILED);
                } catch (ApiException e) {
                    log.warning("Falha ao criar pedido para " + playerName + ": " + e.getMessage());
                    if (e.unauthorized()) {
                        markRevoked();
                    }
                    // Nesses status, o título do erro da API vai pro jogador.
                    boolean forBuyer = (e.httpStatus == 403 || e.httpStatus == 409 || e.httpStatus == 422)
                            && e.title != null;
                    outcome = new BuyResult.Failed(forBuyer ? e.title : CREATE_FAILED);
                } catch (Exception e) {
                    log.warning("Falha ao criar pedido para " + playerName + ": " + e.getMessage());
                    outcome = new BuyResult.Failed(CREATE_FAILED);
                } finally {
                    // Cleared before the result is delivered, so the player can buy again as soon
                    // as the answer arrives.
                    creating.remove(playerId);
                }

                BuyResult done = outcome;
                // Completed on the sync tick. Callbacks attached before completion run on the
                // server thread.
                scheduler.sync(() -> result.complete(done));
            });
        } catch (RuntimeException e) {
            // Sem a task, o jogador ficaria preso em "gerando".
            creating.remove(playerId);
            log.warning("Falha ao agendar criação de pedido: " + e);
            return CompletableFuture.completedFuture(new BuyResult.Failed(CREATE_FAILED));
        }
        return result;
    }

    // ---------------------------- queries ----------------------------

    public Snapshot snapshot() {
        return new Snapshot(catalogLoaded, catalog.all().size(), store.inState(State.PENDING));
    }

    public Product productFor(Purchase purchase) {
        // A sku missing from the catalog still gets a product, built from the purchase's own sku
        // and amount.
        return catalog.find(purchase.sku).orElseGet(() -> Product.fallback(purchase.sku, purchase.amount));
    }
}
