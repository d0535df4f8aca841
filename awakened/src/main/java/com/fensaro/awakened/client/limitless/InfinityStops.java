/*
 * Queues Infinity stops received from the server and turns them into contacts for the Infinity
 * field. Payloads enter through accept on the main thread. tick retires stops whose effect has
 * played past the field's tail, and contacts rebuilds the contact list each frame. The static in
 * records which level the queue belongs to; whenever the current level differs, the queue is
 * cleared or treated as empty.
 */
package com.fensaro.awakened.client.limitless;

import com.fensaro.awakened.client.render.limitless.Ease;
import com.fensaro.awakened.client.render.limitless.infinity.InfinityContact;
import com.fensaro.awakened.client.render.limitless.infinity.InfinityCue;
import com.fensaro.awakened.client.render.limitless.infinity.InfinityZeno;
import com.fensaro.awakened.content.limitless.InfinityStopPayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

/**
 * The {@link InfinityCue} driver: a queue of stops received as {@link InfinityStopPayload}s,
 * turned into contacts for the Infinity field each frame.
 */
final class InfinityStops implements InfinityCue {
    /**
     * The single instance handed to the field renderer as its cue.
     */
    static final InfinityStops INSTANCE = new InfinityStops();

    /** Ticks a still-braking shot is kept after its start before it is dropped. */
    private static final int BRAKE_LIMIT = 30;

    /**
     * Shared by accept, tick and contacts; entries stay in arrival order.
     */
    private static final List<Stop> STOPS = new ArrayList<>();

    @Nullable
    private static ClientLevel in;

    // Reused list returned from contacts().
    private final List<InfinityContact> scratch = new ArrayList<>();

    private InfinityStops() {
    }

    /** One stop. Shots are tracked per defender and projectile so that later payloads for
     *  the same shot update this entry instead of adding another. */
    private static final class Stop {
        final InfinityStopPayload p;

        /** Negative while the shot is still braking, otherwise the tick it stopped. */
        int stopped;

        Stop(InfinityStopPayload p) {
            this.p = p;
            this.stopped = p.stoppedTick();
        }
    }

    static void accept(InfinityStopPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // Stops from a previous level are discarded before the new one is recorded.
        if (mc.level != in) {
            STOPS.clear();
            in = mc.level;
        }
        // Only ranged stops with a projectile id can be matched; melee stops and id-less shots are
        // always appended as new entries.
        if (!payload.melee() && payload.projectileId() >= 0) {
            for (Stop s : STOPS) {
                if (!s.p.melee() && s.p.defenderId() == payload.defenderId()
                        && s.p.projectileId() == payload.projectileId()) {
                    // Only the stop tick is updated; the first payload's start tick, stop point
                    // and origin are kept.
                    s.stopped = payload.stoppedTick();
                    return;
                }
            }
        }
        STOPS.add(new Stop(payload));
    }

    /** Logout — the queue belongs to one level. */
    static void clear() {
        STOPS.clear();
        in = null;
    }

    /** True when there is nothing to draw for the current level. */
    static boolean isEmpty() {
        // A queue left over from another level counts as empty, so nothing from it is drawn.
        return STOPS.isEmpty() || Minecraft.getInstance().level != in;
    }

    /**
     * Runs every client tick and retires stops whose effect has played out past the
     * field's tail.
     */
    static void tick(ClientLevel level) {
        // On a level change the queue is cleared and adopted, and retiring waits until the next
        // tick.
        if (level != in) {
            STOPS.clear();
            in = level;
            return;
        }
        long now = level.getGameTime();
        float tail = InfinityZeno.tail() + 1f;
        Iterator<Stop> it = STOPS.iterator();
        while (it.hasNext()) {
            Stop s = it.next();
            float done;
            if (!s.p.melee() && s.stopped < 0) {
                // Still braking: drop it only once it has braked longer than the limit.
                done = now - s.p.startTick() > BRAKE_LIMIT ? Float.MAX_VALUE : 0f;
            } else if (s.p.melee()) {
                // The 3 and 8 match the melee approach and hold lengths in contacts(). A melee
                // stop started at tick 100 scores 9 at tick 120 and is removed once that score
                // exceeds the tail.
                done = now - s.p.startTick() - 3.0F - 8.0F;
            } else {
                // The 10 matches the hold length given to stopped shots in shot().
                done = now - s.stopped - 10L;
            }
            if (done > tail) {
                it.remove();
            }
        }
    }

    @Override
    public List<InfinityContact> contacts(float age, float partialTick) {
        scratch.clear();
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || level != in) {
            return scratch;
        }
        float now = level.getGameTime() + partialTick;
        for (Stop s : STOPS) {
            // Ranged contacts are added first and melee contacts after, so shots always come
            // before melee in the list.
            if (!s.p.melee()) {
                InfinityContact c = shot(level, s, now, partialTick);
                if (c != null) {
                    scratch.add(c);
                }
            }
        }
        for (Stop s : STOPS) {
            if (s.p.melee()) {
                float since = now - s.p.startTick();
                // The approach rises from 0 to 1 over the first 3 ticks; at since 1.5 it is 0.5.
                // The age passed is since − 3, which stays negative until the approach completes.
                float approach = Ease.clamp01(since / 3.0F);
                scratch.add(new InfinityContact(s.p.stop(), s.p.from(), approach,
                        since - 3.0F, 8.0F, true, null));
            }
        }
        return scratch;
    }

    /** Null while the shot is still braking but its entity isn't present on the client. */
    @Nullable
    private static InfinityContact shot(ClientLevel level, Stop s, float now, float partialTick) {
        // The projectile may already be gone on the client, so shot can be null.
        Entity shot = s.p.projectileId() >= 0 ? level.getEntity(s.p.projectileId()) : null;
        // A stopped shot still gets a contact even without its entity, with an age counted from
        // the stop tick.
        if (s.stopped >= 0) {
            // Already at rest: fully approached, aged from the stop tick.
            return new InfinityContact(s.p.stop(), s.p.from(), 1f,
                    now - s.stopped, 10.0F, false, shot);
        }
        if (shot == null) {
            return null;
        }
        // Still flying toward the stop point: approach from the remaining distance.
        double d = shot.getPosition(partialTick).distanceTo(s.p.stop());
        // The approach is 0 at 2.5 blocks or more and reaches 1 at the stop point; at 1.25 blocks
        // it is 0.5.
        float approach = Ease.clamp01((float) (1.0 - d / 2.5));
        float toGo = d < 0.06 ? 0f
                : (float) (Math.log(0.06 / d) / Math.log(0.55));
        // The age is negative while the shot has not yet stopped: −3.85 in the example above.
        return new InfinityContact(s.p.stop(), s.p.from(), approach, -Math.max(0f, toGo),
                10.0F, false, shot);
    }
}
