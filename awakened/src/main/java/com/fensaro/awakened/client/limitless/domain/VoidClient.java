/*
 * Tracks the void domain on the client. Each tick it collects the present anchor entities, groups
 * the entities each anchor holds, and keeps VoidView windows and client VoidZones entries in step
 * with each anchor's age-gated view and zone flags. onTick rebuilds ANCHORS and CAUGHT, then
 * reconciles at partial tick 0. onFrame reconciles again every frame with the real partial tick.
 * OPEN remembers what was opened, so anchors that vanish are closed. A level change or logout
 * drops all of this, and register also wires the held-player input freeze and the float animation.
 */
package com.fensaro.awakened.client.limitless.domain;

import com.fensaro.awakened.client.AwakenedAnimations;
import com.fensaro.awakened.client.render.limitless.Ease;
import com.fensaro.awakened.client.render.limitless.LimitlessFrame;
import com.fensaro.awakened.client.render.limitless.voidlook.VoidAura;
import com.fensaro.awakened.client.render.limitless.voidlook.VoidCue;
import com.fensaro.awakened.client.render.limitless.voidlook.VoidLookBase;
import com.fensaro.awakened.client.voidview.VoidView;
import com.fensaro.awakened.content.limitless.domain.VoidAnchorEntity;
import com.fensaro.awakened.content.limitless.domain.VoidBody;
import com.fensaro.awakened.content.limitless.domain.VoidTimings;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.PhaseState;
import com.fensaro.awakened.core.voidview.VoidZones;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * The client's notion of who is <em>in</em> the domain, and everything that notion drives.
 *
 * <p>Each {@link VoidAnchorEntity} tells us its centre and whether its view and zone are up; from that we
 * open or close the {@link VoidView} window and the client {@link VoidZones} entry, and the player/mob capture is
 * <em>derived</em> by walking the synced {@link VoidBody} state of the level's entities.
 */
public final class VoidClient {

    /** The anchor entities present this tick. Rebuilt in {@link #onTick}. */
    private static final Set<Integer> ANCHORS = new HashSet<>();
    /** Anchor id to the beings it holds this tick, player or mob. Built in one pass so the render phase reads a cache. */
    private static final Map<Integer, List<Entity>> CAUGHT = new HashMap<>();

    /** The anchors this client currently holds open in {@link VoidView}/{@link VoidZones}, so we can close the ones that leave. */
    private static final Set<Integer> OPEN = new HashSet<>();

    /** The level this cache was built for, so a new level with reused anchor ids starts clean. */
    @Nullable private static ClientLevel level;

    /**
     * This matches the id used for holdLoop below and for the clip VoidFloatPose checks.
     */
    public static final String FLOAT_CLIP = "limitless_void_float";

