package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Input;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Stand-in for net.minecraft.client.player.LocalPlayer: the player this client controls, which moves itself (the host sends where it went to the server). */
public class LocalPlayer extends AbstractClientPlayer {
    public ClientInput input = new ClientInput();
    private boolean wasForward;

    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    public boolean isMovingSlowly() { return isCrouching(); }
    /**
     * Reads the movement keys each tick (MovementInputUpdateEvent lets listeners change them), walks by them (slower sneaking),
     * jumps on the ground, starts sprinting (sprint held with forward) or stops it (forward let go, a wall, sneaking), at the
     * movement speed (30 % more sprinting), then travels by its input and its own motion.
     */
    @Override public void aiStep() {
        input.tick();
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        Input in = input.keyPresses;
        float slow = isShiftKeyDown() ? (float) getAttributeValue(Attributes.SNEAKING_SPEED) : 1f;
        zza = input.forwardImpulse * slow;
        xxa = input.leftImpulse * slow;
        setJumping(in.jump());
        if (in.sprint() && in.forward() && !isShiftKeyDown()) setSprinting(true);
        else if (isSprinting() && (wasForward && !in.forward() || horizontalCollision || isShiftKeyDown())) setSprinting(false);
        wasForward = in.forward();
        setSpeed((float) (getAttributeValue(Attributes.MOVEMENT_SPEED) * (isSprinting() ? 1.3 : 1)));
        super.aiStep();
    }
    @Override public boolean isLocalPlayer() { return true; }
    @Override public boolean isControlledByLocalInstance() { return true; }
}
