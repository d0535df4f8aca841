package com.fensaro.awakened.content.hydro;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.MasteryScaling;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Geyser: a water column erupts under the aimed entity and launches it upward. With no target
 * (or while sneaking) it can launch the caster instead. Mastery scales the launch strength,
 * clamped between 1x and 2.5x. The column is kept up for {@link #ERUPT_TICKS} ticks, pushing
 * the rider up during the first {@link #PUSH_TICKS}.
 */
public final class GeyserAbility extends Ability {

    private static final float COST = 8;
    private static final int UNLOCK = 3;
    /** Water drawn per use. */
    private static final float WATER = 2;

    private static final double AIM_RANGE = 8.0;

    private static final double LAUNCH_TARGET = 1.35;
    private static final double LAUNCH_SELF = 1.25;
    // Minimum upward speed kept on the rider during the push ticks.
    private static final double RIDE_VY = 0.8;
    private static final int PUSH_TICKS = 5;
    private static final int ERUPT_TICKS = 16;

    private final Map<UUID, Erupt> erupts = playerState();

    public GeyserAbility() {
        super("geyser", COST, UNLOCK);
    }

    @Override
    public boolean activate(ServerPlayer player) {
        ServerLevel level = player.level();
        // Sneaking skips the target search.
        LivingEntity target = player.isShiftKeyDown() ? null
                : AimUtil.aimedLivingEntity(player, AIM_RANGE, t -> Harm.allowed(player, t));
        // Without a target and without a wish to self-launch, the cast fails before any water is
        // drawn.
        if (target == null && !AimUtil.wantsSelfLaunch(player)) {
            HydroFeedback.aim(player);
            return false;
        }
        Vec3 base = target != null ? target.position() : player.position();
        // No water, no eruption.
        Hydro.Draw draw = Hydro.draw(player, WATER, base.add(0.0, 1.0, 0.0));
        if (!draw.ok()) {
            if (draw.source() == Hydro.Source.NETHER) {
                HydroFeedback.nether(player);
            } else {
                HydroFeedback.dry(player);
            }
            return false;
        }
        // Mastery is clamped to 1x to 2.5x. At 2x, a target launches at 2.7 upward and a
        // self-launch at 2.5.
        double effect = Math.min(2.5,
                Math.max(1.0, MasteryScaling.scaled(1.0F, player)));
        if (target != null) {
            // Most horizontal motion is dropped so the launch goes straight up.
            Vec3 v = target.getDeltaMovement();
            target.setDeltaMovement(v.x * 0.2, LAUNCH_TARGET * effect,
                    v.z * 0.2);
            target.hurtMarked = true;
            // State is kept per caster, so a new cast replaces any eruption still running and
            // restarts its age at 0.
            erupts.put(player.getUUID(), new Erupt(target, base, effect));
            Fx.sound(level, base, SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS, 1.0F, 0.7F);
        } else {
            Vec3 v = player.getDeltaMovement();
            player.setDeltaMovement(v.x * 0.3, LAUNCH_SELF * effect, v.z * 0.3);
            player.hurtMarked = true;
            // Resetting fall distance on launch keeps earlier falling from counting toward the
            // landing.
            player.resetFallDistance();
            erupts.put(player.getUUID(), new Erupt(null, base, effect));
            Fx.sound(level, base, SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS, 1.0F, 0.9F);
        }
        Fx.sound(level, base, SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS, 0.7F, 1.4F);
        return true;
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Erupt e = erupts.get(player.getUUID());
        if (e == null) {
            return;
        }
        LivingEntity t = e.target != null ? e.target : player;
        // A dead target ends the eruption at once, so no column is drawn for it.
        if (t == null || !t.isAlive()) {
            erupts.remove(player.getUUID());
            return;
        }
        if (e.age < PUSH_TICKS) {
            Vec3 v = t.getDeltaMovement();
            // For ages 0 to 4 the rider keeps at least 0.8 times power upward, and horizontal
            // speed is cut to 60% each tick.
            t.setDeltaMovement(v.x * 0.6, Math.max(v.y, RIDE_VY * e.power), v.z * 0.6);
            t.hurtMarked = true;
            if (e.target == null) {
                // A self-launch forgives fall damage while it pushes.
                t.resetFallDistance();
            }
        }
        // The column reaches up to the rider's middle.
        erupt(player.level(), e.base, t.getY() + t.getBbHeight() * 0.5, e.age);
        // The age increments after drawing, so the column shows for ages 0 through 16, which is 17
        // ticks.
        if (++e.age > ERUPT_TICKS) {
            erupts.remove(player.getUUID());
        }
    }

    /** The water column from the base up to the launched body, with a splash crown on top. */
    private static void erupt(ServerLevel level, Vec3 base, double topY, int age) {
        // The column is at least 1.5 blocks tall and reaches half a block past the target height.
        double height = Math.max(1.5, topY - base.y + 0.5);
        for (double y = 0.0; y <= height; y += 0.30) {
            // The column widens as it rises.
            Vec3 p = base.add(0.0, y, 0.0);
            // The spread grows 0.045 per block, so at 2 blocks up it is 0.21.
            double spread = 0.12 + y * 0.045;
            Fx.burst(level, ParticleTypes.BUBBLE_COLUMN_UP, p, 2, spread, 0.0);
            Hydro.water(level, p, 2, spread);
        }
        Vec3 crown = base.add(0.0, height, 0.0);
        Fx.burst(level, ParticleTypes.SPLASH, crown, 8, 0.30, 0.15);
        Fx.burst(level, ParticleTypes.CLOUD, crown.add(0.0, 0.3, 0.0), 4, 0.25, 0.02);
        Fx.burst(level, ParticleTypes.SPLASH, base, 6, 0.4, 0.06);
    }

    private static final class Erupt {
        private final LivingEntity target;
        private final Vec3 base;
        private final double power;
        private int age;

        private Erupt(LivingEntity target, Vec3 base, double power) {
            this.target = target;
            this.base = base;
            this.power = power;
        }
    }
}
