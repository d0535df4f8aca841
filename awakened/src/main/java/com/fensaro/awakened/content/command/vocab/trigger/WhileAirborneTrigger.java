/*
 * Live while the bottom of the caster's riding stack is off the ground, or the caster itself when
 * it rides nothing, since getRootVehicle then returns the caster. The trigger declares the
 * AIRBORNE posture.
 */
package com.fensaro.awakened.content.command.vocab.trigger;

import com.fensaro.awakened.content.command.vocab.Posture;
import com.fensaro.awakened.content.command.vocab.Trigger;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** The caster, or whatever it rides, is off the ground, climbing or calm. */
public final class WhileAirborneTrigger implements Trigger {
    @Override public String id() { return "while_airborne"; }
    @Override public int unlockLevel() { return 1; }

    @Override public boolean live(ServerPlayer caster) {
        return airborne(caster);
    }

    @Override public boolean liveOnClient(Player caster) {
        return airborne(caster);
    }

    private static boolean airborne(Player caster) {
        // Only onGround is read, with no check of vertical speed, so rising, hovering and
        // descending all count.
        return !caster.getRootVehicle().onGround();
    }

    @Override public Set<Posture> postures() {
        return Set.of(Posture.AIRBORNE);
    }
}
