package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.Identifier;

/** Stand-in for NeoForge's VanillaGuiLayers: the ids of the vanilla HUD layers. */
public final class VanillaGuiLayers {
    public static final Identifier CROSSHAIR = Identifier.withDefaultNamespace("crosshair");
    public static final Identifier HOTBAR = Identifier.withDefaultNamespace("hotbar");
    public static final Identifier BOSS_OVERLAY = Identifier.withDefaultNamespace("boss_overlay");
    public static final Identifier CHAT = Identifier.withDefaultNamespace("chat");

    private VanillaGuiLayers() {}
}
