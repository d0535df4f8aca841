package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.ICancellableEvent;

/** Stand-in for NeoForge's RenderGuiLayerEvent: posted by the host around each GUI layer. */
public abstract class RenderGuiLayerEvent extends RenderGuiEvent {
    private final Identifier name;

    protected RenderGuiLayerEvent(GuiGraphics guiGraphics, DeltaTracker partialTick, Identifier name) {
        super(guiGraphics, partialTick);
        this.name = name;
    }

    public Identifier getName() { return name; }

    public static class Pre extends RenderGuiLayerEvent implements ICancellableEvent {
        public Pre(GuiGraphics guiGraphics, DeltaTracker partialTick, Identifier name) { super(guiGraphics, partialTick, name); }
    }

    public static class Post extends RenderGuiLayerEvent {
        public Post(GuiGraphics guiGraphics, DeltaTracker partialTick, Identifier name) { super(guiGraphics, partialTick, name); }
    }
}
