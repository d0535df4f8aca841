package com.fensaro.awakened.client.graviton.hand;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * Briefly squashes or stretches entities marked by the Heavy Hand. For {@link #LAPSE_TICKS} after a mark, the
 * entity's render pose is scaled with a push/pop around its render, matched to the render state by the entity's
 * interpolated position. Lapsed or stale marks are dropped from the index when next matched.
 */
@EventBusSubscriber(modid = "awakened", value = Dist.CLIENT)
public final class HeavyHandTidal {
    /** How long a mark stays applied, in ticks. */
    private static final float LAPSE_TICKS = 2f;
    /** Position match: the same freshly-lerped coordinates the renderer receives, to the sub-millimetre. */
    private static final double MATCH_EPSILON = 0.001;

    /** Scale deltas per unit of amount, for negative (press) and positive (lift) marks. */
    private static final float PRESS_Y = 0.10f, PRESS_XZ = 0.05f;
    /**
     * With k = −1 the press gives y × 0.90 and xz × 1.05. With k = 1 the lift gives y × 1.14 and
     * xz × 0.95.
     */
    private static final float LIFT_Y = 0.14f, LIFT_XZ = 0.05f;

    /**
     * `at` is ticks plus partial tick on the same modulo-100000 basis that onRenderPre compares it
     * against.
     */
    private record Mark(LivingEntity entity, float amount, float at) {}

    /** Entity id → pending mark; cleared when it grows past 64 entries. */
    private static final Map<Integer, Mark> MARKS = new HashMap<>();

    /** Render states whose pose was pushed in the pre event, popped again in the matching post event. */
    private static final Deque<Object> PUSHED = new ArrayDeque<>();

    private HeavyHandTidal() {
    }

    /** Marks an entity for a squash (negative amount) or stretch (positive amount) at time {@code t}. */
    static void mark(LivingEntity e, float amount, float t) {
        if (Math.abs(amount) < 0.01f) {
            return;
        }
        if (MARKS.size() > 64) {
            MARKS.clear(); // abandoned entities must not leak entries
        }
        // Keyed by entity id, so a newer mark replaces the older one. The amount is capped at
        // ±1.3.
        MARKS.put(e.getId(), new Mark(e, Mth.clamp(amount, -1.3f, 1.3f), t));
    }

    /**
     * Runs last, so a cancellation by any other handler is seen and no push is left unpopped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onRenderPre(RenderLivingEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.isCanceled() || MARKS.isEmpty() || mc.level == null) {
            return;
        }
        float pt = event.getPartialTick();
        float t = (mc.level.getGameTime() % 100000) + pt;
        LivingEntityRenderState state = event.getRenderState();
        Mark m;
        Object owner = state;
        if ((m = match(state.x, state.y, state.z, pt)) == null) {
            return;
        }
        float age = t - m.at();
        // An age below −1000 catches the modulo wrap or a time reset. A mark from another level is
        // dropped too.
        if (age > LAPSE_TICKS || age < -1000f || m.entity().level() != mc.level) {
            MARKS.remove(m.entity().getId()); // lapsed or stale
            return;
        }
        float k = m.amount();
        float sy = k < 0 ? 1f + PRESS_Y * k : 1f + LIFT_Y * k;
        float sxz = k < 0 ? 1f - PRESS_XZ * k : 1f - LIFT_XZ * k;
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.scale(sxz, sy, sxz);
        // The render state is pushed so the post event pops only for the same object.
        PUSHED.push(owner);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onRenderPost(RenderLivingEvent.Post event) {
        if (PUSHED.isEmpty()) {
            return;
        }
        Object owner = event.getRenderState();
        // Identity check: a post event with no matching push leaves the pose stack untouched.
        if (PUSHED.peek() == owner) {
            PUSHED.pop();
            event.getPoseStack().popPose();
        }
    }

    /** The mark whose entity sits exactly where this renderer's lerp says it is. */
    private static Mark match(double x, double y, double z, float pt) {
        for (Mark m : MARKS.values()) {
            LivingEntity e = m.entity();
            // Matches on the interpolated position within 0.001 per axis. The first mark found
            // wins.
            if (Math.abs(Mth.lerp(pt, e.xOld, e.getX()) - x) < MATCH_EPSILON
                    && Math.abs(Mth.lerp(pt, e.yOld, e.getY()) - y) < MATCH_EPSILON
                    && Math.abs(Mth.lerp(pt, e.zOld, e.getZ()) - z) < MATCH_EPSILON) {
                return m;
            }
        }
        return null;
    }
}
