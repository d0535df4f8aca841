package net.minecraft.client.player;

/** Stand-in for net.minecraft.client.player.ClientInput: the local player's movement input, held still. */
public class ClientInput {
    public float forwardImpulse, leftImpulse;

    public void tick() {}
}
