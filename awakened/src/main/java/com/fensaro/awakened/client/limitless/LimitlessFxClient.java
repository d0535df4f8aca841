/*
 * Routes every Limitless visual through two entry points. register attaches draw to the
 * LimitlessFrame pass and attaches onTick and onLoggingOut to the game bus; it also lets several
 * helpers register their own listeners. Each frame, draw dispatches the rendered entities by type,
 * then draws the Infinity field, the Six Eyes aura and the cast effects. Each tick, onTick updates
 * the same families, bracketed by InfinityStops and SixEyesSight updates before and
 * PurpleFxClient.endTick after. Logging out clears the stop queue, the sight state and the Purple
 * effects.
 */
package com.fensaro.awakened.client.limitless;

import com.fensaro.awakened.client.limitless.domain.VoidClient;
import com.fensaro.awakened.client.render.limitless.LimitlessFrame;
import com.fensaro.awakened.client.render.limitless.blue.BlueCue;
import com.fensaro.awakened.client.render.limitless.blue.BlueEnding;
import com.fensaro.awakened.client.render.limitless.blue.BlueLapse;
import com.fensaro.awakened.client.render.limitless.infinity.InfinityZeno;
import com.fensaro.awakened.client.render.limitless.sixeyes.SixEyesAura;
import com.fensaro.awakened.client.render.limitless.voidlook.VoidGalaxy;
import com.fensaro.awakened.content.limitless.blue.BlueEnd;
import com.fensaro.awakened.content.limitless.blue.BlueOrbEntity;
import com.fensaro.awakened.content.limitless.domain.VoidAnchorEntity;
import com.fensaro.awakened.content.limitless.purple.PurpleSphereEntity;
import com.fensaro.awakened.content.limitless.red.RedBlastEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Every effect the Limitless entities and casts draw: per-frame drawing through the
 * {@link LimitlessFrame} pass, and per-tick updates on the client tick.
 */
public final class LimitlessFxClient {
    /**
     * Static renderer instances, so any state they keep persists across frames and ticks.
     */
    private static final BlueLapse BLUE = new BlueLapse();
    private static final InfinityZeno ZENO = new InfinityZeno();
    private static final SixEyesAura AURA = new SixEyesAura();
    private static final VoidGalaxy VOID = new VoidGalaxy();

    private LimitlessFxClient() {
    }

    public static void register(IEventBus gameBus) {
        LimitlessFrame.register(gameBus, LimitlessFxClient::draw);
        gameBus.addListener(LimitlessFxClient::onTick);
        gameBus.addListener(LimitlessFxClient::onLoggingOut);
        gameBus.addListener(PurpleCrumbs::onLeave);
        PurpleFov.register(gameBus);
        PurpleDuck.register();
        VoidClient.register(gameBus);
    }

    private static void draw(LimitlessFrame f) {
        // Both begin calls run before any Red or Purple drawing in the frame.
        RedFxClient.begin();
        PurpleFxClient.begin();
        for (Entity entity : f.level.entitiesForRendering()) {
            if (entity instanceof BlueOrbEntity o) {
                drawOrb(f, o);
            } else if (entity instanceof VoidAnchorEntity a) {
                VoidClient.draw(f, a, VOID);
            } else if (entity instanceof RedBlastEntity r) {
                RedFxClient.drawShot(f, r);
            } else if (entity instanceof PurpleSphereEntity s) {
                PurpleFxClient.drawSphere(f, s);
            }
        }
        // The field is drawn only when stops exist for the current level.
        if (!InfinityStops.isEmpty()) {
            ZENO.draw(f, InfinityStops.INSTANCE, 0f);
        }
        // The aura is drawn only when prepare reports there is something to show this frame.
        if (SixEyesSight.INSTANCE.prepare(f)) {
            AURA.draw(f, SixEyesSight.INSTANCE, SixEyesSight.INSTANCE.age());
        }
        RedFxClient.drawCasts(f);
        PurpleFxClient.drawCasts(f);
        RctFxClient.draw(f);
    }

    private static void drawOrb(LimitlessFrame f, BlueOrbEntity orb) {
        // Age is floored at 0, so a negative value never reaches the renderers.
        float age = Math.max(0f, orb.age(f.partialTick));
        BlueCue cue = blueCue(orb);
        // Keep drawing for 12 ticks past release so the ending can play out.
        if (age <= cue.release() + 12.0F) {
            BLUE.draw(f, cue, age);
            BlueEnding.draw(f, cue, age);
        }
    }

    /** Builds the field cue from the orb entity's state. No scheduled release is
     *  {@link Float#MAX_VALUE}. */
    private static BlueCue blueCue(BlueOrbEntity orb) {
        int releaseAt = orb.releaseAt();
        // The int sentinel becomes the float sentinel, so the release comparisons in the renderers
        // use the same "never" value.
        float release = releaseAt == Integer.MAX_VALUE ? Float.MAX_VALUE : releaseAt;
        // Position, seed, release and ending are read once here, so the cue is a snapshot of the
        // orb at build time.
        Vec3 at = orb.position();
        long seed = orb.seed();
        BlueEnd ending = orb.ending();
        return new BlueCue() {
            @Override
            public Vec3 orb() { return at; }
            @Override
            public long seed() { return seed; }
            @Override
            public float release() { return release; }
            @Override
            public BlueEnd ending() { return ending; }
        };
    }

    private static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        InfinityStops.tick(mc.level);
        SixEyesSight.INSTANCE.tick(mc);
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity instanceof RedBlastEntity r) {
                RedFxClient.tickShot(mc.level, r);
            } else if (entity instanceof BlueOrbEntity o) {
                // The age at partial tick 0 is truncated to a whole tick for the per-tick update.
                BLUE.tick(mc.level, blueCue(o), (int) o.age(0f));
            } else if (entity instanceof PurpleSphereEntity s) {
                PurpleFxClient.tickSphere(mc.level, s);
            }
        }
        PurpleFxClient.tickCasts(mc.level);
        // endTick runs after every other Purple tick call.
        PurpleFxClient.endTick();
    }

    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // These hold per-level or per-session state that must not carry into the next connection.
        InfinityStops.clear();
        SixEyesSight.INSTANCE.reset();
        PurpleFxClient.clear();
    }
}
