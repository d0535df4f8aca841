package net.minecraft.world.entity.player;

/** Stand-in for net.minecraft.world.entity.player.PlayerSkin, the host's class of that name: only what the mod calls. */
public class PlayerSkin {
}
