package com.fensaro.awakened.client.graviton.move;

import com.fensaro.awakened.content.graviton.WeightlessField;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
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
 * Visible reaction to weightlessness, on every living entity caught in it (player or mob): it
 * tilts and sways while it floats, then, once released, eases back upright instead of snapping.
 *
 * <p>Each client tick notes every floating entity in a {@code Tumble} record; a render-state is
 * matched to its record by comparing the interpolated entity position with the position the
 * state was built at.
 */
@EventBusSubscriber(modid = "awakened", value = Dist.CLIENT)
public final class WeightlessTumble {

    /** Peak sway each way, in degrees. */
    static final float SWAY_DEG = 25f;

    /** Radians of sway phase per tick. */
    private static final float SWAY_RATE = 0.12f;

    /** The struggling tier shudders on top of the sway, flipping sides every two ticks. */
    private static final float SHUDDER_DEG = 1.5f;

    /** Degrees/tick the angle relaxes toward upright once released. */
    private static final float SETTLE_SPEED = 8f;

    /** Tolerance on the render-state to entity position match. */
    private static final double MATCH_EPSILON = 1.0e-3;

    /** One watched entity. Keyed by id; reaped once removed, or once released and settled. */
    private static final class Tumble {
        final LivingEntity entity;

        /** Horizontal axis of rotation, a per-entity unit vector, so each one tumbles its own way. */
        final float axisX, axisZ;

        /** Per-entity phase offset, so a crowd caught together doesn't sway in lockstep. */
        final float phase;

        /** Current tilt, degrees. */
        float angle;
        float prevAngle;

        /** Client ticks spent floating; eases the sway in from zero. */
        int ticks;

        boolean floating = true;

        Tumble(LivingEntity entity) {
            this.entity = entity;
            // Spreads each entity's tilt axis round the compass by id; the product is taken in
            // long, so it doesn't overflow. Id 1 gives 2654435761 % 360 = 241 degrees.
            float theta = (entity.getId() * 2654435761L % 360) * Mth.DEG_TO_RAD;
            this.axisX = Mth.cos(theta);
            this.axisZ = Mth.sin(theta);
            // For non-negative ids this gives seven phases from 0 to 2.4 radians, e.g. id 10 gives
            // 3 * 0.4 = 1.2.
            this.phase = (entity.getId() % 7) * 0.4f;
        }

        /**
         * Blends the previous tick's tilt with the current one so rendering between ticks stays
         * smooth.
         */
        float angleAt(float partialTick) {
            return Mth.lerp(partialTick, this.prevAngle, this.angle);
        }
    }

    /**
     * Keyed by entity id; a record holds its entity until reaped.
     */
    private static final Map<Integer, Tumble> TUMBLES = new HashMap<>();

    private WeightlessTumble() {}

