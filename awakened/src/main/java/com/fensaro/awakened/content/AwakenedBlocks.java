package com.fensaro.awakened.content;

import com.fensaro.awakened.content.block.InfusionTankBlock;
import com.fensaro.awakened.content.block.SiegeAltarBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The mod's blocks; their items are registered in {@link AwakenedItems}. */
public final class AwakenedBlocks {

    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("awakened");

    /** Mined for raw adamantium (loot table); needs a diamond-tier pick. */
    public static final DeferredHolder<Block, Block> ADAMANTIUM_ORE = BLOCKS.registerBlock("adamantium_ore",
            props -> new Block(props.strength(6.0F, 9.0F).requiresCorrectToolForDrops().sound(SoundType.DEEPSLATE)));

    /** The regenerator's infusion deck; holds an {@link AwakenedBlockEntities#INFUSION_TANK} entity. */
    public static final DeferredHolder<Block, InfusionTankBlock> INFUSION_TANK = BLOCKS.registerBlock("infusion_tank",
            props -> new InfusionTankBlock(props.strength(5.0F, 6.0F).requiresCorrectToolForDrops()
                    .sound(SoundType.METAL).noOcclusion()));

    public static final DeferredHolder<Block, SiegeAltarBlock> SIEGE_ALTAR = BLOCKS.registerBlock("siege_altar",
            props -> new SiegeAltarBlock(props.strength(5.0F, 1200.0F).requiresCorrectToolForDrops()
                    .sound(SoundType.STONE).lightLevel(state -> 7)));

    public static final DeferredHolder<Block, Block> CHALLENGE_POST = BLOCKS.registerBlock("challenge_post",
            props -> new Block(props.strength(3.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE)));

    private AwakenedBlocks() {
    }

    /** Must be given the mod event bus before the items that wrap these blocks resolve. */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
    }
}
