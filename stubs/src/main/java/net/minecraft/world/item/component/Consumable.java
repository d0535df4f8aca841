package net.minecraft.world.item.component;

/** Stand-in for net.minecraft.world.item.component.Consumable, the host's record of that name: how long using it takes. */
public record Consumable(float consumeSeconds) {
    public int consumeTicks() { return (int) (consumeSeconds * 20); }

    public static class Builder {
        private float seconds = 1.6F;

        public Builder consumeSeconds(float seconds) { this.seconds = seconds; return this; }
        public Consumable build() { return new Consumable(seconds); }
    }
}
