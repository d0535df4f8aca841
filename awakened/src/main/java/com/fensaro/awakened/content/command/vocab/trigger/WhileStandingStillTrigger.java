package com.fensaro.awakened.content.command.vocab.trigger;

import com.fensaro.awakened.content.command.CommandSupport;
import com.fensaro.awakened.content.command.vocab.Posture;
import com.fensaro.awakened.content.command.vocab.Trigger;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only after the caster has stood still for SETTLE_TICKS ticks. The server counts ticks
 * without movement input or horizontal displacement; the client keeps its own rest clock from
 * its predicted motion.
 */
public final class WhileStandingStillTrigger implements Trigger {
    /**
     * Client threshold on horizontal speed in blocks per tick; below 0.01 counts as still.
     */
    private static final double STILL_SPEED = 0.01;

    /** Consecutive still ticks needed before the trigger holds. */
    public static final int SETTLE_TICKS = 30;

    private static final Map<UUID, Rest> REST = new ConcurrentHashMap<>();

    private static final class Rest {
        long tick; int still; double x; double z;
        Rest(long tick, double x, double z) { this.tick = tick; this.x = x; this.z = z; }
    }

    // One entry per player: the tick last checked, and the tick rest last began.
    private static final Map<UUID, long[]> CLIENT_REST = new ConcurrentHashMap<>();
    private static final int CLIENT_STALE_TICKS = 10;

    @Override public String id() { return "while_standing_still"; }
    @Override public int unlockLevel() { return 5; }

    @Override public boolean live(ServerPlayer caster) {
        return count(caster) >= SETTLE_TICKS;
    }

    /**
     * Advances the server count on ticks when live is not asked, so the run keeps counting.
     */
    @Override public void observe(ServerPlayer caster) { count(caster); }

    // The settle clock: consecutive still ticks since last motion; any wobble resets it.
    private static int count(ServerPlayer caster) {
        long now = caster.level().getGameTime();
        Rest rest = REST.computeIfAbsent(caster.getUUID(),
                id -> new Rest(now - 2, caster.getX(), caster.getZ()));
        // Repeated calls within one tick return the stored count without recounting.
        if (rest.tick == now) return rest.still;
        double dx = caster.getX() - rest.x;
        double dz = caster.getZ() - rest.z;
        // A squared distance under 0.0001 means less than 0.01 blocks moved since the last check.
        boolean stillNow = !CommandSupport.movementInput(caster) && dx * dx + dz * dz < 0.0001;
        // A skipped tick breaks the run: the count restarts at 1 instead of continuing.
        boolean consecutive = now - rest.tick == 1;
        rest.tick = now;
        rest.x = caster.getX();
        rest.z = caster.getZ();
        // Capped at SETTLE_TICKS, so the count never grows past 30 however long the caster rests.
        rest.still = !stillNow ? 0 : Math.min(SETTLE_TICKS, consecutive ? rest.still + 1 : 1);
        return rest.still;
    }

    /**
     * Client-side estimate from predicted horizontal motion. Moving, or a gap longer than
     * CLIENT_STALE_TICKS since the last check, restarts the rest clock.
     */
    @Override public boolean liveOnClient(Player caster) {
        Vec3 motion = caster.getDeltaMovement();
        boolean movingNow = Math.sqrt(motion.x * motion.x + motion.z * motion.z) >= STILL_SPEED;
        long now = caster.level().getGameTime();
        // Size bound: above 32 entries the whole client map is dropped, restarting every clock.
        if (CLIENT_REST.size() > 32) CLIENT_REST.clear();
        long[] rest = CLIENT_REST.computeIfAbsent(caster.getUUID(), id -> new long[]{now, now});
        // rest[1] marks when rest began; moving, or a gap of 11 or more ticks, resets it to now.
        if (movingNow || now - rest[0] > CLIENT_STALE_TICKS) rest[1] = now;
        rest[0] = now;
        // Rest that began at tick 100 holds from tick 130.
        return now - rest[1] >= SETTLE_TICKS;
    }

    @Override public void forget(UUID casterId) {
        // Both clocks are cleared, so the next check starts a fresh run.
        REST.remove(casterId);
        CLIENT_REST.remove(casterId);
    }

    @Override public void forgetAll() {
        REST.clear();
        CLIENT_REST.clear();
    }

    @Override public Set<Posture> postures() {
        return Set.of(Posture.STILL);
    }
}
