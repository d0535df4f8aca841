package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Stand-in for NeoForge's RegisterColorHandlersEvent: tint registration. */
public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    /** Keeps the item tint source codecs by id, for item models to name. */
    public static class ItemTintSources extends RegisterColorHandlersEvent {
        public final Map<Identifier, MapCodec<? extends ItemTintSource>> codecs = new LinkedHashMap<>();

        public void register(Identifier id, MapCodec<? extends ItemTintSource> codec) { codecs.put(id, codec); }
    }
}
