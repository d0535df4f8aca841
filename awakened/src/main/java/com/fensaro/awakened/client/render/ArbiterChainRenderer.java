package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.entity.ArbiterEntity;
import com.fensaro.awakened.content.entity.ArbiterSealEntity;
import com.fensaro.awakened.content.entity.ArbiterWhipEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Draws every chain of the arbiter fight through the shared {@link ChainLinks}: the boss's own body
 * chains (wind-ups and the kneel), the seal tethers, the whip chains, and the short-lived ghosts a
 * chain leaves behind once its source is gone.
 */
public final class ArbiterChainRenderer {

    /** Sag per block of chain length for a slack tether. */
    private static final float SAG_PER_BLOCK = 0.073275864F;

    private enum Kind { SEAL, WHIP, PENDULUM, SWEEP_HIGH, REEL, ROOT, WINDUP }

    /**
     * The last drawn state of one chain, kept so it can be ghosted once its source vanishes.
     */
    private static final class Seen {
        Kind kind;
        int ownerId;
        boolean rightHand = true;
        double sx, sy, sz, ex, ey, ez;
        float thickness;
        int head;
        int seed;
        float sag;
        float charge;
        boolean seenThisFrame;
    }

    /** A chain kept drawing for a moment after its source vanished. */
    private static final class Ghost {
        final Seen seen;
        final long born;
        final boolean shatter;
        double yx, yy, yz;

        Ghost(Seen seen, long born, boolean shatter, Vec3 yoke) {
            this.seen = seen;
            this.born = born;
            this.shatter = shatter;
            this.yx = yoke.x;
            this.yy = yoke.y;
            this.yz = yoke.z;
        }
    }

    /**
     * Per-boss body-chain state: the phase, kneel and guard-cue edges and when they happened.
     */
    private static final class Court {
        byte phase;
        byte prevPhase;
        long phaseSince;
        boolean kneeling;
        /**
         * Starting far in the past makes "now - since" read as a very large age, so no kneel, rise
         * or cue animation plays before its first edge. Half of Long.MIN_VALUE keeps that
         * subtraction from overflowing, which plain Long.MIN_VALUE would not.
         */
        long kneelSince = Long.MIN_VALUE / 2;
        long riseSince = Long.MIN_VALUE / 2;
        byte cue;
        long cueSince = Long.MIN_VALUE / 2;
        float cueSpan;
        long lastSeen;
        boolean primed;
        // Where and how the boss stood when he knelt; the pin stakes are fixed off this.
        double kneelX, kneelY, kneelZ;
        float kneelYaw;
        /**
         * Three doubles per pin, holding x, y and z.
         */
        final double[] stakes = new double[ArbiterChainRenderer.KNEEL_CHAINS * 3];
        // Orbit clock and direction the floor spill is laid out from.
        long kneelClock;
        int spillDir = 1;

    }

    /**
     * A whip end's recent positions, drawn back as a ribbon. Also remembers which hand the chain
     * hangs from, chosen once per whip.
     */
    private static final class Trail extends ChainLinks.Trail {
        boolean seenThisFrame;
        boolean rightHand;
        boolean handChosen;
        int ownerId;

        Trail() {
            super(TRAIL_LEN);
        }
    }

    /**
     * A fixed row of sample chains, one per style, in front of a point. It times out on its own.
     */
    private static final class Demo {
        final Vec3 origin;
        final Vec3 fwd;
        final Vec3 right;
        final long born;
        final int ticks;

        Demo(Vec3 origin, Vec3 fwd, long born, int ticks) {
            this.origin = origin;
            this.fwd = fwd;
            this.right = new Vec3(-fwd.z, 0.0, fwd.x); // perpendicular on the ground, to the right
            this.born = born;
            this.ticks = ticks;
        }
    }

    /**
     * Keys are entity ids of seals and whips, plus the negative wind-up keys from windupKey().
     */
    private static final Map<Integer, Seen> SEEN = new HashMap<>();
    private static final List<Ghost> GHOSTS = new ArrayList<>();
    private static final Map<Integer, Court> COURTS = new HashMap<>();
    private static final Map<Integer, Trail> TRAILS = new HashMap<>();
    // Chains reused across frames: the pool grows to the busiest frame's count once.
    private static final List<ChainLinks.Chain> POOL = new ArrayList<>();
    private static final List<ChainLinks.Chain> FRAME = new ArrayList<>();
    private static Demo demo;
    private static Object memoryLevel;

