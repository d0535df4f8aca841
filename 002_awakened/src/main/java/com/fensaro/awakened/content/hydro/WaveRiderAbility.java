package com.fensaro.awakened.content.hydro;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.Terrain;
import com.fensaro.awakened.core.power.Ability;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * <h2>Wave Rider</h2>
 * Toggled ability that carries the rider along on a wave. While active the rider is eased toward a
 * height just above the sensed surface (taking the higher of the spot underfoot and a probe ahead)
 * and pushed forward along the horizontal look direction, faster over water than over land.
 *
 * <p>Activating again, sneaking, dying or entering the Nether ends the ride, as does running out of
 * stamina or water. Stamina and water are drained every tick while riding.
 */
public final class WaveRiderAbility extends Ability {

    private static final int UNLOCK = 5;

    private static final float STAMINA_PER_TICK = 0.3f;
    private static final float WATER_PER_TICK = 0.05f;

    /** Surface-following forward speed over land. Faster over open water. */
    private static final double SPEED_LAND = 0.55D;
    private static final double SPEED_WATER = 0.9D;
    /** Height above the sensed surface the rider floats at. */
    private static final double RIDE_HEIGHT = 1.0D;
    /** Proportional gain easing Y toward the target height. */
    private static final double LIFT_GAIN = 0.40D;
    /** Max vertical speed per tick so terrain steps ease up/down rather than snapping. */
    private static final double MAX_LIFT = 0.6D;
    private static final double MAX_DROP = 0.6D;
    /** Surface scan range: up to 3 above and 6 below the rider. */
    private static final int SURFACE_UP = 3;
    private static final int SURFACE_DOWN = 6;

    /** player -> [tick]. Present = currently riding. */
    private final Map<UUID, int[]> riders = activeState();

    public WaveRiderAbility() {
        super("wave_rider", 5.0f, UNLOCK);
    }

    @Override
    public float staminaCost(ServerPlayer player) {
        // Returns 0 because the ride has no upfront cost. Stamina and water are charged every tick
        // in serverTick instead.
        return 0f;
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // Using the ability again while riding ends the ride. It returns true so the toggle-off
        // counts as a successful use.
        if (riders.containsKey(player.getUUID())) {
            stop(player);
            return true;
        }
        Hydro.Source src = Hydro.resolve(player);
        // The Nether check comes before the usable check, so the Nether gets its own evaporate
        // effect and message instead of the generic dry feedback.
        if (src == Hydro.Source.NETHER) {
            Hydro.evaporate(player.level(), player.position());
            HydroFeedback.nether(player);
            return false;
        }
        if (!src.usable()) {
            HydroFeedback.dry(player);
            return false;
        }
        // The one-element array is a mutable tick counter starting at 0. It drives the ring
        // rotation and the sync cadence.
        riders.put(player.getUUID(), new int[] {0});
        Fx.sound(player.level(), player.position(), SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS, 0.8f, 1.2f);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        int[] state = riders.get(player.getUUID());
        if (state == null) return;

        if (!player.isAlive() || player.isShiftKeyDown() || player.level().dimension() == Level.NETHER) {
            stop(player);
            return;
        }
        // Stamina is checked before water, so a tick that fails on stamina never reaches the water
        // draw.
        if (!Hydro.spendStamina(player, STAMINA_PER_TICK)) {
            HydroFeedback.tired(player);
            stop(player);
            return;
        }
        if (!Hydro.drawTick(player, WATER_PER_TICK).ok()) {
            HydroFeedback.dry(player);
            stop(player);
            return;
        }

        ServerLevel level = player.level();

        // Forward direction from look (horizontal). Slightly offset to sense slope ahead.
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves almost no horizontal component, so the ride falls
        // back to +Z. The threshold 1.0e-4 on the squared length is a length of 0.01.
        flat = flat.lengthSqr() > 1.0e-4 ? flat.normalize() : new Vec3(0, 0, 1);

        // The surface under the rider, taking the higher of where we stand and a short probe ahead,
        // so the rider rises ahead of climbing terrain.
        double surfBehind = surface(level, player.getX(), player.getZ(), player.getY());
        // The probe sits 2 blocks ahead along the flat look direction.
        double surfAhead = surface(level, player.getX() + flat.x * 2.0, player.getZ() + flat.z * 2.0, player.getY());
        double surfaceY = Math.max(surfBehind, surfAhead);
        // For example, a surface at Y 64 gives a target of Y 65.
        double targetY = surfaceY + RIDE_HEIGHT;

        // Ease vertically toward the target height; forward velocity follows the look vector.
        double vy = (targetY - player.getY()) * LIFT_GAIN;
        // Rider at 66 with target 65 gives (65 - 66) * 0.4 = -0.4, which is kept. Rider at 62
        // gives 1.2, which is clamped to 0.6.
        vy = Math.max(-MAX_DROP, Math.min(MAX_LIFT, vy));

        // Faster over water (or in rain), slower over land.
        boolean overWater = player.isInWater() || level.getFluidState(player.blockPosition().below()).is(FluidTags.WATER)
                || level.isRainingAt(player.blockPosition());
        double speed = overWater ? SPEED_WATER : SPEED_LAND;
        player.setDeltaMovement(flat.x * speed, vy, flat.z * speed);
        // Marks the velocity as changed so the new motion reaches the client.
        player.hurtMarked = true;
        // The rider never builds up fall distance while the wave carries them.
        player.resetFallDistance();

        // Animated wave under the rider: a ring of droplets plus a column down to the surface.
        renderWave(level, player.position(), surfaceY, state[0]);

        state[0]++;
        // The counter advances once per tick, so a sync goes out every 5th tick.
        if (state[0] % 5 == 0) PowerService.sync(player);
    }

