/*
 * Stasis freezes one harmable living entity the caster aims at within 24 blocks, records its catch
 * position and a mastery-scaled duration in a per-caster list, and refuses the cast when that list
 * is full. Each server tick re-pins every held foe to its anchor, draws a rotating halo and counts
 * down, releasing the foe with sound and particles at zero. Foes that died or vanished are dropped
 * silently, crediting a quest feat when the caster defeated them. clearPlayer releases anything
 * still held.
 */
package com.fensaro.awakened.content.chronokinetic;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.TickFreeze;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.fensaro.awakened.core.skill.Stat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Stasis — aim at a foe and freeze it in place for a few seconds, pinned to where it was caught.
 * The hold duration scales with mastery, and the number of foes that can be held at once scales
 * with Ability Power.
 */
public final class StasisAbility extends Ability {

    private static final float COST = 35F;
    private static final int UNLOCK = 5;
    private static final double AIM_RANGE = 24;
    private static final int DURATION_TICKS = 52; // ~2.6s
    private static final int MAX_DURATION_TICKS = 100; // ~5s
    private static final int BASE_TARGETS = 1;

    /**
     * Hold lists keyed by caster UUID; serverTick removes a caster's entry once its list empties.
     */
    private final Map<UUID, List<Held>> held = activeState();

    public StasisAbility() {
        super("stasis", COST, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of()
                .durationTicks(DURATION_TICKS, MAX_DURATION_TICKS)
                .targets(BASE_TARGETS, 0)
                .build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // The predicate limits aiming to entities the caster may harm, so a null result covers
        // both nothing in range and only protected entities in range.
        LivingEntity target = AimUtil.aimedLivingEntity(player, AIM_RANGE, e -> Harm.allowed(player, e));
        if (target == null) {
            return fail(player, "awakened.chronokinetic.stasis_no_target");
        }
        // An entity that TickFreeze already reports as frozen is rejected, so it never enters a
        // hold list twice.
        if (TickFreeze.isFrozen(target)) {
            return fail(player, "awakened.chronokinetic.stasis_already");
        }
        List<Held> list = held.computeIfAbsent(player.getUUID(), k -> new ArrayList<>());
        // Compared before adding, so with a cap of 2 a third cast fails while two foes are held.
        if (list.size() >= maxTargets(player)) {
            return fail(player, "awakened.chronokinetic.stasis_full");
        }

        ServerLevel level = player.level();
        ChronoSupport.freeze(target);
        // The anchor is taken right after freezing, and every later hold call pins the foe back to
        // this spot.
        list.add(new Held(target, target.position(), MasteryScaling.scaledTicks(DURATION_TICKS, MAX_DURATION_TICKS, player)));
        castFeedback(level, player, target);
        MasterySystem.award(player, MasteryReason.HIT, target);
        return true;
    }

    /**
     * One extra target per point of the derived Ability Power stat.
     */
    private static int maxTargets(ServerPlayer player) {
        // Ability Power is turned into whole stat points, so a power worth 2.6 points rounds to 3
        // and allows 4 targets; Math.max keeps a negative result from lowering the base of 1.
        int bonus = Math.round(MasteryScaling.abilityPower(player) / Stat.ABILITY_POWER.perPoint());
        return BASE_TARGETS + Math.max(0, bonus);
    }

    private void castFeedback(ServerLevel level, ServerPlayer player, LivingEntity target) {
        ChronoSupport.shimmer(level, target.position().add(0, target.getBbHeight() * 0.5, 0), 30, 0.5);
        Fx.sound(level, target.position(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 0.4f);
        Fx.sound(level, target.position(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.5f, 2f);
        player.displayClientMessage(Component.translatable("awakened.chronokinetic.suspended")
                .withStyle(ChatFormatting.GOLD), true);
    }

    @Override
    public void serverTick(ServerPlayer player) {
        List<Held> list = held.get(player.getUUID());
        if (list == null || list.isEmpty()) {
            return;
        }
        java.util.Iterator<Held> it = list.iterator();
        while (it.hasNext()) {
            Held h = it.next();
            // A dead or removed target gets no hold, halo or countdown; it is taken out through
            // the iterator so the loop can go on.
            if (h.target == null || !h.target.isAlive()) {
                // The held foe is gone; if the caster defeated it, credit the quest feat.
                if (h.target != null) {
                    if (Foes.defeatedBy(h.target, player)) {
                        QuestSystem.feat(player, "chrono_stasis_kill");
                    }
                    // Release still runs on a dead target so its freeze state is cleared.
                    ChronoSupport.release(h.target);
                }
                it.remove();
                continue;
            }
            // Pinning comes before the countdown, so the foe is also held on its last tick.
            ChronoSupport.hold(h.target, h.anchor);
            if (player.tickCount % 3 == 0) {
                haloParticles(player, h);
            }
            // Pre-decrement means a duration of 52 gives exactly 52 held ticks, with release on
            // the tick the counter reaches 0.
            if (--h.ticksLeft <= 0) {
                release(player.level(), h.target);
                it.remove();
            }
        }
        // Dropping the empty list lets the next tick return at the null check.
        if (list.isEmpty()) {
            held.remove(player.getUUID());
        }
    }

    private void haloParticles(ServerPlayer player, Held h) {
        Vec3 mid = h.anchor.add(0, h.target.getBbHeight() * 0.5, 0);
        // A foe 0.6 wide gets a halo of radius 0.56.
        double r = h.target.getBbWidth() * 0.6 + 0.2;
        int points = 6;
        for (int i = 0; i < points; i++) {
            // Six points 60 degrees apart turn by 0.12 radians per tick; since the halo is drawn
            // every third tick, each frame moves on by 0.36 radians.
            double a = Math.PI * 2 * i / points + player.tickCount * 0.12;
            ChronoSupport.shimmer(player.level(), mid.add(Math.cos(a) * r, 0, Math.sin(a) * r), 1, 0.0);
        }
    }

    /**
     * Unlike the silent release of dead targets and in clearPlayer, a timed-out hold ends with
     * particles and a chime.
     */
    private void release(ServerLevel level, LivingEntity target) {
        ChronoSupport.release(target);
        Vec3 mid = target.position().add(0, target.getBbHeight() * 0.5, 0);
        ChronoSupport.shimmer(level, mid, 20, 0.5);
        Fx.sound(level, target.position(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8f, 1.6f);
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
        return true;
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // Removing the entry first means no later tick can act on targets released here.
        List<Held> list = held.remove(player.getUUID());
        if (list != null) {
            for (Held h : list) {
                if (h.target != null) {
                    ChronoSupport.release(h.target);
                }
            }
        }
        super.clearPlayer(player);
    }

    /** One held foe: {@code ticksLeft} counts down each tick; {@code anchor} is where the foe was
     *  frozen, re-pinned every tick by {@link ChronoSupport#hold}. */
    private static final class Held {
        private final LivingEntity target;
        private final Vec3 anchor;
        private int ticksLeft;

        private Held(LivingEntity target, Vec3 anchor, int ticksLeft) {
            this.target = target;
            this.anchor = anchor;
            this.ticksLeft = ticksLeft;
        }
    }
}
