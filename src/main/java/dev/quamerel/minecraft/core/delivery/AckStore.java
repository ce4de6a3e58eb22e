package dev.quamerel.minecraft.core.delivery;

import dev.quamerel.minecraft.core.J8;
import dev.quamerel.minecraft.core.api.AckResult;
import dev.quamerel.minecraft.libs.gson.JsonArray;
import dev.quamerel.minecraft.libs.gson.JsonElement;
import dev.quamerel.minecraft.libs.gson.JsonObject;
import dev.quamerel.minecraft.libs.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

/**
 * Guarda em disco o resultado dos comandos que ainda não foram confirmados na API.
 */
public final class AckStore {

    /**
     * Grava os bytes, substituindo o arquivo atualmente em {@code file}.
     */
    @FunctionalInterface
    public interface Saver {
        void save(Path file, byte[] data) throws IOException;
    }

    private final Path file;
    private final Logger log;
    private final Saver saver;
    /** {@code false} enquanto o último {@code save()} falhou; permite avisar só na transição. */
    private boolean healthy = true;

    /** Resultados ainda não confirmados pela API, por {@code runId}. */
    private final Map<String, AckResult> pending = new LinkedHashMap<>();

    /** Grava em disco de verdade: arquivo temporário, {@code fsync} e renomeação atômica. */
    public AckStore(Path file, Logger log) {
        // The default saver writes to a temporary file, syncs it and then renames it over the
        // target.
        this(file, log, AckStore::saveDurably);
    }

    /** @param saver como gravar o arquivo */
    public AckStore(Path file, Logger log, Saver saver) {
        this.file = file;
        this.log = log;
        this.saver = saver;
        // Loading here fills pending before any get or put. A missing file leaves the store empty.
        // If the file fails partway through, the entries read before the failure are kept.
        load();
    }

    public synchronized Optional<AckResult> get(String runId) {
        return Optional.ofNullable(pending.get(runId));
    }

    public synchronized List<AckResult> all() {
        return new ArrayList<>(pending.values());
    }

    /**
     * Adiciona um resultado e grava em disco.
     *
     * @return {@code false} se o arquivo não pôde ser gravado (o resultado continua em memória)
     */
    public synchronized boolean put(AckResult r) {
        // Reusing an id replaces the earlier result but keeps its original position in the
        // LinkedHashMap. The result stays in memory even when the save fails.
        pending.put(r.id(), r);
        return save();
    }

    /** Última gravação foi bem-sucedida. */
    public synchronized boolean healthy() {
        return healthy;
    }

    /** Tenta gravar o que ainda está só em memória, sem esperar por um novo resultado. */
    public synchronized boolean retrySave() {
        return save();
    }

    /** Remove da fila os ids informados e grava se algo mudou. */
    public synchronized void forget(Collection<String> ids) {
        if (ids.isEmpty()) return;
        boolean changed = false;
        // The compound |= still runs remove for every id. Writing changed = changed || ... would
        // stop removing after the first hit.
        for (String id : ids) changed |= pending.remove(id) != null;
        // The save result is dropped here; the healthy flag still records whether it succeeded.
        if (changed) save();
    }

    private void load() {
        if (!Files.exists(file)) return;
        try {
            JsonArray list = new JsonParser().parse(J8.readString(file)).getAsJsonArray();
            for (JsonElement el : list) {
                JsonObject o = el.getAsJsonObject();
                String id = o.get("id").getAsString();
                boolean ok = o.get("ok").getAsBoolean();
                // A missing error field and a JSON null error both load as null. This matches
                // save, which leaves null fields out.
                String error = o.has("error") && !o.get("error").isJsonNull()
                        ? o.get("error").getAsString() : null;
                String output = o.has("output") && !o.get("output").isJsonNull()
                        ? o.get("output").getAsString() : null;
                pending.put(id, ok ? AckResult.ok(id, output) : AckResult.failed(id, error, output));
            }
        } catch (IOException | RuntimeException e) {
            log.warning("Não foi possível ler " + file.getFileName() + " (" + e.getMessage()
                    + "); seguindo sem ele.");
        }
    }

    /** @return se a gravação foi confirmada */
    private boolean save() {
        // The whole pending map is rewritten every time, so the file always holds the full set. An
        // empty map writes [].
        JsonArray list = new JsonArray();
        for (AckResult r : pending.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", r.id());
            o.addProperty("ok", r.ok());
            if (r.error() != null) o.addProperty("error", r.error());
            if (r.output() != null) o.addProperty("output", r.output());
            list.add(o);
        }
        try {
            saver.save(file, list.toString().getBytes(StandardCharsets.UTF_8));
            // Messages are logged only on state changes: one warning when saving starts failing
            // and one info line when it recovers.
            if (!healthy) log.info(file.getFileName() + " voltou a ser gravado.");
            healthy = true;
            return true;
        } catch (IOException | RuntimeException e) {
            // RuntimeException também: uma falha de gravação não pode escapar para quem chamou.
            if (healthy) log.warning("Falha ao salvar " + file.getFileName() + ": " + e.getMessage());
            healthy = false;
            return false;
        }
    }

    private static void saveDurably(Path file, byte[] data) throws IOException {
        // The temporary file sits next to the target, so the move happens within one directory.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.createDirectories(file.getParent());
            try (FileChannel ch = FileChannel.open(tmp,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                ByteBuffer buf = ByteBuffer.wrap(data);
                while (buf.hasRemaining()) ch.write(buf);
                // The data is forced to disk before the rename, so the renamed file never holds
                // data that has not been flushed.
                ch.force(true); // fsync
            }
            Files.move(tmp, file,
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            // The temporary file is removed on any failure, and then the original exception is
            // rethrown.
            try { Files.deleteIfExists(tmp); } catch (IOException ignored) { /* best-effort */ }
            throw e;
        }
    }
}
