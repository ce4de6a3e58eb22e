// Stand-in for Bukkit's org.bukkit.FireworkEffect.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FireworkEffect {

    public enum Type { BALL_LARGE }

    private final Type type;
    private final List<Color> colors;
    private final List<Color> fades;
    private final boolean flicker;

    private FireworkEffect(Type type, List<Color> colors, List<Color> fades, boolean flicker) {
        this.type = type;
        this.colors = colors;
        this.fades = fades;
        this.flicker = flicker;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return type + " colors " + colors + " fade " + fades + (flicker ? " flicker" : "");
    }

    public static final class Builder {
        /**
         * The type defaults to BALL_LARGE, the only type here, whereas Bukkit's builder starts at
         * BALL.
         */
        private Type type = Type.BALL_LARGE;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fades = new ArrayList<>();
        private boolean flicker;

        public Builder with(Type type) {
            this.type = type;
            return this;
        }

        public Builder withColor(Color... colors) {
            this.colors.addAll(Arrays.asList(colors));
            return this;
        }

        public Builder withFade(Color... colors) {
            fades.addAll(Arrays.asList(colors));
            return this;
        }

        public Builder withFlicker() {
            flicker = true;
            return this;
        }

        public FireworkEffect build() {
            if (colors.isEmpty()) throw new IllegalStateException("Firework effect must have at least one color");
            return new FireworkEffect(type, List.copyOf(colors), List.copyOf(fades), flicker);
        }
    }
}
