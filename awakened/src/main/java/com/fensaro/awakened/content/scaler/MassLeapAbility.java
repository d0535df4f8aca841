/*
 * Brace-and-leap ability for players. activate() only works on the ground: it stores the brace
 * start tick in braces and slows the player through an attribute modifier. onRelease() takes that
 * start back out and leaps with the ticks elapsed, and serverTick() forces the leap once a brace
 * reaches MAX_BRACE_TICKS. leap() turns brace length and size stage into velocity. For BRUTE-sized
 * or larger stages it also starts an air counter in leaps, which serverTick() advances until a
 * landing shockwave fires or AIR_TICKS runs out.
 */
package com.fensaro.awakened.content.scaler;

import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Mass Leap — hold to brace (slowed), release to leap along your look. The brace charges over
 * {@link #FULL_BRACE_TICKS}; bigger stages leap higher, and from {@link SizeStage#BRUTE} up the landing
 * sends out a shockwave.
 */
public final class MassLeapAbility extends Ability {
    /** Movement-speed modifier held while bracing; the client pins its FOV while it is present. */
    public static final Identifier BRACE_SLOW_ID = AwId.of("mass_leap_brace");
    private static final int UNLOCK = 3;
    private static final float COST = 6F;
    private static final int FULL_BRACE_TICKS = 20;
    /** Braces longer than this leap on their own. */
    private static final int MAX_BRACE_TICKS = 60;
    /**
     * Applied with ADD_MULTIPLIED_TOTAL, -0.6 leaves 40% of normal speed while bracing.
     */
    private static final double BRACE_SLOW = -0.6;
    private static final double BASE_SPEED = 0.9;
    private static final double BASE_UP = 0.55;
    private static final float LAND_DAMAGE = 5F;
    private static final double LAND_KNOCKBACK = 0.6;
    /** Ticks a leap is watched for its landing. */
    private static final int AIR_TICKS = 80;

    /** Brace start time. */
    private final Map<UUID, Long> braces = activeState();
    /** Ticks airborne since the leap, for leaps that land with a shockwave. */
    private final Map<UUID, Integer> leaps = playerState();

    public MassLeapAbility() {
        super("mass_leap", COST, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsDamage().build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        if (!player.onGround()) {
            return fail(player, "awakened.scaler.leap_airborne");
        }
        // The brace start is kept in game ticks, so the brace length is later a plain subtraction
        // of game times.
        braces.put(player.getUUID(), player.level().getGameTime());
        Scaling.setModifier(player, Attributes.MOVEMENT_SPEED, BRACE_SLOW_ID, BRACE_SLOW,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        Fx.sound(player.level(), player.position(), SoundEvents.IRON_GOLEM_STEP, SoundSource.PLAYERS, 0.7F, 0.6F);
        return true;
    }

    @Override
    public void onRelease(ServerPlayer player) {
        // remove() makes a release after an automatic leap do nothing, because serverTick already
        // removed the entry.
        Long start = braces.remove(player.getUUID());
        if (start != null) {
            leap(player, player.level().getGameTime() - start);
        }
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        return "scaler_brace";
    }

    private void leap(ServerPlayer player, long braced) {
        // The slow is lifted first, on both the release and the timeout path.
        Scaling.removeModifier(player, Attributes.MOVEMENT_SPEED, BRACE_SLOW_ID);
        SizeStage stage = Scaling.stage(PowerService.data(player));
        // A tap leaps at 40% power; a full brace at 100%.
        double charge = 0.4 + 0.6 * Math.min(1.0, braced / (double) FULL_BRACE_TICKS);
        // The square root damps growth with size: a stage scale of 4 would give twice the height,
        // not four times.
        double size = Math.sqrt(stage.scale());
        // Vertical look is zeroed before normalizing, so pitch never shortens the push; a look
        // straight up or down leaves almost no horizontal part.
        Vec3 look = player.getLookAngle().multiply(1.0, 0.0, 1.0).normalize();
        // For example, a tap (braced 0) gives charge 0.4 and a speed of 0.36, while a full brace
        // gives 0.9, both before the mastery factor. Upward speed is 0.55 × charge × size.
        double speed = BASE_SPEED * charge * MasteryScaling.scaled(1.0, player);
        player.setDeltaMovement(look.x * speed, BASE_UP * charge * size, look.z * speed);
        // Flags the velocity change so the server sends it to the client, which otherwise drives
        // its own player motion.
        player.hurtMarked = true;
        Fx.burst(player.level(), ParticleTypes.CLOUD, player.position(), 10, player.getBbWidth() * 0.6, 0.05);
        // Pitch falls as size grows, so bigger stages sound deeper.
        Fx.sound(player.level(), player.position(), SoundEvents.SLIME_JUMP, SoundSource.PLAYERS, 0.9F, (float) (1.3 / size));
        PowerService.playAnimation(player, "mass_leap");
        // Only stages at least as large as BRUTE are tracked for a landing shockwave.
        if (stage.scale() >= SizeStage.BRUTE.scale()) {
            leaps.put(player.getUUID(), 0);
        }
    }

    @Override
    public void serverTick(ServerPlayer player) {
        UUID id = player.getUUID();
        Long start = braces.get(id);
        // The forced leap passes MAX_BRACE_TICKS, which is above FULL_BRACE_TICKS, so it always
        // leaps at full charge.
        if (start != null && player.level().getGameTime() - start >= MAX_BRACE_TICKS) {
            braces.remove(id);
            leap(player, MAX_BRACE_TICKS);
        }
        Integer air = leaps.get(id);
        if (air == null) {
            return;
        }
        // The first ticks are skipped so the take-off itself does not count as a landing.
        if (air > 3 && player.onGround()) {
            leaps.remove(id);
            SizeStage stage = Scaling.stage(PowerService.data(player));
            // The radius is 2 plus the stage scale, and the damage scales LAND_DAMAGE by the stage
            // scale relative to BRUTE, so a BRUTE landing starts from 5 before mastery scaling.
            List<LivingEntity> struck = ScalerFx.shockwave(player, player.position(), 2.0 + stage.scale(),
                    MasteryScaling.scaledDamage(LAND_DAMAGE * stage.scale() / SizeStage.BRUTE.scale(), player, balanceKey()),
                    LAND_KNOCKBACK, 0.2, stage.scale());
            if (!struck.isEmpty()) {
                // Mastery is awarded only when the shockwave struck at least one entity.
                MasterySystem.award(player, MasteryReason.HIT, struck);
            }
        } else if (air >= AIR_TICKS) {
            leaps.remove(id);
        } else {
            // The counter rises on every airborne tick, including the first four, when a ground
            // contact is ignored.
            leaps.put(id, air + 1);
        }
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // Removes the brace slow when a player is cleared mid-brace, since onRelease would no
        // longer lift it.
        Scaling.removeModifier(player, Attributes.MOVEMENT_SPEED, BRACE_SLOW_ID);
        super.clearPlayer(player);
    }
}
