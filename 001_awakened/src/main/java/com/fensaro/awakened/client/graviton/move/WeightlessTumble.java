/*
 * Rolls the rendered model of floating living entities in zero gravity. The client tick keeps one
 * Tumble per floating entity in TUMBLES, keyed by entity id, and moves each tick's angle into
 * prevAngle before computing the next one. Render Pre interpolates between the two angles, rotates
 * the pose about the body's mid-height, and pushes the entity onto PUSHED. Render Post pops the
 * pose only when its entity is on top of that stack. Leaving the level clears both structures.
 * Entities that stop floating ease back to zero before their entry is dropped.
 */
package com.fensaro.awakened.client.graviton.move;

import com.fensaro.awakened.content.graviton.WeightlessField;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

import org.joml.Quaternionf;

/**
 * Tumble in zero gravity: while a weightless body floats, its render rolls about a
 * horizontal axis seeded from the entity id, with magnitude
 * {@code 25° * eased * sin(ticks * 0.12 + phase)}, plus a small shudder toggling every
 * two ticks in state 2. When it stops floating the roll settles back to zero. Pure
 * client-side render transform, applied through a per-event push/pop pair.
 */
@EventBusSubscriber(modid = "awakened", value = Dist.CLIENT)
public final class WeightlessTumble {
    private WeightlessTumble() { }

    /** Peak roll amplitude in degrees. */
    static final float SWAY_DEG = 25f;

    /** Sway rate, rad/tick. */
    private static final float SWAY_RATE = 0.12f;

    /** Shudder amplitude in degrees. */
    private static final float SHUDDER_DEG = 1.5f;

    /** Settle speed, degrees/tick. */
    private static final float SETTLE_SPEED = 8f;
    private static final double MATCH_EPSILON = 0.001;

    /**
     * Per-entity tumble state; angle and prevAngle are in degrees for the current and the previous
     * tick.
     */
    private static final class Tumble {
        final LivingEntity entity;
        final float axisX;
        final float axisZ;
        final float phase;
        float angle;
        float prevAngle;
        int ticks;
        boolean floating = true;

        Tumble(LivingEntity entity) {
            this.entity = entity;
            // Roll axis direction is derived from a hash of the entity id.
            int hash = (int) ((long) entity.getId() * 2654435761L % 360L);
            float yaw = hash * Mth.DEG_TO_RAD;
            // (axisX, 0, axisZ) is a horizontal unit vector, so the roll always tips the body
            // sideways and never spins it about the vertical.
            this.axisX = Mth.cos(yaw);
            this.axisZ = Mth.sin(yaw);
            // The id mod 7 picks one of seven phase offsets, 0 to 2.4 rad, so entities with
            // different remainders do not sway in step.
            this.phase = (entity.getId() % 7) * 0.4f;
        }

        float angleAt(float partialTick) {
            // The result runs from prevAngle at partialTick 0 to angle at 1; it is smooth only
            // because the tick copies angle into prevAngle exactly once per tick.
            return Mth.lerp(partialTick, prevAngle, angle);
        }
    }

    /** Floating = the body is in any zero-G state. */
    private static boolean isFloating(LivingEntity e) {
        return WeightlessField.zeroG(e) != 0;
    }

    private static final Map<Integer, Tumble> TUMBLES = new HashMap<>();
    /** Push/pop match stack: a Post only pops when its entity is the one last pushed,
     *  so nested renders pair up in LIFO order. */
    private static final Deque<Object> PUSHED = new ArrayDeque<>();

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level, every stored Tumble refers to the old world, so both maps are emptied
        // and nothing else runs.
        if (mc.level == null) {
            TUMBLES.clear();
            PUSHED.clear();
            return;
        }
        // Start tracking every floating living entity.
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof LivingEntity le && isFloating(le)) {
                // An existing entry for the same entity is kept, so an entity that floats again
                // while still settling keeps its ticks count and resumes mid-sway.
                TUMBLES.compute(le.getId(), (id, old) -> old != null && old.entity == le ? old : new Tumble(le));
            }
        }
        Iterator<Tumble> it = TUMBLES.values().iterator();
        while (it.hasNext()) {
            Tumble t = it.next();
            // This is copied before the removal check and both branches so that every surviving
            // entry interpolates across exactly one tick.
            t.prevAngle = t.angle;
            if (t.entity.isRemoved() || t.entity.level() != mc.level) {
                it.remove();
                continue;
            }
            int zeroG = WeightlessField.zeroG(t.entity);
            t.floating = zeroG != 0;
            if (t.floating) {
                t.ticks++;
                // Ease-in over the first 20 ticks so the roll grows instead of
                // starting at full magnitude.
                float eased = Math.min(1f, t.ticks / 20f);
                // With ticks 1 and phase 0 this gives 25 × 0.05 × sin(0.12), about 0.15°.
                float a = SWAY_DEG * eased * Mth.sin(t.ticks * SWAY_RATE + t.phase);
                if (zeroG == 2) {
                    // Extra shudder: sign toggles every two ticks.
                    float shudder = (t.ticks / 2 % 2 == 0) ? SHUDDER_DEG : -SHUDDER_DEG;
                    a += shudder;
                }
                t.angle = a;
            } else {
                // Settle back towards zero, then stop tracking.
                t.angle += Mth.clamp(-t.angle, -SETTLE_SPEED, SETTLE_SPEED);
                if (Math.abs(t.angle) < 0.5f) {
                    it.remove();
                }
            }
        }
    }

    /**
     * LOWEST priority runs after other listeners, so a cancellation they make is already visible
     * here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onRenderPre(RenderLivingEvent.Pre<?, ?, ?> event) {
        if (event.isCanceled() || TUMBLES.isEmpty()) {
            // A canceled render gets no paired Post, so nothing may be pushed for it.
            return;
        }
        Tumble tumble = TUMBLES.get(event.getEntity().getId());
        Object partner = event.getEntity();
        if (tumble == null) {
            return;
        }
        float angle = tumble.angleAt(event.getPartialTick());
        // No pose is pushed for near-zero angles and nothing goes onto PUSHED, so the matching
        // Post finds no match and pops nothing.
        if (Math.abs(angle) < 0.01f) {
            return;
        }
        PoseStack pose = event.getPoseStack();
        // Translating up, rotating, then translating back turns the model about its mid-height
        // instead of its feet.
        float pivotY = event.getEntity().getBbHeight() * 0.5f;
        pose.pushPose();
        pose.translate(0, pivotY, 0);
        pose.mulPose(new Quaternionf().rotationAxis(angle * Mth.DEG_TO_RAD, tumble.axisX, 0f, tumble.axisZ));
        pose.translate(0, -pivotY, 0);
        PUSHED.push(partner);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onRenderPost(RenderLivingEvent.Post<?, ?, ?> event) {
        if (PUSHED.isEmpty()) {
            return;
        }
        Object partner = event.getEntity();
        // The comparison is by identity. A Post for an entity that was not pushed leaves the stack
        // and pose untouched, which keeps every pushPose paired with exactly one popPose.
        if (PUSHED.peek() == partner) {
            PUSHED.pop();
            event.getPoseStack().popPose();
        }
    }
}
