package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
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

    /** Picks the camera entity's own post effect; no entity carries one here, so the effect is cleared. */
    public void checkEntityPostEffect(Entity camera) {
        postEffect = null;
    }
}
