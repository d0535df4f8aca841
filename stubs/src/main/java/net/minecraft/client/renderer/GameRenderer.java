package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/** Stand-in for net.minecraft.client.renderer.GameRenderer: the main camera and the active post effect's id. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    public final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private Identifier postEffect;

    public Camera getMainCamera() {
        return mainCamera;
    }

    public Identifier currentPostEffect() {
        return postEffect;
    }

    public void setPostEffect(Identifier id) {
        postEffect = id;
    }

    /** The field of view in degrees: the fov option when it is used, else 70 (no zoom or effect changes it here). */
    private float getFov(Camera camera, float partialTick, boolean useFovSetting) {
        return useFovSetting ? Minecraft.getInstance().options.fov().get() : 70f;
    }

    /** Picks the camera entity's own post effect; no entity carries one here, so the effect is cleared. */
    public void checkEntityPostEffect(Entity camera) {
        postEffect = null;
    }
}
