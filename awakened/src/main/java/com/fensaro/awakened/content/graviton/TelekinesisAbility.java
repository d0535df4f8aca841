/*
 * Lets a player seize one aimed living entity and steer it, each server tick, toward a point along
 * their look direction. The grab ends when the target dies or is removed, after 100 ticks, on key
 * release, or when a secondary action flings it. Each player's Grab stores the target, the hold
 * distance and the remaining ticks; activate creates it, serverTick reads it, and drop, fling and
 * clearPlayer remove it. Secondary actions move the hold distance in 1.5-block steps within 2 to
 * 12 blocks, or throw the target along the look direction with damage.
 */
package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.net.AbilityActionPayload;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Telekinesis: grab a mob with your mind and hold it in the air in front of you. You can
 * drop it or fling it.
 */
public final class TelekinesisAbility extends Ability {

    private static final float COST = 16.0f;
    private static final int UNLOCK = 5;
    private static final double AIM_RANGE = 20;
    /**
     * Bounds for both the initial hold distance and every later adjustment.
     */
    private static final double MIN_HOLD = 2.0;
    private static final double MAX_HOLD = 12.0;
    private static final double HOLD_STEP = 1.5;  // blocks per adjustment
    /**
     * Decremented once per tick while the grab lasts. The hold ends when it reaches zero.
     */
    private static final int MAX_TICKS = 100;  // ~5s, then the grip fails
    /**
     * Steering speed is the remaining offset times 0.8, capped at 2 blocks per tick. A target 1
     * block off moves at 0.8, while one 5 blocks off moves at 2.0 instead of 4.0.
     */
    private static final double FOLLOW_GAIN = 0.8;
    private static final double FOLLOW_MAX_SPEED = 2.0;
    private static final double THROW_SPEED = 2.2;
    private static final float THROW_DAMAGE = 4.0f;

    /**
     * At most one Grab per player UUID.
     */
    private final Map<UUID, Grab> grabs = activeState();

