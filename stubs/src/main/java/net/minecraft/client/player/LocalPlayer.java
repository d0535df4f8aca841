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

    /** Crouching: sneaking, but not while flying. */
    public boolean isMovingSlowly() { return isCrouching() && !getAbilities().flying; }
    /**
     * Reads the movement keys each tick (MovementInputUpdateEvent lets listeners change them), walks by them (slower crouching),
     * jumps on the ground (flying: jump rises and sneak sinks by 3 x the flying speed instead), starts sprinting (sprint held
     * with forward) or stops it (forward let go, a wall, crouching), at the movement speed (30 % more sprinting), then travels
     * by its input and its own motion.
     */
    @Override public void aiStep() {
        input.tick();
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        Input in = input.keyPresses;
        boolean flying = getAbilities().flying, crouch = isMovingSlowly();
        float slow = crouch ? (float) getAttributeValue(Attributes.SNEAKING_SPEED) : 1f;
        zza = input.forwardImpulse * slow;
        xxa = input.leftImpulse * slow;
        setJumping(in.jump() && !flying);
        int rise = flying ? (in.jump() ? 1 : 0) - (in.shift() ? 1 : 0) : 0;
        if (rise != 0) setDeltaMovement(getDeltaMovement().add(0, rise * getAbilities().getFlyingSpeed() * 3, 0));
        if (in.sprint() && in.forward() && !crouch) setSprinting(true);
        else if (isSprinting() && (wasForward && !in.forward() || horizontalCollision || crouch)) setSprinting(false);
        wasForward = in.forward();
        setSpeed((float) (getAttributeValue(Attributes.MOVEMENT_SPEED) * (isSprinting() ? 1.3 : 1)));
        super.aiStep();
    }
    @Override public boolean isLocalPlayer() { return true; }
    @Override public boolean isControlledByLocalInstance() { return true; }
}
