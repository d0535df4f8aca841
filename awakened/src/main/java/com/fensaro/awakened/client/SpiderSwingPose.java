package com.fensaro.awakened.client;

import com.fensaro.awakened.content.spider.WebSwingAbility;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.SpiderVisual;
import com.zigythebird.playeranimcore.animation.layered.modifier.AdjustmentModifier;
import com.zigythebird.playeranimcore.math.Vec3f;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Procedural third-person pose for a player swinging on a web line, applied as bone adjustments on top of
 * the playing grip/catch clip. The body leans toward the rope, the head counters the lean, the legs follow
 * the player's motion, and the free arm (the one not gripping the line) is posed on its own.
 *
 * <p>The free arm is the side opposite the arm whose grip or catch clip is playing. Aim follows the live
 * rope direction relative to the body.
 */
public final class SpiderSwingPose
{
    private static final Identifier GRIP_RIGHT = AwId.of(WebSwingAbility.gripClip(false));
    private static final Identifier GRIP_LEFT = AwId.of(WebSwingAbility.gripClip(true));
    // Catch clips count as being on the line too, so the free arm still shows.
    private static final Identifier CATCH_RIGHT = AwId.of(WebSwingAbility.catchClip(false));
    private static final Identifier CATCH_LEFT = AwId.of(WebSwingAbility.catchClip(true));

    // Motion → pose. Rope direction scaled by TILT_SHARE drives body pitch and by ROLL_SHARE the side bank;
    // the head counters the body pitch. Vertical and total speed drive the leg tilt; near the apex the legs
    // splay and the free arm spreads out. All channels ease constantly toward their target.
    private static final float TILT_SHARE = 0.6F;    // pitch*
    private static final float PITCH_MAX_DEG = 38F;
    private static final float ROLL_SHARE = 0.5F;    // roll*
    private static final float ROLL_MAX_DEG = 24F;
    private static final float HEAD_COUNTER = 0.6F;  // head* (negative pitch → counter the body)
    private static final float LEG_FALL_DEG = 22F;   // legs forward while falling
    private static final float LEG_STREAM_DEG = 12F; // legs slightly trailing when moving fast
    private static final float LEG_RISE_DEG = -40F;  // legs back when climbing
    private static final float LEG_STAGGER_SHARE = 0.3F;
    private static final float APEX_LEG_SPREAD_DEG = 12F;  // splayed near the apex
    private static final float APEX_ARM_SPREAD_DEG = 35F;  // free arm spread off the body near the apex
    private static final float FALL_ARM_BACK_DEG = 20F;    // free arm trails slightly back while falling
    private static final double VERTICAL_FULL = 0.8;
    private static final double SPEED_FULL = 1.6;
    private static final float EASE = 0.25F;         // per-tick smoothing toward the target pose

    /**
     * A pose not read for more than 2 client ticks is dropped, for example once the player stops
     * rendering.
     */
    private static final int STALE_TICKS = 2;

    private static final class Pose
    {
        // One smoothed accumulator for all per-limb channels, indexed by PITCH/ROLL/LEGS/LEG_SPREAD/ARM_OUT/ARM_BACK.
        final float[] cur = new float[6];
        final float[] prev = new float[6];
        boolean freeLeft;
        /**
         * MIN_VALUE makes the first state() call never match tickCount, so it always extracts.
         */
        int tick = Integer.MIN_VALUE; // tickCount of the last update — re-extract only on a new tick
        int seen;

        /**
         * Blends last tick's value toward this tick's by the partial tick.
         */
        float at(int ch, float pt) { return prev[ch] + (cur[ch] - prev[ch]) * pt; }
    }

    private static final int PITCH = 0, ROLL = 1, LEGS = 2, LEG_SPREAD = 3, ARM_OUT = 4, ARM_BACK = 5, CHANNELS = 6;

    /**
     * Keyed by entity id, which is per-level, so the map is cleared whenever no level is loaded.
     */
    private static final Map<Integer, Pose> POSES = new HashMap<>();
    private static int clientTick;

