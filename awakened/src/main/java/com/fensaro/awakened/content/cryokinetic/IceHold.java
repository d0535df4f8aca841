/*
 * Keeps targets pinned in ice for a set number of ticks on a caster's behalf. encase applies
 * either a freeze or a player lock and records a Held entry under the caster's UUID in a map the
 * caller supplies. tick runs once per tick per caster and pins each entry back in place or ends
 * it. Ending a hold undoes only the freeze or the lock's slowness.
 */
package com.fensaro.awakened.content.cryokinetic;

import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.TickFreeze;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Cryokinetic CONTROL: targets held encased in ice. Mobs are frozen outright through {@link TickFreeze};
 * players get heavy slowness and weakness instead. Every tick the hold pins the target in place and
 * keeps it fully frozen until the time runs out or the target is gone, then releases it.
 */
final class IceHold {

    /** The player cage's slowness amplifier, also used to recognise it on release. */
    private static final int PLAYER_LOCK = 250;

    private final Map<UUID, List<Held>> held;

    /** Hold state per caster, shared with the caller. */
    IceHold(Map<UUID, List<Held>> state) { held = state; }

    /** Encase {@code target} for {@code ticks}: freeze or slow it, chill it, pin it, show the ice
     *  casing and keep it in this caster's holds. */
    void encase(ServerPlayer caster, ServerLevel level, LivingEntity target, int ticks) {
        if (target instanceof Player) {
            // Players are not tick-frozen: lock their movement with slowness and weakness instead.
            Harm.effect(caster, target, new MobEffectInstance(MobEffects.SLOWNESS, ticks, PLAYER_LOCK, false, false));
            Harm.effect(caster, target, new MobEffectInstance(MobEffects.WEAKNESS, ticks, 4, false, false));
        } else {
            TickFreeze.freeze(target);
        }
        Frostbite.frostAtLeast(target, target.getTicksRequiredToFreeze()); // fully frozen
        // Zeroing motion and setting hurtMarked stops the target at once; tick repeats both every
        // tick.
        target.setDeltaMovement(Vec3.ZERO);
        target.hurtMarked = true;
        CryoFx.encase(level, target.position(), target.getBbWidth(), target.getBbHeight(), ticks);
        Frostbite.apply(caster, target, 5);
        // The target's position at encase time becomes the spot that tick keeps restoring.
        held.computeIfAbsent(caster.getUUID(), k -> new ArrayList<>()).add(new Held(target, level, target.position(), ticks));
    }

    /** Is this caster currently holding this target encased. */
    boolean holds(ServerPlayer caster, LivingEntity target) {
        List<Held> list = held.get(caster.getUUID());
        // Compares by identity, so only the same entity object counts.
        return list != null && list.stream().anyMatch(h -> h.target == target);
    }

    /** Drive one caster's holds: lock a target's position while the cage runs, release the rest. */
    void tick(ServerPlayer caster) {
        List<Held> list = held.get(caster.getUUID());
        if (list == null || list.isEmpty()) return;
        Iterator<Held> it = list.iterator();
        while (it.hasNext()) {
            Held h = it.next();
            // Checked before the countdown, so a gone target ends its hold at once.
            boolean gone = !h.target.isAlive() || h.target.isRemoved() || h.target.level() != h.level;
            // A target encased for 3 ticks is pinned on the first two calls and released on the
            // third, when the count reaches 0.
            if (gone || --h.ticksLeft <= 0) {
                // Awarded only when the hold ends because the target is gone and Foes credits this
                // caster.
                if (gone && Foes.defeatedBy(h.target, caster)) QuestSystem.feat(caster, "cryo_shatter"); // the held target fell to this caster
                release(h);
                it.remove();
            } else {
                h.target.setDeltaMovement(Vec3.ZERO);
                h.target.setPos(h.lockPos.x, h.lockPos.y, h.lockPos.z);
                h.target.resetFallDistance();
                h.target.hurtMarked = true;
                Frostbite.frostAtLeast(h.target, h.target.getTicksRequiredToFreeze()); // keep them fully frozen while held
            }
        }
        // Dropping the empty list makes holds return false and lets later calls return early.
        if (list.isEmpty()) held.remove(caster.getUUID());
    }

    /** End every hold this caster has running. */
    void releaseAll(ServerPlayer caster) {
        // The list is taken out of the map before releasing, so a later tick finds nothing to
        // drive.
        List<Held> list = held.remove(caster.getUUID());
        if (list != null) list.forEach(IceHold::release);
    }

    private static void release(Held h) {
        if (!(h.target instanceof Player)) { TickFreeze.release(h.target); return; }
        MobEffectInstance lock = h.target.getEffect(MobEffects.SLOWNESS);
        // Only slowness at the lock amplifier is removed, so any other slowness stays; weakness is
        // left to expire on its own.
        if (lock != null && lock.getAmplifier() == PLAYER_LOCK) h.target.removeEffect(MobEffects.SLOWNESS);
    }

    /** One pinned target: their spot, and the ticks of cage left. */
    static final class Held {
        private final LivingEntity target;
        /**
         * The level at encase time; the hold ends if the target reports a different level.
         */
        private final ServerLevel level;
        private final Vec3 lockPos;
        private int ticksLeft;

        private Held(LivingEntity target, ServerLevel level, Vec3 lockPos, int ticksLeft) {
            this.target = target;
            this.level = level;
            this.lockPos = lockPos;
            this.ticksLeft = ticksLeft;
        }
    }
}
