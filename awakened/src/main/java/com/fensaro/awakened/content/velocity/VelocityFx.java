package com.fensaro.awakened.content.velocity;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** Every Velocity visual cue — server-spawned {@link VfxEntity}s plus their sound cues. */
public final class VelocityFx {

    /**
     * Durations below are in ticks. The public ones are readable outside this class, so their
     * values are not private to it.
     */
    private static final float DUST_SCALE = 1.2F;
    private static final int SONIC_CRACK_TICKS = 6;
    private static final int SONIC_BOOM_TICKS = 14;
    private static final int GEAR_BURST_TICKS = 6;
    private static final int ECHO_TICKS = 8;
    private static final double ECHO_LAG_BLOCKS = 1.4;
    private static final double ECHO_LAG_TICKS = 3.0;
    private static final int BOLT_TICKS = 7;
    private static final int BOLT_TRAVEL_TICKS = 2;
    private static final int BOLT_IMPACT_TICKS = 8;
    public static final int RING_TICKS = 8;
    public static final int BOUNDARY_FADE_TICKS = 6;
    private static final double SONIC_CRACK_SCALE = 1.0;
    private static final double SONIC_BOOM_SCALE = 1.0;
    private static final double SONIC_BOOM_LAG = 1.5;
    private static final double SONIC_BOOM_HEIGHT = 1.2;
    private static final float SONIC_BOOM_CRACK_VOLUME = 0.9F;
    private static final float SONIC_BOOM_CRACK_PITCH = 1.6F;
    private static final float SONIC_BOOM_THUMP_VOLUME = 0.4F;
    private static final float SONIC_BOOM_THUMP_PITCH = 0.6F;
    private static final double GEAR_BURST_BASE = 1.0;
    private static final double GEAR_BURST_PER_GEAR = 0.25;
    public static final int DIVE_TICKS = 5;
    public static final int EXIT_REVEAL_TICKS = 1;
    public static final double WORMHOLE_LIFT = 1.6;
    public static final int WORMHOLE_CLOSE_TICKS = 5;
    private static final double WORMHOLE_SCALE = 1.0;
    private static final float OPEN_BLOOM_VOLUME = 1.0F;
    private static final float OPEN_BLOOM_PITCH = 0.65F;
    private static final float OPEN_CRACKLE_VOLUME = 0.5F;
    private static final float OPEN_CRACKLE_PITCH = 1.8F;
    private static final float CLOSE_VOLUME = 0.8F;
    private static final float CLOSE_PITCH = 1.3F;
    private static final float CLOSE_SNAP_VOLUME = 0.4F;
    private static final float CLOSE_SNAP_PITCH = 1.6F;
    private static final float VANISH_WARP_VOLUME = 1.0F;
    private static final float VANISH_WARP_PITCH = 0.5F;
    private static final float VANISH_CRACKLE_VOLUME = 0.7F;
    private static final float VANISH_CRACKLE_PITCH = 1.4F;
    private static final float EMERGE_THUNDER_VOLUME = 0.9F;
    private static final float EMERGE_THUNDER_PITCH = 1.4F;
    private static final float EMERGE_CHORD_VOLUME = 0.8F;
    private static final float EMERGE_CHORD_PITCH = 0.9F;
    private static final float BOLT_INTENSITY_BASE = 0.75F;
    private static final float BOLT_INTENSITY_PER_GEAR = 0.05F;
    private static final float BOLT_POWER_INTENSITY = 0.25F;
    private static final float BOLT_POWER_STEPS = 2.0F;
    private static final float BOLT_FULL_POWER = 0.99F;
    private static final float THROW_VOLUME = 0.3F;
    private static final float THROW_PITCH = 2.0F;
    private static final float THROW_FULL_VOLUME = 0.5F;
    private static final float THROW_FULL_PITCH = 1.5F;

    private VelocityFx() {
    }

    /** The dust particle for a Velocity effect — the palette's body tone at a fixed scale. */
    public static DustParticleOptions dust(VelocityPalette palette) {
        return Fx.dust(palette.body(), DUST_SCALE);
    }

    // ============================== sonic crack

