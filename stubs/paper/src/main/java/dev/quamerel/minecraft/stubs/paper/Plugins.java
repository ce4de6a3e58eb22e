// Stand-in for the server's plug-in manager: loads plugin.yml plug-ins and fires events to their handlers.
package dev.quamerel.minecraft.stubs.paper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** Handlers run by priority, in registration order within one; {@code ignoreCancelled} skips cancelled events. */
public final class Plugins implements PluginManager {

    private static final ThreadLocal<Loading> LOADING = new ThreadLocal<>();

    /** What a {@link JavaPlugin} being created gets from its loader. */
    public record Loading(Server server, PluginDescriptionFile description, File dataFolder, Path source,
                          Map<String, PluginCommand> commands, AtomicBoolean enabled) {

        /** Copies a file of the plug-in's jar or classes folder. */
        public void copyResource(String name, File to) {
            try (InputStream in = open(source, name)) {
                if (in == null) return;
                Files.createDirectories(to.toPath().getParent());
                Files.copy(in, to.toPath());
            } catch (IOException e) {
                StandInServer.log().log(Level.SEVERE, "Could not save " + name + " to " + to, e);
            }
        }
    }

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventHandler spec) {}

    private final StandInServer server;
    private final Map<Plugin, Loading> plugins = new LinkedHashMap<>();
    private final Map<Plugin, URLClassLoader> loaders = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    Plugins(StandInServer server) {
        this.server = server;
    }

    public static Loading loading() {
        Loading l = LOADING.get();
        if (l == null) throw new IllegalStateException("JavaPlugin is made by the server's plug-in loader");
        return l;
    }

    private static InputStream open(Path source, String name) throws IOException {
        if (Files.isDirectory(source)) {
            Path file = source.resolve(name);
            return Files.exists(file) ? Files.newInputStream(file) : null;
        }
        JarFile jar = new JarFile(source.toFile());
        ZipEntry entry = jar.getEntry(name);
        if (entry == null) {
            jar.close();
            return null;
        }
        return new java.io.FilterInputStream(jar.getInputStream(entry)) {
            @Override
            public void close() throws IOException {
                super.close();
                jar.close();
            }
        };
    }

    /** Reads plugin.yml of a jar or classes folder, creates the main class and calls its onLoad. */
    @SuppressWarnings("unchecked")
    Plugin load(Path source) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = open(source, "plugin.yml")) {
            if (in == null) throw new IOException(source + " holds no plugin.yml");
            yml = new Yaml().load(in);
        }
        Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
        ((Map<String, Object>) yml.getOrDefault("commands", Map.of()))
                .forEach((k, v) -> commands.put(k, v instanceof Map ? (Map<String, Object>) v : Map.of()));
        // Only name, version, main and commands are read from plugin.yml, so dependencies and load
        // order, which the game's loader honours, are not checked.
        PluginDescriptionFile description = new PluginDescriptionFile((String) yml.get("name"),
                String.valueOf(yml.get("version")), (String) yml.get("main"), commands);
        Loading loading = new Loading(server, description,
                server.folder.resolve("plugins").resolve(description.getName()).toFile(), source,
                new LinkedHashMap<>(), new AtomicBoolean());
        // Each plug-in gets its own loader whose parent is this stub's loader, so one plug-in
        // cannot see another's classes, unlike the game's loaders, which look up classes across
        // plug-ins.
        URLClassLoader loader = new URLClassLoader(new java.net.URL[] {source.toUri().toURL()},
                Plugins.class.getClassLoader());
        LOADING.set(loading);
        Plugin plugin;
        try {
            plugin = (Plugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        } finally {
            LOADING.remove();
        }
        commands.forEach((name, spec) -> {
            PluginCommand c = new PluginCommand(name, plugin) {};
            if (spec.get("usage") instanceof String usage) c.setUsage(usage);
            loading.commands().put(name.toLowerCase(Locale.ROOT), c);
        });
        plugins.put(plugin, loading);
        loaders.put(plugin, loader);
        plugin.getLogger().info("Loading " + description.getFullName());
        plugin.onLoad();
        return plugin;
    }

    void enable(Plugin plugin) {
        Loading loading = plugins.get(plugin);
        for (Map.Entry<String, PluginCommand> c : loading.commands().entrySet()) {
            server.commands.put(c.getKey(), c.getValue());
            server.commands.put(plugin.getName().toLowerCase(Locale.ROOT) + ":" + c.getKey(), c.getValue());
            Object aliases = loading.description().getCommands().get(c.getValue().getName()).get("aliases");
            for (Object alias : aliases instanceof List<?> l ? l : aliases == null ? List.of() : List.of(aliases)) {
                server.commands.putIfAbsent(alias.toString().toLowerCase(Locale.ROOT), c.getValue());
            }
        }
        plugin.getLogger().info("Enabling " + loading.description().getFullName());
        loading.enabled().set(true);
        try {
            plugin.onEnable();
        } catch (Throwable e) {
            StandInServer.log().log(Level.SEVERE,
                    "Error occurred while enabling " + loading.description().getFullName(), e);
            disablePlugin(plugin);
        }
    }

    List<Plugin> all() {
        return new ArrayList<>(plugins.keySet());
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        Loading loading = plugins.get(plugin);
        if (loading == null || !loading.enabled().get()) return;
        plugin.getLogger().info("Disabling " + loading.description().getFullName());
        try {
            plugin.onDisable();
        } catch (Throwable e) {
            StandInServer.log().log(Level.SEVERE,
                    "Error occurred while disabling " + loading.description().getFullName(), e);
        }
        loading.enabled().set(false);
        server.ticks.cancelAll(plugin);
        handlers.removeIf(h -> h.plugin == plugin);
    }

    void closeAll() throws IOException {
        for (URLClassLoader loader : loaders.values()) loader.close();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Listeners are registered even for a plug-in that is not enabled, where the game's
        // manager throws; handlers of disabled plug-ins are only skipped in callEvent.
        Set<Method> methods = new HashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler spec = m.getAnnotation(EventHandler.class);
            if (spec == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])
                    || m.isBridge()) {
                continue;
            }
            m.setAccessible(true);
            Handler h = new Handler(plugin, listener, m, m.getParameterTypes()[0], spec);
            synchronized (handlers) {
                int at = handlers.size();
                while (at > 0 && handlers.get(at - 1).spec.priority().compareTo(spec.priority()) > 0) at--;
                handlers.add(at, h);
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.type.isInstance(event) || !h.plugin.isEnabled()) continue;
            if (h.spec.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                StandInServer.log().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + h.plugin.getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
