/*
 * Client hooks for the Purple working, split into frame and tick paths. Each frame, begin clears
 * HANDOVER and drawSphere records arrivals in it, so drawCasts only sees spheres drawn earlier in
 * that frame. Each tick, tickSphere drives crumbs, look and shake for every sphere, tickCasts adds
 * overcharge shake, and endTick prunes crumb records. Both the charge and the sphere are drawn
 * with LOOK, the charge from a snapshot cue and the sphere from a cue that reads the entity.
 */
package com.fensaro.awakened.client.limitless;

import com.fensaro.awakened.client.ScreenShakeFx;
import com.fensaro.awakened.client.render.limitless.LimitlessComfort;
import com.fensaro.awakened.client.render.limitless.LimitlessFrame;
import com.fensaro.awakened.client.render.limitless.purple.PurpleBallLook;
import com.fensaro.awakened.client.render.limitless.purple.PurpleCue;
import com.fensaro.awakened.client.render.limitless.purple.PurpleRadiant;
import com.fensaro.awakened.content.limitless.LimitlessCast;
import com.fensaro.awakened.content.limitless.LimitlessHands;
import com.fensaro.awakened.content.limitless.purple.PurpleCast;
import com.fensaro.awakened.content.limitless.purple.PurpleSphereEntity;
import com.fensaro.awakened.content.limitless.purple.PurpleStrength;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Lab;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side effects of the Purple working.
 * <p>
 * The charge is drawn as a {@link PurpleCue} built from the caster's hands and the shared {@link PurpleCast} state; {@link CastHandover} keeps a released charge drawn until
 * its sphere arrives.
 * <p>
 * Spheres shed {@link PurpleCrumbs}, are drawn with the same look as the charge, and shake the screen by their distance to the player; an overcharging caster nearby shakes it
 * too.
 */
final class PurpleFxClient {

    /**
     * The one look used for both the charge and the sphere.
     */
    private static final PurpleBallLook LOOK = new PurpleRadiant();
    /**
     * The charge's age is held just below 50, the age a sphere starts at.
     */
    private static final float CHARGE_END = 49.999F;
    /**
     * Tracks released charges whose sphere has not been drawn yet.
     */
    private static final CastHandover HANDOVER = new CastHandover();
    /**
     * Shake magnitude near a flying sphere, tempered by distance.
     */
    private static final Lab.Value SHAKE = Lab.CLIENT.def("limitless.purple.shake", 0.04, 0, 0.3, 0.005);
    /**
     * Beyond this the shake has faded.
     */
    private static final Lab.Value SHAKE_RANGE = Lab.CLIENT.def("limitless.purple.shake_range", 16.0, 2, 48, 1);
    /**
     * Shake magnitude of a full overcharge.
     */
    private static final Lab.Value OVER_SHAKE = Lab.CLIENT.def("limitless.purple.over_shake", 0.03, 0, 0.3, 0.005);

    private PurpleFxClient() {}

    /**
     * A new frame is beginning: forget the last frame's hand-overs.
     */
    static void begin() {
        HANDOVER.clear();
    }

    static void drawSphere(LimitlessFrame f, PurpleSphereEntity sphere) {
        HANDOVER.arrived(sphere.casterId(), sphere.releaseTick());
        // Sphere age starts at 50 and never goes below it, just above the charge's CHARGE_END cap.
        float age = 50.0F + Math.max(0F, f.since(sphere.releaseTick()));
        // Drawing continues past gone for the strength's afterLife span.
        if (age <= sphere.gone() + sphere.strength().afterLife()) {
            PurpleCrumbs.draw(f, sphere);
            // Crumbs are drawn before the ball.
            LOOK.draw(f, sphere(sphere, f.partialTick), age);
        }
    }

    static void tickSphere(ClientLevel level, PurpleSphereEntity sphere) {
        PurpleCrumbs.tick(level, sphere);
        // Age at partial 0, truncated to int for LOOK.tick.
        float age = sphere.age(0F);
        LOOK.tick(level, sphere(sphere, 0F), (int) age);
        Minecraft mc = Minecraft.getInstance();
        // Past gone, crumbs and look still tick, but the sphere stops shaking the screen.
        if (mc.player == null || age >= sphere.gone()) {
            return;
        }
        // Distance to the sphere's surface rather than its centre; it goes negative inside, and
        // shake clamps that to 0.
        double d = mc.player.getEyePosition().distanceTo(sphere.centre(0F)) - sphere.strength().radius(age);
        shake(mc, SHAKE.getF(), d);
    }