    @Override
    public void onRelease(ServerPlayer player) {
        // no-op - we end on our own conditions in serverTick
    }

    private void stop(ServerPlayer player) {
        int[] removed = riders.remove(player.getUUID());
        // Stop can be called when not riding. Returning on a missing entry keeps the end splash
        // and sync to one per ride.
        if (removed == null) return;
        Hydro.water(player.level(), player.position(), 14, 0.4);
        Fx.sound(player.level(), player.position(), SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS, 0.6f, 0.9f);
        PowerService.sync(player);
    }

    /** Surface Y under (x,z), or {@code riderY - SURFACE_DOWN} if none is sensed. */
    private static double surface(ServerLevel level, double x, double z, double riderY) {
        double y = Terrain.floorNear(level, x, z, riderY, SURFACE_UP, SURFACE_DOWN, true);
        // NaN means no floor was found in the scan. The fallback puts the target 5 blocks below
        // the rider, so the drop eases down at MAX_DROP per tick.
        return Double.isNaN(y) ? riderY - SURFACE_DOWN : y;
    }

    /**
     * The moving wave under the rider: a rotating ring of droplets at the feet plus a column of
     * water from the feet down to the surface.
     */
    private static void renderWave(ServerLevel level, Vec3 feet, double surfaceY, int tick) {
        // Ring: droplets orbiting just below the feet.
        for (int i = 0; i < 8; i++) {
            // Eight droplets are spaced PI/4 (45 degrees) apart. The ring turns 0.35 rad per tick,
            // about 18 ticks per revolution.
            double a = tick * 0.35 + i * (Math.PI / 4.0);
            Vec3 p = feet.add(Math.cos(a) * 0.7, -0.1, Math.sin(a) * 0.7);
            Hydro.water(level, p, 1, 0.04);
        }
        // Column from the rider down to the surface (at least half a block).
        double span = Math.max(0.5, feet.y - surfaceY);
        for (double h = 0.2; h < span; h += 0.4) {
            Hydro.water(level, feet.add(0, -h, 0), 1, 0.12);
        }
        Fx.burst(level, ParticleTypes.SPLASH, feet.add(0, -0.1, 0), 2, 0.3, 0.03);
    }
}
