package dev.quamerel.minecraft.core.delivery;

import dev.quamerel.minecraft.core.api.AckResult;
import dev.quamerel.minecraft.core.api.ApiException;
import dev.quamerel.minecraft.core.api.CommandPage;
import dev.quamerel.minecraft.core.api.CommandRun;
import dev.quamerel.minecraft.core.api.OnlinePlayer;
import dev.quamerel.minecraft.core.api.QuamerelApi;
import dev.quamerel.minecraft.core.platform.Scheduler;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;

/**
 * Consulta a fila de comandos da API e executa os comandos recebidos.
 *
 * <p>A consulta é HTTP bloqueante (longpoll): roda fora da thread principal e só agenda nela a
 * execução dos comandos. O ack dos resultados volta a rodar fora da thread principal.
 */
public final class CommandPoller implements Runnable {

    /** Quantos pedidos por consulta. */
    static final int PAGE = 100;

    private final QuamerelApi api;
    private final int waitSeconds;
    private final Scheduler scheduler;
    private final Supplier<List<OnlinePlayer>> online;

    /** Executa os comandos na thread principal e devolve o resultado de cada um. */
    private final Function<List<CommandRun>, List<AckResult>> runSync;

    /** Ajusta os resultados antes do ack. */
    private final UnaryOperator<List<AckResult>> settle;

    /** Recebe a resposta de cada ack enviado à API. */
    private final Consumer<List<String>> onAcked;

    /** Recebe as esperas por slots informadas pela API. */
    private final Consumer<List<CommandPage.SlotWait>> onNeedSlots;

    private final Logger log;
    private final Clock clock;
    private final Runnable onUnauthorized;
    /** Reenvia os acks guardados. Roda em todo ciclo. */
    private final Runnable flushAcks;
    private volatile boolean stopped;
    /**
     * At most one poll cycle holds this lock. It is released exactly once, either in run's finally
     * block or by runAndAck after the handoff.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /** Alguém pediu para consultar de novo assim que esta rodada terminar. */
    private volatile boolean kicked;
    /** Este kick ainda não acordou a thread de longpoll. */
    private volatile boolean interruptWanted;
    /** Instante do último {@code interruptPoll}. Começa no passado para o primeiro entrar. */
    private volatile Instant lastInterrupt = Instant.EPOCH;

    /** Intervalo mínimo entre duas interrupções do longpoll. */
    static final Duration KICK_EVERY = Duration.ofSeconds(1);

    private volatile Instant backoffUntil = Instant.EPOCH;
    /**
     * The backoff starts at 5 seconds and doubles after each failure, capped at 120: 5, 10, 20,
     * 40, 80, 120.
     */
    private volatile long backoffSeconds = 5;

    /**
     * @param waitSeconds segundos que a API segura a consulta quando não há pedido (longpoll)
     * @param runSync     executa os comandos na thread principal e devolve os resultados a confirmar
     * @param settle      ajusta os resultados antes do ack
     * @param onAcked     recebe a resposta de cada bloco de ack
     * @param onNeedSlots recebe as esperas por slots informadas pela API
     */
    public CommandPoller(QuamerelApi api, int waitSeconds, Scheduler scheduler,
                         Supplier<List<OnlinePlayer>> online,
                         Function<List<CommandRun>, List<AckResult>> runSync,
                         UnaryOperator<List<AckResult>> settle,
                         Consumer<List<String>> onAcked,
                         Consumer<List<CommandPage.SlotWait>> onNeedSlots,
                         Logger log, Clock clock, Runnable onUnauthorized, Runnable flushAcks) {
        this.flushAcks = flushAcks;
        this.online = online;
        this.onNeedSlots = onNeedSlots;
        this.onAcked = onAcked;
        this.onUnauthorized = onUnauthorized;
        this.api = api;
        this.waitSeconds = waitSeconds;
        this.scheduler = scheduler;
        this.runSync = runSync;
        this.settle = settle;
        this.log = log;
        this.clock = clock;
    }

    /** Há uma consulta em andamento. */
    boolean busy() {
        return busy.get();
    }

    /**
     * Pede uma consulta imediata. Acorda o longpoll no máximo uma vez a cada {@link #KICK_EVERY}.
     */
    public void kick() {
        // Kicks are ignored once the poller is stopped.
        if (stopped) return;
        kicked = true;
        interruptWanted = true;
        interruptIfDue();
    }

    /** Acorda o longpoll se ainda há kick pendente e já passou o intervalo mínimo. */
    void interruptIfDue() {
        if (stopped || !interruptWanted) return;
        Instant now = clock.instant();
        // Inside the interval this returns but leaves interruptWanted set. For example, after an
        // interrupt at t=10.0 s, a kick at 10.4 s waits and fires on the first call at 11.0 s or
        // later.
        if (now.isBefore(lastInterrupt.plus(KICK_EVERY))) return;
        interruptWanted = false;
        lastInterrupt = now;
        api.interruptPoll();
        // If a cycle is running, kicked makes release schedule the next one instead.
        if (!busy.get()) scheduler.async(this); // nenhuma consulta em andamento: agenda uma
    }

