package com.fensaro.awakened.content.pyrokinetic;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Ember Stride</b> — leap forward, then trail fire. The player is launched along their flat facing and for
 * {@value #STRIDE_TICKS} ticks every foe close to them is burned and scorched once, while fall damage is forgiven
 * and {@link PyroFx#strideTrail} marks the path.
 */
public final class EmberStrideAbility extends PyroAbility {
    private static final int UNLOCK = 7;
    private static final float COST = 18;
    /** Horizontal launch speed and vertical lift. */
    private static final double SPEED = 1.25, LIFT = 0.45;
    private static final int STRIDE_TICKS = 8;
    private static final double HIT_RADIUS = 1.8;
    private static final float DAMAGE = 3f;
    private static final int SCORCH = 2;

    /** Per-player launch states, each with its own hit set so a single stride never double-scorches a foe. */
    private final Map<UUID, StrideState> strides = activeState();

    public EmberStrideAbility() {
        super("ember_stride", COST, UNLOCK);
    }

    @Override public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(DAMAGE).boostsRange().build();
    }

    @Override protected boolean perform(ServerPlayer player) {
        // Launch along the player's facing, flattened so it's a stride rather than a steep hop.
        Vec3 look = player.getLookAngle();
        Vec3 dir = new Vec3(look.x, 0, look.z);
        // Looking almost straight up or down leaves a horizontal length below 0.01, so the stride
        // falls back to +Z instead of normalising a near-zero vector.
        if (dir.lengthSqr() < 1.0e-4) dir = new Vec3(0, 0, 1);
        dir = dir.normalize();

        // Mastery lengthens the leap. Set the velocity directly and mark the mover dirty so the burst
        // reaches the client.
        double speed = MasteryScaling.scaled(SPEED, player);
        // Replaces the current velocity, including any downward fall speed.
        player.setDeltaMovement(dir.x * speed, LIFT, dir.z * speed);
        player.hurtMarked = true;
        // Forgive any in-progress fall.
        player.resetFallDistance();

        // Reusing the ability mid-stride replaces this state. That restarts the 8 ticks with an
        // empty hit set, so foes can be hit again.
        strides.put(player.getUUID(), new StrideState(STRIDE_TICKS));

        var level = player.level();
        PyroFx.strideLaunch(level, player.position());
        Fx.sound(level, player.position(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1f, 0.9f);
        Fx.sound(level, player.position(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.9f, 0.7f);
        player.swing(InteractionHand.MAIN_HAND);
        PowerService.playAnimation(player, "ember_stride");

        // Scorch anything already in reach at the start of the leap.
        scorchPath(player);
        return true;
    }

    @Override public void serverTick(ServerPlayer player) {
        StrideState stride = strides.get(player.getUUID());
        if (stride == null) return;
        var level = player.level();
        // Forgive any fall for the whole launch, then scorch everything along the path of flight.
        player.resetFallDistance();
        PyroFx.strideTrail(level, player.position());
        scorchPath(player);
        // Scorching happens before the decrement, so a stride gets 8 ticked sweeps on top of the
        // one at launch.
        if (--stride.ticksLeft <= 0) strides.remove(player.getUUID());
    }

    /** Burns and scorches each living entity near the airborne player, once per launch. */
    private void scorchPath(ServerPlayer player) {
        var level = player.level();
        StrideState stride = strides.get(player.getUUID());
        if (stride == null) return;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(HIT_RADIUS),
                t -> t != player && t.isAlive() && Harm.allowed(player, t))) {
            // Tracked by entity id. A failed add means this launch already hit the entity.
            if (!stride.hit.add(e.getId())) continue; // already scorched this launch
            Dmg.hurt(e, level, Dmg.by(player, DamageTypes.ON_FIRE),
                MasteryScaling.scaledDamage(DAMAGE, player, balanceKey()));
            e.hurtMarked = true; // sync the hit's motion to the client at once
            PyroHeat.scorch(player, e, SCORCH);
            // Mastery is awarded once for each foe hit.
            MasterySystem.award(player, MasteryReason.HIT, e);
        }
    }

    /** One player's airborne launch — the ticks left and which foes it has already hit. */
    private static final class StrideState {
        private int ticksLeft;
        private final Set<Integer> hit = new HashSet<>();

        private StrideState(int ticksLeft) {
            this.ticksLeft = ticksLeft;
        }
    }
}
