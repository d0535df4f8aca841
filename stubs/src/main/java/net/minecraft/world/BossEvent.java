package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

/** Stand-in for net.minecraft.world.BossEvent, the host's class of that name: a boss bar's name, progress, colour and style. */
public abstract class BossEvent {
    private final UUID id;
    protected Component name;
    /**
     * Progress and overlay are stored but cannot be read back, and overlay cannot be changed: this
     * stub has no getProgress, getOverlay or setOverlay, which the game's BossEvent has.
     */
    protected float progress = 1;
    protected BossBarColor color;
    protected BossBarOverlay overlay;

    protected BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id; this.name = name; this.color = color; this.overlay = overlay;
    }

    public UUID getId() { return id; }
    public Component getName() { return name; }
    public void setName(Component name) { this.name = name; }
    public void setProgress(float progress) { this.progress = progress; }
    public BossBarColor getColor() { return color; }
    public void setColor(BossBarColor color) { this.color = color; }

    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }

    public enum BossBarOverlay { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }
}
