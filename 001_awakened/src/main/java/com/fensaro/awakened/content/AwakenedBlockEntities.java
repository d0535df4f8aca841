/*
 * Registers the block entity type for the infusion tank in the "awakened" namespace through a
 * deferred register, which creates the entry only once register has attached it to the mod event
 * bus.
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

    /**
     * The supplier yields the type only after registration has run; the builder ties tank entities
     * to the single infusion tank block.
     */
    public static final Supplier<BlockEntityType<InfusionTankBlockEntity>> INFUSION_TANK =
            BLOCK_ENTITIES.register("infusion_tank",
                    () -> BlockEntityType.Builder.of(InfusionTankBlockEntity::new,
                            (Block) AwakenedBlocks.INFUSION_TANK.get()).build(null));

    private AwakenedBlockEntities() {}

    /**
     * Must be called with the mod event bus during setup, or INFUSION_TANK never gets a value.
     */
    public static void register(IEventBus modEventBus) {
        BLOCK_ENTITIES.register(modEventBus);
    }
}