    private SpiderSwingPose() {}

    public static void register(IEventBus bus)
    {
        bus.addListener(SpiderSwingPose::onClientTick);
        AwakenedAnimations.addPoseModifier(SpiderSwingPose::bone);
    }

    private static void onClientTick(ClientTickEvent.Post event)
    {
        clientTick++;
        if (Minecraft.getInstance().level == null) { POSES.clear(); return; }
        POSES.values().removeIf(p -> clientTick - p.seen > STALE_TICKS);
    }

    private static Optional<AdjustmentModifier.PartModifier> bone(String name, Entity entity, boolean firstPerson, float pt)
    {
        if (firstPerson || !(entity instanceof Player player)) return Optional.empty();
        Pose p = state(player);
        if (p == null) return Optional.empty();

        float pitch = p.at(PITCH, pt), legBend = p.at(LEGS, pt), spread = p.at(LEG_SPREAD, pt);
        // ARM_OUT is mirrored, so the free arm spreads outward on either side.
        float dir = p.freeLeft ? -1F : 1F;   // mirror the posed arm to whichever side is free
        return switch (name)
        {
            // The body tilts toward the rope by the smoothed pitch/roll channels.
            case "body" -> part(pitch, 0F, p.at(ROLL, pt));
            case "head" -> part(-pitch * HEAD_COUNTER, 0F, 0F);
            // The 1.3 factor bends the right leg more than the left, so the legs don't move in
            // lockstep.
            case "right_leg" -> part(legBend * 1.3F, 0F, spread);  // + spread → outward (splay / apex)
            case "left_leg" -> part(legBend, 0F, -spread);          // - spread → outward (mirror)
            // Free arm: spread out to the side + a back-trail while falling, smoothed toward the target by the
            // channels above.
            case "right_arm" -> p.freeLeft ? Optional.empty() : part(p.at(ARM_BACK, pt), 0F, p.at(ARM_OUT, pt) * dir);
            case "left_arm" -> p.freeLeft ? part(p.at(ARM_BACK, pt), 0F, p.at(ARM_OUT, pt) * dir) : Optional.empty();
            default -> Optional.empty();
        };
    }