    private VoidClient() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(VoidClient::onTick);
        gameBus.addListener(VoidClient::onFrame);
        gameBus.addListener(VoidClient::onInput);
        gameBus.addListener(VoidClient::onLoggingOut);
        PhaseState.registerClientFullSource(p -> VoidBody.of(p).member());
        // The float loop is held for domain members that are not held by an anchor.
        AwakenedAnimations.holdLoop(AwId.of("limitless_void_float"),
            p -> { VoidBody b = VoidBody.of(p); return b.member() && !b.held(); });
        // The modifier is offered every bone, and it only acts while the float clip is triggered.
        AwakenedAnimations.addPoseModifier(VoidFloatPose::bone);
        VoidIntro.register(gameBus);
        VoidMuffle.register();
    }

    /**
     * This returns the live set, which onTick rebuilds every tick.
     */
    static Set<Integer> anchors() { return ANCHORS; }

    /** The anchor the given id names, or {@code null} without a level or if it is not an anchor. */
    @Nullable
    static VoidAnchorEntity anchor(int id) {
        Minecraft mc = Minecraft.getInstance();
        // The pattern match returns null both for a missing entity and for an entity of another
        // type.
        return mc.level != null && mc.level.getEntity(id) instanceof VoidAnchorEntity a ? a : null;
    }

    /**
     * Per client tick: refresh the present anchor set, derive who is caught from the synced {@link VoidBody}
     * state (player or mob alike), and reconcile the view and zones. {@link #onFrame} reconciles again
     * with the partial tick between ticks.
     */
    private static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Anchor ids can be reused on a new level, so old windows and zones are closed before
        // anything is rebuilt.
        if (mc.level != level) { forgetAll(); level = mc.level; }
        // The float pose is clocked every tick, even without a level, so its cache empties on the
        // way out.
        VoidFloatPose.tick(mc);
        ANCHORS.clear();
        CAUGHT.clear();
        if (mc.level == null) return;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof VoidAnchorEntity) ANCHORS.add(e.getId());
        }
        // Reconciling even with no anchors closes any window still in OPEN from the previous tick.
        if (ANCHORS.isEmpty()) { reconcile(mc, 0F); return; }
        // One pass: group the held beings by the anchor that holds them, so the per-anchor
        // lookups in the render phase read this cache rather than rescanning entities.
        for (Entity e : mc.level.entitiesForRendering()) {
            VoidBody body = VoidBody.of(e);
            // A body held by an anchor that is not present this tick is left out of every group.
            if (body.held() && ANCHORS.contains(body.anchor())) CAUGHT.computeIfAbsent(body.anchor(), k -> new ArrayList<>()).add(e);
        }
        reconcile(mc, 0F);
    }

    /** Render phase: re-reconcile with the frame's partial tick so the window interpolates every frame. */
    private static void onFrame(RenderFrameEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // When nothing is present and nothing is open, there is nothing to interpolate.
        if (mc.level == null || (ANCHORS.isEmpty() && OPEN.isEmpty())) return;
        reconcile(mc, event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }

    /** Open the view and zone for every present, active anchor (partial-tick interpolated); close the rest. */
    private static void reconcile(Minecraft mc, float partialTick) {
        // An id whose entity lookup fails never enters seen, so the sweep below closes it.
        Set<Integer> seen = new HashSet<>();
        for (int id : ANCHORS) {
            VoidAnchorEntity a = anchor(id);
            if (a == null) continue;
            float t = a.since(partialTick);
            // The view and the zone are gated separately by the anchor's age.
            boolean view = a.viewUp(t);
            boolean zone = a.zoneUp(t);
            if (view) {
                // The animated radius is floored at 0.01, so a window that is just opening still
                // has some size. The full radius is passed alongside it.
                VoidView.open(id, a.position(), Math.max(0.01F, a.radiusAt(t)), false, a.radius());
            } else {
                VoidView.close(id);
            }
            if (zone) {
                // Unlike the view, the zone uses the full radius from the moment it is up.
                VoidZones.put(true, id, new VoidZones.Zone(mc.level.dimension(), a.position(), a.radius()));
            } else {
                VoidZones.remove(true, id);
            }
            if (view || zone) seen.add(id);
        }
        // Close anchors that left (or went inactive) since the last reconcile.
        for (int id : OPEN) if (!seen.contains(id)) { VoidView.close(id); VoidZones.remove(true, id); }
        OPEN.clear();
        OPEN.addAll(seen);
    }

    /** Close every open {@link VoidView} window, clear {@link VoidZones}'s client cache, and forget all per-level state. */
    private static void forgetAll() {
        // Only windows in OPEN are closed, but the client zone cache is cleared as a whole.
        for (int id : OPEN) VoidView.close(id);
        OPEN.clear();
        ANCHORS.clear();
        CAUGHT.clear();
        VoidZones.clearClient();
    }

    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        forgetAll();
        // Clearing level as well makes the next onTick treat any level as new.
        level = null;
    }

    /**
     * The client's half of the freeze: while the local player is held by an anchor,
     * zero their movement input, so walking, jumping and sneaking do nothing.
     */
    private static void onInput(MovementInputUpdateEvent event) {
        LocalPlayer local = Minecraft.getInstance().player;
        // Only the local player's own input is touched, and only while an anchor holds them.
        if (local == null || event.getEntity() != local || !VoidBody.of(local).held()) return;
        ClientInput in = event.getInput();
        in.leftImpulse = 0F;
        in.forwardImpulse = 0F;
        in.keyPresses = Input.EMPTY;
    }

    /** Paint the domain's look over an anchor, and the caster's aura while the caster belongs to it. */
    public static void draw(LimitlessFrame f, VoidAnchorEntity a, VoidLookBase look) {
        float t = a.since(f.partialTick);
        float age = VoidTimings.lookAge(t);
        // The look lives from age zero until a while past the crack.
        if (age < 0F || age > a.crackAt() - 20 + 36) return;
        float radius = a.radius();
        Vec3 centre = a.position();
        Vec3 forward = a.forward();
        // In first person the viewer is left out of the caught beings drawn.
        List<Entity> held = CAUGHT.getOrDefault(a.getId(), List.of());
        Entity viewer = f.mc.getCameraEntity();
        List<Entity> caught =
            (viewer != null && f.mc.options.getCameraType().isFirstPerson()
                && held.contains(viewer))
            ? new ArrayList<>(held) : held;
        if (caught != held) caught.remove(viewer);
        List<Entity> gazing = caught;
        float crackAt = a.crackAt() - 20;
        long seed = a.seed();
        look.draw(f, new VoidCue() {
            public Vec3 centre() { return centre; }
            public float radius() { return radius; }
            public Vec3 forward() { return forward; }
            public long seed() { return seed; }
            public Iterable<? extends Entity> caught() { return gazing; }
            /** The look's crack age, 20 ticks ahead of the anchor's own. */
            public float crackAt() { return crackAt; }
        }, age);
        // The aura rises with the look and fades out after the crack.
        float sky = Ease.ramp(age, 0F, 10F) * (1F - Ease.ramp(age, crackAt, 24F));
        Entity caster = f.level.getEntity(a.casterId());
        // The aura needs the caster loaded on this client, with the caster's VoidBody naming this
        // anchor.
        if (caster != null && VoidBody.of(caster).anchor() == a.getId()) {
            VoidAura.draw(f, caster, sky);
        }
    }

}
