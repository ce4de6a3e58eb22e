package dev.quamerel.minecraft.core.platform;

import dev.quamerel.minecraft.core.J8;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/** Runs a catalog command on the platform and reports what it answered. */
public interface CommandRunner {

    /**
     * The result of running the command. {@code late}, when present, completes with
     * the result of what the command answered afterwards.
     */
    final class Outcome {
        private final String error;
        private final String output;
        private final CompletableFuture<Outcome> late;

        /**
         * A null late means no answer is expected afterwards.
         */
        public Outcome(String error, String output, CompletableFuture<Outcome> late) {
            this.error = error;
            this.output = output;
            this.late = late;
        }

        public Outcome(String error, String output) {
            this(error, output, null);
        }

        public String error() {
            return error;
        }

        public String output() {
            return output;
        }

        public CompletableFuture<Outcome> late() {
            return late;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Outcome)) {
                return false;
            }
            final Outcome o = (Outcome) other;
            // late is compared with CompletableFuture's identity equals, so outcomes holding
            // different futures are never equal.
            return Objects.equals(error, o.error) && Objects.equals(output, o.output) && Objects.equals(late, o.late);
        }

        @Override
        public int hashCode() {
            return Objects.hash(error, output, late);
        }

        @Override
        public String toString() {
            return "Outcome[error=" + error + ", output=" + output + ", late=" + late + "]";
        }

        /** It ran without error. */
        public static Outcome ok(String output) {
            // Blank output becomes null, so callers test only for null and never for whitespace.
            return new Outcome(null, blankToNull(output));
        }

        /** It failed, with the error and whatever it printed. */
        public static Outcome failed(String error, String output) {
            return new Outcome(error, blankToNull(output));
        }

        /**
         * Keeps the {@code error}/{@code output} already known and adds the
         * continuation for a late answer.
         */
        public static Outcome later(Outcome now, CompletableFuture<Outcome> late) {
            // Any late already on now is replaced by the one given.
            return new Outcome(now.error(), now.output(), late);
        }

        private static String blankToNull(String s) {
            return s == null || J8.isBlank(s) ? null : s;
        }
    }

    /** {@code null} unless the platform overrides it. */
    default String replier(final String command) {
        // A null here means the platform has no replier for the command.
        return null;
    }

    Outcome run(String command);
}
