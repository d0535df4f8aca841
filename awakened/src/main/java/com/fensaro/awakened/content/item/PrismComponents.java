package com.fensaro.awakened.content.item;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Prism's data components. The lightning colour chosen in the crafting grid lives as item data.
 */
public final class PrismComponents {
    /**
     * Entries exist only once register() has been called with the mod event bus.
     */
    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "awakened");

    /** The stored dye colour id — absent on an un-crafted Prism. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> LIGHTNING_COLOR =
            COMPONENTS.registerComponentType("lightning_color", builder -> builder
                    .persistent(Codec.INT)
                    .networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * Holder of static registrations only.
     */
    private PrismComponents() {}

    public static void register(IEventBus modEventBus) {
        COMPONENTS.register(modEventBus);
    }
}
