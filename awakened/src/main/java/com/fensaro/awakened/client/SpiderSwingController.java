package com.fensaro.awakened.client;

import com.fensaro.awakened.content.spider.WebStrikeAbility;
import com.fensaro.awakened.content.spider.WebWingsAbility;
import com.fensaro.awakened.content.spider.WebZipAbility;
import com.fensaro.awakened.core.RealisticMovement;
import com.fensaro.awakened.core.net.AbilityFeedbackPayload;
import com.fensaro.awakened.core.net.SpiderStrikePayload;
import com.fensaro.awakened.core.net.SpiderSwingPayload;
import com.fensaro.awakened.core.net.SpiderZipPayload;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Client-side movement for the spider abilities: web swing (pendulum, release flight and hang),
 * web zip (pull to a surface or yank an entity), web strike (dash at a target) and web wings
 * (glide). Movement is simulated locally and the server is told about state changes.
 */
public final class SpiderSwingController {

    private static final double MAX_RANGE = 40.0;
    private static final double MIN_ROPE = 4.0;
    private static final double MAX_ROPE = 32.0;
    /** Lowest anchor height relative to the feet for an airborne swing. */
    private static final double MIN_ANCHOR_DY = -1.5;
    /** Minimum upward component of a sky-anchor direction when airborne. */
    private static final double SKY_MIN_UP = 0.45;
    /** Base distance of an open-air anchor. */
    private static final double SKY_BASE = 18.0;
    /** Extra open-air anchor distance per unit of horizontal speed. */
    private static final double SKY_PER_SPEED = 7.0;
    private static final double SKY_MAX = 34.0;
    /** Hang anchor height above the feet. */
    private static final double SKY_HANG_UP = 22.0;
    private static final double SUBSTEP_DIST = 0.1;
    private static final int MIN_SUBSTEPS = 6;
    private static final int MAX_SUBSTEPS = 40;
    private static final double GRAVITY = 0.07;
    private static final double PUMP = 0.018;
    private static final double DRAG_REAL = 0.9995;
    private static final double DRAG_SKY = 0.998;
    /** Each completed arc weakens the pump and adds drag, so long swings always wind down. */
    private static final double ARC_PUMP_FALLOFF = 0.55;
    private static final double ARC_DRAG_BITE = 0.0012;
    private static final double ARC_DRAG_FLOOR = 0.985;
    private static final int ARC_MAX_DECAY = 8;
    private static final double MAX_SPEED = 2.0;
    private static final double RELEASE_BASE = 1.15;
    private static final double RELEASE_CLEAN = 1.4;
    private static final double RELEASE_LIFT = 0.2;
    /** Release timing at or above this counts as a clean release (sound cue). */
    private static final double CLEAN_CUE = 0.75;
    /** Multiplier on the speed cap for the current swing; set when a swing starts, reset in {@link #clearLocal}. */
    private static double capBoost = 1.0;
    private static final double GROUND_START_CLEAR = 3.0;
    private static final double GROUND_START_SPEED = 0.6;
    /** Grounded start: ticks of pull toward the anchor before the pendulum takes over. */
    private static final int HAUL_TICKS = 11;
    private static final double HAUL_ACCEL = 0.12;
    private static final double HAUL_MAX_SPEED = 1.35;
    private static final double HAUL_MIN_BELOW = 0.55;
    private static final double HAUL_DONE_DIST = 6.0;
    /** Ticks at the start of the pull during which ground contact is ignored. */
    private static final int HAUL_GROUND_GRACE = 4;
    /** Grounded start: minimum upward component of an open-air anchor direction. */
    private static final double GROUND_SKY_UP = 0.75;
    /** Grounded start: open-air anchor distance. */
    private static final double GROUND_SKY_LEN = 16.0;
    /** Grounded start: lowest anchor height relative to the feet. */
    private static final double GROUND_MIN_ANCHOR_DY = 3.0;
    private static final double START_KICK = 0.4;
    private static final double START_KICK_BELOW = 0.32;
    private static final double DEAD_SPEED = 0.25;
    private static final int DEAD_DELAY = 10;
    private static final double FLIGHT_DRAG = 0.995;
    private static final double FLIGHT_MIN = 0.25;
    private static final int FLIGHT_MAX = 200;
    private static final double REEL_STEP = 0.45;
    private static final int REEL_EVERY = 2;
    private static final double ZIP_RANGE = 48.0;
    private static final double ZIP_CONE_DEG = 5.0;
    private static final double ZIP_MIN = 1.5;
    private static final double ZIP_MAX = 1.6;
    private static final double ZIP_SHOOT_SPEED = 14.0;
    private static final int ZIP_SHOOT_MIN = 1;
    private static final int ZIP_SHOOT_MAX = 3;
    private static final double ZIP_SHOOT_DRAG = 0.85;
    private static final double ZIP_SHOOT_SINK = 0.03;
    private static final double ZIP_YANK_IMPULSE = 0.7;
    private static final double ZIP_PULL_ACCEL = 0.18;
    private static final double ZIP_ARRIVE = 0.9;
    private static final double ZIP_RELEASE_DIST = 2.6;
    private static final double ZIP_RELEASE_UP = 0.28;
    private static final double ZIP_CLIMB = 0.5;
    private static final int ZIP_TIMEOUT = 40;
    private static final int ZIP_STALL = 7;
    private static final double AIR_ZIP_DIST = 14.0;
    private static final double YANK_CONE_DEG = 6.0;
    private static final double STRIKE_RANGE = 24.0;
    private static final double STRIKE_CONE_DEG = 7.0;
    private static final double STRIKE_PULL = 2.6;
    private static final double STRIKE_CONTACT = 1.4;
    private static final int STRIKE_TIMEOUT = 24;
    private static final double STRIKE_MAX_SPEED = 2.2;
    private static final double STRIKE_HOP_BACK = 0.55;

    private static boolean active, flight;
    private static Vec3 anchor = Vec3.ZERO;
    private static double ropeLen;
    /** True when the anchor is a point in open air rather than a block. */
    private static boolean sky;
    private static boolean left;
    private static boolean hanging;
    private static Vec3 vel = Vec3.ZERO;
    private static int stillTicks, groundTicks, flightTicks;
    private static int swayPhase;
    private static boolean lastLeft;
    /** >0 while the grounded-start pull toward the anchor is in progress. */
    private static int haulTicks;
    /** Completed arcs in the current swing; drives pump falloff and extra drag. */
    private static int arcCount;
    /** Was the pendulum descending last tick — rising zero-crossings count arcs. */
    private static boolean descending;
    private static int reelTick;

    private static boolean zipping;
    /** True while the zip's web is still flying out to the anchor. */
    private static boolean zipShooting;
    private static int zipShootTicks;
    /** Total ticks of the current zip's web shot — drives the web-streak length. */
    private static int zipShootTotal;
    private static Vec3 zipTarget = Vec3.ZERO;
    private static int zipTicks;
    private static double zipPrevDist;
    private static int zipStallTicks;
    /** Pull velocity, used for the arrival fling. */
    private static Vec3 zipVel = Vec3.ZERO;

    /** Ticks the yank tether is rendered after a yank. */
    private static final int YANK_RENDER_TICKS = 8;
    /** Id of the entity being yanked (for the tether render), -1 when none. */
    private static int yankRenderId = -1;
    private static int yankRenderTicks;

    private static final double GLIDE_GRAVITY = 0.08;
    private static final double GLIDE_STEER = 0.10;
    /** Ticks of forward boost from a firework during a glide. */
    private static final int FIREWORK_BOOST_TICKS = 20;

    private static boolean gliding;
    /** Remaining firework-boost ticks for the current glide (0 = none). */
    private static int glideBoostTicks;
    /** Wings armed: a mid-air jump press starts a glide. */
    private static boolean wingsEnabled;
    /** Jump key and ground state from the previous tick, for edge detection. */
    private static boolean jumpHeld, wasOnGround;

