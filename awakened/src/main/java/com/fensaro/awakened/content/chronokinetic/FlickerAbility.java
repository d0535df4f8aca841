package com.fensaro.awakened.content.chronokinetic;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Flicker — a lunge along your heading, only usable while already in motion.
 *
 * <p>Standing still, it refuses. In motion at the cue (or within a few ticks
 * of moving), it throws you forward, grants a short i-frame window and leaves
 * a shimmer trail while airborne.
 */
public final class FlickerAbility extends Ability {

    private static final float COST = 14.0f;
    private static final int UNLOCK = 3;
    /** Horizontal speed the lunge imparts, before mastery scaling. */
    private static final double SPEED = 1.55;
    /** Upward velocity added on top of the look direction's vertical part. */
    private static final double MIN_UP = 0.20;
    /** Horizontal distance per tick below which the player counts as standing still. */
    private static final double MOVE_THRESHOLD = 0.015;
    /** Ticks after the last movement during which the player still counts as moving. */
    private static final int COYOTE_TICKS = 6;
    /** Invulnerability granted on the lunge. */
    private static final int IFRAME_TICKS = 8;
    /** Ticks the shimmer trail persists once airborne. */
    private static final int TRAIL_TICKS = 8;
    /** Low-health escapes feed survival mastery too. */
    private static final float LOW_HEALTH = 6.0f;

    /** Players with a shimmer trail active, and how many ticks of it remain. */
    private final Map<UUID, Integer> trailing = new ConcurrentHashMap<>();
    /** Last observed position, for the motion gate. */
    private final Map<UUID, Vec3> prevPos = new ConcurrentHashMap<>();
    /** Game time at which the player last moved, for the coyote window. */
    private final Map<UUID, Long> lastMoveTick = new ConcurrentHashMap<>();

    public FlickerAbility() {
        super("flicker", COST, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        // Mastery boosts the lunge's reach.
        return AbilityScaling.of().boostsRange().build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        UUID id = player.getUUID();
        Long moved = lastMoveTick.get(id);
        // The window is inclusive. A last move at tick 100 allows casts through tick 106 and fails
        // at 107. With no recorded move yet, as on the first tick, the player counts as still.
        boolean moving = moved != null && player.level().getGameTime() - moved <= COYOTE_TICKS;
        if (!moving) {
            return fail(player, "awakened.chronokinetic.flicker_still");
        }

        ServerLevel level = player.level();
        Vec3 dir = flatLook(player);
        // Vertical velocity is look.y times the scaled speed plus 0.20. Looking level at 1.55
        // gives 0.20 up, and looking straight down gives -1.35. Horizontal speed is full whatever
        // the pitch, because dir is flattened and normalized.
        double speed = MasteryScaling.scaled(SPEED, player);
        double up = player.getLookAngle().y * speed + MIN_UP;
        player.setDeltaMovement(dir.x * speed, up, dir.z * speed);
        player.hurtMarked = true;
        player.resetFallDistance();
        // Taking the max keeps a longer invulnerability window that is already running.
        player.invulnerableTime = Math.max(player.invulnerableTime, 10 + IFRAME_TICKS);
        // Each cast restarts the trail at eight ticks, replacing any count left.
        trailing.put(id, TRAIL_TICKS);

        ChronoSupport.shimmer(level, player.position().add(0, 1, 0), 30, 0.4);
        Fx.sound(level, player.position(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8f, 1.8f);
        Fx.sound(level, player.position(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.5f, 1.6f);

        // Checked after the lunge, which does not heal, so this is the health at cast time.
        if (player.getHealth() <= LOW_HEALTH) {
            MasterySystem.award(player, MasteryReason.SURVIVAL);
        }
        return true;
    }

    private static Vec3 flatLook(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking nearly straight up or down leaves a horizontal part shorter than 0.01. That
        // would normalize badly, so it falls back to +Z.
        return flat.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.normalize();
    }

    @Override
    public void serverTick(ServerPlayer player) {
        UUID id = player.getUUID();

        // Motion gate bookkeeping.
        Vec3 cur = player.position();
        // put returns the previous sample, so the first tick for a player only stores a position.
        Vec3 prev = prevPos.put(id, cur);
        if (prev != null) {
            double dx = cur.x - prev.x;
            double dz = cur.z - prev.z;
            // Only horizontal travel counts. Jumping or falling in place never opens the window,
            // and squared lengths are compared to avoid a square root.
            if (dx * dx + dz * dz >= MOVE_THRESHOLD * MOVE_THRESHOLD) {
                lastMoveTick.put(id, player.level().getGameTime());
            }
        }

        Integer ticks = trailing.get(id);
        if (ticks == null) {
            return;
        }
        // The burst fires even on the tick the trail ends. Starting from eight, the trail lasts at
        // most eight ticks. After the first tick, which may still report the launch ground,
        // landing ends it right after that tick's burst.
        ChronoSupport.shimmer(player.level(), player.position().add(0, 1, 0), 6, 0.2);
        if (ticks > 1 && (ticks == TRAIL_TICKS || !player.onGround())) {
            trailing.put(id, ticks - 1);
        } else {
            trailing.remove(id);
        }
    }
}