    private ArbiterChainRenderer() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(RenderLevelStageEvent.AfterTranslucentBlocks.class, ArbiterChainRenderer::draw);
    }

    /** Show the sample chain row for {@code ticks} ticks: see {@link Demo}. */
    public static void startDemo(Vec3 origin, float yawDeg, int ticks) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded the demo is born at tick 0.
        long now = mc.level != null ? mc.level.getGameTime() : 0L;
        Vec3 fwd = Vec3.directionFromRotation(0.0F, yawDeg);
        Vec3 flat = new Vec3(fwd.x, 0.0, fwd.z);
        demo = new Demo(origin,
                flat.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize(),
                now, ticks);
    }

    public static void stopDemo() {
        demo = null;
    }

    private static void draw(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Clearing the marker here means the next level seen always differs from it and resets
            // all memory.
            memoryLevel = null;
            return;
        }
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        long now = mc.level.getGameTime();
        // Wrapped so the float clock keeps its precision.
        float time = (now % 100_000L) + pt;
        // Everything remembered is keyed by entity id, which only means something within one level.
        if (memoryLevel != mc.level) {
            memoryLevel = mc.level;
            SEEN.clear();
            GHOSTS.clear();
            COURTS.clear();
            TRAILS.clear();
            demo = null;
        }
        FRAME.clear();
        for (Seen s : SEEN.values()) s.seenThisFrame = false;
        for (Trail trail : TRAILS.values()) trail.seenThisFrame = false;

        for (var entity : mc.level.entitiesForRendering()) {
            if (entity instanceof ArbiterEntity boss) {
                court(boss, now, pt);
            } else if (entity instanceof ArbiterSealEntity seal) {
                seal(seal, now, pt);
            } else if (entity instanceof ArbiterWhipEntity whip) {
                whip(whip, now, pt);
            }
        }

        // Every chain that was not re-marked this frame has lost its source. It leaves SEEN here
        // and is drawn as a ghost from its last recorded state.
        var it = SEEN.entrySet().iterator();
        while (it.hasNext()) {
            Seen s = it.next().getValue();
            if (s.seenThisFrame) continue;
            it.remove();
            // A floor root is never ghosted.
            if (s.kind == Kind.ROOT) continue;
            // Ghost the vanished chain from its owner, or from above its end if the owner is gone.
            // A seal's ghost shatters; every other kind retracts.
            Entity owner = mc.level.getEntity(s.ownerId);
            Vec3 end = new Vec3(s.ex, s.ey, s.ez);
            // Without a live boss the ghost hangs from 2 blocks above the chain's end.
            Vec3 anchor = owner instanceof ArbiterEntity b ? anchor(s, b, pt, end) : end.add(0.0, 2.0, 0.0);
            GHOSTS.add(new Ghost(s, now, s.kind == Kind.SEAL, anchor));
        }
        ghosts(mc, now, pt);
        // The hand chosen for a whip lives on its trail, so it is forgotten once the whip misses a
        // single frame.
        TRAILS.values().removeIf(t -> !t.seenThisFrame);
        // Forget bosses not seen for three seconds.
        COURTS.values().removeIf(c -> now - c.lastSeen > 60L);

        if (demo != null) {
            // Expiry needs an age strictly over ticks, so the age equal to ticks is still drawn.
            if (now - demo.born > demo.ticks) {
                demo = null;
            } else {
                demo(now, pt);
            }
        }

        PoseStack ps = event.getPoseStack();
        var buffers = mc.renderBuffers().bufferSource();
        ChainLinks.draw(ps, buffers, cam, FRAME, time);
        trails(ps, buffers, cam);
    }

    /**
     * The chains the boss works this frame, read straight from his state: wind-up chains in phases
     * 6 and 8, and the pins and floor spill while he kneels and shortly after he rises.
     */
    private static void court(ArbiterEntity boss, long now, float pt) {
        Court c = COURTS.computeIfAbsent(boss.getId(), id -> new Court());
        c.lastSeen = now;
        byte phase = boss.getPhase();
        boolean kneeling = boss.isKneeling();
        byte cue = boss.guardCue();
        // On first sight, take the current state as long settled so no entry animation replays.
        if (!c.primed) {
            c.primed = true;
            c.phase = phase;
            // Backdating by 100 ticks runs every span here to its end. Wind-up growth ends by 24
            // ticks and the last pin's bite ends near 16.5. The kneel-strain span, which starts at
            // 140, is not reached yet.
            c.phaseSince = now - 100;
            c.kneeling = kneeling;
            c.cue = cue;
            if (kneeling) {
                c.kneelSince = now - 100;
                pinSnapshot(boss, c, now - 100, pt);
            }
        }
        if (phase != c.phase) {
            // Leaving a wind-up phase retracts its chain.
            if (c.phase == 6 || c.phase == 8) windupGhost(boss, now, pt);
            c.prevPhase = c.phase;
            c.phase = phase;
            c.phaseSince = now;
        }
        if (kneeling != c.kneeling) {
            c.kneeling = kneeling;
            if (kneeling) {
                c.kneelSince = now;
                pinSnapshot(boss, c, now, pt);
            } else {
                c.riseSince = now;
            }
        }
        if (cue != c.cue) {
            c.cue = cue;
            // A changed cue restarts the seal pulse only once the previous pulse has run its course.
            if (now - c.cueSince >= c.cueSpan) c.cueSince = now;
        }
        // Phase 6 hangs head 1 with a 2.5-block drop and grows over 12 ticks. Phase 8 hangs head 2
        // with a 3.4-block drop and grows over 24 ticks.
        if (phase == 6 && !kneeling) windup(boss, c, now, pt, 1, 2.5F, 12.0F);
        if (phase == 8 && !kneeling) windup(boss, c, now, pt, 2, 3.4F, 24.0F);
        if (kneeling) {
            kneelPins(boss, c, now, pt, false);
            kneelSpill(boss, c, now, pt, false);
        } else if (now - c.riseSince < 10) {
            kneelPins(boss, c, now, pt, true);
            kneelSpill(boss, c, now, pt, true);
        }
    }

    /**
     * The wind-up chain: hung from the scepter hand to a point just ahead of and below it, growing
     * and charging with the phase's age.
     */
    private static void windup(ArbiterEntity boss, Court c, long now, float pt, int head, float drop, float grow) {
        float age = now - c.phaseSince + pt;
        Vec3 look = boss.getViewVector(pt);
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        flat = flat.lengthSqr() < 1.0e-4 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
        Vec3 from = ArbiterAnchors.scepterHand(boss, pt);
        Vec3 to = from.add(flat.scale(0.9)).add(0.0, -drop, 0.0);
        ChainLinks.Chain ch = next().from(from).to(to);
        ch.thickness = 1.3F;
        ch.head = head;
        // Seed streams are offset per chain family: wind-up uses ×7+3, pins ×13, spill ×23 and
        // spill runs +101. This keeps the families from sharing noise.
        ch.seed = boss.getId() * 7 + 3;
        ch.sag = 0.35F;
        ch.sway = 0.2F;
        ch.growth = AnimEnvelopes.easeOutCubic(ChainLinks.span(age, 0, grow));
        // Charge climbs from 0.3 to 0.9 over the first 22 ticks of the phase.
        ch.charge = 0.3F + 0.6F * ChainLinks.span(age, 0, 22);
        ch.brightness = light(to);
        remember(SEEN.computeIfAbsent(windupKey(boss), id -> new Seen()), Kind.WINDUP, boss.getId(), to, ch);
    }

    /** Retracts the wind-up chain back toward the scepter hand. */
    private static void windupGhost(ArbiterEntity boss, long now, float pt) {
        // The entry is removed before ghosting, so the sweep in draw() cannot ghost the same
        // wind-up a second time.
        Seen s = SEEN.remove(windupKey(boss));
        if (s != null) GHOSTS.add(new Ghost(s, now, false, ArbiterAnchors.scepterHand(boss, pt)));
    }

    private static int windupKey(ArbiterEntity boss) {
        // Seals and whips are stored under their own entity ids. This maps an id to a key below
        // zero, so the wind-up chain of the same boss gets its own entry; for example id 0 maps to
        // -1 and id 41 to -42. For any id of zero or more the key is negative.
        return -boss.getId() - 1;
    }

    /** Number of pins hung off the kneeling boss. */
    private static final int KNEEL_CHAINS = 6;
    /** How far above its stake a pin starts its drop. */
    private static final double PIN_LIFT = 1.7;
    /** Stake height above the kneel position. */
    private static final double PIN_STAND = 0.16;
    /** Pin sag once the boss has died. */
    private static final float PIN_SAG_DEAD = 0.42F;

    /**
     * Fixes the kneel position, yaw, spill orbit and every pin's ground stake at the moment the boss
     * kneels, so the chains do not follow him afterwards.
     */
    private static void pinSnapshot(ArbiterEntity boss, Court c, long now, float pt) {
        c.kneelX = boss.getX();
        c.kneelY = boss.getY();
        c.kneelZ = boss.getZ();
        c.kneelClock = now;
        c.spillDir = ArbiterSealEntity.orbitDirection(boss.getEscalation());
        c.kneelYaw = ArbiterAnchors.pinnedYawOrBody(boss, pt);
        for (int i = 0; i < KNEEL_CHAINS; i++) {
            // Each stake sits at a jittered bearing and reach around the kneel.
            double bearing = c.kneelYaw + PINS[i][4]
                    + 18.0 * (ChainLinks.noise(boss.getId(), i, 41) - 0.5);
            double r = PINS[i][3] + 0.5 * (ChainLinks.noise(boss.getId(), i, 42) - 0.5);
            double rad = Math.toRadians(bearing);
            // Forward at yaw 0 is +Z here, as in bodyPoint. For example, pin 0 at yaw 0 has a
            // bearing of 52° and a reach of 2.55, which puts the stake about 2.01 blocks toward -X
            // and 1.57 toward +Z.
            c.stakes[i * 3] = c.kneelX - Math.sin(rad) * r;
            c.stakes[i * 3 + 1] = c.kneelY + PIN_STAND;
            c.stakes[i * 3 + 2] = c.kneelZ + Math.cos(rad) * r;
        }
    }

    /**
     * Pins from the kneeling boss to their stakes: they drive in one after another while he kneels
     * and shatter when he rises.
     */
    private static void kneelPins(ArbiterEntity boss, Court c, long now, float pt, boolean rising) {
        float kneelAge = now - c.kneelSince + pt;
        float riseAge = now - c.riseSince + pt;
        float shatter = rising ? ChainLinks.span(riseAge, 0, 10) : 0.0F;
        // A brief flare as the pins break on the rise.
        float snap = rising ? 1.0F - ChainLinks.span(riseAge, 0, 4) : 0.0F;
        // A long kneel makes the pins strain.
        float stir = ChainLinks.span(kneelAge, 140, 180);
        // Through the death animation the pins go slack and dark.
        float dead = boss.deathTime > 0 ? ChainLinks.span(boss.deathTime + pt, 50, 90) : 0.0F;
        Vec3 feet = boss.getPosition(pt);
        for (int i = 0; i < KNEEL_CHAINS; i++) {
            Vec3 body = pinBody(boss, c, feet, pt, i);
            double sx = c.stakes[i * 3];
            double sy = c.stakes[i * 3 + 1];
            double sz = c.stakes[i * 3 + 2];
            // Pins start 1.1 ticks apart, so the sixth starts at 5.5. Each drives in over 5 ticks
            // and then bites for 6 more.
            float start = i * 1.1F;
            float drive = ChainLinks.span(kneelAge, start, start + 5);
            // Squaring the drive makes the stake end accelerate as it drops.
            float fall = drive * drive;
            float since = kneelAge - (start + 5);
            float bite = since >= 0 ? 1.0F - ChainLinks.span(since, 0, 6) : 0.0F;
            // The stake end drops from above its stake, accelerating in.
            Vec3 stake = new Vec3(sx, Mth.lerp(fall, sy + PIN_LIFT, sy), sz);
            ChainLinks.Chain ch = next().from(body).to(stake);
            ch.seed = boss.getId() * 13 + i;
            ch.thickness = 1.15F;
            ch.head = 3;
            ch.growth = AnimEnvelopes.easeOutCubic(ChainLinks.span(kneelAge, start, start + 4));
            // The sag tightens from 0.4 to 0.055 as the pin drives in. As the death animation runs
            // on, it loosens toward PIN_SAG_DEAD.
            ch.sag = Mth.lerp(dead, Mth.lerp(fall, 0.4F, 0.055F), PIN_SAG_DEAD);
            ch.settle = ChainLinks.settle(since) * 0.5F;
            ch.tremble = drive * (0.018F + 0.05F * stir + 0.05F * snap) * (1.0F - dead);
            ch.charge = Mth.clamp(drive * (0.12F + 0.55F * bite + 0.45F * stir) + 0.7F * snap, 0.0F, 1.0F)
                    * (1.0F - dead);
            ch.flash = Math.max(bite, snap);
            ch.shatter = shatter;
            ch.brightness = light(stake);
        }
    }

    /** Stagger, in ticks, between the spill chains. */
    private static final float SPILL_FALL_TICKS = 12; // how long each spill chain takes to lay down
    /**
     * This stagger is shared with the seal tethers' growth.
     */
    private static final float SPILL_STAGGER = 1.5F;
    /** Radius of the floor ring the spill drops land on. */
    private static final double SPILL_ANCHOR_OUT = 1.5;

    /** Height of the spill above the kneel position. */
    private static final double SPILL_LIE = 0.14;
    private static final float SPILL_DROP_SAG = 0.34F;
    private static final float SPILL_RUN_SAG = 0.05F;
    private static final float SPILL_WAVER = 0.05F;
    private static final float SPILL_CHARGE = 0.10F;

    /**
     * The floor spill while he kneels: six chains drop from the yoke to a ring on the floor, and each
     * then runs out along the floor to its seal's orbit radius.
     */
    private static void kneelSpill(ArbiterEntity boss, Court c, long now, float pt, boolean rising) {
        float kneelAge = now - c.kneelSince + pt;
        float shatter = rising ? ChainLinks.span(now - c.riseSince + pt, 0, 10) : 0.0F;
        float dead = boss.deathTime > 0 ? ChainLinks.span(boss.deathTime + pt, 50, 90) : 0.0F;
        Vec3 yoke = yokeAt(boss, pt);
        double floorY = c.kneelY + SPILL_LIE;
        // Spill chain i uses the same orbit index as seal i. Seals also start growing at index ×
        // SPILL_STAGGER, so each spill chain and its seal come in step.
        for (int i = 0; i < 6; i++) {
            double ang = ArbiterSealEntity.orbitAngle(i, c.kneelClock, c.spillDir);
            double dx = Math.cos(ang), dz = Math.sin(ang);
            float start = i * SPILL_STAGGER;
            // Chain i lands at 1.5·i + 12 ticks, so the last of the six lands at 19.5.
            float fall = AnimEnvelopes.easeOutCubic(ChainLinks.span(kneelAge, start, start + SPILL_FALL_TICKS));
            float since = kneelAge - (start + SPILL_FALL_TICKS);
            // A glow that fades after each chain lands, down to a low floor.
            float ember = (0.45F * (1.0F - ChainLinks.span(kneelAge, start, start + 24)) + SPILL_CHARGE) * (1.0F - dead) * fall;
            double reach = ArbiterSealEntity.orbitRadius(i);
            Vec3 anchor = new Vec3(c.kneelX + dx * SPILL_ANCHOR_OUT, floorY, c.kneelZ + dz * SPILL_ANCHOR_OUT);
            Vec3 far = new Vec3(c.kneelX + dx * reach, floorY, c.kneelZ + dz * reach);
            ChainLinks.Chain drop = next().from(yoke).to(anchor);
            drop.seed = boss.getId() * 23 + i;
            // Sag kept clear of the floor.
            drop.sag = floorSafeSag(yoke, anchor, Mth.lerp(fall, 0.1F, SPILL_DROP_SAG), floorY);
            drop.growth = fall;
            drop.charge = ember;
            drop.shatter = shatter;
            drop.brightness = light(anchor);
            ChainLinks.Chain run = next().from(anchor).to(far);
            run.seed = boss.getId() * 23 + i + 101;
            run.sag = SPILL_RUN_SAG;
            run.waver = SPILL_WAVER;
            run.growth = fall;
            run.settle = ChainLinks.settle(since) * 0.35F;
            run.charge = ember * 0.8F;
            run.shatter = shatter;
            run.brightness = light(far);
        }
    }

    /** Limits {@code wanted} so the sagging chain keeps clear of {@code minY}. */
    private static float floorSafeSag(Vec3 from, Vec3 to, float wanted, double minY) {
        // With an end already below minY no clearance is possible, so the wanted sag is returned
        // unchanged.
        if (from.y < minY || to.y < minY) return wanted; // an end is already below the floor
        double dy = to.y - from.y;
        double quarter = Math.abs(dy) * 0.25;
        double a = from.y + dy * 0.5 - minY;
        double disc = a * a - dy * dy * 0.25;
        double max = Math.max(quarter, disc <= 0.0 ? quarter : 0.5 * (a + Math.sqrt(disc)));
        return (float) Math.min(wanted, max / 1.5);
    }

    /** A root chain rising from six blocks under {@code tip}, leaning slightly by its seed. */
    private static void rootChain(ChainLinks.Chain ch, Vec3 tip) {
        // The lean is a direction taken from the seed. The base sits 0.32 blocks off to that side
        // and 6 blocks below the tip.
        double lean = ChainLinks.noise(ch.seed, 0, 7) * Math.PI * 2.0;
        ch.from(tip.add(Math.cos(lean) * 0.32, -6.0, Math.sin(lean) * 0.32)).to(tip);
        ch.thickness = 1.45F;
        ch.head = 3;
        ch.waver = 0.03F;
    }

    /**
     * Body offsets per pin, as {@code (up, forward, side, stake reach, stake bearing°)}.
     */
    private static final double[][] PINS = {
            {0.00, 0.00, 0.82, 2.55, 052.0},
            {0.00, 0.00, -0.82, 2.55, -052.0},
            {0.00, 0.00, 0.00, 1.85, 104.0},
            {0.00, 0.00, 0.00, 1.85, -104.0},
            {3.05, 1.35, -0.05, 3.05, 006.0},
            {1.55, 0.30, 0.05, 2.35, 176.0},
    };

    /** Where each pin starts on the boss. */
    private enum PinAnchor { YOKE, RIGHT_HAND, LEFT_HAND, SILHOUETTE }

    private static final PinAnchor[] PIN_ANCHORS = {
            PinAnchor.YOKE, PinAnchor.YOKE, PinAnchor.RIGHT_HAND, PinAnchor.LEFT_HAND,
            PinAnchor.SILHOUETTE, PinAnchor.SILHOUETTE};

    private static Vec3 pinBody(ArbiterEntity boss, Court c, Vec3 feet, float pt, int i) {
        var pin = PINS[i];
        return switch (PIN_ANCHORS[i]) {
            // Body points turn with the yaw saved at the kneel, not the boss's current yaw.
            case YOKE -> bodyPoint(yokeAt(boss, pt), c.kneelYaw, pin[0], pin[1], pin[2]);
            case RIGHT_HAND -> ArbiterAnchors.hand(boss, pt, true);
            case LEFT_HAND -> ArbiterAnchors.hand(boss, pt, false);
            case SILHOUETTE -> bodyPoint(feet, c.kneelYaw, pin[0], pin[1], pin[2]);
        };
    }

    /** {@code origin} moved by up, forward and sideways offsets in the frame of {@code yawDeg}. */
    private static Vec3 bodyPoint(Vec3 origin, float yawDeg, double up, double fwd, double side) {
        double rad = Math.toRadians(yawDeg);
        double fx = -Math.sin(rad), fz = Math.cos(rad);
        // At yaw 0 forward is +Z and a positive side is -X, which is the same right vector Demo
        // builds.
        return origin.add(fx * fwd - fz * side, up, fz * fwd + fx * side);
    }

    /**
     * A seal's chain from the boss's yoke to the rune. It pulls tighter once the fight is past phase
     * 0, and a lit pulse runs out along it whenever the boss's guard cue changes.
     */
    private static void seal(ArbiterSealEntity seal, long now, float pt) {
        ArbiterEntity owner = seal.owner();
        // With no living owner the seal is not marked this frame, so the sweep in draw() turns its
        // last state into a shattering ghost.
        if (owner == null || !owner.isAlive()) return;
        Court c = COURTS.get(owner.getId());
        Vec3 end = seal.getPosition(pt).add(0.0, seal.getBbHeight() * 0.5, 0.0);
        Vec3 from = yoke(owner, pt, end);
        int idx = seal.orbitIndex();
        float age = seal.tickCount + pt;
        float start = idx * SPILL_STAGGER;
        // Slack sag, kept a block above the boss's feet.
        double floor = owner.getY() + 1.0;
        // The sag grows with length. A 10-block tether asks for about 0.73 before the floor cap.
        float slack = floorSafeSag(from, end, (float) from.distanceTo(end) * SAG_PER_BLOCK, floor);
        ChainLinks.Chain ch = next().from(from).to(end);
        ch.seed = seal.getId();
        ch.sag = slack;
        ch.sway = 0.10F;
        ch.charge = 0.22F;
        ch.growth = AnimEnvelopes.easeOutCubic(ChainLinks.span(age, start, start + 10));
        ch.settle = ChainLinks.settle(age - (start + 10));
        if (c != null) {
            // Once the fight is past phase 0, every tether tightens to 0.55 of its slack sag and
            // glows 0.12 brighter.
            if (c.phase != 0) {
                ch.charge += 0.12F;
                ch.sag = slack * 0.55F;
            }
            // The cue pulse travels the chain at a fixed speed, then lingers briefly.
            float travel = Math.max(1.0F, (float) from.distanceTo(end) / 0.6F);
            float cueEnd = travel + 4.0F;
            // This only ever grows, so the restart rule in court() always waits for the longest
            // tether seen so far.
            c.cueSpan = Math.max(c.cueSpan, cueEnd);
            float cueAge = now - c.cueSince + pt;
            if (cueAge >= 0.0F && cueAge < cueEnd) {
                ch.pulse = cueAge / travel;
                ch.pulseWidth = 0.14F;
                ch.charge += 0.25F;
                ch.flash = cueAge < travel - 0.5F
                        ? ChainLinks.span(cueAge, travel - 1.5F, travel - 0.5F)
                        : (1.0F - ChainLinks.span(cueAge, travel - 0.5F, cueEnd));
            }
        }
        ch.brightness = light(end);
        remember(SEEN.computeIfAbsent(seal.getId(), id -> new Seen()), Kind.SEAL, owner.getId(), end, ch);
    }

    /**
     * A whip entity's chain, styled by its chain mode: 1 a floor root, 2 a pendulum over a floor
     * anchor, 3 a reel, 4 a high sweep, anything else a lash from the scepter hand.
     */
    private static void whip(ArbiterWhipEntity whip, long now, float pt) {
        ArbiterEntity owner = whip.owner();
        // A root outlives its owner; every other chain goes with him.
        if (owner == null) return;
        // Non-root whips of a dead owner are left unmarked here on purpose, so they become
        // retracting ghosts. Roots keep drawing until their entity goes.
        if (!owner.isAlive() && whip.chainMode() != 1) return;
        Vec3 end = whip.renderPosition(pt);
        float age = whip.tickCount + pt;
        byte mode = whip.chainMode();
        // Only the pendulum and the high sweep pick a hand.
        boolean rightHand = true;

        Kind kind;
        ChainLinks.Chain ch;
        switch (mode) {
            case 1 -> {
                // A root climbs out of the floor, stands, and is pulled back down.
                kind = Kind.ROOT;
                ch = next();
                ch.seed = whip.getId();
                rootChain(ch, end);
                float breach = 2.0F;
                float rise = 4.0F;
                float settled = rise + 3.0F;
                // How long the root stands comes from the entity. Everything after the rise is
                // timed from sinkAt.
                float sinkAt = rise + whip.rootStandTicks();
                float ignite = ChainLinks.span(age, breach, rise);
                float cool = ChainLinks.span(age, settled, settled + 18.0F);
                float drain = ChainLinks.span(age, sinkAt, sinkAt + 2.0F);
                ch.charge = (0.3F + 0.7F * ignite) * (1.0F - 0.72F * cool) * (1.0F - 0.85F * drain);
                ch.chargeFront = Mth.lerp(ChainLinks.span(age, breach, breach + 6.0F), 0.51666665F, 1.2F);
                if (age < rise) {
                    ch.pulse = ChainLinks.span(age, 0.0F, rise);
                    ch.pulseWidth = 0.1F;
                } else {
                    float run = (age - rise) / 9.0F;
                    // After the rise, the pulse repeats up the root every 9 ticks.
                    ch.pulse = run - (float) Math.floor(run);
                    ch.pulseWidth = 0.09F;
                }
                ch.sag = 0.05F;
                ch.settle = ChainLinks.settle(age - rise);
                ch.flash = age < rise
                        ? ChainLinks.span(age, rise - 1.0F, rise)
                        : 1.0F - ChainLinks.span(age, rise, rise + 5.0F);
                // A jolt just before it sinks.
                float yank = ChainLinks.span(age, sinkAt - 1.0F, sinkAt)
                        * (1.0F - ChainLinks.span(age, sinkAt + 2.0F, sinkAt + 4.0F));
                float rising = age < rise ? 1.0F : 0.0F;
                ch.tremble = 0.02F + 0.05F * (1.0F - ChainLinks.span(age, settled, settled + 12.0F))
                        + 0.05F * rising + 0.07F * yank;
            }
            case 2, 4 -> {
                kind = mode == 4 ? Kind.SWEEP_HIGH : Kind.PENDULUM;
                // trail() must run for this mode every frame. It is what marks the trail as seen;
                // hoistHand only creates it, and an unmarked trail is dropped at the end of the
                // frame.
                float speed = trail(whip, end, now);
                rightHand = hoistHand(whip, owner, end, pt);
                Vec3 hand = ArbiterAnchors.hand(owner, pt, rightHand);
                // Lights up around the end of the scripted tell.
                float tell = whip.scriptTicks();
                // This ramps from one tick before the scripted tell ends to 5 ticks after it.
                float lit = ChainLinks.span(age, tell - 1.0F, tell + 5.0F);
                // Faster swings burn brighter.
                float drive = Mth.clamp((speed - 1.2F) / 1.8F, 0.0F, 1.0F);
                float grow = AnimEnvelopes.easeOutCubic(ChainLinks.span(age, 0, 7));
                if (mode == 4) {
                    // High sweep: one chain straight from the hand to the end.
                    ch = next().from(hand).to(end);
                    ch.thickness = 1.3F;
                    ch.head = 1;
                    ch.growth = grow;
                    ch.sag = Mth.lerp(lit, 0.22F, 0.07F);
                    ch.charge = 0.04F + lit * (0.45F + 0.55F * drive);
                    ch.tremble = lit * (0.035F + 0.05F * drive);
                } else {
                    // Pendulum: a chain drops from the hand to a floor anchor beside the boss, on
                    // the side of the end, and a second runs from there out to the end.
                    Vec3 court = owner.getPosition(pt);
                    Vec3 flat = new Vec3(end.x - court.x, 0.0, end.z - court.z);
                    flat = flat.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
                    // The anchor is at the end's height, 1.5 blocks out from the boss toward the
                    // end.
                    Vec3 anchor = new Vec3(court.x, end.y, court.z).add(flat.scale(1.5));
                    ChainLinks.Chain dip = next().from(hand).to(anchor);
                    dip.thickness = 1.3F;
                    dip.seed = whip.getId() * 31 + 7;
                    dip.sag = 0.28F;
                    dip.growth = grow;
                    dip.charge = 0.04F + lit * (0.35F + 0.3F * drive);
                    dip.tremble = 0.035F * lit;
                    dip.brightness = light(anchor);
                    ch = next().from(anchor).to(end);
                    ch.thickness = 1.3F;
                    ch.head = 1;
                    ch.growth = grow;
                    ch.sag = Mth.lerp(lit, 0.3F, 0.04F);
                    ch.charge = 0.04F + lit * (0.45F + 0.55F * drive);
                    ch.tremble = lit * (0.03F + 0.045F * drive);
                }
            }
            case 3 -> {
                kind = Kind.REEL;
                ch = next().from(ArbiterAnchors.scepterHand(owner, pt)).to(end);
                ch.thickness = 1.2F;
                ch.head = 2;
                // Grows out while the end flies, then pulls taut and pulses.
                float fly = whip.scriptTicks();
                if (age < fly) {
                    ch.growth = Math.max(0.15F, ChainLinks.span(age, 0, fly));
                    ch.charge = 0.6F;
                    ch.sag = 0.06F;
                    ch.tremble = 0.02F;
                } else {
                    ch.charge = 1.0F;
                    ch.sag = 0.05F;
                    ch.tremble = 0.03F;
                    ch.flash = age < fly + 1.0F
                            ? ChainLinks.span(age, fly, fly + 1.0F)
                            : 1.0F - ChainLinks.span(age, fly + 1.0F, fly + 6);
                    float reel = (age - fly) / 7.0F;
                    ch.pulse = reel - (float) Math.floor(reel);
                    ch.pulseWidth = 0.12F;
                }
            }
            default -> {
                // The lash: grows out from the scepter hand, then goes slack and dims.
                kind = Kind.WHIP;
                ch = next().from(ArbiterAnchors.scepterHand(owner, pt)).to(end);
                ch.thickness = 1.3F;
                ch.head = 1;
                float travel = 6.0F;
                ch.growth = AnimEnvelopes.easeOutCubic(ChainLinks.span(age, 0, 3));
                if (age < travel) {
                    ch.charge = 0.45F + 0.3F * age / travel;
                    ch.sag = 0.12F;
                    ch.tremble = 0.02F;
                } else {
                    ch.charge = 1.0F - 0.65F * ChainLinks.span(age, travel, travel + 14.0F);
                    ch.sag = Mth.lerp(ChainLinks.span(age, travel, travel + 4), 0.12F, 0.3F);
                    ch.settle = ChainLinks.settle(age - travel);
                    ch.tremble = 0.045F * (1.0F - ChainLinks.span(age, travel, travel + 8));
                }
            }
        }
        // This overwrites every mode's seed with the whip id. The root has already used that same
        // seed for its lean. The pendulum's dip chain keeps the seed set on it.
        ch.seed = whip.getId();
        ch.brightness = light(end);
        Seen seen = SEEN.computeIfAbsent(whip.getId(), id -> new Seen());
        // This must be set before remember(), because a ghost of this chain reads it to pick its
        // hand.
        seen.rightHand = rightHand;
        remember(seen, kind, owner.getId(), end, ch);
    }

    /**
     * Picks, once per whip, which hand its chain hangs from: the side (or front/back, whichever is
     * larger) the end first appears on relative to the boss's view, flipped against another chain
     * of the same boss that already has a hand.
     */
    private static boolean hoistHand(ArbiterWhipEntity whip, ArbiterEntity owner, Vec3 end, float pt) {
        Trail t = TRAILS.computeIfAbsent(whip.getId(), id -> new Trail());
        // The hand is fixed on first sight, so the chain never jumps hands mid-swing.
        if (t.handChosen) return t.rightHand;
        t.handChosen = true;
        t.ownerId = owner.getId();
        Vec3 look = owner.getViewVector(pt);
        Vec3 out = end.subtract(owner.getPosition(pt));
        // right = (-look.z, look.x) on the ground, the same right vector used for the demo. Only
        // the horizontal parts count.
        double side = -look.z * out.x + look.x * out.z; // out · right
        double ahead = look.x * out.x + look.z * out.z; // out · fwd
        // The larger of the sideways and forward components decides; a tie goes to the side. A
        // value of zero or more means the right hand.
        t.rightHand = (Math.abs(side) >= Math.abs(ahead) ? side : ahead) >= 0.0;
        // Two chains of one boss use opposite hands.
        for (Trail other : TRAILS.values()) {
            if (other != t && other.handChosen && other.ownerId == t.ownerId) {
                t.rightHand = !other.rightHand;
                break;
            }
        }
        return t.rightHand;
    }

    private static final int TRAIL_LEN = 10;

    private static float trail(ArbiterWhipEntity whip, Vec3 end, long now) {
        Trail t = TRAILS.computeIfAbsent(whip.getId(), id -> new Trail());
        t.seenThisFrame = true;
        t.sample(end.x, end.y, end.z, now);
        return t.speed();
    }

    /** Half-height of the trail ribbon. */
    private static final float TRAIL_HALF_HEIGHT = 0.26F;

    /**
     * Draws the ghosts of vanished chains: a seal's shatters, everything else retracts toward its
     * anchor. Pendulums and high sweeps retract more slowly.
     */
    private static void ghosts(Minecraft mc, long now, float pt) {
        var it = GHOSTS.iterator();
        while (it.hasNext()) {
            Ghost g = it.next();
            float age = now - g.born + pt;
            Seen s = g.seen;
            // Lifetimes in ticks: a shatter takes 16, pendulums and high sweeps retract over 10,
            // and everything else over 5.
            float life = g.shatter ? 16.0F
                    : (s.kind == Kind.PENDULUM || s.kind == Kind.SWEEP_HIGH) ? 10.0F : 5.0F;
            if (age >= life) {
                it.remove();
                continue;
            }
            Vec3 end = new Vec3(s.ex, s.ey, s.ez);
            // Follow the boss while he is alive; otherwise keep the last anchor.
            if (mc.level.getEntity(s.ownerId) instanceof ArbiterEntity b && b.isAlive()) {
                Vec3 y = anchor(s, b, pt, end);
                g.yx = y.x; g.yy = y.y; g.yz = y.z;
            }
            // A pendulum keeps its last recorded start: its floor anchor, not the hand.
            Vec3 start = s.kind == Kind.PENDULUM ? new Vec3(s.sx, s.sy, s.sz) : new Vec3(g.yx, g.yy, g.yz);
            ChainLinks.Chain ch = next().from(start).to(end);
            ch.thickness = s.thickness;
            ch.seed = s.seed;
            ch.sag = s.sag;
            ch.brightness = light(end);
            if (g.shatter) {
                // shatter goes from 0 to 1 over the ghost's life. A 0.6 flare is added on top and
                // fades over the first 3 ticks.
                ch.shatter = age / life;
                ch.charge = s.charge * (1.0F - ch.shatter)
                        + 0.6F * (1.0F - ChainLinks.span(age, 0, 3));
                ch.head = s.head;
            } else {
                float t = age / life;
                // growth goes from 1 to 0 as the chain retracts.
                ch.growth = 1.0F - AnimEnvelopes.easeOutCubic(t);
                ch.charge = s.charge * 0.6F * (1.0F - t);
            }
        }
    }

    /** One sample chain per style, in a row across the demo's forward direction. */
    private static void demo(long now, float pt) {
        Demo d = demo;
        float age = now - d.born + pt;
        Vec3 o = d.origin;
        Vec3 f = d.fwd;
        Vec3 r = d.right;
        float lightHere = light(o);
        for (int i = 0; i < 8; i++) {
            // The eight samples sit 1.6 blocks apart and are centred, from -5.6 at i = 0 to +5.6
            // at i = 7. The bottoms spread 1.25 times wider.
            double side = (i - 3.5) * 1.6;
            Vec3 top = o.add(f.scale(4.0)).add(r.scale(side)).add(0.0, 3.2, 0.0);
            Vec3 bottom = o.add(f.scale(7.0)).add(r.scale(side * 1.25)).add(0.0, 0.6, 0.0);
            ChainLinks.Chain ch = next().from(top).to(bottom);
            ch.seed = 1000 + i;
            ch.brightness = lightHere;
            switch (i) {
                case 0 -> {
                    // slack seal tether
                    ch.sag = (float) top.distanceTo(bottom) * SAG_PER_BLOCK;
                    ch.sway = 0.12F;
                    ch.charge = 0.22F;
                }
                case 1 -> {
                    ch.thickness = 1.3F;
                    ch.head = 1;
                    ch.sag = 0.04F;
                    ch.tremble = 0.03F;
                    ch.charge = 0.4F;
                }
                case 2 -> {
                    ch.thickness = 1.3F;
                    ch.head = 1;
                    ch.sag = 0.1F;
                    ch.charge = 1.0F;
                    ch.tremble = 0.02F;
                }
                case 3 -> {
                    // repeating cue pulse
                    ch.sag = 0.25F;
                    ch.charge = 0.35F;
                    float run = age / 14.0F;
                    ch.pulse = run - (float) Math.floor(run);
                    ch.pulseWidth = 0.12F;
                    ch.flash = ch.pulse > 0.85F
                            ? (ch.pulse - 0.85F) / 0.15F
                            : Math.max(0.0F, 1.0F - ch.pulse / 0.25F);
                }
                case 4 -> {
                    // grow, settle and shatter on a loop
                    float cycle = age % 60.0F;
                    ch.sag = 0.4F;
                    ch.charge = 0.5F;
                    ch.growth = AnimEnvelopes.easeOutCubic(ChainLinks.span(cycle, 0.0F, 12.0F));
                    ch.settle = ChainLinks.settle(cycle - 12.0F);
                    ch.shatter = ChainLinks.span(cycle, 40.0F, 50.0F);
                    if (cycle >= 50.0F) {
                        ch.growth = 0.0F;
                    }
                }
                case 5 -> {
                    // reel
                    ch.thickness = 1.2F;
                    ch.head = 2;
                    ch.sag = 0.05F;
                    ch.charge = 1.0F;
                    ch.tremble = 0.03F;
                    float run = age / 7.0F;
                    ch.pulse = run - (float) Math.floor(run);
                }
                case 6 -> {
                    // a root rising, standing and sinking on a loop
                    float cycle = age % 56.0F;
                    float rise = 4.0F;
                    float breach = 2.0F;
                    float settled = rise + 3.0F;
                    float sinkAt = rise + 24.0F;
                    float sinkEnd = sinkAt + 6.0F;
                    double height;
                    if (cycle < rise) {
                        height = Mth.lerp(AnimEnvelopes.easeOutCubic(cycle / rise), -2.2, 3.35);
                    } else if (cycle < settled) {
                        height = Mth.lerp(AnimEnvelopes.easeOutCubic((cycle - rise) / (settled - rise)), 3.35, 2.9);
                    } else if (cycle < sinkAt) {
                        height = 2.9;
                    } else if (cycle < sinkEnd) {
                        float k = (cycle - sinkAt) / (sinkEnd - sinkAt);
                        height = Mth.lerp(k * k, 2.9, -2.2);
                    } else {
                        ch.growth = 0.0F;
                        height = -2.2;
                    }
                    Vec3 tip = o.add(f.scale(6.0)).add(r.scale(side)).add(0.0, height, 0.0);
                    rootChain(ch, tip);
                    float ignite = ChainLinks.span(cycle, breach, rise);
                    float cool = ChainLinks.span(cycle, settled, settled + 18.0F);
                    float drain = ChainLinks.span(cycle, sinkAt, sinkAt + 2.0F);
                    ch.charge = (0.3F + 0.7F * ignite) * (1.0F - 0.72F * cool) * (1.0F - 0.85F * drain);
                    ch.chargeFront = Mth.lerp(ChainLinks.span(cycle, breach, breach + 6.0F), 0.51666665F, 1.2F);
                    if (cycle < rise) {
                        ch.pulse = ChainLinks.span(cycle, 0.0F, rise);
                        ch.pulseWidth = 0.1F;
                    } else {
                        float run = (cycle - rise) / 9.0F;
                        ch.pulse = run - (float) Math.floor(run);
                        ch.pulseWidth = 0.09F;
                    }
                    ch.sag = 0.05F;
                    ch.settle = ChainLinks.settle(cycle - rise);
                    ch.flash = cycle < rise
                            ? ChainLinks.span(cycle, rise - 1.0F, rise)
                            : 1.0F - ChainLinks.span(cycle, rise, rise + 5.0F);
                    float yank = ChainLinks.span(cycle, sinkAt - 1.0F, sinkAt)
                            * (1.0F - ChainLinks.span(cycle, sinkAt + 2.0F, sinkAt + 4.0F));
                    ch.tremble = 0.02F + 0.05F * (1.0F - ChainLinks.span(cycle, settled, settled + 12.0F))
                            + 0.05F * (cycle < rise ? 1.0F : 0.0F) + 0.07F * yank;
                }
                default -> {
                    // a level, taut, pulsing line
                    Vec3 near = o.add(f.scale(3.5)).add(r.scale(side)).add(0.0, 1.5, 0.0);
                    Vec3 far = o.add(f.scale(8.5)).add(r.scale(side)).add(0.0, 1.5, 0.0);
                    ch.from(near).to(far);
                    ch.thickness = 1.3F;
                    ch.head = 1;
                    ch.sag = 0.06F;
                    ch.charge = 1.0F;
                    ch.tremble = 0.02F;
                    float run = age / 12.0F;
                    ch.pulse = run - (float) Math.floor(run);
                    ch.pulseWidth = 0.1F;
                }
            }
        }
    }

    /** The whip trails: a painted body, then a glow over it. */
    private static void trails(PoseStack ps, MultiBufferSource.BufferSource buffers, Vec3 cam) {
        if (TRAILS.isEmpty()) return;
        ps.pushPose();
        // Trail samples are world positions, so the pose is shifted by the camera here.
        ps.translate(-cam.x, -cam.y, -cam.z);
        PoseStack.Pose pose = ps.last();
        VertexConsumer body = FxLayers.begin(buffers, FxLayer.PAINT);
        // The painted body goes first, with the glow layered over it.
        for (Trail t : TRAILS.values()) t.ribbon(pose, body, TRAIL_HALF_HEIGHT, 70, 0x5E2B86);
        FxLayers.end(buffers, FxLayer.PAINT);
        VertexConsumer glow = FxLayers.begin(buffers, FxLayer.LIGHT);
        for (Trail t : TRAILS.values()) t.ribbon(pose, glow, TRAIL_HALF_HEIGHT, 130, 0xB026FF);
        FxLayers.end(buffers, FxLayer.LIGHT);
        ps.popPose();
    }

    /** A cleared chain from the pool, added to this frame. */
    private static ChainLinks.Chain next() {
        int i = FRAME.size();
        if (i == POOL.size()) POOL.add(new ChainLinks.Chain());
        ChainLinks.Chain c = POOL.get(i).reset();
        FRAME.add(c);
        return c;
    }

    /** Records what is needed to ghost this chain if its source disappears. */
    private static void remember(Seen s, Kind kind, int ownerId, Vec3 end, ChainLinks.Chain ch) {
        s.kind = kind;
        s.ownerId = ownerId;
        // This copies the start of the chain as set by from(), so it must come after from() and
        // after all styling. For the pendulum this is the floor anchor, not the hand.
        s.sx = ch.ax;
        s.sy = ch.ay;
        s.sz = ch.az;
        s.ex = end.x;
        s.ey = end.y;
        s.ez = end.z;
        s.thickness = ch.thickness;
        s.head = ch.head;
        s.seed = ch.seed;
        s.sag = ch.sag;
        s.charge = ch.charge;
        s.seenThisFrame = true;
    }

    /** Where a ghost's chain starts on its owner now: the yoke for seals, the hand otherwise. */
    private static Vec3 anchor(Seen s, ArbiterEntity boss, float pt, Vec3 end) {
        return switch (s.kind) {
            case SEAL -> yoke(boss, pt, end);
            default -> ArbiterAnchors.hand(boss, pt, s.rightHand);
        };
    }

    /** The yoke point pushed out horizontally toward {@code end}, so the chain leaves the body. */
    private static Vec3 yoke(ArbiterEntity boss, float pt, Vec3 end) {
        Vec3 centre = yokeAt(boss, pt);
        Vec3 toEnd = end.subtract(centre);
        Vec3 flat = new Vec3(toEnd.x, 0.0, toEnd.z);
        // For an end straight above or below the yoke no outward direction exists, so the centre
        // is used.
        Vec3 out = flat.lengthSqr() < 1.0e-6 ? Vec3.ZERO : flat.normalize().scale(0.55);
        return centre.add(out);
    }

    private static Vec3 yokeAt(ArbiterEntity boss, float pt) {
        return ArbiterAnchors.yoke(boss, pt);
    }

    /** Light level at {@code at}, from 0 to 1. */
    private static float light(Vec3 at) {
        Minecraft mc = Minecraft.getInstance();
        // This is only reached from within draw(), after the level has been checked. The raw value
        // runs from 0 to 15.
        return mc.level.getMaxLocalRawBrightness(BlockPos.containing(at)) / 15.0F;
    }

}
