package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;

/** Stand-in for net.minecraft.client.player.ClientInput: the local player's movement input, held still. */
public class ClientInput {
    public Input keyPresses = Input.EMPTY;
    public float forwardImpulse, leftImpulse;

    public void tick() {}
}
