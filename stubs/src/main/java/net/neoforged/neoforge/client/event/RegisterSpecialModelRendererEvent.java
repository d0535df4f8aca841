package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Stand-in for NeoForge's RegisterSpecialModelRendererEvent: special model renderer codecs are accepted and dropped (the host loads no item models). */
public class RegisterSpecialModelRendererEvent extends Event implements IModBusEvent {
    public void register(Identifier id, MapCodec<? extends SpecialModelRenderer.Unbaked> codec) {}
}
