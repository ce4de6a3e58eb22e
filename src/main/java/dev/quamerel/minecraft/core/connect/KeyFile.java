package dev.quamerel.minecraft.core.connect;

import dev.quamerel.minecraft.core.J8;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Optional;

/**
 * Persisted site key.
 *
 * <p>The file holds the raw key plus a trailing newline. It is not encrypted at rest; it is
 * protected with owner-only filesystem permissions where supported.</p>
 *
 * <p>A missing or blank file reads as "no key" rather than an error.</p>
 */
public final class KeyFile {

    private final Path path;

    public KeyFile(Path path) {
        this.path = path;
    }

    /** The stored key, or empty when the file is absent or blank. */
    public Optional<String> read() throws IOException {
        if (!Files.exists(path)) {
            return Optional.empty();
        }
        // Trim drops the trailing newline that write appends; whitespace-only content reads as no
        // key.
        String key = J8.readString(path).trim();
        return key.isEmpty() ? Optional.empty() : Optional.of(key);
    }

    /**
     * Write the key atomically (write to a temp file, then move) with owner-only permissions where
     * the filesystem supports POSIX attributes.
     */
    public void write(String key) throws IOException {
        // The path must have a parent directory.
        Files.createDirectories(path.getParent());
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        // A temp file left by an earlier failed write would make createFile fail.
        Files.deleteIfExists(tmp);
        // Permissions are applied at creation, so the file never exists with wider access.
        FileAttribute<?>[] ownerOnly = Files.getFileStore(path.getParent())
                .supportsFileAttributeView("posix")
                ? new FileAttribute<?>[]{PosixFilePermissions.asFileAttribute(
                PosixFilePermissions.fromString("rw-------"))}
                : new FileAttribute<?>[0];
        Files.createFile(tmp, ownerOnly);
        // WRITE without CREATE needs the file to exist, which createFile guarantees.
        J8.writeString(tmp, key.trim() + "\n",
                StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        // Readers see the old key or the new one, never a partial file; if the filesystem cannot
        // move atomically this throws and the temp file remains until the next write deletes it.
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
