package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;

/** Stand-in for net.minecraft.client.player.LocalPlayer: the player this client controls. */
public class LocalPlayer extends AbstractClientPlayer {
    public ClientInput input = new ClientInput();

    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    public boolean isMovingSlowly() { return isCrouching(); }
    /** Reads the movement keys each tick (the host sends them on to the server's player). */
    @Override public void aiStep() {
        input.tick();
        super.aiStep();
    }
    @Override public boolean isLocalPlayer() { return true; }
}
