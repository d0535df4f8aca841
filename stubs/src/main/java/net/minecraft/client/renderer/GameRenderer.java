package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Stand-in for net.minecraft.client.renderer.GameRenderer: the main camera and the active post effect's id. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    public final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();
    private Identifier postEffect;
    private float fovModifier = 1f, oldFovModifier = 1f;

    public Camera getMainCamera() {
        return mainCamera;
    }

    public SubmitNodeStorage getSubmitNodeStorage() {
        return submitNodeStorage;
    }

    public Identifier currentPostEffect() {
        return postEffect;
    }

    public void setPostEffect(Identifier id) {
        postEffect = id;
    }

    /** Eases the FOV modifier toward what the camera player's ComputeFovModifierEvent gives, once a client tick. */
    public void tick() {
        oldFovModifier = fovModifier;
        float target = 1f;
        if (Minecraft.getInstance().getCameraEntity() instanceof AbstractClientPlayer p) {
            float base = p.isSprinting() ? 1.15f : 1f;
            target = NeoForge.EVENT_BUS.post(new ComputeFovModifierEvent(p, base)).getNewFovModifier();
        }
        fovModifier = Math.max(0.1f, Math.min(1.5f, fovModifier + (target - fovModifier) * 0.5f));
    }

    /** The field of view in degrees: the fov option times the FOV modifier when it is used, else 70; then ComputeFov. */
    private float getFov(Camera camera, float partialTick, boolean useFovSetting) {
        double fov = useFovSetting ? Minecraft.getInstance().options.fov().get() * (oldFovModifier + (fovModifier - oldFovModifier) * partialTick) : 70;
        return (float) NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(partialTick, fov, useFovSetting)).getFOV();
    }

    /** The frame's field of view. */
    public float frameFov(float partialTick) { return getFov(mainCamera, partialTick, true); }

    /** Picks the camera entity's own post effect; no entity carries one here, so the effect is cleared. */
    public void checkEntityPostEffect(Entity camera) {
        postEffect = null;
    }
}