    /** Whether this entity is currently in any weightless state. */
    private static boolean isFloating(LivingEntity e) {
        return WeightlessField.zeroG(e) != 0;
    }

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // No level means the records point at entities of a world that is gone, so both maps
            // are emptied.
            TUMBLES.clear();
            PUSHED.clear();
            return;
        }

        // Pick up anything newly floating.
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof LivingEntity living && isFloating(living)) {
                // An existing record of the same entity is kept, so one that floats again before
                // settling carries on its sway count instead of restarting.
                TUMBLES.compute(living.getId(), (k, old) -> old != null && old.entity == living ? old : new Tumble(living));
            }
        }

        Iterator<Tumble> it = TUMBLES.values().iterator();

        while (it.hasNext()) {
            Tumble t = it.next();
            // Copied first, before any removal or update, so angleAt always spans exactly one
            // tick.
            t.prevAngle = t.angle;

            if (t.entity.isRemoved() || t.entity.level() != mc.level) {
                it.remove();
                continue;
            }

            int state = WeightlessField.zeroG(t.entity); // floats <=> non-zero (see isFloating)
            t.floating = state != 0;
            if (t.floating) {
                // Swell in over a second.
                t.ticks++;
                // Reaches full sway at tick 20; at tick 10 the peak is 12.5 degrees.
                float fadeIn = Math.min(1f, t.ticks / 20f);
                t.angle = SWAY_DEG * fadeIn * Mth.sin(t.ticks * SWAY_RATE + t.phase);

                // The struggling tier adds a twitch.
                if (state == 2) {
                    // Integer division: ticks 0 to 1 twitch positive, 2 to 3 negative, and so on.
                    t.angle += (t.ticks / 2) % 2 == 0 ? SHUDDER_DEG : -SHUDDER_DEG;
                }
            } else {
                // Ease upright instead of snapping; dropped once nearly flat.
                t.angle += Mth.clamp(-t.angle, -SETTLE_SPEED, SETTLE_SPEED);
                // With an 8 degree step, 20 degrees settles as 12, 4, 0, then the record is
                // dropped. The drop leaves at most a 0.5 degree snap.
                if (Math.abs(t.angle) < 0.5f) {
                    it.remove();
                }
            }
        }
    }

    /** Render-state of every push that hasn't been balanced by its Post yet. */
    private static final Deque<Object> PUSHED = new ArrayDeque<>();

    /** Tilt a matched body on the pose stack, pushing only when there is a tilt to show. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onRenderPre(RenderLivingEvent.Pre event) {
        // A canceled Pre pushes nothing, so it leaves no pose for a Post to pop. Lowest priority
        // lets cancellations by other listeners be seen first.
        if (event.isCanceled() || TUMBLES.isEmpty()) {
            return;
        }
        LivingEntityRenderState state = event.getRenderState();

        // Render states carry no entity reference here, so the state's position and partial tick
        // are used to find the record.
        Tumble tumble = match(state.x, state.y, state.z, state.partialTick);
        float height = state.boundingBoxHeight;
        Object key = state;
        if (tumble == null) {
            return;
        }
        float angle = tumble.angleAt(event.getPartialTick());
        // Below this nothing is pushed, and the matching Post finds no key of its own to pop.
        if (Math.abs(angle) < 0.01f) {
            return;
        }

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Tilt about the model's middle, so the body rocks on the spot instead of sweeping an arc.
        pose.translate(0, height * 0.5, 0);
        // The axis is (cos, 0, sin) of one angle, so it is already unit length.
        pose.mulPose(new Quaternionf().rotationAxis(angle * Mth.DEG_TO_RAD, tumble.axisX, 0, tumble.axisZ));
        pose.translate(0, -height * 0.5, 0);
        // Remembers which state owns this push, so only its own Post pops it.
        PUSHED.push(key);
    }

    /**
     * Pops the pose only when this render-state is the one most recently pushed by
     * {@link #onRenderPre}, so a Post without a matching push is inert.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onRenderPost(RenderLivingEvent.Post event) {
        if (PUSHED.isEmpty()) {
            return;
        }
        Object key = event.getRenderState();
        // Identity comparison against the top of the stack, so nested renders pop in LIFO order.
        if (PUSHED.peek() == key) {
            PUSHED.pop();
            event.getPoseStack().popPose();
        }
    }

    /**
     * The tumble whose entity's interpolated position matches this render position, or
     * {@code null}.
     */
    private static Tumble match(double x, double y, double z, float partialTick) {
        for (Tumble t : TUMBLES.values()) {
            LivingEntity e = t.entity;
            // The first record in map order within 0.001 blocks on every axis wins.
            if (Math.abs(Mth.lerp(partialTick, e.xOld, e.getX()) - x) < MATCH_EPSILON
                    && Math.abs(Mth.lerp(partialTick, e.yOld, e.getY()) - y) < MATCH_EPSILON
                    && Math.abs(Mth.lerp(partialTick, e.zOld, e.getZ()) - z) < MATCH_EPSILON) {
                return t;
            }
        }
        return null;
    }
}
