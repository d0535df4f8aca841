/*
 * Runs a charge-then-launch movement ability in three stages, keyed by player UUID. Activation
 * opens an entry in the charging map. Each server tick grows that entry and draws effects until
 * the player releases or the charge reaches its cap. At that point launch turns the charge
 * fraction into a velocity along the look direction and records a Flight. From then on, every tick
 * clears fall distance and leaves a trail until the player lands after two airborne ticks or forty
 * unlanded ticks pass; a new charge may start while a flight is still tracked.
 */
package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Kinetic Vault: hold to charge, release to launch in the look direction (charge sets
 * speed; a shallow aim adds a little lift so it clears gaps/terrain). Fall damage is waived
 * until the vault lands or times out.
 */
public final class KineticVaultAbility extends Ability {
    private static final int UNLOCK = 3;
    /**
     * The charge fraction is ticks held divided by 26, so a full charge takes 26 server ticks and
     * gives power 1.0.
     */
    private static final float COST = 12, MAX_CHARGE_TICKS = 26;
    private static final int FLIGHT_TICKS = 40;
    /**
     * Speed goes from 0.65 at zero charge to 1.75 at full charge before KineticBank.amplify;
     * LOOK_FLAT is the largest absolute vertical look component that still counts as a shallow
     * aim, roughly 17 degrees above or below horizontal.
     */
    private static final double SPEED_MIN = 0.65D, SPEED_MAX = 1.75D, FLAT_LIFT = 0.42D, LOOK_FLAT = 0.30D;
    private static final Vec3 RING_U = new Vec3(1, 0, 0), RING_V = new Vec3(0, 0, 1);
    /** playerId -> [ticks held, spin angle] while charging. */
    private final Map<UUID, float[]> charging = activeState();
    /** playerId -> in-flight (for the fall-damage waiver and touchdown fx). */
    private final Map<UUID, Flight> flying = activeState();

    public KineticVaultAbility() { super("kinetic_vault", COST, UNLOCK); }

    @Override public boolean requiresFootingWhenRealistic() { return true; }

    @Override
    public boolean activate(ServerPlayer player) {
        // A second activation while still charging is refused rather than resetting the stored
        // ticks.
        if (charging.containsKey(player.getUUID())) return fail(player, "awakened.fail.busy");
        charging.put(player.getUUID(), new float[] {0, 0});
        Fx.sound(player.level(), player.position(), SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.PLAYERS, 0.6F, 0.7F);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        // Charging is handled first so that a charge completing this tick launches and then gets
        // its first flight tick in the same call.
        if (charging.containsKey(player.getUUID())) tickCharge(player);
        tickFlight(player);
    }