    public TelekinesisAbility() {
        super("telekinesis", COST, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(THROW_DAMAGE).build();
    }

    @Override
    public boolean usesGripControls() {
        return true;
    }

    @Override
    public boolean activate(ServerPlayer player) {
        if (grabs.containsKey(player.getUUID())) {
            return fail(player, "awakened.graviton.tk_holding");
        }

        // Only entities that Harm.allowed accepts for this player can be grabbed.
        LivingEntity target = AimUtil.aimedLivingEntity(player, AIM_RANGE, e -> Harm.allowed(player, e));
        if (target == null) {
            return fail(player, "awakened.graviton.tk_no_target");
        }

        ServerLevel level = player.level();
        // Starts at the target's current distance, clamped. A target 18 blocks away is held at 12
        // and gets reeled in, and one 1 block away is pushed out to 2.
        double holdDist = Math.max(MIN_HOLD,
                Math.min(MAX_HOLD, player.getEyePosition().distanceTo(target.position())));
        grabs.put(player.getUUID(), new Grab(target, holdDist, MAX_TICKS));
        PowerService.playAnimation(player, "telekinesis_grip");

        GravitySupport.warpBurst(level, target.position().add(0, target.getBbHeight() * 0.5, 0), 24, 0.4);
        Fx.sound(level, player.position(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.7f, 0.5f);
        Fx.sound(level, player.position(), SoundEvents.PORTAL_TRIGGER, SoundSource.PLAYERS, 0.4f, 1.4f);

        player.displayClientMessage(Component.translatable("awakened.graviton.grabbed")
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Grab grab = grabs.get(player.getUUID());
        if (grab == null) {
            return;
        }

        LivingEntity target = grab.target;
        // A dead or removed target ends the grab directly, not through drop, so no release sound
        // plays. The feat is only given when the player is credited with the kill.
        if (!target.isAlive() || target.isRemoved()) {
            if (Foes.defeatedBy(target, player)) {
                QuestSystem.feat(player, "graviton_crush");
            }
            grabs.remove(player.getUUID());
            PowerService.stopAnimation(player);
            return;
        }

        ServerLevel level = player.level();
        // Recomputed from the current look each tick, so the target follows the player's aim.
        Vec3 hold = player.getEyePosition().add(player.getLookAngle().scale(grab.holdDist));
        Vec3 center = target.position().add(0, target.getBbHeight() * 0.5, 0);

        // Steer the mob toward the hold point, capped at FOLLOW_MAX_SPEED.
        Vec3 to = hold.subtract(center);
        double dist = to.length();
        // Below 0.05 blocks the velocity is zeroed rather than normalizing a near-zero vector.
        // Above it, speed shrinks as the target closes in, which eases it onto the hold point.
        Vec3 desired = dist < 0.05
                ? Vec3.ZERO
                : to.normalize().scale(Math.min(dist * FOLLOW_GAIN, FOLLOW_MAX_SPEED));
        Harm.setMotion(player, target, desired);
        target.resetFallDistance();

        // The grip slows and weakens them.
        Harm.effect(player, target, new MobEffectInstance(MobEffects.SLOWNESS, 8, 2, false, false));
        Harm.effect(player, target, new MobEffectInstance(MobEffects.WEAKNESS, 8, 1, false, false));

        // Portal tether from the hand to the mob.
        Vec3 hand = AimUtil.handPosition(player);
        // Seven evenly spaced points from i = 0 to 6, running from the hand to the target's
        // middle.
        int steps = 6;
        for (int i = 0; i <= steps; i++) {
            Fx.burst(level, ParticleTypes.PORTAL,
                    hand.lerp(center, (double) i / steps), 1, 0.02, 0.0);
        }

        // The countdown runs after steering, so the target is still moved on the final tick before
        // it is released.
        if (--grab.ticksLeft <= 0) {
            drop(player); // the grip gives out; it just falls
        }
    }

    @Override
    public void onRelease(ServerPlayer player) {
        drop(player);
    }

    @Override
    public void onSecondaryAction(ServerPlayer player, int action) {
        // Actions that arrive with no active grab are ignored, so stray input does nothing.
        if (!grabs.containsKey(player.getUUID())) {
            return;
        }
        switch (action) {
            case AbilityActionPayload.FLING -> fling(player);
            case AbilityActionPayload.EXTEND -> adjustHold(player, HOLD_STEP);
            case AbilityActionPayload.RETRACT -> adjustHold(player, -HOLD_STEP);
            default -> {
            }
        }
    }

    private void drop(ServerPlayer player) {
        // Removing the entry first stops serverTick from steering again. A second release finds
        // nothing and returns early.
        Grab grab = grabs.remove(player.getUUID());
        if (grab == null) {
            return;
        }
        PowerService.stopAnimation(player);
        // The animation stops either way, but the release sound plays only for a living target.
        if (!grab.target.isAlive()) {
            return;
        }
        Fx.sound(player.level(), player.position(), SoundEvents.PORTAL_TRIGGER, SoundSource.PLAYERS, 0.4f, 0.8f);
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // The animation is stopped only if this player actually had a grab.
        if (grabs.remove(player.getUUID()) != null) {
            PowerService.stopAnimation(player);
        }
        super.clearPlayer(player);
    }

    private void adjustHold(ServerPlayer player, double delta) {
        Grab grab = grabs.get(player.getUUID());
        if (grab == null) {
            return;
        }
        // Clamped into range: 11.5 + 1.5 gives 12 rather than 13, and 2.5 − 1.5 gives 2 rather
        // than 1.
        grab.holdDist = Math.max(MIN_HOLD, Math.min(MAX_HOLD, grab.holdDist + delta));
        Fx.sound(player.level(), player.position(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.4f, 1.4f);
    }

    private void fling(ServerPlayer player) {
        // The grab is removed before the throw, so the next tick does not override the flung
        // target's motion.
        Grab grab = grabs.remove(player.getUUID());
        if (grab == null) {
            return;
        }
        if (!grab.target.isAlive()) {
            PowerService.stopAnimation(player);
            return;
        }

        LivingEntity target = grab.target;
        ServerLevel level = player.level();
        PowerService.playAnimation(player, "telekinesis_fling");

        Vec3 look = player.getLookAngle();
        // Look direction times 2.2, plus 0.2 upward. A level look along x gives a velocity of
        // (2.2, 0.2, 0).
        Harm.setMotion(player, target, look.x * THROW_SPEED, look.y * THROW_SPEED + 0.2, look.z * THROW_SPEED);

        GravitySupport.crush(level, player, target, MasteryScaling.scaledDamage(THROW_DAMAGE, player, balanceKey()));
        GravitySupport.warpBurst(level, target.position().add(0, target.getBbHeight() * 0.5, 0), 30, 0.4);
        Fx.sound(level, player.position(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.7f, 1.6f);
        Fx.sound(level, player.position(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 0.7f, 0.7f);
        player.displayClientMessage(Component.translatable("awakened.graviton.flung")
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        // This award is given whether or not crush reported a hit.
        MasterySystem.award(player, MasteryReason.HIT, target);
    }

    private static final class Grab {
        private final LivingEntity target;
        private double holdDist;
        private int ticksLeft;

        private Grab(LivingEntity target, double holdDist, int ticksLeft) {
            this.target = target;
            this.holdDist = holdDist;
            this.ticksLeft = ticksLeft;
        }
    }
}