    /**
     * A small crack effect oriented along {@code dir}, with a firework-blast sound.
     *
     * @param dir the run direction
     */
    public static void sonicCrack(ServerLevel level, VelocityPalette palette, Vec3 pos, Vec3 dir) {
        // Every effect normalises its direction through Vfx.safeDir first, so the orientation and
        // the secondary vector come from the same vector.
        Vec3 d = Vfx.safeDir(dir);
        Vfx.effect(VfxEntity.Kind.VELOCITY_SONIC_CRACK, pos)
                .scale(SONIC_CRACK_SCALE)
                .secondary(d)
                .orient(Vfx.yawAlong(d), Vfx.pitchAlong(d))
                .color(palette.body(), palette.hot())
                .lifetime(SONIC_CRACK_TICKS)
                .spawn(level);
        Fx.sound(level, pos, SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 0.9F, 1.7F);
    }

    // ============================== gear cue

    /**
     * A short burst at the player's feet on a gear change; counts as an upshift when {@code gear} is at
     * least the currently shown gear.
     *
     * @param gear the gear shifted to
     */
    public static void gearBurst(ServerLevel level, ServerPlayer player, int gear) {
        // An equal gear counts as an upshift. If the visual state already holds the new gear when
        // this runs, the comparison is always true and every shift reads as up.
        gearBurst(level, player, gear, gear >= VelocityVisualState.of(player).gear());
    }

