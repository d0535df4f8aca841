package com.fensaro.awakened.content.summoning;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Summoning VFX, built from vanilla particles and sounds sent by the server.
 *
 * <ul>
 *   <li>Gather: soul and sculk-soul particles at the cast spot with soul-escape / warden-heartbeat sounds.</li>
 *   <li>Emergence: the mob starts {@link #SINK} blocks below its spot, AI off, {@code noPhysics} on and
 *       invulnerable, and {@link #tickAll} lifts it along an eased curve with dirt and sculk particles each tick.
 *       When it arrives it settles: physics back on, AI back on unless possessed, dirt burst and sound.</li>
 * </ul>
 */
public final class SummonFx {

    /**
     * Static-only holder for the summon effects.
     */
    private SummonFx() {}

    /** Ticks for the rise animation. */
    private static final int RISE_TICKS = 12;
    /** How far below its final spot the mob starts underground before rising into it. */
    private static final double SINK = 1.5D;

    /** Cast-site gather FX: soul particles, sculk wisps and the ritual sounds. */
    public static void gather(ServerLevel level, Vec3 spot) {
        // Particles sit 0.1 above the cast spot. Spread is wide on X/Z and flat on Y, so they pool
        // on the ground.
        level.sendParticles(ParticleTypes.SCULK_SOUL, spot.x, spot.y + 0.1, spot.z, 18, 0.4, 0.05, 0.4, 0.01);
        level.sendParticles(ParticleTypes.SOUL, spot.x, spot.y + 0.1, spot.z, 6, 0.3, 0.02, 0.3, 0.01);
        // A null player means every nearby client hears the sound, the caster included.
        level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 0.6F, 0.5F);
        level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.5F, 0.7F);
    }

    /** In-flight rises. */
    private static final java.util.List<Rising> RISES =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    /** One in-flight rise: the mob, its ground Y, total ticks and an elapsed-tick counter. */
    private record Rising(Mob mob, double groundY, int total, int[] elapsed) {}

    /**
     * Begin emerging {@code mob} at {@code spot}: drop it {@link #SINK} blocks below (so it starts underground),
     * lock it invulnerable + immovable, and enqueue it.
     */
    public static void rise(Mob mob, Vec3 spot) {
        // These flags are set before the mob is moved underground. noPhysics lets it pass through
        // blocks, and invulnerability keeps it from taking harm down there.
        mob.setNoAi(true);
        mob.noPhysics = true;
        mob.setInvulnerable(true);
        mob.setPos(spot.x, spot.y - SINK, spot.z);
        // groundY is the final spot's Y. elapsed is a one-slot array because record fields are
        // final, so the counter is bumped in place.
        RISES.add(new Rising(mob, spot.y, RISE_TICKS, new int[] {0}));
    }

    /** True while this mob is mid-emerge. */
    public static boolean isRising(Mob mob) {
        // Matches by identity, so only this exact mob instance counts.
        for (Rising r : RISES) {
            if (r.mob() == mob) return true;
        }
        return false;
    }

    /**
     * Advances every in-flight rise by one step along an eased curve, with a dirt burst each tick; a mob that
     * reaches its ground Y is settled. {@code lastTick} makes repeat calls within the same server tick a no-op.
     */
    private static int lastTick = -1;

    public static void tickAll(net.minecraft.server.MinecraftServer server) {
        // tickAll is called from every summoner's passiveTick. This guard makes rises advance once
        // per server tick, however many players call it.
        if (server.getTickCount() == lastTick) return;
        lastTick = server.getTickCount();
        if (RISES.isEmpty()) return;
        // A CopyOnWriteArrayList iterator works on a snapshot. Removing through RISES.remove(r) is
        // safe here, while it.remove() would be unsupported.
        java.util.Iterator<Rising> it = RISES.iterator();
        while (it.hasNext()) {
            Rising r = it.next();
            Mob mob = r.mob();
            // Dead or not in a server level mid-rise: just drop it.
            if (!mob.isAlive() || !(mob.level() instanceof ServerLevel level)) {
                // A dropped entry is not settled: the mob keeps no-AI, noPhysics and invulnerable.
                RISES.remove(r);
                continue;
            }
            // With 12 ticks, e=6 gives frac 0.5 and eased 0.75, so y = groundY - 1.5 + 1.125 =
            // groundY - 0.375.
            r.elapsed()[0]++;
            int e = r.elapsed()[0];
            // The clamp keeps the eased curve from lifting the mob past groundY.
            double frac = Math.min(1.0D, (double) e / r.total());
            double eased = 1.0D - (1.0D - frac) * (1.0D - frac); // ease-out: quick burst, gentle settle
            double y = (r.groundY() - SINK) + SINK * eased;
            mob.setPos(mob.getX(), y, mob.getZ());
            BlockParticleOption dirt = new BlockParticleOption(
                    ParticleTypes.BLOCK, Blocks.DIRT.defaultBlockState());
            level.sendParticles(dirt, mob.getX(), r.groundY() + 0.05D, mob.getZ(), 6, 0.35, 0.05, 0.35, 0.05);
            level.sendParticles(ParticleTypes.SCULK_SOUL, mob.getX(), y + mob.getBbHeight() * 0.5D, mob.getZ(),
                    2, 0.25, 0.4, 0.25, 0.0);
            // frac first reaches 1 at e = total, so with 12 ticks the mob settles on the 12th
            // call.
            if (frac >= 1.0D) {
                settle(level, mob, r.groundY());
                RISES.remove(r);
            }
        }
    }

    /** Land the mob: exact ground Y, physics back on, AI freed unless possessed, dirt settle + sound. */
    private static void settle(ServerLevel level, Mob mob, double groundY) {
        // The snap to groundY also covers settleNow, which can land a mob partway through its
        // rise.
        mob.setPos(mob.getX(), groundY, mob.getZ());
        mob.setDeltaMovement(Vec3.ZERO);
        mob.noPhysics = false;
        // A piloted mob keeps its AI off; every other flag is restored.
        if (!PossessControl.isPiloted(mob)) mob.setNoAi(false);
        mob.setInvulnerable(false);
        BlockParticleOption dirt = new BlockParticleOption(
                ParticleTypes.BLOCK, Blocks.DIRT.defaultBlockState());
        level.sendParticles(dirt, mob.getX(), groundY + 0.05D, mob.getZ(), 14, 0.5, 0.1, 0.5, 0.08);
        level.sendParticles(ParticleTypes.SCULK_SOUL, mob.getX(), groundY + mob.getBbHeight() * 0.5D,
                mob.getZ(), 10, 0.3, 0.4, 0.3, 0.01);
        level.playSound(null, mob.getX(), groundY, mob.getZ(),
                SoundEvents.ROOTED_DIRT_BREAK, SoundSource.PLAYERS, 0.7F, 0.7F);
    }

    /** Drop a mob from the emerge animation without the settle FX. */
    public static void cancel(Mob mob) {
        // This restores nothing: the mob keeps the flags rise set, and the caller must restore
        // them.
        RISES.removeIf(r -> r.mob() == mob);
    }

    /**
     * Instantly finish an emerge: snap to ground and settle as if the rise had completed. No-op if the mob isn't
     * currently rising.
     */
    public static void settleNow(ServerLevel level, Mob mob) {
        for (Rising r : RISES) {
            if (r.mob() == mob) {
                settle(level, mob, r.groundY());
                // Returns after the first match, so only one entry for the mob is settled.
                RISES.remove(r);
                return;
            }
        }
    }
}
