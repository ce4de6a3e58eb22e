package dev.quamerel.minecraft.bukkit;

import java.util.function.Consumer;

import org.bukkit.Bukkit;

/**
 * Onde estamos rodando, e até onde podemos espichar o Java.
 *
 * <p>Os recursos do Paper são verificados por <b>reflexão</b>; em qualquer dúvida o
 * resultado é o modo compatível.
 */
public final class Platform {

    private Platform() {}

    /** "folia", "purpur", "paper", "spigot" ou "bukkit" (puro). */
    public static String name() {
        // Checks run from most to least specific. A fork that carries its parent's classes would
        // otherwise be reported as the parent.
        if (has("io.papermc.paper.threadedregions.RegionizedServer")) return "folia";
        if (has("org.purpurmc.purpur.PurpurConfig")) return "purpur";
        if (has("com.destroystokyo.paper.PaperConfig")
                || has("io.papermc.paper.configuration.Configuration")) return "paper";
        if (has("org.spigotmc.SpigotConfig")) return "spigot";
        return "bukkit";
    }

    /** A versão major do Java rodando (8, 11, 17, 21...). */
    public static int java() {
        String v = System.getProperty("java.specification.version", "1.8");
        try {
            // "1.8" gives 8 and "17" gives 17. A dotted value such as "21.0" keeps only the part
            // before the first dot.
            return v.startsWith("1.") ? Integer.parseInt(v.substring(2)) : Integer.parseInt(v.split("\\.")[0]);
        } catch (NumberFormatException e) {
            // An unparseable value falls back to 8, the most conservative mode.
            return 8;
        }
    }

    /**
     * Java 21+ com as APIs do Paper moderno (Adventure, {@code createCommandSender},
     * glint override, {@code HAPPY_VILLAGER} e {@code isGlobalTickThread}).
     *
     * <p>Cada componente é verificado por reflexão - é melhor devolver {@code false} e
     * cair nas features legacy do que ligar metade e estourar {@link NoSuchMethodError}.
     */
    public static boolean modernPaper() {
        // Below Java 21 no reflection is attempted.
        if (java() < 21) return false;
        try {
            // Player precisa ser um Audience do Adventure
            Class<?> player = Class.forName("org.bukkit.entity.Player");
            Class<?> audience = Class.forName("net.kyori.adventure.audience.Audience");
            if (!audience.isAssignableFrom(player)) return false;
            // createCommandSender na implementação do servidor
            Bukkit.getServer().getClass().getMethod("createCommandSender", Consumer.class);
            // EnchantmentGlintOverride
            Class.forName("org.bukkit.inventory.meta.ItemMeta")
                    .getMethod("setEnchantmentGlintOverride", Boolean.class);
            // Particle.HAPPY_VILLAGER
            Class.forName("org.bukkit.Particle").getField("HAPPY_VILLAGER");
            // tick global / regional
            Bukkit.class.getMethod("isGlobalTickThread");
            return true;
        } catch (ReflectiveOperationException | LinkageError e) {
            return false;
        }
    }

    /** Texto curto descrevendo o ambiente. */
    public static String describe() {
        return name() + " " + LegacyQuamerel.minecraftVersion() + ", Java " + java();
    }

    private static boolean has(String type) {
        try {
            // Class.forName also initialises the class. An error there counts as "absent".
            Class.forName(type);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
