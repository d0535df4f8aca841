/*
 * Pins a non-self target in place through ChronoSupport for the duration of the hold. On the first
 * tick the target is frozen, and a player's position is stored in a static map. On every tick
 * after that the player is pulled back to the stored point. release undoes the freeze and drops
 * the anchor, so the next hold records a fresh position.
 */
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
 * {@code cannot_move}: freezes the victim in place for the duration. Players are held at the
 * position they stood at when the effect began.
 */
public final class CannotMoveEffect implements Effect {

    /** Where each held player is pinned, by id. */
    private static final Map<UUID, Vec3> ANCHORS = new ConcurrentHashMap<>();

    @Override public String id()          { return "cannot_move"; }
    @Override public int unlockLevel()    { return 4; }
    @Override public double defaultWeight()  { return 60.0; }

    @Override public boolean supports(TargetKind kind) {
        return kind != TargetKind.SELF;
    }

    @Override public boolean holds() {
        return true;
    }

    @Override public int durationTicks(LivingEntity target, int written) {
        // Players are held for half the written time, at least one tick.
        return target instanceof Player ? Math.max(1, written / 2) : written;
    }

    @Override public boolean apply(ServerPlayer caster, LivingEntity target, int level, int age) {
        // On the first tick: freeze the target and remember where a player stands.
        if (age == 0) {
            ChronoSupport.freeze(target);
            if (target instanceof Player) {
                ANCHORS.put(target.getUUID(), target.position());
            }
        }
        // Players are pulled back to their anchor every tick.
        if (target instanceof Player) {
            ChronoSupport.hold(target,
                    ANCHORS.computeIfAbsent(target.getUUID(), id -> target.position()));
            // A held player always reports success, while other bodies report success only while
            // they are alive.
            return true;
        }
        return target.isAlive();
    }

    @Override public void release(LivingEntity target) {
        ChronoSupport.release(target);
        ANCHORS.remove(target.getUUID());
    }
}
