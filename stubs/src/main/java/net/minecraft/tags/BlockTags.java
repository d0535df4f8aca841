package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/** Stand-in for net.minecraft.tags.BlockTags: the Block tags the mod names. */
public final class BlockTags {
    public static final TagKey<Block> BASE_STONE_OVERWORLD = create(Identifier.withDefaultNamespace("base_stone_overworld"));
    public static final TagKey<Block> BUTTONS = create(Identifier.withDefaultNamespace("buttons"));
    public static final TagKey<Block> CAMPFIRES = create(Identifier.withDefaultNamespace("campfires"));
    public static final TagKey<Block> DIRT = create(Identifier.withDefaultNamespace("dirt"));
    public static final TagKey<Block> DOORS = create(Identifier.withDefaultNamespace("doors"));
    public static final TagKey<Block> DRAGON_IMMUNE = create(Identifier.withDefaultNamespace("dragon_immune"));
    public static final TagKey<Block> FENCE_GATES = create(Identifier.withDefaultNamespace("fence_gates"));
    public static final TagKey<Block> FIRE = create(Identifier.withDefaultNamespace("fire"));
    public static final TagKey<Block> INCORRECT_FOR_NETHERITE_TOOL = create(Identifier.withDefaultNamespace("incorrect_for_netherite_tool"));
    public static final TagKey<Block> LEAVES = create(Identifier.withDefaultNamespace("leaves"));
    public static final TagKey<Block> LOGS = create(Identifier.withDefaultNamespace("logs"));
    public static final TagKey<Block> PORTALS = create(Identifier.withDefaultNamespace("portals"));
    public static final TagKey<Block> SAND = create(Identifier.withDefaultNamespace("sand"));
    public static final TagKey<Block> TRAPDOORS = create(Identifier.withDefaultNamespace("trapdoors"));
    public static final TagKey<Block> WITHER_IMMUNE = create(Identifier.withDefaultNamespace("wither_immune"));

    private BlockTags() {}

    public static TagKey<Block> create(Identifier id) { return TagKey.create(Registries.BLOCK, id); }
}