    private void tickCharge(ServerPlayer player) {
        float[] c = charging.get(player.getUUID());
        if (c == null) return;
        // Ticks stop at the cap; the first tick after activation makes the count 1, so power
        // starts at about 0.04.
        c[0] = Math.min(MAX_CHARGE_TICKS, c[0] + 1);
        c[1] += 0.5F;
        float power = c[0] / MAX_CHARGE_TICKS;
        ServerLevel level = player.level();
        Vec3 feet = player.position().add(0, 0.1, 0);

        Fx.burst(level, ParticleTypes.WITCH, feet.add(0, 0.2, 0), 1 + Math.round(power * 3), 0.25, 0.02);
        // In ticks held, the ring appears from tick 7 (7/26 is about 0.27), and the disk and
        // sparks appear from tick 19 (19/26 is about 0.73).
        if (power > 0.25F) {
            double r = 0.4 + 0.4 * power;
            int pts = 6 + Math.round(power * 10);
            Fx.ring(level, KineticChargerPower.KINETIC_DUST, feet, RING_U, RING_V, r, pts, c[1]);
        }
        if (power > 0.7F) {
            Fx.disk(level, KineticChargerPower.KINETIC_DUST, feet, 0.45 + 0.35 * power);
            Fx.burst(level, ParticleTypes.ELECTRIC_SPARK, feet, 2 + Math.round(power * 3), 0.6, 0.08);
        }
        // The count holds whole numbers, so the chime plays on ticks 5, 10, 15, 20 and 25.
        if (c[0] % 5 == 0) {
            Fx.sound(level, player.position(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.35F, 0.7F + power * 1.1F);
        }
        // Removing the entry before launching means a later onRelease finds nothing and cannot
        // launch a second time.
        if (c[0] >= MAX_CHARGE_TICKS) {
            charging.remove(player.getUUID());
            launch(player, 1.0F);
        }
    }

    @Override
    public void onRelease(ServerPlayer player) {
        float[] c = charging.remove(player.getUUID());
        // Releasing early launches with the partial fraction; for example, 13 ticks held gives
        // power 0.5 and a base speed of 1.2.
        if (c != null) launch(player, c[0] / MAX_CHARGE_TICKS);
    }

    private void launch(ServerPlayer player, float power) {
        ServerLevel level = player.level();
        Vec3 dir = player.getLookAngle();
        double speed = KineticBank.amplify(player, lerp(SPEED_MIN, SPEED_MAX, power));
        Vec3 vel = dir.scale(speed);
        // Lift scales from 0.21 at zero charge to 0.42 at full; it is skipped for steep aims, so
        // looking well up or down keeps a purely directional launch.
        if (Math.abs(dir.y) < LOOK_FLAT) vel = vel.add(0, FLAT_LIFT * (0.5 + 0.5 * power), 0); // shallow aim: add lift
        player.setDeltaMovement(vel);
        player.hurtMarked = true; // apply precise velocity immediately
        // Clearing fall distance already built up before the launch keeps a vault started mid-fall
        // from landing with that damage.
        player.resetFallDistance();
        flying.put(player.getUUID(), new Flight(power));

        Vec3 feet = player.position().add(0, 0.1, 0);
        Fx.burst(level, KineticChargerPower.KINETIC_DUST, feet, 30 + Math.round(power * 40), 0.5 + 0.5 * power, 0.25);
        Fx.burst(level, ParticleTypes.ELECTRIC_SPARK, feet, 6 + Math.round(power * 10), 0.4, 0.2);
        Fx.ring(level, ParticleTypes.WITCH, feet, RING_U, RING_V, 0.6 + power, 20, 0);
        Fx.sound(level, player.position(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 1.0F, 1.4F);
        Fx.sound(level, player.position(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 0.9F, 0.6F);
        PowerService.playAnimation(player, "kinetic_vault_launch");
    }

    private void tickFlight(ServerPlayer player) {
        Flight f = flying.get(player.getUUID());
        if (f == null) return;
        ServerLevel level = player.level();
        player.resetFallDistance(); // fall damage waived while the vault is in flight
        Vec3 trail = player.position().add(0, player.getBbHeight() * 0.4, 0);
        Fx.burst(level, KineticChargerPower.KINETIC_DUST, trail, 2 + Math.round(f.power * 4), 0.18, 0);
        // Requiring two counted airborne ticks stops the launch tick itself, when the player is
        // still on the ground, from ending the flight at once.
        boolean landed = f.airborneTicks >= 2 && player.onGround();
        // Because of short-circuiting, ticks only advances on ticks without a landing, so tracking
        // ends after 40 such ticks even if the player never touches down.
        if (landed || ++f.ticks >= FLIGHT_TICKS) {
            if (landed) { // burst on touchdown; tracking stops either way
                Vec3 ground = player.position().add(0, 0.05, 0);
                Fx.burst(level, KineticChargerPower.KINETIC_DUST, ground, 18, 0.5, 0.04);
                Fx.disk(level, ParticleTypes.WITCH, ground, 0.7);
                Fx.sound(level, player.position(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.7F, 1.0F);
            }
            flying.remove(player.getUUID());
            return;
        }
        if (!player.onGround()) f.airborneTicks++; // only count ticks actually spent off the ground
    }

    /**
     * Linear interpolation: t of 0 gives a, 1 gives b, and 0.5 gives the midpoint.
     */
    private static double lerp(double a, double b, float t) { return a + (b - a) * t; }

    /**
     * Per-launch record: power sets trail density, ticks limits the tracking time, and
     * airborneTicks gates landing detection.
     */
    private static final class Flight {
        private final float power;
        private int ticks, airborneTicks;
        private Flight(float power) { this.power = power; }
    }
}
