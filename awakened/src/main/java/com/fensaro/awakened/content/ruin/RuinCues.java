package com.fensaro.awakened.content.ruin;

import com.fensaro.awakened.content.AwakenedSounds;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Fx;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Ruin's sounds and particles: stacks landing, the warning before a crumble, the crumble itself and the
 * awaken moment.
 */
public final class RuinCues {
    private RuinCues() {
    }

    /** Stack counts at which the cues deepen one rung. */
    static final int[] DEEPER_AT = {5, 10, 20};

    /** Break pitch per depth rung: lower as the stacks deepen. */
    private static final float[] LANDED_PITCH = {0.80F, 0.68F, 0.58F, 0.50F};

    /** Radius of the crack ring stamped on awakening. */
    private static final double AWAKEN_RING = 2.5;

    private static final int AWAKEN_CRACK_PEAK = 7;
    private static final int AWAKEN_CRACK_HOLD = 60;
    private static final int AWAKEN_CRACK_BLOCKS = 25;
    /** How long ash trails the hands after awakening, in ticks. */
    private static final int AWAKEN_ASH_TICKS = 40;
    /** The arm pulse's hold and fade, in ticks. */
    private static final int AWAKEN_ARM_HOLD = 30;
    private static final int AWAKEN_ARM_FADE = 30;
    /** Hand offset from the shoulder: sideways and down. */
    private static final double HAND_SIDE = 0.34;
    private static final double HAND_DROP = 0.45;
    /** How far in front of the body the hands sit. */
    private static final double HAND_REACH = 0.5;
    /** Delay before the crumble's settling sound. */
    private static final int CRUMBLE_SETTLE_TICKS = 10;
    /** Dark dust for the cracks. */
    private static final DustParticleOptions CRACK_DUST = Fx.dust(0x2B2826, 0.90F);

    /** A stack landed on the target: dust, ash and a break sound, more and lower the deeper the stacks go. */
    public static void stackLanded(ServerLevel level, LivingEntity target, Vec3 at) {
        int stacks = RuinStacks.stacks(target);
        // depth runs from 0 to 3 and indexes LANDED_PITCH, so each threshold added to DEEPER_AT
        // needs one more pitch.
        int depth = depth(stacks);
        // At the deepest rung this is 10 dust and 6 ash.
        Fx.burst(level, CRACK_DUST, at, 4 + 2 * depth, 0.18, 0.03);
        Fx.burst(level, ParticleTypes.WHITE_ASH, at, 3 + depth, 0.2, 0.02);
        Fx.sound(level, at, SoundEvents.TUFF_BREAK, SoundSource.PLAYERS, 0.55F, LANDED_PITCH[depth]);
        if (depth > 0) {
            // Deeper stacks add a lower, louder hit under the break.
            Fx.sound(level, at, SoundEvents.DEEPSLATE_HIT, SoundSource.PLAYERS, 0.35F + 0.1F * depth,
                    LANDED_PITCH[depth] - 0.05F);
        }
    }

    /** Rungs crossed at a stack level. */
    static int depth(int stacks) {
        int depth = 0;
        // Counts every threshold reached, whatever their order. For example, 12 stacks gives 2.
        // This is RuinDecay.stage() minus one for any non-zero count.
        for (int threshold : DEEPER_AT) {
            if (stacks >= threshold) {
                depth++;
            }
        }
        return depth;
    }

    /** A short warning: low tuff and gravel sounds with a little crack dust. */
    static void tense(ServerLevel level, Vec3 at) {
        Fx.sound(level, at, SoundEvents.TUFF_STEP, SoundSource.PLAYERS, 0.45F, 0.5F);
        Fx.sound(level, at, SoundEvents.GRAVEL_HIT, SoundSource.PLAYERS, 0.3F, 0.45F);
        Fx.burst(level, CRACK_DUST, at.add(0, 0.1, 0), 3, 0.25, 0.0);
    }

    /** Crumble sounds, with a settling sand sound a moment later. */
    static void crumble(ServerLevel level, Vec3 feet) {
        Fx.sound(level, feet, SoundEvents.GRAVEL_BREAK, SoundSource.PLAYERS, 0.9F, 0.55F);
        Fx.sound(level, feet, SoundEvents.TUFF_BREAK, SoundSource.PLAYERS, 0.7F, 0.5F);
        // The settling sound plays CRUMBLE_SETTLE_TICKS after the first two.
        RuinFxClock.after(level, CRUMBLE_SETTLE_TICKS, () ->
                Fx.sound(level, feet, SoundEvents.SAND_BREAK, SoundSource.PLAYERS, 0.8F, 0.5F));
    }

    /** The awaken moment: cracks under the feet, an arm pulse, grinding sounds and ash at both hands. */
    static void awaken(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 feet = player.position();
        // Crack ring and dust pillar on the floor under the caster, if there is one.
        Fx.Floor floor = Fx.floorUnder(level, feet.x, feet.y + 0.2, feet.z, 3);
        if (floor != null) {
            Vec3 onFloor = new Vec3(feet.x, floor.topY(), feet.z);
            RuinCracks.stamp(level, onFloor, AWAKEN_RING, AWAKEN_CRACK_PEAK, AWAKEN_CRACK_HOLD, AWAKEN_CRACK_BLOCKS);
            // The dust spreads 1 block (0.4 of the ring radius) either way.
            level.sendParticles(new BlockParticleOption(ParticleTypes.DUST_PILLAR, floor.state()),
                    onFloor.x, onFloor.y + 0.1, onFloor.z, 16, AWAKEN_RING * 0.4, 0.05, AWAKEN_RING * 0.4, 0.0);
        }
        RuinArm.pulse(player, 1.0F, AWAKEN_ARM_HOLD, AWAKEN_ARM_FADE);
        Fx.sound(level, feet, AwakenedSounds.RUIN_GRIND.get(), SoundSource.PLAYERS, 0.8F, 0.8F);
        Fx.sound(level, feet, SoundEvents.DEEPSLATE_BREAK, SoundSource.PLAYERS, 1.0F, 0.45F);
        // Ash at both hands every other tick while the player is still there.
        RuinFxClock.every(level, AWAKEN_ASH_TICKS, t -> {
            // Odd ticks are skipped, halving the rate. The removal check is needed because the
            // task can outlive the player.
            if (t % 2 != 0 || player.isRemoved()) {
                return;
            }
            for (boolean offHand : new boolean[]{false, true}) {
                Vec3 hand = AimUtil.shoulderHand(player, offHand, HAND_SIDE, HAND_DROP, HAND_REACH);
                // With count 0, the offsets act as a velocity, so one smoke puff drifts up.
                level.sendParticles(ParticleTypes.SMOKE, hand.x, hand.y, hand.z, 0, 0.0, 0.05, 0.0, 1.0);
                level.sendParticles(ParticleTypes.WHITE_ASH, hand.x, hand.y + 0.1, hand.z,
                        2, 0.12, 0.15, 0.12, 0.02);
                level.sendParticles(ParticleTypes.ASH, hand.x, hand.y, hand.z, 2, 0.10, 0.10, 0.10, 0.01);
            }
        });
    }
}