    /**
     * Each client tick: the overcharge shake of every live, overcharged caster, growing with the beats (out of four) and fading as the pull-in completes.
     */
    static void tickCasts(ClientLevel level) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        long now = level.getGameTime();
        for (Player p : level.players()) {
            PurpleCast cast = PurpleCast.of(p);
            if (!cast.live() || !cast.over()) {
                continue;
            }
            // With 2 beats and a pullIn of 0.5, k is 0.5 × 0.5 = 0.25, and it reaches 0 when the
            // pull-in completes.
            float k = cast.beats(now) / 4F * (1F - cast.pullIn(now));
            if (k > 0F) {
                shake(mc, OVER_SHAKE.getF() * k, mc.player.getEyePosition().distanceTo(p.getEyePosition()));
            }
        }
    }

    private static void shake(Minecraft mc, float magnitude, double distance) {
        // Shake falls off with the square of the remaining range: with range 16 at distance 4, k
        // is 0.75 and the magnitude is scaled by 0.5625.
        double range = SHAKE_RANGE.get();
        double d = Math.max(0, distance);
        if (d >= range) {
            return;
        }
        float k = (float) (1 - d / range);
        ScreenShakeFx.local(magnitude * k * k * LimitlessComfort.distortion(mc), 0, 3);
    }

    /**
     * End of a client tick: spheres that received no ticks were destroyed or unloaded.
     */
    static void endTick() {
        PurpleCrumbs.endTick();
    }

    static void clear() {
        PurpleCrumbs.clear();
    }

    static void drawCasts(LimitlessFrame f) {
        for (Player p : f.level.players()) {
            PurpleCast purple = PurpleCast.of(p);
            LimitlessCast cast = purple.cast();
            float presence;
            // Live gives full presence; state 3 fades out, reaching 0.5 three ticks after the end;
            // other states draw only while HANDOVER still waits for the sphere.
            if (cast.live()) {
                presence = 1F;
            } else if (cast.state() == 3) {
                // Fade out over six ticks after the cast ended.
                presence = 1F - f.since(cast.end()) / 6F;
            } else if (HANDOVER.waiting(f, p, cast)) {
                // The sphere has not arrived yet: keep the charge drawn.
                presence = 1F;
            } else {
                continue;
            }
            if (presence > 0F) {
                // Clamped into [0, CHARGE_END] so a charge's age never reaches a sphere's starting
                // age of 50.
                float age = Math.min(Math.max(0F, f.since(cast.start())), CHARGE_END);
                LOOK.draw(f, charge(f, p, purple, presence), age);
            }
        }
    }

    /**
     * The charge's cue, from the caster's hands and aim and the shared cast state; the seed comes from the player id and the cast start, so two casts never share one.
     */
    private static PurpleCue charge(LimitlessFrame f, Player p, PurpleCast cast, float presence) {
        // Every value is read once here, so the returned cue is a snapshot for this frame.
        float pt = f.partialTick;
        float yaw = p.getViewYRot(pt), pitch = p.getViewXRot(pt);
        Vec3 eye = p.getEyePosition(pt);
        boolean fp = LimitlessArms.firstPerson(p);
        float arm = LimitlessArms.armPitch(p, pt, fp);
        Vec3 left = LimitlessHands.purpleHand(eye, yaw, arm, -1, fp);
        Vec3 right = LimitlessHands.purpleHand(eye, yaw, arm, 1, fp);
        Vec3 merge = LimitlessHands.purpleMerge(eye, yaw, pitch);
        Vec3 fwd = AimUtil.direction(yaw, pitch);
        long seed = LimitlessCast.seed(p.getId(), cast.start());
        // Fractional time, so beats and pullIn move smoothly between ticks.
        double now = f.gameTime + pt;
        float motion = f.since(cast.start());
        PurpleStrength strength = cast.strength();
        float overcharge = cast.beats(now);
        float pullIn = cast.pullIn(now);
        return new PurpleCue() {
            @Override
            public Vec3 left() {
                return left;
            }

            @Override
            public Vec3 right() {
                return right;
            }

            @Override
            public Vec3 merge() {
                return merge;
            }

            @Override
            public Vec3 fwd() {
                return fwd;
            }

            @Override
            public long seed() {
                return seed;
            }

            @Override
            public PurpleStrength strength() {
                return strength;
            }

            @Override
            public float presence() {
                return presence;
            }

            @Override
            public float overcharge() {
                return overcharge;
            }

            @Override
            public float pullIn() {
                return pullIn;
            }

            @Override
            public float motion(float age) {
                // Ignores the age argument and returns time since the cast started.
                return motion;
            }
        };
    }

    /**
     * A sphere's cue: both hands at the merge point, and the sphere's own seed, strength and lifetime.
     */
    private static PurpleCue sphere(PurpleSphereEntity sphere, float pt) {
        // Unlike the charge cue, this reads the entity on every call. presence, overcharge and
        // pullIn are not overridden, so whatever PurpleCue defines for them applies.
        return new PurpleCue() {
            @Override
            public Vec3 left() {
                return sphere.merge();
            }

            @Override
            public Vec3 right() {
                return sphere.merge();
            }

            @Override
            public Vec3 merge() {
                return sphere.merge();
            }

            @Override
            public Vec3 fwd() {
                return sphere.fwd();
            }

            @Override
            public long seed() {
                return sphere.seed();
            }

            @Override
            public PurpleStrength strength() {
                return sphere.strength();
            }

            @Override
            public int gone() {
                return sphere.gone();
            }

            @Override
            public float motion(float age) {
                // Ignores the age argument and uses the partial tick captured when the cue was
                // built.
                return sphere.motion(pt);
            }
        };
    }
}
