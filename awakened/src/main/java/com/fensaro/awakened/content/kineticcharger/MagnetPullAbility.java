/*
 * Pulls loose item entities toward the player over a fixed 12-tick window. Activation checks for
 * items within the amplified radius and stores a countdown, that radius and a ring angle. Each
 * server tick then overwrites every nearby item's velocity toward the player's mid-height and
 * draws a ring that shrinks as the countdown runs out, removing the entry when it reaches zero.
 */
package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Magnet: pull nearby item drops toward you, faster the farther away they are. */
public final class MagnetPullAbility extends Ability {
    private static final int UNLOCK = 5;
    private static final float COST = 9;
    private static final double BASE_RADIUS = 9;
    private static final int PULL_TICKS = 12;
    private static final double MAX_PULL_SPEED = 0.85D, PULL_ACCEL = 0.09D;
    private static final Vec3 RING_U = new Vec3(1, 0, 0), RING_V = new Vec3(0, 0, 1);
    /** playerId -> [ticks remaining, current radius, spin angle]. */
    private final Map<UUID, double[]> pulling = activeState();

    public MagnetPullAbility() { super("magnet_pull", COST, UNLOCK); }

    @Override
    public boolean activate(ServerPlayer player) {
        if (pulling.containsKey(player.getUUID())) return fail(player, "awakened.fail.busy");
        // The radius is fixed here and reused every tick, so the pull keeps the radius it started
        // with.
        double radius = KineticBank.amplify(player, BASE_RADIUS);
        // The ability fails before any state is stored when no item lies within range.
        if (itemsInRange(player, radius).isEmpty()) return fail(player, "awakened.kinetic_charger.no_items");
        pulling.put(player.getUUID(), new double[] {PULL_TICKS, radius, 0});
        PowerService.playAnimation(player, "magnet_pull");
        Fx.sound(player.level(), player.position(), SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS, 0.7F, 1.6F);
        Fx.sound(player.level(), player.position(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 0.6F, 1.5F);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        double[] s = pulling.get(player.getUUID());
        if (s == null) return;
        ServerLevel level = player.level();
        double radius = s[1];
        Vec3 center = player.position().add(0, player.getBbHeight() * 0.5, 0);
        for (ItemEntity item : itemsInRange(player, radius)) {
            Vec3 toPlayer = center.subtract(item.position());
            double dist = toPlayer.length();
            // Items already at the centre are skipped to avoid dividing by a near-zero distance.
            if (dist < 1.0E-3) continue;
            Vec3 dir = toPlayer.scale(1 / dist);
            // accelerate with distance: far items snap in, near ones ease up
            double speed = Math.min(MAX_PULL_SPEED, 0.15 + dist * PULL_ACCEL);
            // Velocity is replaced rather than added, so prior motion is overridden on each tick
            // of the pull.
            item.setDeltaMovement(dir.scale(speed));
            // Clearing the pickup delay lets freshly dropped items be collected as soon as they
            // arrive.
            item.setNoPickUpDelay();
            if (player.tickCount % 2 == 0) Fx.burst(level, KineticChargerPower.KINETIC_DUST, item.position(), 1, 0.05, 0);
        }
        s[2] += 0.4;
        // With radius 9 the ring starts at 5.1 on the first tick and shrinks to about 0.98 on the
        // last.
        double shell = 0.6 + radius * 0.5 * (s[0] / PULL_TICKS);
        Fx.ring(level, KineticChargerPower.KINETIC_DUST, center, RING_U, RING_V, shell, 24, s[2]);
        // The countdown starts at 12, so the pull runs exactly 12 ticks.
        if (--s[0] <= 0) pulling.remove(player.getUUID());
    }

    private static List<ItemEntity> itemsInRange(ServerPlayer player, double radius) {
        Vec3 c = player.position();
        // The box is a cube of half-width radius around the feet; the predicate trims it to a
        // sphere, measured from the player's position rather than from the pull centre.
        return player.level().getEntitiesOfClass(ItemEntity.class, new AABB(c, c).inflate(radius),
                e -> e.isAlive() && e.distanceToSqr(player) <= radius * radius);
    }
}
