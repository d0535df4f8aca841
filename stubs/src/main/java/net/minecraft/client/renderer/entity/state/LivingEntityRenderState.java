package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.Pose;

/** Stand-in for net.minecraft.client.renderer.entity.state.LivingEntityRenderState: a living entity's frame snapshot. */
public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float deathTime;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public float scale = 1;
    public boolean isUpsideDown;
    public boolean hasRedOverlay;
    public boolean isInvisibleToPlayer;
    public Pose pose = Pose.STANDING;
    public final ItemStackRenderState headItem = new ItemStackRenderState();
    /**
     * Plain Object here; the game types these as skull type and profile.
     */
    public Object wornHeadType;
    public Object wornHeadProfile;

    public boolean hasPose(Pose pose) {
        return this.pose == pose;
    }
}
