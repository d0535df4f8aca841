package net.neoforged.neoforge.common;

/** Stand-in for NeoForge's ItemAbilities: the built-in item abilities. */
public final class ItemAbilities {
    public static final ItemAbility SHEARS_REMOVE_ARMOR = new ItemAbility("shears_remove_armor");

    private ItemAbilities() {}
}
