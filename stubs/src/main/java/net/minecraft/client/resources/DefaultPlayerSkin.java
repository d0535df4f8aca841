package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/** Stand-in for net.minecraft.client.resources.DefaultPlayerSkin: the fallback skin for a player id. */
public final class DefaultPlayerSkin {
    private static final PlayerSkin WIDE = new PlayerSkin(new PlayerSkin.Texture(Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png")), PlayerModelType.WIDE);
    private static final PlayerSkin SLIM = new PlayerSkin(new PlayerSkin.Texture(Identifier.withDefaultNamespace("textures/entity/player/slim/alex.png")), PlayerModelType.SLIM);

    private DefaultPlayerSkin() {}

    /**
     * This stub picks only the wide or slim default by hash parity, while the real class chooses
     * among many default skins by the hash.
     */
    public static PlayerSkin get(UUID id) { return (id.hashCode() & 1) == 0 ? WIDE : SLIM; }
}
