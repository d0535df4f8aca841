package net.minecraft.world.item.component;

/** Stand-in for net.minecraft.world.item.component.Consumables, the host's class of that name: only what the mod calls. */
public final class Consumables {
    public static Consumable.Builder defaultFood() { return new Consumable.Builder(); }
}
