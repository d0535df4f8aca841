package com.fensaro.awakened.content.command.vocab.trigger;

import com.fensaro.awakened.content.command.vocab.Posture;
import com.fensaro.awakened.content.command.vocab.Trigger;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The caster is in a fall — off the ground and descending. Jumping upward and standing still do
 * not count. When riding, the ground check uses the mount.
 */
public final class WhileFallingTrigger implements Trigger {
    /**
     * Downward speed must exceed 0.1 blocks per tick, so the rising half of a jump and near-zero
     * drift do not count.
     */
    private static final double FALLING_DY = -0.1;

    @Override public String id() { return "while_falling"; }
    @Override public int unlockLevel() { return 3; }

    @Override public boolean live(ServerPlayer caster) {
        // The server reads getKnownMovement; the client reads the root vehicle's delta movement.
        return falling(caster, caster.getKnownMovement().y);
    }

    @Override public boolean liveOnClient(Player caster) {
        return falling(caster, caster.getRootVehicle().getDeltaMovement().y);
    }

    private static boolean falling(Player caster, double dy) {
        return !caster.getRootVehicle().onGround() && dy < FALLING_DY;
    }

    /**
     * Falling also reports AIRBORNE, since a fall always requires being off the ground.
     */
    @Override public Set<Posture> postures() {
        return Set.of(Posture.AIRBORNE, Posture.FALLING);
    }
}