    public static boolean wingsEnabled() {
        return wingsEnabled;
    }

    /** Body pitch for the glide pose: upright plus the clamped view pitch. */
    public static double glidePitchRadians(float xRotDeg) {
        // Body pitch is 90° plus the view pitch clamped to ±70°: a view pitch of 30° gives 120°.
        double clamped = Math.max(-GLIDE_TILT_CLAMP, Math.min(GLIDE_TILT_CLAMP, xRotDeg));
        return GLIDE_BASE_PITCH + java.lang.Math.toRadians(clamped) * GLIDE_TILT_FACTOR;
    }

    private static final double GLIDE_BASE_PITCH = Math.toRadians(90.0);
    private static final double GLIDE_TILT_FACTOR = 1.0;
    private static final double GLIDE_TILT_CLAMP = 70.0;

    private static final double TUCK_START = 25.0;
    private static final double TUCK_FULL = 72.0;

    /** Speed-based tuck amount: ramps in above a speed and is capped below full. */
    private static final double SPEED_TUCK_START = 1.0;
    private static final double SPEED_TUCK_FULL = 1.9;
    private static final float SPEED_TUCK_MAX = 0.6F;

    /** Tuck amount [0,1]: the larger of the dive-angle term and the speed term. */
    public static float glideTuck(float xRotDeg, double speed) {
        // Dive tuck ramps linearly from 25° to 72° of pitch, so 48.5° gives 0.5. Speed tuck ramps
        // from 1.0 to 1.9 and tops out at 0.6, so 1.45 gives 0.3.
        float dive = xRotDeg <= TUCK_START ? 0F : (float) Math.min(1.0, (xRotDeg - TUCK_START) / (TUCK_FULL - TUCK_START));
        float fast = speed <= SPEED_TUCK_START ? 0F
                : (float) Math.min(1.0, (speed - SPEED_TUCK_START) / (SPEED_TUCK_FULL - SPEED_TUCK_START)) * SPEED_TUCK_MAX;
        return Math.max(dive, fast);
    }

    private static float glideLean, glideLeanPrev;
    private static float smoothVelYaw;
    private static boolean velYawInit;

    private static final double VEL_YAW_SMOOTH = 1.0;
    private static final double GLIDE_SLIP_FULL = 30.0;

    private static final double GLIDE_BODY_BANK_DEG = 0.0;

    private static final double GLIDE_CAM_BANK_DEG = 0.0;

    private static void updateGlideLean(Minecraft mc) {
        glideLeanPrev = 0F;
        glideLean = 0F;
        velYawInit = false;
        if (!gliding) {
            return;
        }
        float viewYaw = mc.player.getYRot();
        // Body and head yaw follow the view while gliding. The lean values are zeroed every tick.
        mc.player.yBodyRot = viewYaw;
        mc.player.yHeadRot = viewYaw;
    }

    public static float glideLean(float partialTick) {
        return glideLeanPrev + (glideLean - glideLeanPrev) * partialTick;
    }

    /** Bank angle for the third-person body, interpolated across ticks. */
    public static double glideBodyRollRadians(float partialTick) {
        return java.lang.Math.toRadians(glideLean(partialTick) * GLIDE_BODY_BANK_DEG);
    }

    /** First-person camera roll, interpolated across ticks. */
    public static float glideCameraRollDeg(float partialTick) {
        return glideLean(partialTick) * (float) GLIDE_CAM_BANK_DEG;
    }

