package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Stand-in for NeoForge's RegisterSpecialModelRendererEvent: keeps the special model renderer codecs by id. */
public class RegisterSpecialModelRendererEvent extends Event implements IModBusEvent {
    public final Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked>> codecs = new LinkedHashMap<>();

    public void register(Identifier id, MapCodec<? extends SpecialModelRenderer.Unbaked> codec) { codecs.put(id, codec); }
}
