package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** Stand-in for NeoForge's RegisterGuiLayersEvent: keeps the HUD layers in drawing order among the vanilla ones. */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    public final List<Identifier> order = new ArrayList<>(List.of(VanillaGuiLayers.CROSSHAIR, VanillaGuiLayers.HOTBAR, VanillaGuiLayers.BOSS_OVERLAY, VanillaGuiLayers.CHAT));
    public final Map<Identifier, GuiLayer> layers = new LinkedHashMap<>();

    public void registerAbove(Identifier other, Identifier id, GuiLayer layer) {
        order.add(order.indexOf(other) + 1, id);
        layers.put(id, layer);
    }

    public void registerAboveAll(Identifier id, GuiLayer layer) {
        order.add(id);
        layers.put(id, layer);
    }
}
