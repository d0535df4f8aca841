package net.minecraft.client.model.player;

/** Stand-in for net.minecraft.client.model.player.PlayerModel, the host's class of that name: only what the mod calls. */
public class PlayerModel<T> {
}