    private SpiderSwingController() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(SpiderSwingController::onClientTick);
    }

    public static boolean active() {
        // True for any mode that drives movement, including release flight.
        return active || zipping || striking || gliding;
    }

    public static boolean gliding() {
        return gliding;
    }

    /** A firework used mid-glide grants a forward boost. */
    public static void fireworkBoost() {
        if (gliding) {
            glideBoostTicks = FIREWORK_BOOST_TICKS;
        }
    }

    public static boolean swinging() {
        return active && !flight;
    }

    public static boolean hanging() {
        return hanging;
    }

    public static boolean striking() {
        return striking;
    }

    public static boolean zipping() {
        return zipping;
    }

    /** Game time at which the last zip ended. */
    private static long zipPoseEndTick = -10000L;

    private static final int ZIP_POSE_SETTLE = 8;

    /** True while zipping, and for a few ticks after it ends if no other movement took over. */
    public static boolean zipPoseActive() {
        if (zipping) {
            return true;
        }
        if (active || striking || gliding) {
            return false;
        }
        ClientLevel level = Minecraft.getInstance().level;
        // The settle pose lasts 8 game ticks after a zip ends. The very negative start value keeps
        // it off before the first zip.
        return level != null && level.getGameTime() - zipPoseEndTick < ZIP_POSE_SETTLE;
    }

    private static void markZipPoseEnded() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            zipPoseEndTick = level.getGameTime();
        }
    }

    /** True while the zip's web is still flying out (before the pull begins). */
    public static boolean zipShooting() {
        return zipShooting;
    }

    public static boolean zipPulling() {
        return zipping && !zipShooting;
    }

    /**
     * 0→1 progress of the web streaking out from the hand to the anchor; 1 once attached
     * (or when no shot is in flight).
     */
    public static float zipAttachProgress() {
        // With a 3-tick shot the progress reads 0, 1/3 and 2/3 as the ticks count down from 3.
        if (zipShooting && zipShootTotal > 0) {
            return 1F - (float) zipShootTicks / zipShootTotal;
        }
        return 1F;
    }

    /** Id of the entity being yanked, or -1 once the render window has passed. */
    public static int yankRenderId() {
        return yankRenderTicks > 0 ? yankRenderId : -1;
    }

    /** Ticks since the current yank started. */
    public static int yankRenderAge() {
        return YANK_RENDER_TICKS - yankRenderTicks;
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            // With no player, all movement state is cleared so nothing carries into the next
            // world.
            clearLocal();
            reelTick = 0;
            glideLeanPrev = 0F;
            glideLean = 0F;
            return;
        }

        updateGlideLean(mc);

        if (yankRenderTicks > 0) {
            yankRenderTicks--;
        }

        String abilityId = activeSpiderAbilityId(mc);
        boolean spider = "spider".equals(ClientPowerState.get().livePowerId());
        boolean swingSlot = "web_swing".equals(abilityId);
        boolean zipSlot = "web_zip".equals(abilityId);
        boolean strikeSlot = "web_strike".equals(abilityId);
        boolean wingsSlot = "web_wings".equals(abilityId);

        // With wings armed, a fresh jump press while airborne (and not just off the ground) starts a glide.
        boolean jumpDown = mc.options.keyJump.isDown() && mc.screen == null;
        boolean onGround = mc.player.onGround();
        // A glide needs a fresh jump press while airborne on two consecutive ticks. The jump that
        // leaves the ground is still held, so it cannot start one; the key must be released and
        // pressed again. The check runs before jumpHeld and wasOnGround are updated.
        if (spider && wingsEnabled && jumpDown && !jumpHeld && !onGround && !wasOnGround
                && !mc.player.isInWater() && !gliding && (!active || flight) && !zipping && !striking
                && !hasElytra(mc.player)) {
            startGlide(mc);
        }
        // Updated every tick even when no glide starts, so the next tick sees a clean edge.
        jumpHeld = jumpDown;
        wasOnGround = onGround;

        // The wings are disarmed whenever the live power isn't spider or the wings are locked. A
        // glide in progress then stops below.
        if (!spider || !unlockedLocally("web_wings")) {
            wingsEnabled = false;
        }
        if (gliding && !wingsEnabled) {
            stopGlide(true);
        }
        // The swing lasts only while its key is held.
        if (active && !flight && !AbilityKeyInput.heldFor(slotOf("web_swing"))) {
            end(true);
        }
        // Whichever swing mode is active moves the player this tick.
        if (active()) {
            tickMovement(mc.player);
        }
        if (!swingSlot && !zipSlot && !strikeSlot && !wingsSlot) {
            return;
        }
        int slot = slotOf(abilityId);
        boolean press = AbilityKeyInput.pressedFor(slot);
        // A press on a locked ability is consumed here, so none of the branches below act on it.
        if (press && !unlockedLocally(abilityId)) {
            // Locked ability: swallow the press and play the deny feedback.
            press = false;
            ClientPowerState.onFeedback(new AbilityFeedbackPayload(1));
        }
        if (swingSlot) {
            if (press) {
                tryStart(mc);
            }
        } else if (zipSlot) {
            if (press && !zipping) {
                tryZip(mc);
            }
        } else if (strikeSlot) {
            if (press && !striking) {
                tryStrike(mc);
            }
        } else {
            if (press) {
                toggleWings(mc);
            }
        }

        // Hanging: any movement key leaves the hang; sneak lets rope out, jump reels it in.
        if (active && hanging && mc.screen == null) {
            if (mc.options.keyUp.isDown() || mc.options.keyDown.isDown()
                    || mc.options.keyLeft.isDown() || mc.options.keyRight.isDown()) {
                exitHang();
                reelTick = 0;
            } else {
                boolean reelDown = mc.options.keyShift.isDown();
                boolean reelUp = mc.options.keyJump.isDown();
                if (reelDown || reelUp) {
                    // Reeling steps 0.45 every second tick, about 0.225 blocks per tick. With both
                    // keys held, both steps apply on the same tick.
                    if (reelTick++ % REEL_EVERY == 0) {
                        if (reelDown) {
                            // Letting rope out is capped at 1.8 beyond the current distance to the
                            // anchor. Reeling in stops at MIN_ROPE.
                            ropeLen = Math.min(ropeLen + REEL_STEP,
                                    anchor.distanceTo(mc.player.position()) + 1.8);
                        }
                        if (reelUp) {
                            ropeLen = Math.max(MIN_ROPE, ropeLen - REEL_STEP);
                        }
                    }
                } else {
                    reelTick = 0;
                }
            }
        }
    }

    /** Id of the ability currently driven by the ability keys, or null. */
    private static String activeSpiderAbilityId(Minecraft mc) {
        Ability ability = AbilityKeyInput.driving();
        return ability != null ? ability.id() : null;
    }

    /** True when the local mastery level reaches the ability's unlock level. */
    private static boolean unlockedLocally(String id) {
        Power power = PowerRegistry.get(ClientPowerState.get().powerId());
        int slot = slotOf(id);
        if (power == null || slot < 0) {
            return false;
        }
        Ability ability = power.ability(slot);
        return ability != null && ClientPowerState.get().masteryLevel() >= ability.unlockLevel();
    }

    /** Slot index of the ability id in the local power, or -1. */
    private static int slotOf(String id) {
        Power power = PowerRegistry.get(ClientPowerState.get().powerId());
        if (power == null) {
            return -1;
        }
        for (int slot = 0; slot < power.abilityCount(); slot++) {
            if (id.equals(power.ability(slot).id())) {
                return slot;
            }
        }
        return -1;
    }

    static int swingSlot() {
        return slotOf("web_swing");
    }

    private static void tryStart(Minecraft mc) {
        if (active && !flight) {
            return;
        }
        if (gliding) {
            return;
        }
        if (mc.player == null || mc.level == null) {
            return;
        }
        Player player = mc.player;
        boolean wantHang = false;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();

        boolean grounded = isGroundStart(mc, player);
        Vec3 fallIn = player.getDeltaMovement();
        Vec3 incoming = SwingAssist.catchFall(fallIn, look);
        Vec3 solid = SwingAssist.bestAnchor(mc.level, player, incoming, MAX_RANGE, MAX_ROPE,
                grounded ? GROUND_MIN_ANCHOR_DY : MIN_ANCHOR_DY, grounded);
        Vec3 a;
        boolean isSky;
        if (solid != null) {
            a = solid;
            isSky = false;
        } else {
            if (RealisticMovement.clientEnabled()) {
                if (mc.level != null) {
                    mc.level.playLocalSound(player.getX(), player.getY(), player.getZ(),
                            SoundEvents.DISPENSER_FAIL, SoundSource.PLAYERS, 0.6F, 1.2F, false);
                }
                return; // realistic movement: no open-air anchors
            }
            // No block to attach to: anchor in open air.
            if (wantHang) {
                a = player.position().add(0.0, SKY_HANG_UP, 0.0);
            } else {
                // force a minimum upward component on the anchor direction
                double minUp = grounded ? GROUND_SKY_UP : SKY_MIN_UP;
                Vec3 dir;
                if (look.y < minUp) {
                    Vec3 flat = new Vec3(look.x, 0.0, look.z);
                    flat = flat.lengthSqr() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
                    // Builds a unit vector with exactly minUp as its vertical part: 0.45 leaves a
                    // horizontal length of √(1 − 0.2025) ≈ 0.893, and 0.75 leaves ≈ 0.661. Looking
                    // straight down has no heading, so +Z is used.
                    dir = flat.scale(Math.sqrt(1.0 - minUp * minUp)).add(0.0, minUp, 0.0);
                } else {
                    dir = look;
                }
                dir = dir.normalize();
                Vec3 dm = incoming;
                double hSpeedIn = Math.sqrt(dm.x * dm.x + dm.z * dm.z);
                // Airborne open-air rope length grows with horizontal speed: 18 at rest, 25 at 1.0
                // block/tick, and the 34 cap from about 2.29. A grounded start always uses 16.
                double skyLen = grounded ? GROUND_SKY_LEN : Math.min(SKY_BASE + hSpeedIn * SKY_PER_SPEED, SKY_MAX);
                a = player.position().add(dir.scale(skyLen));
            }
            isSky = true;
        }
        double len = a.distanceTo(player.position());
        // Anchors closer than MIN_ROPE to the feet start nothing. No state has been changed yet at
        // this point.
        if (len < MIN_ROPE) {
            return;
        }
        int slot = swingSlot();
        if (slot < 0) {
            return;
        }
        anchor = a;
        ropeLen = len;
        sky = isSky;
        // The arm alternates on every start. Zips and strikes flip lastLeft too, so all web shots
        // share one alternation.
        left = !lastLeft;
        lastLeft = left;
        hanging = wantHang;
        flight = false;
        flightTicks = 0;
        stillTicks = 0;
        groundTicks = 0;
        arcCount = 0;
        descending = false;
        double combo = SpiderTrickController.cashIn();
        // The cap multiplier is the larger of the cash-in value and SwingAssist.diveCap. The
        // starting velocity is scaled by the cash-in value only.
        capBoost = Math.max(combo, SwingAssist.diveCap(fallIn, 2.0));
        vel = SwingAssist.catchOnRope(fallIn, player.position(), anchor, look).scale(combo);
        // a near-still start gets a small forward kick so the pendulum has something to swing
        double hSpeed = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        // The kick applies when horizontal speed is below 0.32. It adds 0.4 along the horizontal
        // look and 0.1 downward.
        if (!wantHang && hSpeed < START_KICK_BELOW) {
            vel = vel.add(forwardKick(look));
        }
        // grounded start: pull toward the anchor before the pendulum phase
        haulTicks = (grounded && !wantHang) ? HAUL_TICKS : 0;
        active = true;
        SpiderClientState.set(true, wantHang, anchor.x, anchor.y, anchor.z, left);
        send(new SpiderSwingPayload(wantHang ? 5 : 0,
                slot, anchor.x, anchor.y, anchor.z, left));
    }

    private static void end(boolean released) {
        Minecraft mc = Minecraft.getInstance();
        // Only the rope phase can be ended here. Flight ends through clearLocal.
        if (!active || flight) {
            return;
        }
        boolean wasHanging = hanging;
        Player player = mc.player;
        boolean onGround = player != null && player.onGround();
        int slot = swingSlot();
        Vec3 launch = vel;
        double timing = 0.0;
        if (wasHanging) {
            Vec3 look = player != null ? player.getLookAngle() : new Vec3(0.0, 0.0, 1.0);
            launch = new Vec3(look.x * 0.2, -0.2, look.z * 0.2);
        } else if (released) {
            timing = SwingAssist.releaseTiming(vel);
            // The launch is scaled by 1.15 + 0.25 × timing and lifted by 0.2 × timing. A timing of
            // 1.0 gives ×1.4 and +0.2 up, and 0 gives ×1.15 with no lift.
            launch = launch.scale(RELEASE_BASE + 0.25 * timing).add(0.0, RELEASE_LIFT * timing, 0.0);
        }
        if (player != null) {
            player.setDeltaMovement(launch);
        }
        if (slot >= 0 && !flight) {
            // Code 3 is sent for a timed release that isn't from a hang, 4 for any other end.
            send(SpiderSwingPayload.of(released && !wasHanging ? 3 : 4, slot));
        }
        if (released && !wasHanging && mc.level != null && mc.player != null) {
            boolean clean = timing >= CLEAN_CUE;
            mc.level.playLocalSound(mc.player.getX(), mc.player.getY(), mc.player.getZ(),
                    SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS,
                    clean ? 0.8F : 0.6F, clean ? 1.7F : 1.3F, false);
        }
        // An airborne release with enough speed continues as free flight.
        boolean inWater = player != null && player.isInWater();
        // active stays true in flight, so tickMovement routes to tickFlight. end() ignores later
        // calls while in flight.
        if (released && !wasHanging && !onGround && !inWater && launch.length() >= FLIGHT_MIN) {
            flight = true;
            hanging = false;
            flightTicks = 0;
            haulTicks = 0;
            vel = launch;
            active = true;
            SpiderClientState.reset();
            SpiderTrickController.beginAirRun();
        } else {
            clearLocal();
        }
    }

    /** True when standing, or slow and within a few blocks above the ground. */
    private static boolean isGroundStart(Minecraft mc, Player player) {
        // A ground start needs speed of 0.6 or less, and either standing or a block within 3
        // blocks below the feet.
        if (player.getDeltaMovement().length() > GROUND_START_SPEED) {
            return false;
        }
        if (player.onGround()) {
            return true;
        }
        if (mc.level == null) {
            return false;
        }
        Vec3 from = player.position();
        Vec3 to = from.subtract(0.0, GROUND_START_CLEAR, 0.0);
        return mc.level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.BLOCK;
    }

    /** Small horizontal push along the look direction, slightly downward. */
    private static Vec3 forwardKick(Vec3 look) {
        Vec3 h = new Vec3(look.x, 0.0, look.z);
        h = h.lengthSqr() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : h.normalize();
        return h.scale(START_KICK).add(0.0, -0.1, 0.0);
    }

    /** Arms or disarms the wings; disarming ends a glide in progress. */
    private static void toggleWings(Minecraft mc) {
        wingsEnabled = !wingsEnabled;
        if (!wingsEnabled && gliding) {
            stopGlide(true);
        }
        if (mc.player != null) {
            net.minecraft.network.chat.Component msg;
            if (wingsEnabled && hasElytra(mc.player)) {
                // an equipped elytra takes precedence over the wings
                msg = net.minecraft.network.chat.Component.translatable("awakened.spider.wings_on_elytra")
                        .withStyle(net.minecraft.ChatFormatting.YELLOW);
            } else {
                msg = net.minecraft.network.chat.Component.translatable(
                        wingsEnabled ? "awakened.spider.wings_on" : "awakened.spider.wings_off")
                        .withStyle(wingsEnabled ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.GRAY);
            }
            mc.player.displayClientMessage(msg, true);
            mc.level.playLocalSound(mc.player.getX(), mc.player.getY(), mc.player.getZ(),
                    SoundEvents.FISHING_BOBBER_RETRIEVE, SoundSource.PLAYERS,
                    0.6F, wingsEnabled ? 1.4F : 0.9F, false);
        }
    }

    private static boolean hasElytra(Player player) {
        return player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST).is(net.minecraft.world.item.Items.ELYTRA);
    }

    /** Starts a glide keeping the current momentum. */
    private static void startGlide(Minecraft mc) {
        Player player = mc.player;
        if (player == null || mc.level == null) {
            return;
        }
        if (!ClientPowerState.get().infiniteStamina()
                && ClientPowerState.get().stamina() < WebWingsAbility.cost()) {
            return;
        }
        int slot = slotOf("web_wings");
        if (slot < 0) {
            return;
        }
        gliding = true;
        active = false;
        flight = false;
        flightTicks = 0;
        vel = player.getDeltaMovement();
        // A near-still start, under 0.1 horizontally, gets 0.25 along the look so the steering has
        // a heading to work with.
        if (vel.horizontalDistance() < 0.1) {
            Vec3 look = player.getLookAngle();
            vel = vel.add(look.x * 0.25, 0.0, look.z * 0.25);
        }
        send(SpiderSwingPayload.of(6, slot));
        mc.level.playLocalSound(player.getX(), player.getY(), player.getZ(),
                SoundEvents.FISHING_BOBBER_THROW, SoundSource.PLAYERS, 0.7F, 0.8F, false);
    }

    /** Ends the glide, handing its velocity back to the player, optionally telling the server. */
    private static void stopGlide(boolean notifyServer) {
        if (!gliding) {
            return;
        }
        gliding = false;
        net.minecraft.client.player.LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            player.setDeltaMovement(vel);
            player.hurtMarked = true;
        }
        if (notifyServer) {
            int slot = slotOf("web_wings");
            if (slot >= 0) {
                send(SpiderSwingPayload.of(7, slot));
            }
        }
    }

    /**
     * Glide physics modelled on elytra flight: gravity reduced by pitch, diving converts
     * height to speed, pulling up converts speed to height, and {@link #GLIDE_STEER} turns
     * the horizontal velocity toward the look direction.
     */
    private static void tickGlide(Player player) {
        if (player.onGround() || player.isInWater()) {
            stopGlide(true);
            return;
        }
        Vec3 look = player.getLookAngle();
        double pitch = player.getXRot() * (Math.PI / 180.0);
        double horizLook = Math.sqrt(look.x * look.x + look.z * look.z);
        double horizVel = vel.horizontalDistance();

        double cos = Math.cos(pitch);
        double cosSq = cos * cos;
        // Gravity scales with pitch: level flight falls 0.02 per tick, a straight dive 0.08.
        Vec3 m = vel.add(0.0, GLIDE_GRAVITY * (-1.0 + cosSq * 0.75), 0.0);
        if (m.y < 0.0 && horizLook > 0.0) { // diving: trade altitude for speed along heading
            // While falling, part of the fall speed, 10% scaled by cos² of the pitch, is moved
            // onto the horizontal heading and cancels the same amount of descent.
            double d = m.y * -0.1 * cosSq;
            m = m.add(look.x * d / horizLook, d, look.z * d / horizLook);
        }
        if (pitch < 0.0 && horizLook > 0.0) { // pulling up: trade speed for altitude
            // Negative pitch is looking up. Horizontal speed is removed along the heading, and 3.2
            // times that amount is added to the climb.
            double d = horizVel * -Math.sin(pitch) * 0.04;
            m = m.add(-look.x * d / horizLook, d * 3.2, -look.z * d / horizLook);
        }
        if (horizLook > 0.0) { // steer toward the look direction
            // Turns 10% of the horizontal velocity per tick toward the look heading, aiming at the
            // current horizontal speed.
            m = m.add((look.x / horizLook * horizVel - m.x) * GLIDE_STEER, 0.0,
                    (look.z / horizLook * horizVel - m.z) * GLIDE_STEER);
        }
        // Air drag: 1% horizontal and 2% vertical per tick.
        m = m.multiply(0.99, 0.98, 0.99);

        // firework boost: accelerate toward a target speed along the look direction
        if (glideBoostTicks > 0) {
            glideBoostTicks--;
            double target = 1.5;
            // Closes half the gap to 1.5 blocks/tick along the look each tick, plus a fixed 0.1
            // push. It lasts 20 ticks.
            m = m.add(look.x * 0.1 + (look.x * target - m.x) * 0.5,
                    look.y * 0.1 + (look.y * target - m.y) * 0.5,
                    look.z * 0.1 + (look.z * target - m.z) * 0.5);
        }

        vel = moveAndReconcile(player, m, m);
    }

    /**
     * Web zip on a single press: yank an entity near the aim when it is not behind the aimed
     * surface, otherwise pull toward the aimed surface, otherwise (unless realistic movement is on)
     * toward a point in open air ahead.
     */
    private static void tryZip(Minecraft mc) {
        if (zipping || mc.player == null || mc.level == null) {
            return;
        }
        if (!ClientPowerState.get().infiniteStamina()
                && ClientPowerState.get().stamina() < WebZipAbility.cost()) {
            return;
        }
        int slot = slotOf("web_zip");
        if (slot < 0) {
            return;
        }
        Player player = mc.player;
        Vec3 terrain = zipRaycast(mc, player);
        Entity yankTarget = yankPick(mc, player);
        // The yank wins over the surface only if the target's centre is no more than one block
        // beyond the aimed surface point.
        if (yankTarget != null && betterThanTerrain(player, yankTarget, terrain)) {
            send(SpiderZipPayload.yank(slot, yankTarget.getId()));
            yankRenderId = yankTarget.getId();
            yankRenderTicks = YANK_RENDER_TICKS;
            mc.level.playLocalSound(player.getX(), player.getY(), player.getZ(),
                    SoundEvents.FISHING_BOBBER_THROW, SoundSource.PLAYERS, 0.7F, 1.6F, false);
            return;
        }
        Vec3 hit = terrain;
        if (hit != null) {
            // Measured from the feet, although the hit point comes from eye-level rays.
            if (hit.distanceTo(player.position()) < ZIP_MIN) {
                return; // surface too close to zip to
            }
            startZip(mc, player, slot, hit, true);
            return;
        }
        if (RealisticMovement.clientEnabled()) {
            mc.level.playLocalSound(player.getX(), player.getY(), player.getZ(),
                    SoundEvents.DISPENSER_FAIL, SoundSource.PLAYERS, 0.6F, 1.2F, false);
            return; // realistic movement: no open-air anchors
        }
        startZip(mc, player, slot, airZipPoint(player), false);
    }

    /** Open-air zip point straight along the view. */
    private static Vec3 airZipPoint(Player player) {
        return player.getEyePosition().add(player.getLookAngle().scale(AIR_ZIP_DIST));
    }

    private static void startZip(Minecraft mc, Player player, int slot, Vec3 anchor, boolean grace) {
        stopGlide(true);
        // Only the swing state is cleared here; the glide was already stopped above.
        endSwingState();
        zipTarget = anchor;
        zipping = true;
        zipTicks = 0;
        zipStallTicks = 0;
        zipPrevDist = Double.MAX_VALUE;
        zipVel = Vec3.ZERO;
        // redirect current momentum toward the anchor, capped
        Vec3 incoming = player.getDeltaMovement();
        double incomingSpeed = incoming.length();
        Vec3 toAnchor = anchor.subtract(player.position());
        // Existing momentum is turned toward the anchor, keeping its speed up to 1.6.
        if (incomingSpeed > 1.0E-4 && toAnchor.lengthSqr() > 1.0E-4) {
            player.setDeltaMovement(toAnchor.normalize().scale(Math.min(incomingSpeed, ZIP_MAX)));
        }
        // the web takes 1–3 ticks to reach the anchor, depending on distance
        double reach = anchor.distanceTo(player.position());
        zipShooting = true;
        // Shot time is reach / 14 rounded and clamped to 1–3 ticks: 10 blocks gives 1 tick, 30
        // gives 2, and the full 48 gives 3.
        zipShootTotal = (int) Math.max(ZIP_SHOOT_MIN, Math.min(ZIP_SHOOT_MAX, Math.round(reach / ZIP_SHOOT_SPEED)));
        zipShootTicks = zipShootTotal;
        SpiderClientState.setZip(true, anchor.x, anchor.y, anchor.z, !lastLeft);
        lastLeft = !lastLeft;
        mc.level.playLocalSound(player.getX(), player.getY(), player.getZ(),
                SoundEvents.FISHING_BOBBER_THROW, SoundSource.PLAYERS, 0.7F, 1.5F, false);
        // Surface zips send false here, open-air zips true.
        send(SpiderZipPayload.self(slot, !grace));
    }

    /**
     * The entity a yank would grab: a living entity or dropped item hit by the view ray
     * (nearest hit), else the one closest to the view direction inside the yank cone.
     */
    private static Entity yankPick(Minecraft mc, Player player) {
        ClientLevel level = mc.level;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = eye.add(look.scale(ZIP_RANGE));
        AABB search = player.getBoundingBox().expandTowards(look.scale(ZIP_RANGE)).inflate(1.0);
        double coneCos = Math.cos(Math.toRadians(YANK_CONE_DEG));
        Entity rayBest = null;
        double rayBestDistSqr = ZIP_RANGE * ZIP_RANGE;
        Entity coneBest = null;
        // Starting at cos 6° (≈ 0.9945) means only entities within 6° of the view can win the cone
        // pick.
        double coneBestCos = coneCos;
        for (Entity e : level.getEntitiesOfClass(Entity.class, search,
                c -> c != player && c.isAlive()
                        && (c instanceof LivingEntity || c instanceof ItemEntity))) {
            // Boxes are inflated by 0.3 so thin or small targets are easier to hit. A direct ray
            // hit always beats the cone pick.
            Optional<Vec3> hit = e.getBoundingBox().inflate(0.3).clip(eye, end);
            if (hit.isPresent()) {
                double distSqr = eye.distanceToSqr(hit.get());
                if (distSqr < rayBestDistSqr) {
                    rayBestDistSqr = distSqr;
                    rayBest = e;
                }
            }
            Vec3 toCenter = e.getBoundingBox().getCenter().subtract(eye);
            double dist = toCenter.length();
            if (dist > ZIP_RANGE || dist < 1.0E-3) {
                continue;
            }
            double cos = toCenter.scale(1.0 / dist).dot(look);
            if (cos > coneBestCos) {
                coneBestCos = cos;
                coneBest = e;
            }
        }
        return rayBest != null ? rayBest : coneBest;
    }

    /** True when there is no aimed surface, or the target is no more than a block behind it. */
    private static boolean betterThanTerrain(Player player, Entity target, Vec3 terrain) {
        if (terrain == null) {
            return true;
        }
        double toTarget = target.getBoundingBox().getCenter().distanceTo(player.getEyePosition());
        double toTerrain = terrain.distanceTo(player.getEyePosition());
        return toTarget <= toTerrain + 1.0;
    }

    /**
     * Surface pick: the view ray plus four rays offset by a few degrees up, down, left and right;
     * the nearest block hit wins.
     */
    private static Vec3 zipRaycast(Minecraft mc, Player player) {
        ClientLevel level = mc.level;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 best = null;
        double bestDist = Double.MAX_VALUE;
        double s = Math.sin(Math.toRadians(ZIP_CONE_DEG));
        // aim basis perpendicular to the view for the offset rays
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        flat = flat.lengthSqr() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
        // The side axis comes from the flat heading and the up axis is perpendicular to both the
        // side axis and the view. The offset sin 5° ≈ 0.087 tilts each extra ray about 5°.
        Vec3 rightAxis = flat.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
        Vec3 upAxis = rightAxis.cross(look).normalize();
        Vec3[] dirs = {
                look,
                look.add(upAxis.scale(s)).normalize(),
                look.add(upAxis.scale(-s)).normalize(),
                look.add(rightAxis.scale(s)).normalize(),
                look.add(rightAxis.scale(-s)).normalize(),
        };
        for (Vec3 dir : dirs) {
            BlockHitResult res = level.clip(new ClipContext(eye, eye.add(dir.scale(ZIP_RANGE)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (res.getType() == HitResult.Type.BLOCK) {
                double d = res.getLocation().distanceTo(eye);
                if (d < bestDist) {
                    bestDist = d;
                    best = res.getLocation();
                }
            }
        }
        return best;
    }

    /** Clears all local movement state without notifying the server. */
    public static void forceStop() {
        clearLocal();
    }

    /** Clears the swing state only (not zip, strike or glide). */
    private static void endSwingState() {
        active = false;
        flight = false;
        hanging = false;
        flightTicks = 0;
        haulTicks = 0;
        vel = Vec3.ZERO;
        capBoost = 1.0;
    }

    private static void clearLocal() {
        // The settle window starts only when an active zip is cleared.
        if (zipping) {
            markZipPoseEnded();
        }
        active = false;
        flight = false;
        hanging = false;
        zipping = false;
        zipShooting = false;
        zipShootTicks = 0;
        zipTicks = 0;
        striking = false;
        strikeTicks = 0;
        strikeTarget = null;
        strikeImpactSpeed = 0.0;
        gliding = false;
        glideBoostTicks = 0;
        vel = Vec3.ZERO;
        stillTicks = 0;
        groundTicks = 0;
        flightTicks = 0;
        haulTicks = 0;
        arcCount = 0;
        descending = false;
        capBoost = 1.0;
        SpiderClientState.reset();
    }

    /** Leaves the hang and keeps swinging on the same rope, with a forward kick if nearly still. */
    private static void exitHang() {
        hanging = false;
        stillTicks = 0;
        Player player = Minecraft.getInstance().player;
        if (player != null && vel.length() < START_KICK_BELOW) {
            vel = vel.add(forwardKick(player.getLookAngle()));
        }
        SpiderClientState.set(true, false, anchor.x, anchor.y, anchor.z, left);
        int slot = swingSlot();
        if (slot >= 0) {
            send(SpiderSwingPayload.of(2, slot));
        }
    }

    /** Drives the local player's movement for whichever mode is active. */
    public static void tickMovement(Player player) {
        // Only one mode moves the player per tick, in the priority strike, zip, glide, swing.
        if (striking) {
            tickStrike(player);
        } else if (zipping) {
            tickZip(player);
        } else if (gliding) {
            tickGlide(player);
        } else if (active) {
            if (hanging) {
                tickHang(player);
            } else if (flight) {
                tickFlight(player);
            } else {
                tickSwing(player);
            }
        }
    }

    private static void tickZip(Player player) {
        if (zipShooting) {
            // web still flying out: the player drifts and sinks slightly
            Vec3 v = player.getDeltaMovement();
            // While the web is out, the player keeps 85% of each velocity axis per tick and sinks
            // 0.03.
            Vec3 hang = new Vec3(v.x * ZIP_SHOOT_DRAG, v.y * ZIP_SHOOT_DRAG - ZIP_SHOOT_SINK, v.z * ZIP_SHOOT_DRAG);
            zipVel = moveAndReconcile(player, hang, hang);
            if (--zipShootTicks <= 0) {
                // web attached: start the pull with an impulse toward the anchor
                zipShooting = false;
                Vec3 pull = zipTarget.subtract(player.position());
                // The pull starts at 0.7 toward the anchor. If the player is already at the
                // anchor, it starts from zero.
                zipVel = pull.lengthSqr() < 1.0E-4 ? Vec3.ZERO
                        : pull.normalize().scale(ZIP_YANK_IMPULSE);
                SpiderCamera.triggerZipDip();
                if (Minecraft.getInstance().level != null) {
                    Minecraft.getInstance().level.playLocalSound(player.getX(), player.getY(), player.getZ(),
                            SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 0.8F, 0.7F, false);
                }
                int slot = slotOf("web_zip");
                if (slot >= 0) {
                    send(SpiderZipPayload.pull(slot));
                }
            }
            return;
        }
        Vec3 remaining = zipTarget.subtract(player.position());
        double dist = remaining.length();
        // zipTicks counts pull ticks only, not the shot ticks. The short-circuit skips the
        // increment on the tick the player arrives.
        if (dist <= ZIP_RELEASE_DIST || ++zipTicks >= ZIP_TIMEOUT) {
            releaseZip(player, true);
            return;
        }
        // stop when the distance has not shrunk for several ticks
        if (zipTicks > 1 && dist > zipPrevDist - 0.08) {
            if (++zipStallTicks >= ZIP_STALL) {
                releaseZip(player, false);
                return;
            }
        } else {
            zipStallTicks = 0;
        }
        zipPrevDist = dist;
        Vec3 dir = dist > 1.0E-4 ? remaining.scale(1.0 / dist) : new Vec3(0.0, 1.0, 0.0);
        // Speed ramps from the 0.7 attach impulse by 0.18 per tick: 0.88, 1.06, 1.24, 1.42, then
        // it holds at 1.6. zipVel keeps the full value even when a collision cuts the move short.
        double speed = Math.min(ZIP_MAX,
                zipVel.length() + ZIP_PULL_ACCEL);
        zipVel = dir.scale(speed);
        Vec3 moved = moveAndReconcile(player, zipVel, zipVel);
        // blocked by a wall while the anchor is above: hop up
        if (player.horizontalCollision && dist > 1.9
                && zipTarget.y > player.getY() + 0.5) {
            player.setDeltaMovement(moved.x, 0.5, moved.z);
            player.move(net.minecraft.world.entity.MoverType.SELF, new Vec3(0.0, 0.5, 0.0));
            player.resetFallDistance();
        }
    }

    private static void releaseZip(Player player, boolean fling) {
        zipping = false;
        zipShooting = false;
        zipTicks = 0;
        markZipPoseEnded();
        if (player != null) {
            if (fling) {
                // arrival: keep the pull velocity plus a little lift
                player.setDeltaMovement(zipVel.x, Math.max(zipVel.y, 0.0) + ZIP_RELEASE_UP, zipVel.z);
                player.hurtMarked = true;
            } else {
                // stalled: drop without the pull momentum
                Vec3 v = player.getDeltaMovement();
                // A stalled release keeps no horizontal or upward momentum. Only an existing fall
                // is kept.
                player.setDeltaMovement(0.0, Math.min(v.y, 0.0), 0.0);
            }
        }
        int slot = slotOf("web_zip");
        if (slot >= 0) {
            send(SpiderZipPayload.stop(slot));
        }
        SpiderClientState.reset();
    }

    // Web strike: pick a target near the aim, dash at it, report the hit on contact.
    private static boolean striking;
    private static LivingEntity strikeTarget;
    /** Player speed when the strike started, capped; sent with the hit. */
    private static double strikeImpactSpeed;

    private static int strikeTicks;

    private static void tryStrike(Minecraft mc) {
        if (striking || mc.player == null || mc.level == null) {
            return;
        }
        if (!ClientPowerState.get().infiniteStamina()
                && ClientPowerState.get().stamina() < WebStrikeAbility.cost()) {
            return;
        }
        int slot = slotOf("web_strike");
        if (slot < 0) {
            return;
        }
        Player player = mc.player;
        LivingEntity target = strikePick(mc, player);
        if (target == null) {
            // nothing to strike: dry-fire cue
            mc.level.playLocalSound(player.getX(), player.getY(), player.getZ(),
                    SoundEvents.FENCE_GATE_OPEN, SoundSource.PLAYERS, 0.4F, 1.6F, false);
            return;
        }
        // The strike speed is read before endSwingState clears the swing velocity. It is capped at
        // 2.2 so the hit intensity stays within 0–1.
        strikeImpactSpeed = Math.min(player.getDeltaMovement().length(), STRIKE_MAX_SPEED);
        stopGlide(true);
        endSwingState();
        strikeTarget = target;
        striking = true;
        strikeTicks = 0;
        Vec3 c = target.getBoundingBox().getCenter();
        SpiderClientState.setZip(true, c.x, c.y, c.z, !lastLeft); // web to the target
        lastLeft = !lastLeft;
        send(SpiderStrikePayload.start(slot));
    }

    /**
     * The strike target: a living entity in line of sight, hit by the view ray (nearest hit),
     * else the one closest to the view direction inside the strike cone.
     */
    private static LivingEntity strikePick(Minecraft mc, Player player) {
        ClientLevel level = mc.level;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        double reach = STRIKE_RANGE;
        Vec3 end = eye.add(look.scale(reach));
        AABB search = player.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.0);
        double coneCos = Math.cos(Math.toRadians(STRIKE_CONE_DEG));
        LivingEntity rayBest = null;
        double rayBestDistSqr = reach * reach;
        LivingEntity coneBest = null;
        double coneBestCos = coneCos;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, search,
                c -> c != player && c.isAlive())) {
            if (!clearShot(level, eye, e, player)) {
                continue;
            }
            Optional<Vec3> hit = e.getBoundingBox().inflate(0.3).clip(eye, end);
            if (hit.isPresent()) {
                double distSqr = eye.distanceToSqr(hit.get());
                if (distSqr < rayBestDistSqr) {
                    rayBestDistSqr = distSqr;
                    rayBest = e;
                }
            }
            Vec3 toCenter = e.getBoundingBox().getCenter().subtract(eye);
            double dist = toCenter.length();
            if (dist > reach || dist < 1.0E-3) {
                continue;
            }
            double cos = toCenter.scale(1.0 / dist).dot(look);
            if (cos > coneBestCos) {
                coneBestCos = cos;
                coneBest = e;
            }
        }
        return rayBest != null ? rayBest : coneBest;
    }

    /** True when nothing solid sits between the eye and the target — no strikes through walls. */
    private static boolean clearShot(Level level, Vec3 eye, Entity target, Player player) {
        Vec3 to = target.getBoundingBox().getCenter();
        BlockHitResult hit = level.clip(new ClipContext(eye, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Squared distances are compared, so the 0.5 slack is in squared units. For a target 10
        // blocks away, a block hit at 9.975 blocks or more still counts as a clear line.
        return hit.getType() == HitResult.Type.MISS
                || eye.distanceToSqr(hit.getLocation()) >= eye.distanceToSqr(to) - 0.5;
    }

    private static void tickStrike(Player player) {
        // The strike ends without contact if the target dies or is removed, or after 24 ticks.
        if (strikeTarget == null || !strikeTarget.isAlive() || strikeTarget.isRemoved()
                || ++strikeTicks > STRIKE_TIMEOUT) {
            endStrike(player, false);
            return;
        }
        // track the target's current centre every tick
        Vec3 targetCenter = strikeTarget.getBoundingBox().getCenter();
        // Re-sent every tick with the same arm, so the web follows a moving target.
        SpiderClientState.setZip(true, targetCenter.x, targetCenter.y, targetCenter.z,
                SpiderClientState.leftArm());
        Vec3 remaining = targetCenter.subtract(player.position()
                .add(0.0, player.getBbHeight() * 0.5, 0.0));
        double dist = remaining.length();
        // Contact is measured from the player's mid-body, not the feet, to the target's centre.
        if (dist <= STRIKE_CONTACT) {
            connect(player);
            return;
        }
        Vec3 dir = dist > 1.0E-4 ? remaining.scale(1.0 / dist) : player.getLookAngle();
        Vec3 v = dir.scale(STRIKE_PULL);
        Vec3 moved = moveAndReconcile(player, v, v);
        // A pull that reaches the target makes contact at once: left for the next tick, the
        // player's own motion would carry him past it.
        if (targetCenter.distanceTo(player.position().add(0.0, player.getBbHeight() * 0.5, 0.0)) <= STRIKE_CONTACT) {
            connect(player);
            return;
        }
        // The hop only triggers when the wall stopped nearly all horizontal motion this tick,
        // under 0.05 combined on x and z.
        if (player.horizontalCollision && Math.abs(moved.x) + Math.abs(moved.z) < 0.05) {
            // stuck against a wall horizontally: hop up
            player.setDeltaMovement(moved.x, 0.5, moved.z);
            player.move(net.minecraft.world.entity.MoverType.SELF, new Vec3(0.0, 0.5, 0.0));
            player.resetFallDistance();
        }
    }

    /** Contact: report the hit, flip the camera and bounce the player back off the target. */
    private static void connect(Player player) {
        int slot = slotOf("web_strike");
        if (slot >= 0 && strikeTarget != null) {
            send(SpiderStrikePayload.hit(slot, strikeTarget.getId(), strikeImpactSpeed));
        }
        // Intensity is the start speed relative to the 2.2 cap: starting at 1.1 gives 0.5.
        float intensity = (float) Math.min(1.0, strikeImpactSpeed / STRIKE_MAX_SPEED);
        SpiderCamera.triggerStrikeFlip(intensity);
        if (strikeTarget != null) {
            Vec3 back = new Vec3(player.getX() - strikeTarget.getX(), 0.0,
                    player.getZ() - strikeTarget.getZ());
            // When standing on the target's horizontal position, the player bounces opposite the
            // look direction instead. Only x and z are used.
            back = back.lengthSqr() < 1.0E-4 ? player.getLookAngle().scale(-1.0) : back.normalize();
            player.setDeltaMovement(back.x * STRIKE_HOP_BACK, 0.32, back.z * STRIKE_HOP_BACK);
        }
        endStrike(player, true);
    }

    private static void endStrike(Player player, boolean connected) {
        striking = false;
        strikeTicks = 0;
        strikeTarget = null;
        strikeImpactSpeed = 0.0;
        // A missed or timed-out strike drops horizontal momentum and keeps only a fall. A
        // connected strike keeps the bounce set in connect.
        if (player != null && !connected) {
            Vec3 v = player.getDeltaMovement();
            player.setDeltaMovement(0.0, Math.min(v.y, 0.0), 0.0);
        }
        SpiderClientState.reset();
    }

    /** Free flight after a release: gravity and drag, no input. */
    private static void tickFlight(Player player) {
        if (player.isInWater()) {
            clearLocal();
            return;
        }
        // Gravity is applied before the 0.995 drag. The cap uses the swing's capBoost, so a
        // boosted swing keeps its higher limit in flight.
        Vec3 v = vel.add(0.0, -GRAVITY, 0.0).scale(FLIGHT_DRAG);
        double speed = v.length();
        double cap = MAX_SPEED * capBoost;
        if (speed > cap) {
            v = v.scale(cap / speed);
        }
        apply(player, v);
        // Flight ends on landing or after 200 ticks, whichever comes first.
        if (player.onGround() || ++flightTicks >= FLIGHT_MAX) {
            clearLocal();
        }
    }

    /**
     * Grounded start: accelerate toward the anchor while well below it, then hand over to the
     * pendulum.
     */
    private static void tickHaul(Player player) {
        Vec3 toAnchor = anchor.subtract(player.position());
        double dist = toAnchor.length();
        // The pull continues only while the anchor is more than 0.55 rope lengths above the feet.
        // For a 16-block rope that is 8.8 blocks.
        boolean wellBelow = anchor.y - player.getY() > ropeLen * HAUL_MIN_BELOW;
        // When the haul finishes or cannot continue, it hands over to the pendulum on the same
        // tick. Once haulTicks reaches 0 the pendulum also takes over on later ticks, even if the
        // player is still well below the anchor.
        if (!wellBelow || dist <= HAUL_DONE_DIST || dist < 1.0E-4) {
            haulTicks = 0;
            tickSwing(player);
            return;
        }
        haulTicks--;
        Vec3 pull = toAnchor.scale(1.0 / dist);
        Vec3 v = vel.add(0.0, -GRAVITY, 0.0).add(pull.scale(HAUL_ACCEL));
        double speed = v.length();
        if (speed > HAUL_MAX_SPEED) {
            v = v.scale(HAUL_MAX_SPEED / speed);
        }
        vel = moveAndReconcile(player, v, v);
        // The rope only shortens here, so the pendulum starts taut at the hauled-in distance and
        // is never longer than the start length.
        ropeLen = Math.min(ropeLen, anchor.distanceTo(player.position()));
        stillTicks = 0;
        // haulTicks has already been decremented, so starting from 11 with a grace of 4 this
        // covers the ticks where it reads 10, 9 and 8. After that, 3 consecutive grounded ticks
        // end the swing.
        if (haulTicks > HAUL_TICKS - HAUL_GROUND_GRACE) {
            groundTicks = 0; // just lifted off: ignore ground contact
        } else if (player.onGround() && ++groundTicks >= 3) {
            end(false);
        }
    }

    /** Sub-stepped pendulum: gravity, a pump along the look direction, and the rope constraint. */
    private static void tickSwing(Player player) {
        if (haulTicks > 0) {
            tickHaul(player);
            return;
        }
        ropeLen = SwingAssist.clearanceRope(Minecraft.getInstance().level, player, anchor, ropeLen, MIN_ROPE);
        Vec3 startPos = player.position();
        Vec3 pos = startPos;
        Vec3 v = vel;
        Vec3 look = player.getLookAngle();
        // Sub-step count follows speed so each step moves about SUBSTEP_DIST, clamped to 6–40: a
        // speed of 1.2 gives 12 steps, 0.3 gives 6, and a capped 2.0 gives 20. Gravity and pump
        // are divided by the same count, so their totals per tick do not depend on it.
        int subSteps = (int) Math.max(MIN_SUBSTEPS, Math.min(MAX_SUBSTEPS, Math.ceil(vel.length() / SUBSTEP_DIST)));
        double gPer = GRAVITY / subSteps;
        // the pump weakens with each completed arc
        int decayArcs = Math.min(arcCount, ARC_MAX_DECAY);
        // Pump per sub-step after the arc falloff: with 2 arcs done it is 0.018 × 0.55² ≈ 0.0054
        // per tick in total, and at the 8-arc limit about 0.00015 per tick.
        double pumpPer = PUMP * Math.pow(ARC_PUMP_FALLOFF, decayArcs) / subSteps;
        for (int i = 0; i < subSteps; i++) {
            v = v.add(0.0, -gPer, 0.0);
            Vec3 toAnchor = anchor.subtract(pos);
            double dist = toAnchor.length();
            Vec3 radialDir = dist > 1.0E-4 ? toAnchor.scale(1.0 / dist) : new Vec3(0.0, 1.0, 0.0);
            Vec3 tangent = look.subtract(radialDir.scale(look.dot(radialDir)));
            if (tangent.lengthSqr() > 1.0E-4) {
                v = v.add(tangent.normalize().scale(pumpPer));
            }
            // Each sub-step advances 1/subSteps of the tick velocity, so a full tick covers one
            // tick of motion.
            Vec3 predicted = pos.add(v.scale(1.0 / subSteps));
            Vec3 fromAnchor = predicted.subtract(anchor);
            double pd = fromAnchor.length();
            // The rope only acts when taut. Inside the sphere the position moves freely, so a
            // slack rope gives plain ballistic motion.
            if (pd > ropeLen && pd > 1.0E-4) {
                // taut rope: project back onto the sphere and remove the outward velocity
                pos = anchor.add(fromAnchor.scale(ropeLen / pd));
                Vec3 ropeDir = pos.subtract(anchor).scale(1.0 / ropeLen);
                double radialOut = v.dot(ropeDir);
                // Only the outward radial part is removed. Inward velocity is kept, so the player
                // can move back inside the sphere and the rope goes slack.
                if (radialOut > 0.0) {
                    v = v.subtract(ropeDir.scale(radialOut));
                }
            } else {
                pos = predicted;
            }
        }
        // Drag shrinks by 0.0012 per counted arc, up to 8 arcs: a block anchor goes from 0.9995 to
        // 0.9899 and an open-air anchor from 0.998 to 0.9884. Neither falls below ARC_DRAG_FLOOR.
        double drag = Math.max(ARC_DRAG_FLOOR,
                (sky ? DRAG_SKY : DRAG_REAL) - decayArcs * ARC_DRAG_BITE);
        v = v.scale(drag);
        double speed = v.length();
        double cap = MAX_SPEED * capBoost;
        // The cap is applied after drag. At capBoost 1 it is 2.0 blocks/tick.
        if (speed > cap) {
            v = v.scale(cap / speed);
            speed = cap;
        }
        Vec3 p = startPos;
        // Measured at the start position, before this tick's move. True when the anchor is more
        // than 0.6 rope lengths above the feet.
        boolean belowAnchorNow = anchor.y - p.y > ropeLen * 0.6;
        // The displacement is the path integrated over the sub-steps, while the stored velocity is
        // the dragged and capped end velocity. Any axis blocked by a collision is zeroed in the
        // stored velocity.
        vel = moveAndReconcile(player, pos.subtract(startPos), v);
        // Speed is read after reconciling, so motion blocked by a collision counts as stillness
        // for the end check.
        speed = vel.length();

        // a change from descending to rising completes an arc
        if (vel.y < -0.05) {
            descending = true;
        } else if (descending && vel.y > 0.05) {
            descending = false;
            arcCount++;
        }
        // hanging nearly still below the anchor: end the swing
        if (speed < DEAD_SPEED && belowAnchorNow && !player.onGround()) {
            if (++stillTicks >= DEAD_DELAY) {
                end(false);
                return;
            }
        } else {
            stillTicks = 0;
        }
        if (player.onGround()) {
            if (++groundTicks >= 3) {
                end(false);
            }
        } else {
            groundTicks = 0;
        }
    }

    private static void tickHang(Player player) {
        // ease toward the point below the anchor at rope length, with a slight sway
        Vec3 p = player.position();
        // Sway of ±0.04 blocks on x with a period of about 78.5 ticks (2π / 0.08).
        double sway = Math.sin((player.tickCount + swayPhase) * 0.08) * 0.04;
        Vec3 hangPoint = anchor.add(sway, -ropeLen, 0.0);
        // Closes 25% of the gap to the hang point each tick, never more than 0.4 blocks.
        Vec3 toward = hangPoint.subtract(p).scale(0.25);
        if (toward.length() > 0.4) {
            toward = toward.normalize().scale(0.4);
        }
        apply(player, toward);
    }

    private static void apply(Player player, Vec3 v) {
        vel = moveAndReconcile(player, v, v);
    }

    /**
     * Moves the player by {@code displacement}, then zeroes each axis of {@code modelVel} on which
     * the move was cut short by a collision. The result is written to the player's delta movement,
     * fall distance is reset, and the result is returned.
     */
    private static Vec3 moveAndReconcile(Player player, Vec3 displacement, Vec3 modelVel) {
        Vec3 before = player.position();
        player.move(net.minecraft.world.entity.MoverType.SELF, displacement);
        Vec3 moved = player.position().subtract(before);
        double vx = modelVel.x, vy = modelVel.y, vz = modelVel.z;
        // The 0.001 tolerance keeps float error from zeroing an axis that moved fully. An axis cut
        // short by a collision loses its velocity.
        if (Math.abs(moved.x) + 0.001 < Math.abs(displacement.x)) vx = 0.0;
        if (Math.abs(moved.y) + 0.001 < Math.abs(displacement.y)) vy = 0.0;
        if (Math.abs(moved.z) + 0.001 < Math.abs(displacement.z)) vz = 0.0;
        Vec3 reconciled = new Vec3(vx, vy, vz);
        player.setDeltaMovement(reconciled);
        player.resetFallDistance();
        return reconciled;
    }

    static void send(CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
    }
}
