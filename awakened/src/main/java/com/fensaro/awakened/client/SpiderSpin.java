package com.fensaro.awakened.client;

import com.fensaro.awakened.core.AwId;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.context.ContextKey;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * Spins a player's whole model around its vertical axis by rotating the render pose — the spinning
 * cyclone move. Driven by a context key on the player's render state; the pose push/pop brackets the
 * whole player render (a transient pose, so the entity transform is untouched).
 */
public final class SpiderSpin
{
    /** Render-state flag: when true, the player model is spun this frame. */
    public static final ContextKey<Boolean> SPIN_KEY = new ContextKey<>(AwId.of("spider_cyclone_spin"));

    /**
     * The angle follows the local player's tickCount plus the partial tick. At 36° per tick, a
     * turn takes half a second at 20 TPS.
     */
    private static final float DEG_PER_TICK = 360F / 10F; // a full turn every 10 ticks

    /** The local player's tick count at which the spin ends. */
    private static int until;
    /**
     * Records whether Pre pushed, so Post pops only then; an unpaired pop would unbalance the pose
     * stack.
     */
    private static boolean pushed;

    private SpiderSpin() {}

    public static void register(IEventBus bus)
    {
        bus.addListener(SpiderSpin::onPre);
        bus.addListener(SpiderSpin::onPost);
    }

    /** Only the tick count matters; the spin rate is fixed. */
    public static void start(int ticks, float perTick)
    {
        LocalPlayer p = Minecraft.getInstance().player;
        until = p == null ? 0 : p.tickCount + ticks;
    }

    public static boolean active()
    {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null && p.tickCount < until;
    }

    private static void applySpin(PoseStack pose, float partialTick)
    {
        LocalPlayer p = Minecraft.getInstance().player;
        // Returning before the push leaves pushed false, so Post does not pop.
        if (p == null) return;
        float angle = (p.tickCount + partialTick) * DEG_PER_TICK;
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(angle));
        pushed = true;
    }

    // Pre pushes the spin and Post pops it, so each push is paired with its own pop.

    private static void onPre(RenderPlayerEvent.Pre<?> event)
    {
        pushed = false; // clear a flag left by a render that never reached Post
        if (Boolean.TRUE.equals(event.getRenderState().getRenderData(SPIN_KEY))) applySpin(event.getPoseStack(), event.getPartialTick());
    }

    private static void onPost(RenderPlayerEvent.Post<?> event)
    {
        if (pushed) { event.getPoseStack().popPose(); pushed = false; }
    }
}
