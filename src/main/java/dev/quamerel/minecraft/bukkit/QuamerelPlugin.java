/*
 * The Bukkit entry point. On enable it picks a PluginImpl, the Paper one when Platform reports a
 * modern Paper server and LegacyQuamerel otherwise, and then forwards enable and disable to it.
 */
package dev.quamerel.minecraft.bukkit;

import dev.quamerel.minecraft.core.platform.PluginImpl;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Classe principal do plugin: escolhe a implementação do servidor em que roda e repassa a ela o
 * enable e o disable.
 *
 * <p>O {@code PaperQuamerel} é carregado pelo nome: é compilado para o Java 21, e nenhuma classe
 * do Java 8 pode citá-lo.
 */
public final class QuamerelPlugin extends JavaPlugin {

    private static final String PAPER = "dev.quamerel.minecraft.paper.PaperQuamerel";

    private PluginImpl impl;

    @Override
    public void onEnable() {
        impl = Platform.modernPaper() ? paper() : new LegacyQuamerel(this);
        impl.enable();
    }

    @Override
    public void onDisable() {
        // impl is null if onEnable never assigned it, for example when loading the Paper class
        // threw; clearing it makes a second disable a no-op.
        if (impl != null) impl.disable();
        impl = null;
    }

    private PluginImpl paper() {
        try {
            // The class needs a public constructor taking JavaPlugin; any reflective failure
            // becomes an IllegalStateException that aborts onEnable.
            return (PluginImpl) Class.forName(PAPER).getConstructor(JavaPlugin.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Falha ao carregar " + PAPER, e);
        }
    }
}
