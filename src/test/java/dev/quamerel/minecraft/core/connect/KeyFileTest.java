/*
 * KeyFile reads empty when the file is absent, creates missing parent folders on write, trims the
 * key, overwrites any earlier key, stores it with a trailing newline, and leaves the file readable
 * and writable only by its owner.
 */
package dev.quamerel.minecraft.core.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyFileTest {

  @TempDir Path dir;

  @Test
  void writesOwnerOnlyAndReadsBack() throws Exception {
    Path path = dir.resolve("Quamerel/server.key");
    KeyFile file = new KeyFile(path);
    assertTrue(file.read().isEmpty());
    file.write("  rck_abc \n");
    file.write("rck_def");
    assertEquals("rck_def", file.read().orElseThrow());
    assertEquals("rck_def\n", Files.readString(path));
    assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(path)));
  }
}
