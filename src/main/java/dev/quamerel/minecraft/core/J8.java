/*
 * Helpers that give the core newer JDK calls on Java 8. The collection helpers copy their input
 * and wrap it unmodifiable, the string helpers trim by Character.isWhitespace, and the file
 * helpers always use UTF-8.
 */
package dev.quamerel.minecraft.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** As chamadas do JDK 9–11 que o núcleo usa, na forma que roda no Java 8. */
public final class J8 {

    private J8() {
    }

    /** Lista imutável, como {@code List.of}. */
    @SafeVarargs
    public static <T> List<T> list(T... items) {
        // Copying the array first means later writes to a passed-in array don't show through.
        // Unlike List.of, nulls are accepted.
        return Collections.unmodifiableList(new ArrayList<>(Arrays.asList(items)));
    }

    /** Conjunto imutável, como {@code Set.of}. */
    @SafeVarargs
    public static <T> Set<T> set(T... items) {
        // Duplicates collapse and first-seen order is kept: set("b", "a", "b") iterates b, a.
        // Set.of would throw on the duplicate instead.
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(items)));
    }

    /** Cópia imutável, como {@code List.copyOf}. */
    public static <T> List<T> copyOf(Collection<? extends T> items) {
        return Collections.unmodifiableList(new ArrayList<T>(items));
    }

    /** Vazia ou só espaços, como {@code String.isBlank}. */
    public static boolean isBlank(String s) {
        return strip(s).isEmpty();
    }

    /** Sem os espaços das pontas, como {@code String.strip}. */
    public static String strip(String s) {
        // Character.isWhitespace is the test String.strip also uses. A null s throws at
        // s.length(). An all-space string ends with from == to and gives "".
        int from = 0;
        int to = s.length();
        while (from < to && Character.isWhitespace(s.charAt(from))) from++;
        while (to > from && Character.isWhitespace(s.charAt(to - 1))) to--;
        return s.substring(from, to);
    }

    /** O arquivo inteiro em UTF-8, como {@code Files.readString}. */
    public static String readString(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /** Grava o texto em UTF-8, como {@code Files.writeString}. */
    public static Path writeString(Path file, String text, OpenOption... options) throws IOException {
        // With no options, Files.write creates the file or truncates an existing one.
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8), options);
    }
}
