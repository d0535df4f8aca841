package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.chronokinetic.ChronoSupport;
import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.content.command.vocab.TargetKind;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * <b>cannot move</b> (unlock 4): the target is held fast where it stands. Built on
 * {@link ChronoSupport}: the target is frozen when the effect begins and released
 * when it ends.
 *
 * <p>Players are additionally held at the position captured when the hold began,
 * and are held for only half the written duration.</p>
 */
public final class CannotMoveEffect implements Effect {
    /** The frozen-in-place point per held player; absent for mobs (no position hold). */
    private static final Map<UUID, Vec3> ANCHORS = new ConcurrentHashMap<UUID, Vec3>();

    @Override
    public String id() {
        return "cannot_move";
    }

    @Override
    public int unlockLevel() {
        return 4;
    }

    @Override
    public double defaultWeight() {
        return 60;
    }

    @Override
    public boolean supports(final TargetKind kind) {
        return kind != TargetKind.SELF; // a stand-still is something you do to others
    }

    /**
     * For example, a written 40 holds a player for 20 ticks. A written 1 gives 1, never 0.
     */
    @Override
    public int durationTicks(final net.minecraft.world.entity.LivingEntity target, final int written) {
        // A player is held for half the written time; mobs take the whole of it.
        return target instanceof Player ? Math.max(1, written / 2) : written;
    }

    @Override
    public boolean apply(final ServerPlayer caster, final LivingEntity target, final int level, final int age) {
        // The freeze is applied only on the first tick; later ticks only hold.
        if (age == 0) {
            ChronoSupport.freeze(target);
            // A player gets its exact position recorded, to be held there each tick.
            if (target instanceof Player) {
                // Recorded at age 0, so each later tick pins the player where the hold began.
                ANCHORS.put(target.getUUID(), target.position());
            }
        }
        if (target instanceof Player) {
            // If no anchor was recorded, because the player was first seen past age 0, the current
            // position becomes the anchor.
            final Vec3 spot = ANCHORS.computeIfAbsent(target.getUUID(), k -> target.position());
            ChronoSupport.hold(target, spot);
            return true;
        }
        // A mob stays held only while alive; a held player always reports true.
        return target.isAlive();
    }

    @Override
    public void release(final LivingEntity target) {
        // This releases the freeze and drops any anchor. A mob never had an anchor, so the removal
        // changes nothing for it.
        ChronoSupport.release(target);
        ANCHORS.remove(target.getUUID());
    }
}