    /**
     * A short burst at the player's feet, facing the player's yaw, growing and brightening with the gear.
     *
     * @param shiftUp true to fling the burst upward, false to fling it downward
     */
    public static void gearBurst(ServerLevel level, ServerPlayer player, int gear, boolean shiftUp) {
        // Gear is clamped to 0..5. Gear 0 gives scale 1.0, intensity 0.6 and pitch 0.8; gear 5
        // gives scale 2.25, intensity 1.0 and pitch 1.4; gear 7 is treated as 5.
        int g = Math.max(0, Math.min(5, gear));
        VelocityPalette palette = VelocityPalette.of(player);
        // Raised 0.1 above the feet position.
        Vfx.effect(VfxEntity.Kind.VELOCITY_GEAR_BURST, player.position().add(0.0, 0.1, 0.0))
                .scale(GEAR_BURST_BASE + GEAR_BURST_PER_GEAR * g)
                .secondary(new Vec3(0.0, shiftUp ? 1.0 : -1.0, 0.0))
                .intensity(0.60F + 0.40F * (g / 5.0F))
                .orient(facingYaw(player), 0.0F)
                .color(palette.body(), palette.hot())
                .lifetime(GEAR_BURST_TICKS)
                .spawn(level);
        Fx.sound(level, player.position(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS,
                0.7F, 0.8F + 0.12F * g);
    }

    // ============================== sonic boom

    /**
     * The sonic boom behind a running player: placed at chest height, a little behind the player along
     * the horizontal run direction.
     *
     * @param player the accelerating player
     */
    public static void sonicBoom(ServerLevel level, ServerPlayer player) {
        Vec3 run = player.getKnownMovement();
        // The vertical part of the movement is dropped, so jumping or falling does not tilt the
        // boom. A standing player yields a zero vector, which is handed to safeDir as is.
        Vec3 d = Vfx.safeDir(new Vec3(run.x, 0, run.z));
        // Example: running along +x puts the boom at feet + (-1.5, 1.2, 0).
        sonicBoom(level, VelocityPalette.of(player), player.position().add(0, SONIC_BOOM_HEIGHT, 0).subtract(d.scale(SONIC_BOOM_LAG)), d);
    }

    /**
     * The sonic boom at an explicit place and direction, with a thunder crack and a low explosion thump.
     *
     * @param pos the boom's anchor in world space
     * @param dir the direction the boom projects along
     */
    public static void sonicBoom(ServerLevel level, VelocityPalette palette, Vec3 pos, Vec3 dir) {
        Vec3 d = Vfx.safeDir(dir);
        Vfx.effect(VfxEntity.Kind.VELOCITY_SONIC_BOOM, pos)
                .scale(SONIC_BOOM_SCALE)
                .secondary(d)
                .orient(Vfx.yawAlong(d), Vfx.pitchAlong(d))
                .color(palette.body(), palette.hot())
                .lifetime(SONIC_BOOM_TICKS)
                .spawn(level);
        Fx.sound(level, pos, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS,
                SONIC_BOOM_CRACK_VOLUME, SONIC_BOOM_CRACK_PITCH);
        Fx.sound(level, pos, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS,
                SONIC_BOOM_THUMP_VOLUME, SONIC_BOOM_THUMP_PITCH);
    }

    /**
     * A speed afterimage trailing the player: set back against the horizontal run direction by at least
     * {@link #ECHO_LAG_BLOCKS}, further at higher speed.
     */
    public static void speedEcho(ServerPlayer player) {
        Vec3 run = player.getKnownMovement();
        Vec3 flat = new Vec3(run.x, 0.0, run.z);
        // Below 1e-4 the flat movement is not normalised and the echo sits at the feet. Otherwise
        // it goes back by max(1.4, speed × 3): at 0.3 blocks/tick it is 1.4 back, at 0.6 it is 1.8
        // back.
        Vec3 back = flat.length() > 1.0E-4
                ? flat.normalize().scale(-Math.max(ECHO_LAG_BLOCKS, flat.length() * ECHO_LAG_TICKS)) : Vec3.ZERO;
        // The echo gets the full movement, vertical part included; only the placement uses the
        // flattened direction.
        speedEcho(player, player.position().add(back), run, ECHO_TICKS);
    }

    /**
     * A speed afterimage spawned at {@code feet}, copying the player's body yaw, stride, gear and colour.
     */
    public static void speedEcho(ServerPlayer player, Vec3 feet, Vec3 velocity, int ticks) {
        ServerLevel level = player.level();
        // A SpeedEchoEntity is built here rather than a VfxEntity, because it copies the player's
        // pose, gear and colour.
        SpeedEchoEntity echo = new SpeedEchoEntity(AwakenedEntities.SPEED_ECHO.get(), level);
        echo.setPos(feet.x, feet.y, feet.z);
        echo.configure(player.getUUID(), player.yBodyRot, EchoCadence.stridePhase(player),
                EchoCadence.strideAmount(player), velocity, Momentum.chosenGear(PowerService.data(player)),
                VelocityVisualState.of(player).colorId(), ticks);
        level.addFreshEntity(echo);
    }

    // ============================== wormhole

    /** Which end of a tunnel a wormhole mouth is. */
    public enum WormholeRole {
        /**
         * Codes are floats because they travel inside the secondary vector.
         */
        PLAIN(0.0F),
        ENTRY(1.0F),
        EXIT(-1.0F);

        /** Code carried in {@link VfxEntity#secondary()} {@code .x}. */
        public final float code;

        WormholeRole(float code) {
            this.code = code;
        }

        /** The role read back from its code. */
        public static WormholeRole of(float code) {
            // Codes are read with ±0.5 thresholds, so anything strictly between -0.5 and 0.5 reads
            // as PLAIN.
            return code > 0.5F ? ENTRY : code < -0.5F ? EXIT : PLAIN;
        }
    }

    /** The look of a wormhole mouth — carried as a code in {@link VfxEntity#secondary()} {@code .z}. */
    public enum WormholeVariant {
        CLASSIC(0.0F),
        THROAT(1.0F);

        public final float code;

        WormholeVariant(float code) {
            this.code = code;
        }

        /** The variant read back from its code. */
        public static WormholeVariant of(float code) {
            // Any code of 0.5 or below, negatives included, reads as CLASSIC.
            return code > 0.5F ? THROAT : CLASSIC;
        }
    }

    /**
     * A wormhole mouth in the {@link WormholeVariant#THROAT} variant — see {@link #wormhole}.
     */
    public static VfxEntity wormhole(ServerLevel level, VelocityPalette palette, Vec3 feet, Vec3 throatAlong,
                                     WormholeRole role, int ticks) {
        return wormhole(level, palette, feet, throatAlong, role, WormholeVariant.THROAT, ticks);
    }

    /**
     * A tracked wormhole mouth centred {@link #WORMHOLE_LIFT} above {@code feet}, with its opening sounds.
     *
     * @param feet        the feet position the mouth is raised from
     * @param throatAlong the direction the throat faces (flattened to the horizontal)
     * @param role        which end of the tunnel the mouth is
     * @param variant     the mouth's look
     * @return the spawned mouth
     */
    public static VfxEntity wormhole(ServerLevel level, VelocityPalette palette, Vec3 feet, Vec3 throatAlong,
                                     WormholeRole role, WormholeVariant variant, int ticks) {
        // Same lift as wormholeCentre, so the sounds, the mouth and the tunnel sounds share one
        // centre. Change both together.
        Vec3 centre = feet.add(0.0, WORMHOLE_LIFT, 0.0);
        Fx.sound(level, centre, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, OPEN_BLOOM_VOLUME, OPEN_BLOOM_PITCH);
        Fx.sound(level, centre, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, OPEN_CRACKLE_VOLUME, OPEN_CRACKLE_PITCH);
        // Spawned tracked and returned, so the caller can later pass the entity to closeWormhole.
        return Vfx.effect(VfxEntity.Kind.VELOCITY_WORMHOLE, centre)
                .scale(WORMHOLE_SCALE)
                .secondary(new Vec3(role.code, 0.0, variant.code))
                .orient(Vfx.yawAlong(flat(throatAlong)), 0.0F)
                .color(palette.body(), palette.hot())
                .lifetime(ticks)
                .spawnTracked(level);
    }

    /** The centre a wormhole is drawn at — {@link #WORMHOLE_LIFT} above the feet. */
    public static Vec3 wormholeCentre(Vec3 feet) {
        return feet.add(0.0, WORMHOLE_LIFT, 0.0);
    }

    /**
     * Closes a live wormhole: plays the closing sounds, spawns a short closing copy of the mouth for
     * {@link #WORMHOLE_CLOSE_TICKS} and discards the original.
     */
    public static void closeWormhole(ServerLevel level, VfxEntity mouth) {
        // A null or already-dead mouth plays nothing and spawns nothing. After the discard below,
        // a second call on the same mouth does nothing.
        if (mouth == null || !mouth.isAlive()) return;
        Vec3 centre = mouth.position();
        Fx.sound(level, centre, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, CLOSE_VOLUME, CLOSE_PITCH);
        Fx.sound(level, centre, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, CLOSE_SNAP_VOLUME, CLOSE_SNAP_PITCH);
        // The closing copy keeps scale, intensity, orientation, colours and variant (z). It marks
        // itself closing with y = -1 and resets the role to PLAIN (x = 0).
        Vfx.effect(VfxEntity.Kind.VELOCITY_WORMHOLE, centre)
                .scale(mouth.scale())
                .secondary(new Vec3(0.0, -1.0, mouth.secondary().z))
                .intensity(mouth.intensity())
                .orient(mouth.yaw(), mouth.pitch())
                .color(mouth.color(), mouth.color2())
                .lifetime(WORMHOLE_CLOSE_TICKS)
                .spawn(level);
        // The discard comes last because the copy above reads its fields from the live mouth.
        mouth.discard();
    }

    // ============================== tunnel

    /** Distances behind the disc feet at which the vanish afterimages are placed. */
    private static final double[] VANISH_ECHO_BACK = {0.4, 1.0, 1.7};

    /** Distances behind the emerging feet at which the emerge afterimages are placed. */
    private static final double[] EMERGE_ECHO_BACK = {0.3, 0.6, 0.9};

    /** Multiplier on the travel direction used as the tunnel afterimages' velocity. */
    private static final double TUNNEL_ECHO_STRETCH = 5.0;

    /**
     * The tunnel's entry side: warp and crackle sounds at the wormhole centre above {@code discFeet}, and
     * afterimages trailing behind {@code discFeet} along the flattened {@code dir}.
     *
     * @param discFeet the feet position the entry mouth is raised from
     * @param dir      the travel direction
     */
    public static void tunnelVanish(ServerLevel level, ServerPlayer player, Vec3 discFeet, Vec3 dir) {
        Vec3 centre = wormholeCentre(discFeet);
        Fx.sound(level, centre, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, VANISH_WARP_VOLUME, VANISH_WARP_PITCH);
        Fx.sound(level, centre, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, VANISH_CRACKLE_VOLUME, VANISH_CRACKLE_PITCH);
        // The direction is flattened here because trailEchoes expects a horizontal unit direction.
        trailEchoes(player, discFeet, flat(dir), VANISH_ECHO_BACK);
    }

    /**
     * The tunnel's exit side: thunder and chord sounds at the wormhole centre above {@code discFeet}, and
     * afterimages trailing behind {@code feet} along the flattened {@code heading}.
     *
     * @param discFeet the feet position the exit mouth is raised from
     * @param feet     the player's emerging feet
     * @param heading  the emergence heading
     */
    public static void tunnelEmerge(ServerLevel level, ServerPlayer player, Vec3 discFeet, Vec3 feet,
                                    Vec3 heading) {
        Vec3 centre = wormholeCentre(discFeet);
        Fx.sound(level, centre, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, EMERGE_THUNDER_VOLUME, EMERGE_THUNDER_PITCH);
        Fx.sound(level, centre, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, EMERGE_CHORD_VOLUME, EMERGE_CHORD_PITCH);
        trailEchoes(player, feet, flat(heading), EMERGE_ECHO_BACK);
    }

    /** Spawns a trailing set of stretched afterimages at {@code from} along the unit {@code dir}. */
    private static void trailEchoes(ServerPlayer player, Vec3 from, Vec3 dir, double[] backs) {
        // All echoes share one velocity: a unit direction becomes a velocity of length 5.
        Vec3 stretch = dir.scale(TUNNEL_ECHO_STRETCH);
        for (double back : backs) {
            // Each echo sits `back` blocks behind `from` against `dir`, for example 0.4, 1.0 and
            // 1.7 blocks for the vanish set.
            VelocityFx.speedEcho(player, from.subtract(dir.scale(back)), stretch, ECHO_TICKS);
        }
    }

    /** A direction flattened to the horizontal plane. */
    private static Vec3 flat(Vec3 dir) {
        // A null direction is passed on to safeDir as null instead of being dereferenced.
        return Vfx.safeDir(dir == null ? null : new Vec3(dir.x, 0.0, dir.z));
    }

    // ============================== ball lightning

    /** Hand offsets from the eye used as the bolt's origin. */
    private static final double HAND_HALF_WIDTH = 0.31;
    private static final double HAND_DROP = 0.25;
    private static final double HAND_REACH = 0.7;

    /** The side passed to {@link AimUtil#shoulderHand}. */
    private static final double HAND_SIDE = 1.0;

    /** The hand position the bolt is thrown from, derived from the player's eye and aim. */
    public static Vec3 throwHand(ServerPlayer player) {
        return AimUtil.shoulderHand(player.getEyePosition(), player.getYRot(), player.getXRot(),
                HAND_SIDE, HAND_HALF_WIDTH, HAND_DROP, HAND_REACH);
    }

    /** A thrown bolt: the static bolt with its sound, followed by the impact at {@code to}. */
    public static void throwBolt(ServerLevel level, VelocityPalette palette, Vec3 from, Vec3 to, int gear, float power) {
        // The trunk spawns now; the impact spawns with a delay of boltTravelTicks so it appears
        // once the bolt has crossed.
        staticBolt(level, palette, from, to, gear, power);
        // The impact is delayed by the bolt's travel time.
        boltImpact(level, palette, to, to.subtract(from), gear, power);
    }

    /**
     * A bolt from {@code from} to {@code to}, sized by {@code gear} and {@code power}, with a crack sound
     * at the origin that is louder and lower at full power.
     *
     * @param from where the bolt starts
     * @param to   where the bolt lands
     */
    public static void staticBolt(ServerLevel level, VelocityPalette palette, Vec3 from, Vec3 to, int gear, float power) {
        boltTrunk(level, palette, from, to, gear, power);
        float c = clampPower(power);
        // The threshold is 0.99 rather than 1.0, so power that is a hair under full still gets the
        // louder, lower crack.
        boolean full = c >= BOLT_FULL_POWER;
        Fx.sound(level, from, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS,
                full ? THROW_FULL_VOLUME : THROW_VOLUME, full ? THROW_FULL_PITCH : THROW_PITCH);
    }

    /**
     * A chain leg — the same bolt as {@link #staticBolt} without its sound, followed by the impact at
     * {@code to}. The crack can be played separately with {@link #boltImpactCrack}.
     */
    public static void chainBolt(ServerLevel level, VelocityPalette palette, Vec3 from, Vec3 to, int gear, float power) {
        boltTrunk(level, palette, from, to, gear, power);
        // Same trunk and delayed impact as throwBolt, but silent; callers add the crack with
        // boltImpactCrack.
        boltImpact(level, palette, to, to.subtract(from), gear, power);
    }

    /** Volume and pitch of the impact crack. */
    private static final float CHAIN_CRACK_VOLUME = 0.6F;
    private static final float CHAIN_CRACK_PITCH = 1.5F;

    /** The impact crack sound at {@code pos}. */
    public static void boltImpactCrack(ServerLevel level, Vec3 pos) {
        Fx.sound(level, pos, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS,
                CHAIN_CRACK_VOLUME, CHAIN_CRACK_PITCH);
    }

    /** The bolt effect itself, spanning {@code from} to {@code to}. */
    private static void boltTrunk(ServerLevel level, VelocityPalette palette, Vec3 from, Vec3 to, int gear, float power) {
        int g = clampGear(gear);
        float c = clampPower(power);
        // The secondary vector carries the unnormalised span, so its length is the bolt's
        // distance. Orientation uses the unit direction.
        Vec3 span = to.subtract(from);
        Vec3 d = Vfx.safeDir(span);
        Vfx.effect(VfxEntity.Kind.VELOCITY_BOLT, from)
                .scale(boltSteps(g, c))
                .secondary(span)
                .intensity(boltIntensity(g, c))
                .orient(Vfx.yawAlong(d), Vfx.pitchAlong(d))
                .color(palette.body(), palette.hot())
                .lifetime(BOLT_TICKS)
                .spawn(level);
    }

    /** The impact burst at {@code pos}, delayed by {@link #boltTravelTicks()}. */
    public static void boltImpact(ServerLevel level, VelocityPalette palette, Vec3 pos, Vec3 dir, int gear, float power) {
        int g = clampGear(gear);
        float c = clampPower(power);
        Vec3 d = Vfx.safeDir(dir);
        Vfx.effect(VfxEntity.Kind.VELOCITY_BOLT_IMPACT, pos)
                .scale(boltSteps(g, c))
                .secondary(d)
                .intensity(boltIntensity(g, c))
                .orient(Vfx.yawAlong(d), Vfx.pitchAlong(d))
                .color(palette.body(), palette.hot())
                .lifetime(BOLT_IMPACT_TICKS)
                .delay(boltTravelTicks())
                .spawn(level);
    }

    /** The bolt's travel time in ticks. */
    public static int boltTravelTicks() {
        return BOLT_TRAVEL_TICKS;
    }

    private static int clampGear(int gear) {
        return Math.max(0, Math.min(5, gear));
    }

    private static float clampPower(float power) {
        return Math.max(0.0F, Math.min(1.0F, power));
    }

    /** The bolt's scale: the gear plus a power bonus. */
    private static double boltSteps(int gear, float power) {
        // Scale runs from 0 (gear 0, no power) to 7 (gear 5, full power). For example, gear 3 at
        // power 0.5 gives 4.0.
        return gear + BOLT_POWER_STEPS * power;
    }

    private static float boltIntensity(int gear, float power) {
        // Gear 0 at power 0 gives 0.75; gear 5 at full power gives (0.75 + 0.25) × 1.25 = 1.25.
        return (BOLT_INTENSITY_BASE + BOLT_INTENSITY_PER_GEAR * gear) * (1.0F + BOLT_POWER_INTENSITY * power);
    }

    // ============================== Time Ring

    /**
     * The Time Ring's radius envelope over normalised time {@code t} (clamped to 0..1) — a quadratic
     * ease-out from 0 to 1.
     */
    public static float ringFront(float t) {
        // Example: t = 0.5 gives u = 0.5 and a front of 0.75. Out-of-range t is clamped, so t < 0
        // gives 0 and t > 1 gives 1.
        float u = 1.0F - Math.max(0.0F, Math.min(1.0F, t));
        return 1.0F - u * u;
    }

    /**
     * An opening Time Ring at the player's feet.
     * @param radius the ring radius
     */
    public static void timelessOpen(ServerPlayer player, double radius) {
        timeRing(player.level(), VelocityPalette.of(player), player.position(), radius, true, 0);
    }

    /**
     * A closing Time Ring at the player's feet.
     * @param radius the ring radius
     */
    public static void timelessClose(ServerPlayer player, double radius) {
        timeRing(player.level(), VelocityPalette.of(player), player.position(), radius, false, 0);
    }

    /**
     * A tracked Time Ring, opening or closing over {@link #RING_TICKS}.
     *
     * @return the spawned ring entity
     */
    public static VfxEntity timeRing(ServerLevel level, VelocityPalette palette, Vec3 feet, double radius,
                                     boolean opening, int delay) {
        // Secondary y is +1 for an opening ring and -1 for a closing one; the radius travels as
        // the scale.
        Vec3 secondary = new Vec3(0.0, opening ? 1.0 : -1.0, 0.0);
        return Vfx.effect(VfxEntity.Kind.VELOCITY_TIME_RING, feet)
                .scale(radius)
                .secondary(secondary)
                .color(palette.body(), palette.hot())
                .lifetime(RING_TICKS)
                .delay(delay)
                .spawnTracked(level);
    }

    // ============================== shared

    /** The player's facing as an effect yaw — Minecraft's yaw negated. */
    public static float facingYaw(ServerPlayer player) {
        // Minecraft's yaw is negated here; facing-aligned effects such as the gear burst take this
        // value rather than getYRot().
        return -player.getYRot();
    }
}
