package dev.quamerel.minecraft.core.connect;

import dev.quamerel.minecraft.core.api.ApiException;
import dev.quamerel.minecraft.core.api.QuamerelApi;
import dev.quamerel.minecraft.core.api.ServerInfo;
import dev.quamerel.minecraft.core.delivery.DeliveryEngine;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

/**
 * First-contact probe: one connection read at boot/reload.
 *
 * <p>A successful read publishes the connection info and flags an outdated plugin. 401/403 means the
 * key is gone, so the boot engine is marked revoked right away. Other problems only warn.</p>
 */
public final class BootCheck {

    /**
     * Static-only; never instantiated.
     */
    private BootCheck() {
    }

    /**
     * Reads the connection with {@code api}; on success publishes the info on {@code mainThread}
     * (only while {@code bootEngine} is still the live engine), logs the connection and warns when
     * the plugin is outdated.
     */
    public static void run(QuamerelApi api, DeliveryEngine bootEngine, EngineHolder holder, Logger log,
                           Executor mainThread, String pluginVersion) {
        try {
            // Blocking read on the calling thread; only publishing the info is handed to
            // mainThread.
            ServerInfo info = api.connection();
            // Adopt the fresh info only if this boot engine is still the live generation: a reload
            // that already replaced it must not get its info overwritten here.
            mainThread.execute(() -> holder.swapInfoIf(bootEngine, info));
            // Logged after scheduling, so this line can appear before the holder has adopted the
            // info.
            log.info(SecretConnector.connectedMessage(info));
            warnIfOutdated(info, pluginVersion, log);
        } catch (ApiException e) {
            if (e.unauthorized()) {
                // No warning is logged on 401/403; the engine state records the revocation
                // instead.
                bootEngine.markRevoked();
            } else {
                log.warning("Não foi possível confirmar a chave agora: " + e.getMessage());
            }
        } catch (InterruptedException e) {
            // Restore the interrupt flag so the caller can see it; nothing is published or logged.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Any other failure only warns instead of propagating to the caller.
            log.warning("Não foi possível confirmar a chave agora: " + e.getMessage());
        }
    }

    /** Public so other callers can reuse the outdated-plugin warning. */
    public static void warnIfOutdated(ServerInfo info, String pluginVersion, Logger log) {
        // Logged as a warning only; boot continues regardless.
        if (info.outdated(pluginVersion)) {
            log.warning("Esta versão do plugin (" + pluginVersion
                    + ") é anterior à mínima aceita pela Quamerel ("
                    + info.minAgentVersion() + "). Atualize o plugin.");
        }
    }
}
