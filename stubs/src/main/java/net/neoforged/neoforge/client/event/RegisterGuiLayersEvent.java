package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

/** Stand-in for NeoForge's RegisterGuiLayersEvent: keeps the HUD layers the mod registers, in registration order (where among the vanilla ones is not kept). */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    public final Map<Identifier, GuiLayer> layers = new LinkedHashMap<>();

    public void registerAbove(Identifier other, Identifier id, GuiLayer layer) { layers.put(id, layer); }
    public void registerAboveAll(Identifier id, GuiLayer layer) { layers.put(id, layer); }
}
