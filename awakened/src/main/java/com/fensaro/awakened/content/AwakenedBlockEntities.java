/*
 * Registers the mod's block entity types under the "awakened" namespace through a deferred
 * register. The infusion tank type pairs InfusionTankBlockEntity's constructor with the infusion
 * tank block. Its factory lambda is deferred, so the block is looked up only when the register
 * fires. register must be given the mod event bus for any of this to take effect.
 */
package com.fensaro.awakened.content;

import com.fensaro.awakened.content.block.InfusionTankBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AwakenedBlockEntities {

    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "awakened");

    public static final Supplier<BlockEntityType<InfusionTankBlockEntity>> INFUSION_TANK = BLOCK_ENTITIES.register(
            "infusion_tank",
            () -> new BlockEntityType<>(InfusionTankBlockEntity::new, (Block) AwakenedBlocks.INFUSION_TANK.get())
    );

    private AwakenedBlockEntities() {
    }

    public static void register(IEventBus modEventBus) {
        BLOCK_ENTITIES.register(modEventBus);
    }
}
