package com.fensaro.awakened.client;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.data.AwakenedAttachments;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side glide trail. Each gliding player gets a cloud "deck" under the feet, a spray kicked out
 * behind, and faint dust tracks at the deck edges; when nearly still, a small hovering patch of powder
 * takes its place.
 *
 * <p>The deck is oriented along the player's per-tick movement and rolled by the current surf bank
 * angle. Purely presentational; the matching sound lives in {@link AeroWindSound}.
 */
public final class AeroSurfRenderer {

    // — deck — the cloud board under the feet (semi-axes along travel and across; the nose side is
    //   stretched, the tail side squashed)
    private static final double BOARD_LEN = 1.15;
    private static final double BOARD_WID = 0.55;
    private static final double NOSE_STRETCH = 1.25;
    private static final double TAIL_SQUASH = 0.75;
    private static final double BOARD_DROP = 0.16;   // deck centre below the feet

    // — powder puffs drifting out from the deck; below WAKE_MIN_SPEED the hover patch is shown instead
    private static final int PAD_MOTES = 7;
    private static final double PAD_CARRY = 0.85;
    private static final double WAKE_MIN_SPEED = 0.12;

    private AeroSurfRenderer() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(AeroSurfRenderer::onClientTick);
    }

    /** True while the player's aero visual state reports gliding. */
    private static boolean surfing(Player p) {
        return p.getData(AwakenedAttachments.AERO_VISUAL).gliding();
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        // Every gliding player shows the trail, including the local one.
        for (Player p : mc.level.players()) {
            if (surfing(p)) {
                wake(mc, p);
            }
        }
    }

    /**
     * The whole trail for one rider this tick. The rider's per-tick movement gives the travel axis; the
     * surf bank angle rolls the deck around it. Below {@link #WAKE_MIN_SPEED} the hover patch is drawn
     * instead.
     */
    private static void wake(Minecraft mc, Player p) {
        Vec3 feet = p.position();
        // Per-tick displacement from the previous-tick position, so speed is in blocks per tick.
        Vec3 move = new Vec3(p.getX() - p.xo, p.getY() - p.yo, p.getZ() - p.zo);
        double speed = move.length();
        RandomSource rand = p.getRandom();
        // Below 0.12 blocks/tick the hover patch replaces the deck. This also keeps speed above
        // zero for the division on the next line.
        if (speed < WAKE_MIN_SPEED) {
            hoverPad(mc, p, feet, rand);
            return;
        }
        Vec3 fwd = move.scale(1.0 / speed); // unit forward
        // side = the deck's width axis; up = cross(side, forward), then both are rolled by the bank angle.
        Vec3 side = fwd.cross(new Vec3(0, 1, 0));
        // When travel is straight up or down, forward is parallel to world up and the cross
        // product is near zero, so world X is used as the width axis instead.
        side = side.lengthSqr() > 1.0e-6 ? side.normalize() : new Vec3(1, 0, 0);
        // For level travel this comes out as world up. For example, forward (1,0,0) gives side
        // (0,0,1) and up (0,1,0).
        Vec3 up = side.cross(fwd).normalize();
        double bank = Math.toRadians(AwakenedAnimations.surfBankDeg(p.getId()));
        // Near-zero bank skips the rotation. The rotation stays in the side/up plane, so both
        // vectors remain unit length and perpendicular.
        if (Math.abs(bank) > 1.0e-3) {
            double cos = Math.cos(bank);
            double sin = Math.sin(bank);
            Vec3 s2 = side.scale(cos).add(up.scale(sin));
            Vec3 u2 = up.scale(cos).subtract(side.scale(sin));
            side = s2;
            up = u2;
        }
        Vec3 center = feet.add(up.scale(-BOARD_DROP));

        // — the deck — puffs scattered over an ellipse, carried along with the rider.
        for (int i = 0; i < PAD_MOTES; i++) {
            double a = rand.nextDouble() * Math.PI * 2;
            double rr = Math.sqrt(rand.nextDouble()); // sqrt → even over the ellipse, not a centre pinch
            double along = Math.cos(a) * rr;
            // along is in -1..1. The nose reaches about 1.44 blocks ahead (1.15 × 1.25) and the
            // tail about 0.86 behind (1.15 × 0.75).
            along *= along > 0 ? NOSE_STRETCH : TAIL_SQUASH;
            double lateral = Math.sin(a) * rr;
            Vec3 at = center.add(fwd.scale(BOARD_LEN * along)).add(side.scale(BOARD_WID * lateral));
            // Puffs carry 85% of the rider's motion so the deck keeps pace. The lateral term pulls
            // them slightly toward the centreline, and the up term adds a 0.01–0.03 lift.
            Vec3 vel = move.scale(PAD_CARRY).add(side.scale(-lateral * 0.05)).add(up.scale(0.01 + rand.nextDouble() * 0.02));
            mc.level.addParticle(ParticleTypes.CLOUD, at.x, at.y, at.z, vel.x, vel.y, vel.z);
        }

        // — the spray — puffs kicked out behind the rider; count and push grow with speed.
        Vec3 back = fwd.scale(-1);
        // The kick is floored at 0.3 even though wakes start at 0.12. Count = round(1 + kick × 3),
        // so 0.3 gives 2 puffs and 1.4 or more gives 5.
        double kick = Mth.clamp(speed, 0.3, 1.4);
        int spray = (int) Math.round(1.0 + kick * 3.0);
        for (int i = 0; i < spray; i++) {
            double lateral = rand.nextDouble() * 2 - 1;
            Vec3 at = feet.add(back.scale(0.4 + rand.nextDouble() * 0.8)).add(side.scale(lateral * 0.45))
                    .add(0, -0.1 + rand.nextDouble() * 0.25, 0);
            Vec3 vel = back.scale(0.1 + 0.1 * kick).add(side.scale(lateral * 0.1 * kick)).add(0, -0.02, 0);
            mc.level.addParticle(ParticleTypes.CLOUD, at.x, at.y, at.z, vel.x, vel.y, vel.z);
        }

        // — the tracks — one dust mote at each deck edge, drifting back.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 at = center.add(side.scale(s * BOARD_WID)).add(back.scale(rand.nextDouble() * 0.5));
            Vec3 vel = back.scale(0.08).add(0, 0.01, 0);
            mc.level.addParticle(Fx.dust(0xF4FCFF, 0.6f), at.x, at.y, at.z, vel.x, vel.y, vel.z);
        }
    }

    /**
     * The patch under a near-stationary rider: a couple of cloud puffs circling the feet and, every
     * fourth tick, a single dust mote at the deck edge.
     */
    private static void hoverPad(Minecraft mc, Player p, Vec3 feet, RandomSource rand) {
        for (int i = 0; i < 2; i++) {
            double a = rand.nextDouble() * Math.PI * 2;
            // The radius runs from 0.275 to 0.66 blocks around the feet.
            double r = BOARD_WID * (0.5 + rand.nextDouble() * 0.7);
            Vec3 at = feet.add(Math.cos(a) * r, -BOARD_DROP + rand.nextDouble() * 0.1, Math.sin(a) * r);
            // The velocity is perpendicular to the radius, so the puffs circle the feet rather
            // than drift outward.
            Vec3 vel = new Vec3(-Math.sin(a), 0, Math.cos(a)).scale(0.05).add(0, -0.01, 0);
            mc.level.addParticle(ParticleTypes.CLOUD, at.x, at.y, at.z, vel.x, vel.y, vel.z);
        }
        if (p.tickCount % 4 == 0) { // a faint glint, sparse
            double a = rand.nextDouble() * Math.PI * 2;
            mc.level.addParticle(Fx.dust(0xF4FCFF, 0.6f),
                    feet.x + Math.cos(a) * BOARD_WID, feet.y - BOARD_DROP, feet.z + Math.sin(a) * BOARD_WID,
                    0, 0.01, 0);
        }
    }
}
