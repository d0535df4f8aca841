/*
 * Keeps the living beings that Six Eyes marks and serves them to the renderer through SixEyesCue.
 * tick runs once per tick: it tracks on/off edges against game time, searches a box around the
 * player, filters, sorts nearest first, caps the list and records each mark's first-sighting tick.
 * prepare runs once per frame over that list, keeping the marks to draw, choosing the head anchor
 * and setting the age. The renderer then reads seen, presence, head and seed. All state is tied to
 * one ClientLevel through the field in, and reset wipes it.
 */
package com.fensaro.awakened.client.limitless;

import com.fensaro.awakened.client.ClientPowerState;
import com.fensaro.awakened.client.render.HeadAnchor;
import com.fensaro.awakened.client.render.limitless.Ease;
import com.fensaro.awakened.client.render.limitless.LimitlessFrame;
import com.fensaro.awakened.client.render.limitless.sixeyes.SixEyesCue;
import com.fensaro.awakened.client.voidview.VoidView;
import com.fensaro.awakened.content.limitless.LimitlessPower;
import com.fensaro.awakened.core.PowerSuppression;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The client state behind Six Eyes.
 *
 * <p>When the power switches off, the marks linger and fade out over {@link #FADE}
 * ticks instead of vanishing at once. When it switches on, each newly sighted mark
 * fades in over the same span.
 */
final class SixEyesSight implements SixEyesCue {

    static final SixEyesSight INSTANCE = new SixEyesSight();

    /** The sight radius. The search is a box this size around the player. */
    static final double RANGE = 24D;

    /** Most marks held at once, nearest first, however many stand inside the sight. */
    static final int CAP = 32;

    /** How long the traces take to fade in, and how long they take to fade out. */
    private static final float FADE = 10F;

    /** The glow's phase. Fixed, so it stays the same every frame. */
    private static final long SEED = 136405L;

    /**
     * on is the active state as of the last tick. onSince and offSince are the game ticks of the
     * last switch on and the last switch off.
     */
    private boolean on;
    private long onSince;
    /**
     * Long.MIN_VALUE >> 1 makes now - offSince enormous without overflowing, so visible and
     * presence treat the fade-out as long finished before any real switch-off.
     */
    private long offSince = Long.MIN_VALUE >> 1;

    /**
     * The level the state above belongs to. Entity ids are reused across levels,
     * so a level swap drops every mark and turns the sight off without a fade.
     */
    @Nullable private ClientLevel in;

    /**
     * The tick each mark was first sighted, kept by entity id so the fade-in
     * survives the list reordering as distances change.
     */
    private final Map<Integer, Long> firstSeen = new HashMap<>();

    /** Marks inside the sight radius as of the last tick, nearest first. */
    private final List<LivingEntity> found = new ArrayList<>();

    /** What the current frame has to render, settled in {@link #prepare}. */
    private final List<LivingEntity> seen = new ArrayList<>();
    /**
     * time is ticks since onSince as of the last prepare. age() clamps it at zero.
     */
    private float time;
    @Nullable
    private HeadAnchor.Head head;

    private SixEyesSight() {}

    private static boolean active(Minecraft mc) {
        LocalPlayer p = mc.player;
        return p != null
            && "limitless".equals(ClientPowerState.get().powerId())
            && LimitlessPower.SIX_EYES.enabled(p)
            && !PowerSuppression.isSuppressed(p)
            && !p.isSpectator();
    }

    /**
     * Tracks the on/off state and gathers the sighted beings, once per tick.
     */
    void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        // Without a level or player the sight turns off without recording offSince, so there is no
        // fade-out.
        if (level == null || mc.player == null) {
            on = false;
            found.clear();
            firstSeen.clear();
            return;
        }
        // On a new level, on is forced false here. That prevents the edge check below from
        // recording an offSince, so the old level's marks do not fade out.
        if (level != in) {
            in = level;
            firstSeen.clear();
            on = false;
            offSince = Long.MIN_VALUE >> 1;
        }
        long now = level.getGameTime();
        boolean active = active(mc);
        // Only edges move the timestamps. For example, switching off at tick 100 keeps the marks
        // visible through tick 109 and drops them at tick 110.
        if (active && !on) onSince = now;
        else if (!active && on) offSince = now;
        on = active;

        found.clear();
        if (!visible(now)) {
            // Clearing here means the next switch-on fades every mark in afresh.
            firstSeen.clear();
            return;
        }
        LocalPlayer self = mc.player;
        AABB box = self.getBoundingBox().inflate(RANGE);
        Vec3 cam = VoidView.cameraPos();
        // The box is checked again by squared distance, which narrows it to a sphere of RANGE
        // around the player. The filter leaves out the player, dead beings, spectators, armor
        // stands and anything the void view hides from the camera.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
            e -> e != self && e.isAlive() && !e.isSpectator() && !(e instanceof ArmorStand)
                && e.distanceToSqr(self) <= RANGE * RANGE && !walledOff(cam, e))) {
            found.add(e);
        }
        found.sort(Comparator.comparingDouble(e -> e.distanceToSqr(self)));
        // For example, 40 beings in range are cut to the 32 nearest.
        if (found.size() > CAP) found.subList(CAP, found.size()).clear();
        Map<Integer, Long> keep = new HashMap<>();
        // Marks still present keep their first tick, new ones get now, and dropped ones are
        // forgotten, so a mark sighted again fades in again.
        for (LivingEntity e : found) keep.put(e.getId(), firstSeen.getOrDefault(e.getId(), now));
        firstSeen.clear();
        firstSeen.putAll(keep);
    }

    /**
     * Whether the camera and the body's mid-height point are separated by the void view.
     */
    private static boolean walledOff(Vec3 cam, LivingEntity body) {
        return VoidView.separated(cam, body.getX(), body.getY(0.5D), body.getZ());
    }

    /** Drops all state, marks included. */
    void reset() {
        in = null;
        on = false;
        offSince = Long.MIN_VALUE >> 1;
        firstSeen.clear();
        found.clear();
        seen.clear();
        head = null;
    }

    private boolean visible(long now) {
        return on || now - offSince < FADE;
    }

    /**
     * Settles this frame's marks from the tick's list and the head anchor, and the age
     * the renderer reads. Returns whether anything is to be drawn this frame.
     */
    boolean prepare(LimitlessFrame f) {
        // A level change since the last tick or a finished fade draws nothing. In that case seen
        // and head keep their old values, so callers must respect the false return.
        if (f.level != in || !visible(f.gameTime) || f.mc.player == null) {
            return false;
        }
        seen.clear();
        Vector3f rel = new Vector3f();
        for (LivingEntity e : found) {
            if (!e.isAlive() || e.level() != f.level) continue;
            if (walledOff(f.cam, e)) continue;
            // Skip marks well behind the camera.
            Vec3 c = e.getBoundingBox().getCenter();
            rel.set((float) (c.x - f.cam.x), (float) (c.y - f.cam.y), (float) (c.z - f.cam.z));
            // Only marks well behind the camera are dropped. For a body 0.6 wide and 1.8 tall, it
            // is skipped once the dot product falls below -2.4.
            if (rel.dot(f.camForward) < -(e.getBbWidth() + e.getBbHeight())) continue;
            seen.add(e);
        }
        LocalPlayer self = f.mc.player;
        boolean thirdPerson = f.mc.options.getCameraType() != CameraType.FIRST_PERSON;
        // The head anchor is only set while on and in third person, so it disappears at once
        // during a fade-out.
        head = on && thirdPerson && !self.isInvisible() ? HeadAnchor.of(self, f.partialTick) : null;
        // Time keeps counting from onSince during a fade-out.
        time = f.since(onSince);
        return true;
    }

    /** Ticks the eyes have been open, as of the last {@link #prepare}. */
    float age() {
        return Math.max(0F, time);
    }

    @Override
    public List<LivingEntity> seen() {
        return seen;
    }

    @Override
    public float presence(LivingEntity body) {
        ClientLevel level = in;
        if (level == null) return 0F;
        long now = level.getGameTime();
        // A body with no first-sighting entry counts as fully faded in. Both ramps read tick time,
        // so presence steps per tick rather than per frame.
        Long first = firstSeen.get(body.getId());
        float fadeIn = first == null ? 1F : Ease.ramp(now - first, 0F, FADE);
        float fadeOut = on ? 1F : 1F - Ease.ramp(now - offSince, 0F, FADE);
        return fadeIn * fadeOut;
    }

    @Override
    @Nullable
    public HeadAnchor.Head head() {
        return head;
    }

    @Override
    public long seed() {
        return SEED;
    }
}
