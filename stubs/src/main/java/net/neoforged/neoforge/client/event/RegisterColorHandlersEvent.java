package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;
import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Stand-in for NeoForge's RegisterColorHandlersEvent: tint registration. */
public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    /** Item tint source codecs join the game's tint source types, which item models name by id. */
    public static class ItemTintSources extends RegisterColorHandlersEvent {
        public void register(Identifier id, MapCodec<? extends ItemTintSource> codec) { net.minecraft.client.color.item.ItemTintSources.ID_MAPPER.put(id, codec); }
    }
}
