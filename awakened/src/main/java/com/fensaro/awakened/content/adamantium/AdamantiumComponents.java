/*
 * Registers the mod's plating data component through a deferred register, which register must
 * attach to the mod event bus. The component is saved as an int and synced to clients as a varint,
 * so clients can read the round count for tooltips.
 */
package com.fensaro.awakened.content.adamantium;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Component types owned by the Adamantium content. */
public final class AdamantiumComponents {
    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "awakened");

    /** Rounds of plating on a gear piece. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> PLATING =
            COMPONENTS.registerComponentType("plating", b -> b.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    private AdamantiumComponents() {}

    /**
     * PLATING.get() only works after this register has been populated on the bus.
     */
    public static void register(IEventBus modEventBus) {
        COMPONENTS.register(modEventBus);
    }
}
