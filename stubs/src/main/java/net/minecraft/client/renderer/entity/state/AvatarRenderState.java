package net.minecraft.client.renderer.entity.state;

import com.zigythebird.playeranim.accessors.IAvatarAnimationState;
import com.zigythebird.playeranim.animation.AvatarAnimManager;
import net.minecraft.world.entity.player.PlayerSkin;

/** Stand-in for net.minecraft.client.renderer.entity.state.AvatarRenderState: a player-like entity's frame snapshot (with the animation library's accessor). */
public class AvatarRenderState extends HumanoidRenderState implements IAvatarAnimationState {
    public int id;
    public PlayerSkin skin;
    private AvatarAnimManager animManager;
    private boolean firstPersonPass;

    @Override
    public AvatarAnimManager playerAnimLib$getAnimManager() {
        return animManager;
    }

    @Override
    public void playerAnimLib$setAnimManager(AvatarAnimManager manager) {
        animManager = manager;
    }

    @Override
    public boolean playerAnimLib$isFirstPersonPass() {
        return firstPersonPass;
    }

    @Override
    public void playerAnimLib$setFirstPersonPass(boolean pass) {
        firstPersonPass = pass;
    }
}
