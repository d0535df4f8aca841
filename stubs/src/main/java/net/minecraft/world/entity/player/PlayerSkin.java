package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

/** Stand-in for net.minecraft.world.entity.player.PlayerSkin, the host's player skin: body texture and model type. */
public record PlayerSkin(Texture body, PlayerModelType model) {
    public record Texture(Identifier texturePath) {}
}
