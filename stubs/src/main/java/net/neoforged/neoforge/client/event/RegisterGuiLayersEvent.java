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

/** Stand-in for NeoForge's RegisterGuiLayersEvent: keeps the HUD layers the mod registers, and the drawing order of all layers, the vanilla ones included. */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    public final Map<Identifier, GuiLayer> layers = new LinkedHashMap<>();
    /** Every layer in drawing order: the vanilla ones, each registered layer just above the one it names (after those registered there before it). */
    public final List<Identifier> order = new ArrayList<>(List.of(VanillaGuiLayers.CROSSHAIR, VanillaGuiLayers.HOTBAR, VanillaGuiLayers.BOSS_OVERLAY, VanillaGuiLayers.CHAT));
    private final Map<Identifier, Identifier> lastAbove = new LinkedHashMap<>();

    public void registerAbove(Identifier other, Identifier id, GuiLayer layer) {
        int at = order.indexOf(lastAbove.getOrDefault(other, other));
        order.add(at < 0 ? order.size() : at + 1, id);
        lastAbove.put(other, id);
        layers.put(id, layer);
    }
    public void registerAboveAll(Identifier id, GuiLayer layer) { order.add(id); layers.put(id, layer); }
}
