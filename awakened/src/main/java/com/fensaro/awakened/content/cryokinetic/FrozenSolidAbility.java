/*
 * Pins an aimed foe in ice. activate picks a living target within RANGE that Harm allows,
 * immobilizes it (Slowness and Weakness for players, TickFreeze for any other entity), frosts and
 * damages it, and records a Frozen entry under the caster's UUID. Each serverTick walks that
 * caster's entries, snapping every target back to its recorded position and counting it down. An
 * entry ends when its timer runs out or its target dies, is removed or changes level, and release
 * then undoes the immobilization. clearPlayer releases every hold the caster still has.
 */
package com.fensaro.awakened.content.cryokinetic;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.TickFreeze;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Cryokinetic — encases an aimed foe in ice, pinning it in place for a mastery-scaled duration.
 */
public final class FrozenSolidAbility extends Ability {

    private static final int UNLOCK = 5;
    private static final double RANGE = 18;
    private static final int FREEZE_TICKS = 52;
    private static final int MAX_FREEZE_TICKS = 100;
    private static final float DAMAGE = 4;
    /**
     * This distinctive amplifier also lets release recognise its own Slowness, so a Slowness from
     * any other source is left in place.
     */
    private static final int PLAYER_LOCK = 250; // Slowness amplifier that holds a player in place

    /**
     * Holds per caster: one caster may pin several targets at once, but never the same target
     * twice.
     */
    private final Map<UUID, List<Frozen>> frozen = activeState();

    public FrozenSolidAbility() {
        super("frozen_solid", 30, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        // Reports the same numbers the code uses: DAMAGE as base damage and a duration from
        // FREEZE_TICKS up to MAX_FREEZE_TICKS.
        return AbilityScaling.of().damage(4).durationTicks(FREEZE_TICKS, MAX_FREEZE_TICKS).build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        LivingEntity target = AimUtil.aimedLivingEntity(player, RANGE, e -> Harm.allowed(player, e));
        if (target == null)
            return fail(player, "awakened.cryokinetic.no_target");
        List<Frozen> mine = frozen.get(player.getUUID());
        // The duplicate check compares entities by identity and only looks at this caster's holds,
        // so a different caster can still freeze the same target.
        if (mine != null && mine.stream().anyMatch(f -> f.target == target))
            return fail(player, "awakened.cryokinetic.already_frozen");

        var level = player.level();
        // One tick count drives the player potion durations, the ice visual and the hold
        // countdown, so they run for the same length.
        int ticks = MasteryScaling.scaledTicks(FREEZE_TICKS, MAX_FREEZE_TICKS, player);

        // Immobilize: max-level Slowness (plus Weakness) for players, TickFreeze for everything else.
        if (target instanceof Player) {
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, PLAYER_LOCK, false, false));
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 4, false, false));
        } else {
            TickFreeze.freeze(target);
        }
        // Fully frost the target and stop its motion.
        Frostbite.frostAtLeast(target, target.getTicksRequiredToFreeze());
        target.setDeltaMovement(Vec3.ZERO);
        // Marks the velocity change so the zeroed motion is sent to the client.
        target.hurtMarked = true;
        Dmg.hurt(target, level, Dmg.by(player, DamageTypes.FREEZE), MasteryScaling.scaledDamage(DAMAGE, player, balanceKey()));
        CryoFx.encase(level, target.position(), target.getBbWidth(), target.getBbHeight(), ticks);
        Frostbite.apply(player, target, 5);

        frozen.computeIfAbsent(player.getUUID(), k -> new ArrayList<>())
                .add(new Frozen(target, level, target.position(), ticks));
        PowerService.playAnimation(player, "frozen_solid");
        MasterySystem.award(player, MasteryReason.HIT, target);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        List<Frozen> list = frozen.get(player.getUUID());
        if (list == null || list.isEmpty())
            return;
        Iterator<Frozen> it = list.iterator();
        while (it.hasNext()) {
            Frozen f = it.next();
            // A gone target is released at once, without waiting for its timer.
            boolean gone = !f.target.isAlive() || f.target.isRemoved() || f.target.level() != f.level;
            // Pre-decrement: with ticks = 52, the 52nd tick takes ticksLeft from 1 to 0 and ends
            // the hold.
            if (gone || --f.ticksLeft <= 0) {
                // The feat needs both a gone target and Foes.defeatedBy crediting this caster; a
                // hold that simply times out never grants it.
                if (gone && Foes.defeatedBy(f.target, player))
                    QuestSystem.feat(player, "cryo_shatter");
                release(f);
                // Removing through the iterator keeps the loop valid while entries are dropped.
                it.remove();
            } else {
                f.target.setDeltaMovement(Vec3.ZERO);
                // Teleporting every tick overrides any movement the target made since the last
                // tick.
                f.target.setPos(f.lockPos.x, f.lockPos.y, f.lockPos.z);
                f.target.resetFallDistance();
                f.target.hurtMarked = true;
                // Keep the target fully frosted for the whole hold.
                Frostbite.frostAtLeast(f.target, f.target.getTicksRequiredToFreeze());
            }
        }
        // Dropping an empty list keeps the map to casters with live holds; serverTick returns
        // early when no list is found.
        if (list.isEmpty())
            frozen.remove(player.getUUID());
    }

    private static void release(Frozen f) {
        if (f.target instanceof Player) {
            var lock = f.target.getEffect(MobEffects.SLOWNESS);
            // Only the PLAYER_LOCK Slowness is removed; the Weakness added in activate is left to
            // run out on its own duration.
            if (lock != null && lock.getAmplifier() == PLAYER_LOCK)
                f.target.removeEffect(MobEffects.SLOWNESS);
        } else {
            TickFreeze.release(f.target);
        }
    }

    @Override
    public boolean occupiesHands(ServerPlayer player) {
        return false;
    }

    @Override
    public boolean ownsBody(ServerPlayer player) {
        return false;
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        // serverTick separately releases any target whose level differs from the one recorded at
        // cast time.
        return true;
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // The list is taken out of the map first, then each of its targets is released.
        List<Frozen> list = frozen.remove(player.getUUID());
        if (list != null)
            list.forEach(FrozenSolidAbility::release);
        super.clearPlayer(player);
    }

    /**
     * One active hold; only ticksLeft changes after construction.
     */
    private static final class Frozen {
        private final LivingEntity target;
        private final ServerLevel level;
        private final Vec3 lockPos;
        private int ticksLeft;

        private Frozen(LivingEntity t, ServerLevel l, Vec3 p, int ticks) {
            target = t;
            level = l;
            lockPos = p;
            ticksLeft = ticks;
        }
    }
}
