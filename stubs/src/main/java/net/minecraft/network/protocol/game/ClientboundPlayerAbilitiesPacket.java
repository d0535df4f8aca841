package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Abilities;

/** Stand-in for net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket: the player's abilities as the server has them, for his client. */
public record ClientboundPlayerAbilitiesPacket(boolean invulnerable, boolean flying, boolean mayfly, boolean instabuild, boolean mayBuild, float flyingSpeed, float walkingSpeed) implements Packet {
    public ClientboundPlayerAbilitiesPacket(Abilities a) { this(a.invulnerable, a.flying, a.mayfly, a.instabuild, a.mayBuild, a.getFlyingSpeed(), a.getWalkingSpeed()); }
}
