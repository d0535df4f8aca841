package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.player.PlayerSkin;

/** Stand-in for net.minecraft.client.multiplayer.PlayerInfo: a tab-list entry. */
public class PlayerInfo {
    private final GameProfile profile;
    private final PlayerSkin skin;

    /**
     * The skin is taken directly, while the real entry looks it up.
     */
    public PlayerInfo(GameProfile profile, PlayerSkin skin) {
        this.profile = profile;
        this.skin = skin;
    }

    public GameProfile getProfile() { return profile; }
    public PlayerSkin getSkin() { return skin; }
}
