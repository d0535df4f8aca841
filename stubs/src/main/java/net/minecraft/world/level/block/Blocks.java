package net.minecraft.world.level.block;

import java.lang.reflect.Field;
import java.util.Locale;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** Stand-in for net.minecraft.world.level.block.Blocks, the host's class of that name: the blocks the mod names. */
public final class Blocks {
    /**
     * Most entries are plain Block with default settings. OAK_FENCE, OAK_LEAVES, SUNFLOWER and
     * others are plain Block, not the game's own block classes. LIGHT has no light level and no
     * LEVEL property, though the game's light block shines at 15 by default.
     */
    public static final Block AIR = new Block(p().air()), AMETHYST_BLOCK = b(), ANDESITE = b(), BASALT = b(), BEDROCK = b(), BLACKSTONE = b(),
            BLUE_CONCRETE_POWDER = new FallingBlock(p()), BLUE_ICE = new Block(p().friction(0.989f)), BROWN_WOOL = b(), BUDDING_AMETHYST = b(),
            CALCITE = b(), CLAY = b(), COARSE_DIRT = b(), COBBLED_DEEPSLATE = b(), COBBLESTONE = b(),
            COBWEB = new Block(p().noCollision()), CRACKED_DEEPSLATE_BRICKS = b(), CRIMSON_NYLIUM = b(), CRYING_OBSIDIAN = b(),
            DARK_PRISMARINE = b(), DEAD_BUSH = new Block(p().noCollision()), DEEPSLATE = b(), DIRT = b(), DIRT_PATH = b(),
            DRIPSTONE_BLOCK = b(), END_STONE = b(), END_STONE_BRICKS = b(),
            FIRE = new BaseFireBlock(p().noCollision().lightLevel(s -> 15)),
            FLOWERING_AZALEA_LEAVES = new Block(p().noOcclusion()), GLOWSTONE = new Block(p().lightLevel(s -> 15)),
            GOLD_BLOCK = b(), GRASS_BLOCK = b(), GRAVEL = new FallingBlock(p()), GRAY_CONCRETE_POWDER = new FallingBlock(p()),
            ICE = new Block(p().friction(0.98f)), IRON_BLOCK = b(),
            LAVA = new LiquidBlock(p().liquid(new FluidState(Fluids.LAVA, true)).lightLevel(s -> 15)),
            LEVER = new Block(p().noCollision()), LIGHT = new LightBlock(p().noCollision()), LIGHT_GRAY_CONCRETE = b(),
            LIGHT_GRAY_CONCRETE_POWDER = new FallingBlock(p()), MAGMA_BLOCK = b(), MANGROVE_ROOTS = b(), MOSSY_COBBLESTONE = b(),
            MOSS_BLOCK = b(), MUD = b(), MYCELIUM = b(), NETHERRACK = b(), NETHER_BRICKS = b(), NETHER_WART_BLOCK = b(),
            OAK_FENCE = b(), OAK_LEAVES = new Block(p().noOcclusion()), OBSIDIAN = b(), ORANGE_TERRACOTTA = b(),
            ORANGE_WOOL = b(), PACKED_ICE = new Block(p().friction(0.98f)), PODZOL = b(), POLISHED_BASALT = b(), POLISHED_BLACKSTONE = b(),
            POLISHED_DEEPSLATE = b(), PRISMARINE = b(), RAW_IRON_BLOCK = b(), RED_SAND = new FallingBlock(p()), RED_WOOL = b(),
            ROOTED_DIRT = b(), SAND = new FallingBlock(p()), SANDSTONE = b(), SCULK = b(),
            SEA_LANTERN = new Block(p().lightLevel(s -> 15)), SHORT_GRASS = new Block(p().noCollision()),
            SHROOMLIGHT = new Block(p().lightLevel(s -> 15)), SMOOTH_BASALT = b(), SMOOTH_SANDSTONE = b(), SMOOTH_STONE = b(),
            SNOW_BLOCK = b(), SOUL_SAND = b(), SOUL_SOIL = b(), SPRUCE_WOOD = b(), STONE = b(),
            SUNFLOWER = tall(new Block(p().noCollision())), TERRACOTTA = b(),
            TORCHFLOWER_CROP = new TorchflowerCropBlock(p().noCollision()), TUFF = b(), WARPED_NYLIUM = b(),
            WARPED_WART_BLOCK = b(), WATER = new LiquidBlock(p().liquid(new FluidState(Fluids.WATER, true))),
            WHITE_TERRACOTTA = b(), WHITE_WOOL = b(), YELLOW_WOOL = b();
    public static final Block CRAFTING_TABLE = new CraftingTableBlock(p());
    public static final Block FURNACE = new FurnaceBlock(p());

    static {
        // Each block is registered as minecraft:<field name>, so its id and key resolve (air first, id 0).
        try {
            for (Field f : Blocks.class.getFields()) {
                Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(f.getName().toLowerCase(Locale.ROOT)), (Block) f.get(null));
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Block b() { return new Block(p()); }

    private static BlockBehaviour.Properties p() { return BlockBehaviour.Properties.of(); }

    private static Block tall(Block b) {
        b.registerDefaultState(b.defaultBlockState().setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER));
        return b;
    }
}
