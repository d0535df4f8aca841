package net.minecraft.stats;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/** Stand-in for net.minecraft.stats.Stats: the statistics the mod reads or awards. */
public final class Stats {
    public static final StatType<Item> ITEM_USED = new StatType<>();
    public static final StatType<Identifier> CUSTOM = new StatType<>();
    public static final Identifier PLAY_TIME = Identifier.withDefaultNamespace("play_time");

    private Stats() {}
}