    /** Refresh and read this player's smoothed swing pose; {@code null} when they aren't swinging. */
    private static Pose state(Player player)
    {
        int id = player.getId();
        Pose p = POSES.get(id);
        // Refreshes at most once per entity tick; other bones and frames in the same tick reuse
        // it. seen is still bumped so the prune keeps it.
        if (p != null && player.tickCount == p.tick) { p.seen = clientTick; return p; }

        // Pose only while on the line (not hanging) with a grip or catch clip playing; otherwise ease back
        // to rest.
        SpiderVisual v = player.getData(AwakenedAttachments.SPIDER_VISUAL);
        // Only tether value 1 without hanging counts as on the line.
        boolean onLine = v.tether() == 1 && !v.hanging();
        if (p == null && !onLine) return null;
        boolean gripRight = onLine && (AwakenedAnimations.isTriggered(id, GRIP_RIGHT)
                || AwakenedAnimations.isTriggered(id, CATCH_RIGHT));
        boolean on = onLine && (gripRight || AwakenedAnimations.isTriggered(id, GRIP_LEFT)
                || AwakenedAnimations.isTriggered(id, CATCH_LEFT));
        if (p == null)
        {
            if (!on) return null;   // nothing left to ease → stay idle, allocate nothing
            p = new Pose();
            POSES.put(id, p);
        }
        p.seen = clientTick;
        p.tick = player.tickCount;
        // prev takes cur before easing, so at() interpolates across exactly this tick's step.
        System.arraycopy(p.cur, 0, p.prev, 0, CHANNELS);

        if (!on)
        {
            // Ease back to rest; freeze freeLeft and stop once essentially at rest.
            ease(p, 0F, 0F, 0F, 0F, 0F, 0F);
            // Only pitch, roll and legs are checked; the pose is dropped once their sum falls
            // under 0.2°.
            if (Math.abs(p.cur[PITCH]) + Math.abs(p.cur[ROLL]) + Math.abs(p.cur[LEGS]) < 0.2F)
            {
                POSES.remove(id);
                return null;
            }
            return p;
        }

        // Gripping with the right arm leaves the left free.
        p.freeLeft = gripRight;

        // Rope direction relative to the body: rope*(forward) drives pitch (lean fwd/back), rope*(right) drives
        // roll (lean toward the rope).
        float yawRad = (float) Math.toRadians(player.yBodyRot);
        // At yaw 0, fwd is +Z and right is -X.
        Vec3 fwd = new Vec3(-Mth.sin(yawRad), 0.0, Mth.cos(yawRad));
        Vec3 right = new Vec3(-Mth.cos(yawRad), 0.0, -Mth.sin(yawRad));
        // Rope vector from a point 1 block above the feet to the anchor.
        Vec3 dir = new Vec3(v.ax(), v.ay(), v.az()).subtract(player.position().add(0, 1.0, 0));
        // Angles are measured against the rope's rise, floored at 0.1. Example: 1 forward and 1 up
        // gives atan2 = 45°, a pitch target of 27°.
        double len = Math.max(dir.y, 0.1);
        float dFwd = (float) Math.toDegrees(Math.atan2(dir.dot(fwd), len));
        float dRoll = (float) Math.toDegrees(Math.atan2(dir.dot(right), len));

        // Per-tick motion → pose target. Fall vs climb drives the leg tilt; fast motion trails the legs;
        // near the apex (slow, not falling) the legs splay and the free arm spreads.
        Vec3 mv = player.position().subtract(player.xo, player.yo, player.zo);
        // Full fall or rise is 0.8 blocks per tick; dropping 0.4 per tick gives fall 0.5.
        float fall = (float) Mth.clamp(-mv.y / VERTICAL_FULL, 0.0, 1.0);
        float rise = (float) Mth.clamp(mv.y / VERTICAL_FULL, 0.0, 1.0);
        float fast = (float) Mth.clamp(mv.length() / SPEED_FULL, 0.0, 1.0);
        // Example: fast 0.2 and fall 0.5 give apex 0.4.
        float apex = (1F - fast) * (1F - fall);   // apex: moving slowly and not falling
        // A full fall gives 22°; a full climb gives -40° with no streaming term.
        float legs = LEG_FALL_DEG * fall + LEG_STREAM_DEG * fast * (1F - rise) + LEG_RISE_DEG * rise;

        // Target order must match the channel indices PITCH, ROLL, LEGS, LEG_SPREAD, ARM_OUT,
        // ARM_BACK.
        ease(p, Mth.clamp(dFwd * TILT_SHARE, -PITCH_MAX_DEG, PITCH_MAX_DEG), Mth.clamp(dRoll * ROLL_SHARE, -ROLL_MAX_DEG, ROLL_MAX_DEG),
                legs, APEX_LEG_SPREAD_DEG * apex, APEX_ARM_SPREAD_DEG * apex, FALL_ARM_BACK_DEG * fall);
        return p;
    }

    /** Ease every channel toward its target by a fixed fraction each tick (constant, continuous glide). */
    private static void ease(Pose p, float... target)
    {
        // Each tick closes 25% of the remaining gap; after 4 ticks about 68% is covered.
        for (int i = 0; i < CHANNELS; i++) p.cur[i] += (target[i] - p.cur[i]) * EASE;
    }

    /** Rotation-only part adjustment from angles in degrees. */
    private static Optional<AdjustmentModifier.PartModifier> part(float pitchDeg, float yawDeg, float rollDeg)
    {
        return Optional.of(new AdjustmentModifier.PartModifier(new Vec3f(rad(pitchDeg), rad(yawDeg), rad(rollDeg)), Vec3f.ZERO));
    }

    private static float rad(float deg)
    {
        return (float) Math.toRadians(deg);
    }
}