    /** Manda consultar de novo assim que esta rodada terminar. */
    void again() {
        kicked = true;
    }

    /** Encerra o ciclo na próxima rodada. */
    public void stop() {
        stopped = true;
    }

    @Override
    public void run() {
        // During backoff this returns without taking the lock, so kicks cannot cut the backoff
        // short.
        if (stopped || clock.instant().isBefore(backoffUntil)) return;
        // Só uma consulta por vez.
        if (!busy.compareAndSet(false, true)) return;
        // The flags are cleared only after the lock is taken. Kicks that arrive later in this
        // cycle still cause a rerun from release.
        kicked = false;
        interruptWanted = false;
        // true quando a execução foi entregue à thread principal; aí quem solta a trava é runAndAck.
        boolean handedOff = false;
        try {
            // Reenvia os acks guardados em todo ciclo, antes da consulta.
            try {
                flushAcks.run();
            } catch (RuntimeException e) {
                // Não deixa um erro aqui abortar a coleta dos comandos novos abaixo.
                log.fine("Acks guardados ficam para o próximo ciclo: " + e);
            }

            CommandPage page = api.pollCommands(waitSeconds, PAGE, online.get());
            // A successful poll resets the backoff to its starting value.
            backoffSeconds = 5;

            if (!stopped && !page.needSlots().isEmpty()) {
                scheduler.sync(() -> onNeedSlots.accept(page.needSlots()));
            }

            if (stopped || page.runs().isEmpty()) return;
            scheduler.sync(() -> runAndAck(page));
            // This flag is set only after sync returns. If scheduling throws, the finally block
            // still releases the lock.
            handedOff = true;
        } catch (ApiException e) {
            if (e.unauthorized()) {
                // An unauthorized reply stops the poller for good, and no backoff is applied.
                stopped = true;
                onUnauthorized.run();
                return;
            }
            // 429 traz Retry-After: respeita.
            long wait = backOff(e.rateLimited() ? e.retryAfterSeconds : 0);
            log.warning((e.rateLimited() ? "Rate limit na fila de comandos (429)" : "Erro consultando a fila de comandos: " + e.getMessage())
                    + ". Pausando por " + wait + "s");
        } catch (InterruptedException e) {
            // An interrupt only restores the thread flag. No backoff is set, and the finally block
            // releases the lock.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            long wait = backOff(0);
            log.warning("Falha consultando a fila de comandos: " + e + ". Pausando por " + wait + "s");
        } finally {
            // Se a execução foi entregue, quem solta é runAndAck. Só pode existir uma liberação.
            if (!handedOff) release();
        }
    }

    /** Libera a trava e, se alguém pediu consulta no meio, consulta já. */
    private void release() {
        // The lock is cleared before scheduling, so the newly scheduled run can take it.
        busy.set(false);
        if (kicked && !stopped) {
            try {
                scheduler.async(this);
            } catch (RuntimeException e) {
                // Consulta extra, não essencial: o ciclo normal continua.
                log.fine("Consulta extra não agendada: " + e);
            }
        }
    }

    /**
     * Segura pedidos por um tempo crescente: {@code Retry-After} se houver, senão dobra a espera
     * até 120 segundos.
     */
    private long backOff(long retryAfterSeconds) {
        long wait = Math.max(retryAfterSeconds, backoffSeconds);
        backoffUntil = clock.instant().plusSeconds(wait);
        backoffSeconds = Math.min(backoffSeconds * 2, 120);
        return wait;
    }

    private void runAndAck(CommandPage page) {
        List<CommandRun> runs = page.runs();
        // The poller may have been stopped between the handoff and this moment on the main thread.
        if (stopped) { release(); return; }
        List<AckResult> ackable;
        try {
            ackable = runSync.apply(runs);
        } catch (RuntimeException e) {
            log.warning("Falha ao executar comandos da fila: " + e);
            release();
            return;
        }
        // An empty result list means there is nothing to acknowledge, so no async task is
        // scheduled.
        if (ackable.isEmpty()) { release(); return; }

        try {
            // Ajuste e ack são I/O de rede: fora da thread principal.
            scheduler.async(() -> {
                try {
                    List<AckResult> results = settle.apply(ackable);
                    // O ack vai em blocos.
                    for (List<AckResult> chunk : DeliveryEngine.chunks(results)) {
                        // Chunks are acknowledged in order. If one chunk throws, the rest are
                        // skipped in this cycle.
                        onAcked.accept(api.ackCommands(chunk));
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    log.warning("Falha no ack de " + ackable.size() + " comando(s): " + e.getMessage());
                } finally {
                    release();
                }
            });
        } catch (RuntimeException e) {
            log.warning("Falha ao agendar o ack de " + ackable.size() + " comando(s): " + e);
            release();
        }
    }
}
