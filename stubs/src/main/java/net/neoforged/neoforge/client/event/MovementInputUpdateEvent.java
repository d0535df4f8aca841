package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.ClientInput;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's MovementInputUpdateEvent: the local player's input after it is read. */
public class MovementInputUpdateEvent extends Event {
    private final Player entity;
    private final ClientInput input;

    public MovementInputUpdateEvent(Player entity, ClientInput input) {
        this.entity = entity;
        this.input = input;
    }

    public Player getEntity() { return entity; }
    public ClientInput getInput() { return input; }
}
