/*
 * Runs a stationary boss fight on the server. The body is pinned to a post, and a court state
 * machine moves from recess through a seal-forging ceremony into a session. Each session tick
 * first resolves attacks already in motion, then lets a verse runner schedule new ones. The
 * attacks are a whip strip, rotating two-headed chain sweeps, timed root-mark eruptions, a reel
 * hook that drags distant players inward, and a ring-wide verdict with safe cells; reel and repel
 * beats can interject outside the verse schedule. Outside the punish window only damage that
 * bypasses invulnerability lands. Shattering every seal starts a timed kneel that opens the
 * window, and escalation gavels reforge the seals and reseed the verses.
 */
package com.fensaro.awakened.content.entity;

import com.fensaro.awakened.Config;
import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.content.AwakenedSounds;
import com.fensaro.awakened.content.entity.boss.AwakenedBossEntity;
import com.fensaro.awakened.content.entity.boss.BossDefenses;
import com.fensaro.awakened.content.summoning.PossessMelee;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.AwakenedThreat;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.net.ArbiterRootWarnPayload;
import com.fensaro.awakened.core.relic.RelicDrops;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Arbiter: a stationary boss that holds its post, guarded by seals. While any seal
 * stands it only takes damage that bypasses invulnerability; breaking the last seal
 * makes it kneel, which opens the punish window.
 */
public final class ArbiterEntity extends AwakenedBossEntity implements PossessMelee {

    /**
     * Only handed to the base class through defenseProfile(); its four values are not read
     * anywhere in this class.
     */
    private static final BossDefenses.Profile DEFENSE_PROFILE =
            new BossDefenses.Profile(48.0, 45.0f, 5.0, 100);

    /**
     * Values written to the synced phase byte. Firing the whip, ending a pendulum sweep, firing
     * the reel and firing the verdict each return it to PHASE_NONE, and the verdict tell reuses
     * PHASE_WHIP.
     */
    public static final byte PHASE_NONE = 0;
    public static final byte PHASE_SHOCKWAVE = 2;
    public static final byte PHASE_BLINK = 3;
    public static final byte PHASE_ERUPT = 4;
    public static final byte PHASE_SENTENCE = 5;
    public static final byte PHASE_WHIP = 6;
    public static final byte PHASE_PENDULUM = 7;
    public static final byte PHASE_REEL = 8;

    private static final double COURT_FLOOR_RADIUS = 17.5;

    // ── The whip ──────────────────────────────────────────────────────────────
    private static final int WHIP_TELL_TICKS = 22;
    /**
     * Only players within this distance of the arbiter are candidates for a whip bar. The strip
     * itself is laid at the chosen player and is not bounded by this range.
     */
    private static final double WHIP_RANGE = 26.0;
    /**
     * Together with WHIP_LINE_AHEAD, the strip runs 1.5 behind and 4.0 ahead of the marked
     * position along the arbiter-to-target heading, 5.5 blocks in all.
     */
    private static final double WHIP_LINE_BACK = 1.5;
    private static final double WHIP_LINE_AHEAD = 4.0;
    /**
     * Used both for the drawn edge beams and for the hit test, so a player within 1.3 blocks of
     * the centre line is struck.
     */
    private static final double WHIP_STRIP_HALF_WIDTH = 1.3;
    private static final float WHIP_DAMAGE = 16.5f;
    private static final double WHIP_SHOVE = 0.75;
    private static final double WHIP_LIFT = 0.28;

    // ── The pendulum ──────────────────────────────────────────────────────────
    private static final int PENDULUM_TELL_TICKS = 28;
    /**
     * Tell tick by which the chain heads have paid out (at 85% of it) and dropped to sweep height.
     * The landing sound plays on this tick, 6 ticks before the sweep goes live.
     */
    private static final int PENDULUM_TELL_LAND = 22;
    private static final double PENDULUM_TELL_LIFT = 1.5;
    private static final double PENDULUM_LENGTH = 17.5;
    private static final double PENDULUM_INNER = 1.0;
    private static final double PENDULUM_HALF_WIDTH = 1.0;
    /**
     * Heads ride 0.55 above the arbiter's feet. The pendulum only hits bodies overlapping the band
     * 0.35 to 0.55 above its Y, so feet lifted higher than that clear it.
     */
    private static final double PENDULUM_HEIGHT = 0.55;
    private static final double PENDULUM_TURNS = 3.0;
    private static final float PENDULUM_DEG_PER_TICK_START = 4.5f;
    private static final float PENDULUM_DEG_PER_TICK_END = 7.0f;
    /**
     * Speed multiplier per escalation tier above 1, applied to both sweeps: 1.2 at tier 2 and 1.44
     * at tier 3.
     */
    private static final float PENDULUM_TIER_SPEEDUP = 1.2f;
    /**
     * A pendulum hit pushes 0.78 along the direction the heads travel, 0.22 outward from the
     * arbiter and 0.36 upward.
     */
    private static final double PENDULUM_CARRY = 0.78;
    private static final double PENDULUM_CARRY_OUT = 0.22;
    private static final double PENDULUM_CARRY_UP = 0.36;
    /**
     * Degrees of sweep that must pass before the same player can be bitten again, by either head.
     */
    private static final double PENDULUM_REBITE_DEG = 150.0;
    /**
     * The body turns at 35% of the chain's angular speed, so it lags behind the heads.
     */
    private static final float PENDULUM_BODY_TURN = 0.35f;
    private static final int PENDULUM_SCRAPE_DEG = 45;
    /**
     * Root volleys the pendulum may layer in one sweep at tier 3 and above; below tier 3 the limit
     * is 1.
     */
    private static final int SWEEP_VOLLEY_CAP = 3;
    /**
     * Layered volleys and a pending repel cut are both checked each time the swept angle crosses a
     * multiple of 180°.
     */
    private static final double SWEEP_PASS_DEG = 180.0;
    private static final float PENDULUM_DAMAGE = 10.0f;

    // ── Root volleys ──────────────────────────────────────────────────────────
    private static final int ROOT_LINE_FIRST = 24;
    /**
     * A player must be within this distance of the arbiter to have a root line chased at them. The
     * fallback line at the target uses the same limit.
     */
    private static final double ROOT_RANGE = 24.0;
    /**
     * At most three players get their own line per cast.
     */
    private static final int ROOT_POINTS = 3;
    /**
     * A mark hits players within 2.2 blocks horizontally. ROOT_HIT_RISE is the half-height of the
     * vertical search box.
     */
    private static final double ROOT_HIT_RADIUS = 2.2;
    private static final double ROOT_HIT_RISE = 2.0;
    private static final double ROOT_WARN_MARGIN = 0.3;
    /**
     * Warning payloads are re-sent to players still standing on a mark whenever the game time is a
     * multiple of this value.
     */
    private static final int ROOT_WARN_RESEND = 10;
    /**
     * A line lays up to five marks 2.6 apart, with fuses of 24, 29, 34, 39 and 44 ticks, so they
     * erupt in sequence along the heading.
     */
    private static final int ROOT_WAVE_COUNT = 5;
    private static final int ROOT_WAVE_STEP = 5;
    private static final double ROOT_WAVE_PITCH = 2.6;
    /**
     * Cap on pending marks across all lines, cages and court roots. layLine and addCourtRoots stop
     * laying once it is reached.
     */
    private static final int ROOT_MARKS_CAP = 12;
    /**
     * Horizontal movement per tick below which lineHeading treats a player as standing still.
     */
    private static final double ROOT_LINE_STILL = 0.05;
    /**
     * Minimum spacing of a wave mark from non-wave marks; wave marks are never spaced against each
     * other.
     */
    private static final double ROOT_WAVE_SPACING = 1.0;
    private static final double ROOT_SHAKE_RADIUS = 8.8;
    /**
     * Ticks the eruption phase is held after the first burst of a bar cast.
     */
    private static final int ROOT_FOLLOW_TICKS = 6;
    private static final int ROOT_SPALL = 7;
    /**
     * The scorch decal outlasts the pit by this many ticks.
     */
    private static final int ROOT_SCORCH_TICKS = 60;
    private static final float ROOT_DAMAGE = 11.5f;
    private static final double ROOT_KNOCKUP = 0.67;

    // ── The reel ──────────────────────────────────────────────────────────────
    private static final int REEL_TELL_TICKS = 30;
    /**
     * Cooldown set when a reel fires. It only counts down while no reel tell is pending and a
     * target exists.
     */
    private static final int REEL_INTERVAL = 240;
    /**
     * With REEL_NEAR_BAND: patience builds while a player's flat distance from the post exceeds 18
     * and resets below 14. Between the two bands the count holds.
     */
    private static final double REEL_FAR_BAND = 18.0;
    private static final double REEL_NEAR_BAND = 14.0;
    private static final int REEL_PATIENCE_TICKS = 70;
    /**
     * Hook speed in blocks per tick. It also sets the scripted flight length handed to the hook
     * entity.
     */
    private static final double REEL_HOOK_SPEED = 1.6;
    /**
     * Scripted flight ticks are clamped to 8..40. The server separately allows the hook 40 ticks
     * to reach its aim before calling a miss.
     */
    private static final int REEL_FLY_MIN = 8;
    private static final int REEL_FLY_CAP = 40;
    /**
     * Drag lasts as many ticks as hauling the victim to the release distance takes at 0.33 blocks
     * per tick, clamped to 26..60.
     */
    private static final int REEL_DRAG_TICKS = 26;
    private static final int REEL_DRAG_MAX = 60;
    private static final double REEL_HAUL_PER_TICK = 0.33;
    /**
     * The drag ends once the victim is within 8 blocks of the post.
     */
    private static final double REEL_RELEASE = 8.0;
    private static final double REEL_ATTACH_RADIUS = 1.8;
    /**
     * Horizontal push toward the post, applied on every second drag tick.
     */
    private static final double REEL_PULL = 0.3;
    private static final int REEL_TRACER_CADENCE = 5;
    private static final int REEL_TRACER_LIFE = 6;
    /**
     * Downward push used instead of the small lift when the victim is more than one block above
     * the post.
     */
    private static final double REEL_HAUL_DOWN = -0.12;

    // ── The repel coil ────────────────────────────────────────────────────────
    private static final double REPEL_RADIUS = 5.0;
    /**
     * Cooldown set when a repel sweep ends. It does not count down while the repel sweep runs.
     */
    private static final int REPEL_INTERVAL = 160;
    private static final double REPEL_SWEEP_LENGTH = 5.0;
    /**
     * The repel heads ride 1.55 up and hit bodies overlapping the band 0.9 to 2.0 above the
     * arbiter's Y. Its zero inner radius leaves no safe gap at the centre.
     */
    private static final double REPEL_SWEEP_HEIGHT = 1.55;
    private static final double REPEL_BAND_LOW = 0.9;
    private static final double REPEL_BAND_HIGH = 2.0;
    private static final double REPEL_INNER = 0.0;
    private static final double REPEL_HALF_WIDTH = 1.0;
    private static final int REPEL_TELL_TICKS = 18;
    private static final int REPEL_TELL_LAND = 12;
    private static final double REPEL_SWEEP_TURNS = 2.5;
    private static final float REPEL_DEG_START = 7.0f;
    private static final float REPEL_DEG_END = 11.0f;
    private static final double REPEL_REBITE_DEG = 150.0;
    /**
     * Pressure rises by one each tick a player is within REPEL_RADIUS and falls by two otherwise;
     * the repel is due at 35.
     */
    private static final int REPEL_PATIENCE_TICKS = 35;
    private static final int REPEL_PATIENCE_DECAY = 2;
    private static final float REPEL_DAMAGE = 5.0f;
    private static final double REPEL_CARRY = 0.5;
    private static final double REPEL_CARRY_OUT = 1.0;
    private static final double REPEL_CARRY_UP = 0.35;

    /** Geometry, timing and push of one two-headed rotating chain sweep. */
    private record Sweep(double length, double inner, double halfWidth, double height, double bandLow, double bandHigh,
            int tellTicks, int tellLand, double tellLift, double turns, float degStart, float degEnd, double rebiteDeg,
            float damage, double carry, double carryOut, double carryUp, byte chainMode) {}

    /**
     * The pendulum: a floor-level sweep whose heads are lifted during the tell. The lift also
     * makes sweepOnFloor true, which selects its scrape and landing sounds.
     */
    private static final Sweep SWEEP_PENDULUM = new Sweep(PENDULUM_LENGTH, PENDULUM_INNER, PENDULUM_HALF_WIDTH,
            PENDULUM_HEIGHT, PENDULUM_HEIGHT - 0.2, PENDULUM_HEIGHT, PENDULUM_TELL_TICKS, PENDULUM_TELL_LAND,
            PENDULUM_TELL_LIFT, PENDULUM_TURNS, PENDULUM_DEG_PER_TICK_START, PENDULUM_DEG_PER_TICK_END,
            PENDULUM_REBITE_DEG, PENDULUM_DAMAGE, PENDULUM_CARRY, PENDULUM_CARRY_OUT, PENDULUM_CARRY_UP, (byte) 2);
    /**
     * The repel coil is shorter, higher and faster, and has no tell lift, so it is never treated
     * as being on the floor.
     */
    private static final Sweep SWEEP_REPEL = new Sweep(REPEL_SWEEP_LENGTH, REPEL_INNER, REPEL_HALF_WIDTH,
            REPEL_SWEEP_HEIGHT, REPEL_BAND_LOW, REPEL_BAND_HIGH, REPEL_TELL_TICKS, REPEL_TELL_LAND, 0.0,
            REPEL_SWEEP_TURNS, REPEL_DEG_START, REPEL_DEG_END, REPEL_REBITE_DEG, REPEL_DAMAGE, REPEL_CARRY,
            REPEL_CARRY_OUT, REPEL_CARRY_UP, (byte) 4);

    // ── The verdict ───────────────────────────────────────────────────────────
    private static final int FV_TELL_TICKS         = 70;
    /**
     * Players within 12 blocks horizontally and 3 vertically of the verdict centre are struck
     * unless they stand in a safe cell. The rim pillars stand on this circle.
     */
    private static final double FV_RADIUS          = 12.0;
    private static final int FV_SAFE_CELLS         = 3;
    /**
     * Radius of each safe cell. The same radius keeps court roots and verdict cracks out of the
     * cells.
     */
    private static final double FV_CELL_RADIUS     = 2.2;
    private static final double FV_CELL_RING       = 6.0;  // cells sit 6 out, 120° apart
    private static final float  FV_DAMAGE          = 20f;
    /**
     * Cracks are laid every 4 tell ticks, two at a time, within 2.6 blocks inside the growing
     * edge.
     */
    private static final int FV_CRACK_EVERY        = 4;
    private static final double FV_CRACK_RADIUS    = 2.6;
    private static final int FV_CRACK_FADE         = 60;
    /**
     * Six locks alternate with six walls around the rim, 30° apart.
     */
    private static final int FV_RIM_LOCKS          = 6;
    private static final double FV_RIM_LOCK_HEIGHT = 5.0;
    private static final double FV_RIM_WALL_HEIGHT = 3.2;
    private static final double FV_RIM_LOCK_WIDTH  = 0.5;
    private static final double FV_RIM_WALL_WIDTH  = 0.3;

    // ── VFX palette ───────────────────────────────────────────────────────────
    private static final DustParticleOptions JUDGE_CYAN   =
            Fx.dust(0x18E0FF, 1.3f);
    private static final DustParticleOptions JUDGE_VIOLET =
            Fx.dust(0xB026FF, 1.4f);

    // ── Synced fields ─────────────────────────────────────────────────────────
    private static final EntityDataAccessor<Byte>    DATA_PHASE =
            SynchedEntityData.defineId(ArbiterEntity.class, EntityDataSerializers.BYTE);
    /** Bumped server-side each time a hit is deflected by the seals. */
    private static final EntityDataAccessor<Byte>    DATA_GUARD_CUE =
            SynchedEntityData.defineId(ArbiterEntity.class, EntityDataSerializers.BYTE);
    /**
     * Set on both sides by setKneeling; on the server the same call also pins facing and the goal
     * flags.
     */
    private static final EntityDataAccessor<Boolean> DATA_KNEELING =
            SynchedEntityData.defineId(ArbiterEntity.class, EntityDataSerializers.BOOLEAN);
    /** The body rotation held while kneeling. */
    private static final EntityDataAccessor<Float>   DATA_PINNED_YAW =
            SynchedEntityData.defineId(ArbiterEntity.class, EntityDataSerializers.FLOAT);
    /** Court stage (0 recess · 1 ceremony · 2 session). */
    private static final EntityDataAccessor<Byte>    DATA_COURT_STAGE =
            SynchedEntityData.defineId(ArbiterEntity.class, EntityDataSerializers.BYTE);
    /**
     * The bar-line clock. Packed: low 6 bits are the wrapping bar count (0..63),
     * bits 6..7 are the escalation tier (1..3).
     */
    private static final EntityDataAccessor<Byte>    DATA_BAR =
            SynchedEntityData.defineId(ArbiterEntity.class, EntityDataSerializers.BYTE);

    public static final int BAR_LINE_TIER_SHIFT = 6;
    /**
     * BAR_LINE_WRAP is 64, so the bar count cycles 0..63 in the low six bits of DATA_BAR.
     */
    public static final int BAR_LINE_WRAP = 1 << BAR_LINE_TIER_SHIFT;
    /**
     * Kneel length in ticks from the last seal breaking; the final 40 (KNEEL_STIR_TICKS) are the
     * stir.
     */
    public static final int KNEEL_TICKS     = 180;

    /**
     * The court is a cylinder of radius 30 around the post, reaching from 8 blocks below it to 24
     * above.
     */
    private static final double ARENA_INTERIOR_RADIUS = 30.0;
    private static final double ARENA_INTERIOR_RISE = 24.0;
    private static final double ARENA_INTERIOR_DROP = 8.0;
    /**
     * In recess, a survival player this close to the arbiter calls the court to order.
     */
    private static final double PROVOKE_RADIUS = 18.0;
    /**
     * The ceremony lasts 70 ticks and forges seal i at tick 10 + 9i, so the six seals appear at
     * ticks 10, 19, 28, 37, 46 and 55.
     */
    private static final int CEREMONY_TICKS = 70;
    private static final int CEREMONY_FORGE_START = 10;
    private static final int CEREMONY_FORGE_STAGGER = 9;
    /**
     * Ticks that the gavel's PHASE_SENTENCE is held before the session tick resets the phase.
     */
    public static final int GAVEL_HOLD_TICKS = 20;
    public static final int KNEEL_STIR_TICKS = 40;
    /**
     * After 100 consecutive target-less ticks in session, the arbiter heals 0.35 each tick until a
     * target returns.
     */
    private static final int COURT_EMPTY_TICKS = 100;
    private static final float COURT_REGEN = 0.35f;
    /**
     * Minimum ticks between two deflection cues for the same attacker.
     */
    private static final int GUARD_CUE_COOLDOWN = 4;
    /**
     * Shared key for deflected hits with no attacking entity, so all of them are throttled
     * together.
     */
    private static final UUID NO_ATTACKER = new UUID(0L, 0L);
    /**
     * If the body is found farther than 24 blocks from its post, the post moves to where the body
     * is.
     */
    private static final double POST_ADOPT = 24.0;

    /**
     * Tier of an escalation whose gavel has not played yet. It stays non-zero only between an
     * escalation during a kneel and the rise; playGavel clears it.
     */
    private int pendingGavel;

    public static final int SEAL_COUNT = 6;

    /**
     * Seals this arbiter forged. The shatter and discard callbacks remove entries, and
     * hasLivingSeals prunes any that died, were removed or changed level.
     */
    private final List<ArbiterSealEntity> seals = new ArrayList<>();

    // ── Court machine state ───────────────────────────────────────────────────
    private static final byte COURT_RECESS   = 0;
    private static final byte COURT_OPENING  = 1;
    private static final byte COURT_SESSION  = 2;
    /**
     * Server copy of the court stage; tick() copies it into DATA_COURT_STAGE on every server tick.
     */
    private byte courtStage = COURT_RECESS;
    private int ceremonyTicks;
    private int ceremonyForged;
    private int gavelHold;
    /**
     * Game time at which the kneel ends. It is compared against the level's game time, not
     * tickCount.
     */
    private long kneelEndsAt;
    /**
     * NaN means no facing is pinned; if holdPinnedFacing runs while it is NaN, it adopts the
     * current body yaw.
     */
    private float pinnedYaw = Float.NaN;
    private int emptyCourtTicks;
    /**
     * The post. It is null until the first holdPost, or after loading a save that has no court
     * coordinates.
     */
    @Nullable
    private Vec3 courtCenter;
    /**
     * Tick of the last deflection cue for each attacker, pruned by noteTick.
     */
    private final Map<UUID, Integer> guardCueAt = new HashMap<>();

    // ── Whip state ────────────────────────────────────────────────────────────
    private int whipTell;
    /**
     * whipTell counts the tell until the throw. whipLandIn counts the 6 ticks from throw to
     * impact, with a commit cue at 3.
     */
    private int whipLandIn;
    private Vec3 whipStart = Vec3.ZERO;
    private Vec3 whipEnd = Vec3.ZERO;
    /**
     * Tick at which each player was last chosen for a whip, which lets nextWhipDefendant rotate
     * between players.
     */
    private final Map<UUID, Integer> whippedAt = new HashMap<>();

    // ── Sweep state ───────────────────────────────────────────────────────────
    @Nullable
    private Sweep sweep;
    /**
     * The active sweep spec is null when no sweep runs. sweepTell counts its tell, after which
     * sweeping stays true until endSweep.
     */
    private int sweepTell;
    private boolean sweeping;
    /**
     * Degrees turned since the tell ended. It drives the speed ramp, the 45° and 180° crossings,
     * the rebite window and the end of the sweep.
     */
    private double sweepSwept;
    private float sweepAngle;
    /**
     * sweepAngle places the heads, while sweepFacing turns the body more slowly.
     */
    private float sweepFacing;
    private ArbiterWhipEntity sweepHeadA;
    private ArbiterWhipEntity sweepHeadB;
    private int sweepVolleys;
    /**
     * Swept angle at each player's last sweep hit.
     */
    private final Map<UUID, Double> sweepBites = new HashMap<>();

    /** One pending root eruption point and its countdown. */
    private static final class RootMark {
        final Vec3 at;
        /**
         * Fuse length that the countdown and zone marker measure against; tell counts down from
         * it.
         */
        int total;
        final float volume;
        final int standTicks;
        final boolean solid;
        final boolean wave;
        /**
         * Shared by every mark of one volley, so a player is damaged at most once per volley.
         */
        final Set<UUID> struck;
        int tell;

        RootMark(final Vec3 at, final int tell, final float volume, final int standTicks, final boolean solid,
                 final boolean wave, final Set<UUID> struck) {
            this.at = at;
            this.total = tell;
            this.tell = tell;
            this.volume = volume;
            this.standTicks = standTicks;
            this.solid = solid;
            this.wave = wave;
            this.struck = struck;
        }

        /**
         * Resets the fuse; addCourtRoots uses it to reorder court roots by distance.
         */
        void fuse(final int ticks) {
            total = ticks;
            tell = ticks;
        }
    }

    // ── Root state ────────────────────────────────────────────────────────────
    private final List<RootMark> rootMarks = new ArrayList<>();
    /**
     * Players who have been sent a warning and have not yet been sent the matching clear.
     */
    private final Set<UUID> rootWarned = new HashSet<>();
    /**
     * Replaced with a fresh set at each cast; every mark laid afterwards captures the current set.
     */
    private Set<UUID> rootStruck = new HashSet<>();
    /**
     * rootIsBar holds the eruption phase until the first burst of a bar cast; rootFollowThrough
     * then counts the hold-over.
     */
    private boolean rootIsBar;
    private int rootFollowThrough;
    /**
     * Root heads in spawn order, oldest first; used to cap and to sink standing roots.
     */
    private final List<ArbiterWhipEntity> rootHeads = new ArrayList<>();
    /**
     * These three are captured into each mark when it is laid; applyRootMode refreshes them for
     * each cast.
     */
    private int rootStandTicks = 12;
    private boolean rootSolid;
    private boolean rootCaged;

    // ── Reel state ────────────────────────────────────────────────────────────
    private int reelCooldown = 100;
    /**
     * Ticks each court player has spent beyond the far band.
     */
    private final Map<UUID, Integer> reelPatience = new HashMap<>();
    private int reelTell;
    /**
     * reelFlyIn counts the hook's allowed flight and reelDragTicks the haul. reelFlyTotal is only
     * handed to the hook entity.
     */
    private int reelFlyIn;
    private int reelFlyTotal = 8;
    private int reelDragTicks;
    /**
     * reelMark tracks the victim during the tell. reelSnapshot is the mid-body aim point the hook
     * flies to once the victim can no longer be chased.
     */
    private Vec3 reelSnapshot = Vec3.ZERO;
    private Vec3 reelMark = Vec3.ZERO;
    private ArbiterWhipEntity reelHead;
    private Player reelVictim;

    // ── Repel state ───────────────────────────────────────────────────────────
    private int repelCooldown;
    private int repelCloseTicks;

    // ── Verdict state ─────────────────────────────────────────────────────────
    private boolean finalVerdictSeen;
    /**
     * Set when a kneel interrupts a verdict tell; the next openVerse swaps its opener for V0 and
     * clears the flag. finalVerdictSeen makes only the first tier-3 gavel open with V0.
     */
    private boolean finalVerdictArmed;
    private int finalVerdictTell;
    private Vec3 finalVerdictCenter = Vec3.ZERO;
    /**
     * Filled when a verdict begins and cleared after it fires; while the list is empty,
     * insideSafeCell is false everywhere.
     */
    private final List<Vec3> finalVerdictSafeCells = new ArrayList<>();

    /**
     * The boss bar is blue with six notches. Persistence is required and checkDespawn is empty, so
     * the despawn check never removes the arbiter.
     */
    public ArbiterEntity(final EntityType<? extends Monster> type, final Level level) {
        super(type, level, Component.translatable("entity.awakened.arbiter"), BossEvent.BossBarColor.BLUE,
                BossEvent.BossBarOverlay.NOTCHED_6);
        xpReward = 80;
        setPersistenceRequired();
    }

    @Override
    protected BossDefenses.Profile defenseProfile() {
        return DEFENSE_PROFILE;
    }

    @Override
    protected boolean suppressEscalationJuice() {
        return true;
    }

    @Override
    public void checkDespawn() {
    }

    /**
     * Knockback resistance is full, and holdPost also resets the body to its post every tick.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 520.0)
                .add(Attributes.ATTACK_DAMAGE, 22.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.FOLLOW_RANGE, 48.0);
    }

    /**
     * Each accessor declared above gets its default value here; the server overwrites them as the
     * fight runs.
     */
    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PHASE, (byte) 0);
        builder.define(DATA_KNEELING, false);
        builder.define(DATA_GUARD_CUE, (byte) 0);
        builder.define(DATA_PINNED_YAW, 0f);
        builder.define(DATA_COURT_STAGE, (byte) 0);
        builder.define(DATA_BAR, (byte) 0);
    }

    /** The synced bar byte as an unsigned value (tier bits included). */
    public int barLine() {
        return entityData.get(DATA_BAR) & 0xff;
    }

    /** The tier carried in a synced {@code barLine} byte. */
    public static int barLineTier(final int barLine) {
        // Example: a bar byte of 191 (tier 2, count 63) shifted right by 6 gives 2.
        return barLine >>> BAR_LINE_TIER_SHIFT;
    }

    /**
     * These getters read synced values, so they also answer correctly on the client.
     */
    public boolean inRecess() {
        return entityData.get(DATA_COURT_STAGE) == COURT_RECESS;
    }

    public boolean inCeremony() {
        return entityData.get(DATA_COURT_STAGE) == COURT_OPENING;
    }

    public boolean isKneeling() {
        return entityData.get(DATA_KNEELING);
    }

    public byte guardCue() {
        return entityData.get(DATA_GUARD_CUE);
    }

    public float pinnedYaw() {
        return entityData.get(DATA_PINNED_YAW);
    }

    /** Freezes/thaws facing and the MOVE/LOOK goals for the kneel. */
    private void setKneeling(final boolean kneeling) {
        entityData.set(DATA_KNEELING, kneeling);
        // The synced flag is set on either side; only the server pins facing and changes the goal
        // selector.
        if (level().isClientSide()) return;
        if (kneeling) {
            // The current body yaw becomes the pinned facing and is synced through
            // DATA_PINNED_YAW.
            pinnedYaw = yBodyRot;
            entityData.set(DATA_PINNED_YAW, pinnedYaw);
            holdPinnedFacing();
            goalSelector.disableControlFlag(Goal.Flag.MOVE);
            goalSelector.disableControlFlag(Goal.Flag.LOOK);
        } else {
            // Resetting to NaN means the next kneel pins whatever yaw the body has at that time.
            pinnedYaw = Float.NaN;
            goalSelector.enableControlFlag(Goal.Flag.MOVE);
            goalSelector.enableControlFlag(Goal.Flag.LOOK);
        }
    }

    /**
     * Runs after the base refresh of the control flags and disables MOVE and LOOK again while
     * kneeling, so the kneel keeps them off whatever the base set.
     */
    @Override
    protected void updateControlFlags() {
        super.updateControlFlags();
        if (isKneeling()) {
            goalSelector.disableControlFlag(Goal.Flag.MOVE);
            goalSelector.disableControlFlag(Goal.Flag.LOOK);
        }
    }

    /**
     * Sets both the current and the previous yaw for rotation, body and head, plus zero pitch, so
     * no interpolation turns the body between ticks.
     */
    private void holdPinnedFacing() {
        if (Float.isNaN(pinnedYaw)) pinnedYaw = yBodyRot;
        setYRot(pinnedYaw);
        yRotO = pinnedYaw;
        setYBodyRot(pinnedYaw);
        yBodyRotO = pinnedYaw;
        setYHeadRot(pinnedYaw);
        yHeadRotO = pinnedYaw;
        setXRot(0f);
        xRotO = 0f;
    }

    @Override
    public void tick() {
        if (!level().isClientSide()) {
            // The post is enforced before the base tick as well as after it.
            holdPost();
        }
        super.tick();
        if (!level().isClientSide()) {
            holdPost(); // the super tick may have moved it
            entityData.set(DATA_COURT_STAGE, courtStage);
            // Once deathTime is counting, the body is forced into the kneel if it is not kneeling
            // already.
            if (deathTime > 0 && !isKneeling()) {
                setKneeling(true);
            }
            if (isKneeling()) holdPinnedFacing();
        }
    }

    /** Pins the body to its post; a post too far away is re-adopted at the current position. */
    private void holdPost() {
        // Example: a body moved 30 blocks away exceeds POST_ADOPT (24) and takes its new position
        // as the post; a body within 24 blocks is snapped back to the post.
        Vec3 post = courtCenter;
        if (post == null || position().distanceToSqr(post) > POST_ADOPT * POST_ADOPT) {
            courtCenter = post = position();
        }
        // Velocity and fall distance are cleared on every call. The position is only written,
        // together with old position and rotation, when it differs from the post.
        setDeltaMovement(Vec3.ZERO);
        resetFallDistance();
        if (getX() != post.x || getY() != post.y || getZ() != post.z) {
            setPos(post.x, post.y, post.z);
            setOldPosAndRot();
        }
    }

    /**
     * With no gravity and no pushing in either direction, the body is not moved by gravity or by
     * collisions with other entities.
     */
    @Override
    public boolean isNoGravity() {
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void pushEntities() {
    }

    public byte getPhase() {
        return entityData.get(DATA_PHASE);
    }

    private void setPhase(final byte phase) {
        entityData.set(DATA_PHASE, phase);
    }

    /**
     * Only floating and looking goals are registered; every attack comes from the scripted beats
     * in customServerAiStep.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 26.0f));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public void setTarget(final LivingEntity target) {
        final LivingEntity prev = getTarget();
        super.setTarget(target);
        // Engagement stinger when a first target is acquired.
        if (target != null && prev == null && level() instanceof ServerLevel s) {
            Fx.scanLock(s, position().add(0, getBbHeight() * 0.85, 0),
                    SoundEvents.BEACON_POWER_SELECT, 1.7f, 0.9f);
            Fx.burst(s, JUDGE_CYAN, position()
                    .add(0, getBbHeight() * 0.85, 0), 16, 0.3, 0.02);
        }
    }

    // ── AI tick ───────────────────────────────────────────────────────────────

    @Override
    protected void customServerAiStep(final ServerLevel level) {
        super.customServerAiStep(level);

        // While kneeling, only the stir, the pending root marks and the rise check run. New beats
        // and seal upkeep wait until the kneel ends.
        if (isKneeling()) {
            tickKneelStir(level);
            tickRootTell(level); // roots already in the ground still resolve
            if (level.getGameTime() >= kneelEndsAt) rise(level);
            return;
        }

        // Recess and the ceremony each own the whole tick until the session opens.
        if (courtStage == COURT_RECESS) {
            tickRecess(level);
            return;
        }
        if (courtStage == COURT_OPENING) {
            tickCeremony(level);
            return;
        }

        // The gavel's PHASE_SENTENCE is released to PHASE_NONE on the tick the hold reaches zero.
        if (gavelHold > 0 && --gavelHold == 0) setPhase(PHASE_NONE);

        // Everything from here to the target check resolves attacks already in motion, so they
        // finish even after the target is lost.
        maintainSeals(level);
        acquireDefendant(level);
        tickCourtRune(level);
        tickWhipResolution(level);
        tickRootBeat(level);
        tickSweep(level);
        tickReelDrag(level);
        tickFinalVerdict(level);

        // Without a target, pending tells are dropped, the empty-court timer advances and nothing
        // new starts.
        final LivingEntity target = getTarget();
        if (target == null) {
            dropIdleTells();
            tickEmptyCourt();
            return;
        }
        emptyCourtTicks = 0;
        // Beats are offered fresh each tick. tickReelAim offers before tickRepel, so a reel wins
        // when both are ready on the same tick. The chosen beat starts before the verse tick, so
        // beatBusy already counts it there.
        readyBeats.clear();
        tickWhipTell(level);
        tickReelAim(level);
        tickRepel(level);
        callTheNextBeat();
        tickVerse(level);
    }

    /** A beat that can be offered outside the verse schedule. */
    private enum Beat { REEL, REPEL }

    /**
     * An offered beat paired with the action that starts it.
     */
    private record ReadyBeat(Beat beat, Runnable start) {}

    private final ArbiterVerses.Runner verses = new ArbiterVerses.Runner();
    /** Set while a repel is due but blocked by a running pendulum, which then ends at its next pass. */
    private boolean repelCutsSweep;
    private final List<ReadyBeat> readyBeats = new ArrayList<>();
    /**
     * Damage clamped at an escalation gate leaves health this far below the gate value.
     */
    private static final float GATE_EPSILON = 0.01f;

    private void offerBeat(final Beat beat, final Runnable start) {
        readyBeats.add(new ReadyBeat(beat, start));
    }

    /** Starts the first offered beat this tick and restarts the verse measure. */
    private void callTheNextBeat() {
        if (readyBeats.isEmpty()) return;
        // Only the first offer is taken; the rest are dropped instead of being carried over to the
        // next tick.
        final ReadyBeat chosen = readyBeats.get(0);
        readyBeats.clear();
        verses.interject();
        chosen.start().run();
    }

    private void tickVerse(final ServerLevel level) {
        // The runner is given the escalation tier, the random source and whether a beat is busy; a
        // null result means no bar line on this tick.
        final ArbiterVerses.Bar bar = verses.tick(escalationPhase(),
                getRandom(), beatBusy());
        if (bar == null) return;
        markBarLine(level);
        playBar(level, bar);
    }

    /** Advances the synced bar clock and prints the bar-line mark. */
    private void markBarLine(final ServerLevel level) {
        // Example: at tier 2 with count 63 the byte is 191. Adding one gives 192, and masking with
        // 63 leaves 0, so the count wraps and the tier bits are rebuilt from the current tier.
        final int next = (barLine() + 1) & (BAR_LINE_WRAP - 1);
        // The tier written into the upper bits is clamped to 1..3, which fits in the two bits
        // above the count.
        final int tier = Math.max(1, Math.min(3, escalationPhase()));
        entityData.set(DATA_BAR, (byte) ((tier << BAR_LINE_TIER_SHIFT) | next));
        Vfx.ring(level, position().add(0, 0.12, 0), 3.9, 0xB026FF, 6);
        Fx.sound(level, position(), SoundEvents.NOTE_BLOCK_HAT.value(),
                SoundSource.HOSTILE, 0.35f, 0.6f);
    }

    private void playBar(final ServerLevel level, final ArbiterVerses.Bar bar) {
        switch (bar) {
            case WHIP -> {
                // A whip bar does nothing when no court player is within WHIP_RANGE.
                final Player bite = nextWhipDefendant(level);
                if (bite != null) beginWhip(level, bite);
            }
            // The root bar's result is ignored. castRoots returns false without effect when marks
            // are still pending or when no line could be laid.
            case ROOT -> beginRootEruption(level, getTarget());
            case SWEEP -> beginPendulum(level);
            case VERDICT -> beginFinalVerdict(level);
            default -> {
            }
        }
    }

    /** Seeds the next verse; an owed verdict overrides the requested opener. */
    private void openVerse(@Nullable ArbiterVerses.Verse opener) {
        // An owed verdict takes the opener slot once and is then cleared.
        if (finalVerdictArmed) {
            finalVerdictArmed = false;
            opener = ArbiterVerses.V0;
        }
        verses.seed(escalationPhase(), getRandom(), opener, false);
    }

    /** True while any scripted beat is telling, in flight or resolving. */
    private boolean beatBusy() {
        // Both sweeps count through sweepTell and sweeping. Pending marks of a layered volley do
        // not count; only rootIsBar and the follow-through do.
        return gavelHold > 0
                || whipTell > 0
                || whipLandIn > 0
                || sweepTell > 0 || sweeping
                || rootIsBar || rootFollowThrough > 0
                || reelTell > 0 || reelFlyIn > 0 || reelDragTicks > 0
                || finalVerdictTell > 0;
    }

    /** Without a target, pending tells are dropped. */
    private void dropIdleTells() {
        // Only the whip and reel tells and the reel and repel pressure are dropped. A whip already
        // thrown, pending roots, a sweep, a reel in flight and a verdict all keep resolving.
        whipTell = 0;
        reelTell = 0;
        reelPatience.clear();
        repelCloseTicks = 0;
        // The phase is reset only when no verdict tell, sweep or gavel hold still owns it.
        if (getPhase() != PHASE_NONE && finalVerdictTell == 0 && !sweeping && sweepTell == 0 && gavelHold == 0) {
            setPhase(PHASE_NONE);
        }
    }

    // ── The court opens (RECESS → CEREMONY → SESSION) ────────────────────────

    private void tickRecess(final ServerLevel level) {
        // The box query is a coarse filter; the squared-distance check applies the true 18-block
        // radius.
        for (final Player p : level.getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(PROVOKE_RADIUS), this::isDefendant)) {
            if (distanceToSqr(p) <= PROVOKE_RADIUS * PROVOKE_RADIUS) {
                callToOrder(level, p);
                return;
            }
        }
    }

    private void callToOrder(final ServerLevel level, @Nullable final Player challenger) {
        courtStage = COURT_OPENING;
        ceremonyTicks = 0;
        ceremonyForged = 0;
        if (challenger != null) setTarget(challenger);
        // The boss bar is shown to every player within 96 blocks at the moment of the call.
        // startSeenByPlayer hides it from players who first see the arbiter in recess.
        for (final ServerPlayer p : level.players()) {
            if (p.distanceToSqr(this) <= 96.0 * 96.0) bossEvent.addPlayer(p);
        }
        setPhase(PHASE_ERUPT);
        Fx.sound(level, position(), SoundEvents.CONDUIT_ACTIVATE, SoundSource.HOSTILE,
                1.8f, 0.5f);
    }

    /** The ceremony forges the seals one by one, then opens the session. */
    private void tickCeremony(final ServerLevel level) {
        tickCourtRune(level);
        // at is negative for the first 10 ticks. After that, every ninth tick forges the next seal
        // while idx is below SEAL_COUNT.
        final int at = ceremonyTicks - CEREMONY_FORGE_START;
        if (at >= 0 && at % CEREMONY_FORGE_STAGGER == 0) {
            final int idx = at / CEREMONY_FORGE_STAGGER;
            if (idx < SEAL_COUNT) {
                forgeSeal(level, idx);
                ceremonyForged = idx + 1;
                // The pitch rises 0.09 per seal, from 0.6 for the first seal to 1.05 for the
                // sixth.
                Fx.sound(level, position(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                        SoundSource.HOSTILE, 1.5f, 0.6f + idx * 0.09f);
                Fx.sound(level, position(), SoundEvents.ANVIL_USE,
                        SoundSource.HOSTILE, 0.9f, 0.7f + idx * 0.09f);
            }
        }
        // The counter advances after the forge check, so the session opens on the 70th ceremony
        // tick.
        if (++ceremonyTicks < CEREMONY_TICKS) return;
        openSession(level);
    }

    /** Opens the session and forges any seals the ceremony hasn't yet. */
    private void openSession(final ServerLevel level) {
        // Runs both at the end of the ceremony and when damage cuts it short; seals not yet forged
        // are forged at once, continuing from ceremonyForged.
        courtStage = COURT_SESSION;
        ceremonyTicks = 0;
        setPhase(PHASE_NONE);
        openVerse(ArbiterVerses.V3);
        while (ceremonyForged < SEAL_COUNT) {
            forgeSeal(level, ceremonyForged++);
        }
    }

    /** Damage before the session skips the rest of the ceremony. */
    private void cancelCeremonyIntoFight(final ServerLevel level) {
        // Damage in recess first calls the court to order with no challenger, then falls into the
        // opening branch and opens the session in the same call.
        if (courtStage == COURT_RECESS) callToOrder(level, null);
        if (courtStage == COURT_OPENING) {
            Fx.sound(level, position(), SoundEvents.ANVIL_USE,
                    SoundSource.HOSTILE, 1.6f, 0.45f);
            openSession(level);
        }
    }

    /**
     * The last seconds of the kneel: a rising chain clatter, and a court volley
     * sown at the start of the stir.
     */
    private void tickKneelStir(final ServerLevel level) {
        // Example: left runs from 40 down to 1. The clatter plays every 8 ticks at 40..31, every 6
        // at 30..21, every 4 at 20..11 and every 2 at 10..1, so at left 40 the court volley and
        // the first clatter both fire.
        final long left = kneelEndsAt - level.getGameTime();
        if (left <= 0 || left > KNEEL_STIR_TICKS) return;
        // One or two court roots are sown as the stir begins; beginCourtVolley lays nothing below
        // tier 2.
        if (left == KNEEL_STIR_TICKS)
            beginCourtVolley(level, 1 + getRandom().nextInt(2));
        final int period = left > 30 ? 8 : left > 20 ? 6 : left > 10 ? 4 : 2;
        if (left % period != 0) return;
        final float t = 1f - (float) left / KNEEL_STIR_TICKS; // 0 early → 1 at the end
        Fx.sound(level, position(), SoundEvents.CHAIN_STEP, SoundSource.HOSTILE,
                0.9f + 0.5f * t, 0.5f + 0.35f * t);
        Fx.burst(level, JUDGE_VIOLET, position().add(0, 0.3, 0), 3, 1.6, 0.01);
    }

    // ── Targeting ─────────────────────────────────────────────────────────────

    /** Keeps the target: the nearest player in court unless the current one still qualifies. */
    private void acquireDefendant(final ServerLevel level) {
        // The current target is kept while it is a living survival player inside the court.
        // Otherwise the nearest court player is chosen, which may be none and then clears the
        // target.
        final LivingEntity current = getTarget();
        if (isDefendant(current) && inCourt(current)) return;
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (final Player p : courtPlayers(level)) {
            final double dsq = distanceToSqr(p);
            if (dsq < bestSq) {
                bestSq = dsq;
                best = p;
            }
        }
        // setTarget is only called on a change, so its engagement stinger plays only when a target
        // appears where there was none.
        if (best != current) setTarget(best);
    }

    /** Survival players inside the arena. */
    private List<Player> courtPlayers(final ServerLevel level) {
        // The box is inflated by the arena radius around the body; inCourt then applies the
        // cylinder around the post.
        return level.getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(ARENA_INTERIOR_RADIUS), p -> isDefendant(p) && inCourt(p));
    }

    /**
     * A defendant is a living player in neither creative nor spectator mode.
     */
    private boolean isDefendant(@Nullable final LivingEntity e) {
        return e instanceof Player p && p.isAlive()
                && !p.isCreative() && !p.isSpectator();
    }

    private boolean inCourt(final LivingEntity e) {
        return inCourt(e.position());
    }

    /** A point is in court when it lies in the arena cylinder around the post. */
    private boolean inCourt(final Vec3 p) {
        // Example: a player 25 blocks above the post is out of court even at zero horizontal
        // distance, while one 7 blocks below and 29 blocks out is in.
        final double dy = p.y - courtPost().y;
        if (dy > ARENA_INTERIOR_RISE || dy < -ARENA_INTERIOR_DROP) return false;
        return courtDistanceFlat(p) <= ARENA_INTERIOR_RADIUS;
    }

    /**
     * Falls back to the current position before any post has been adopted.
     */
    private Vec3 courtPost() {
        return courtCenter != null ? courtCenter : position();
    }

    private double courtDistanceFlat(final Vec3 p) {
        final Vec3 post = courtPost();
        final double dx = p.x - post.x;
        final double dz = p.z - post.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** After a while with no target, the arbiter regenerates. */
    private void tickEmptyCourt() {
        // emptyCourtTicks resets whenever the session tick has a target, so regeneration needs 100
        // consecutive target-less ticks.
        if (++emptyCourtTicks >= COURT_EMPTY_TICKS) heal(COURT_REGEN);
    }

    /** Two counter-rotating particle rings at the feet. */
    private void tickCourtRune(final ServerLevel level) {
        // Drawn on even ticks only; the outer ring turns backwards at 70% of the inner ring's
        // rate.
        if (tickCount % 2 != 0) return;
        final Vec3 feet = position().add(0, 0.08, 0);
        final Vec3 u = new Vec3(1, 0, 0);
        final Vec3 v = new Vec3(0, 0, 1);
        final double phase = tickCount * 0.045;
        Fx.ring(level, JUDGE_VIOLET, feet, u, v, 2.7, 14, phase);
        Fx.ring(level, JUDGE_CYAN, feet, u, v, 3.3, 10, -phase * 0.7);
    }

    // ── The whip ──────────────────────────────────────────────────────────────

    private void tickWhipTell(final ServerLevel level) {
        if (whipTell <= 0) return;
        if (--whipTell == 0) {
            fireWhip(level);
            return;
        }
        // At tier 3 and above a root volley is layered four ticks into the whip tell, when
        // whipTell has fallen from 22 to 18.
        if (escalationPhase() >= 3 && whipTell == 18) {
            layerRootVolley(level);
        }
        // Between those events the tell is redrawn every other tick.
        if (whipTell % 2 == 0) drawWhipTell(level);
    }

    /** Marks a strip along the line from the arbiter through the target's position. */
    private void beginWhip(final ServerLevel level, @Nullable final Player target) {
        // The whip time is recorded when the tell starts. Entries older than 1200 ticks are pruned
        // once more than 16 players are tracked.
        if (target != null) noteTick(whippedAt, target.getUUID(), 1200);
        final Vec3 mark = target != null ? target.position() : position();
        // The strip's heading is the flat line from the arbiter to the mark; a mark directly under
        // the arbiter falls back to the body's yaw.
        final Vec3 flat = new Vec3(mark.x - getX(), 0, mark.z - getZ());
        final Vec3 dir = flat.lengthSqr() < 0.0001 ? Vec3.directionFromRotation(0f, getYRot()) : flat.normalize();
        // Both ends take the ground height under the mark, so the strip lies flat at that height.
        final double y = groundUnder(level, mark).y;
        whipStart = new Vec3(mark.x - dir.x * WHIP_LINE_BACK, y, mark.z - dir.z * WHIP_LINE_BACK);
        whipEnd = new Vec3(mark.x + dir.x * WHIP_LINE_AHEAD, y, mark.z + dir.z * WHIP_LINE_AHEAD);
        whipTell = WHIP_TELL_TICKS;
        setPhase(PHASE_WHIP);
        Fx.sound(level, position(), SoundEvents.CHAIN_PLACE, SoundSource.HOSTILE, 1.5f, 0.5f);
        // Two thin beams along the strip's edges and a thicker centre beam outline the strip for
        // the whole tell.
        final Vec3 side = whipSide();
        Vfx.beam(level, whipStart.add(side).add(0, 0.22, 0), whipEnd.add(side).add(0, 0.22, 0), 0.12, 0xB026FF,
                WHIP_TELL_TICKS);
        Vfx.beam(level, whipStart.subtract(side).add(0, 0.22, 0), whipEnd.subtract(side).add(0, 0.22, 0), 0.12,
                0xB026FF, WHIP_TELL_TICKS);
        Vfx.beam(level, whipStart.add(0, 0.22, 0), whipEnd.add(0, 0.22, 0), 0.24, 0xB026FF, WHIP_TELL_TICKS);
        Vfx.pillar(level, whipStart, 0.22, 1.1, 0xB026FF, WHIP_TELL_TICKS);
        Vfx.pillar(level, whipEnd, 0.22, 1.1, 0xB026FF, WHIP_TELL_TICKS);
        drawWhipTell(level);
    }

    /** The player in range who was whipped longest ago (nearest on a tie). */
    @Nullable
    private Player nextWhipDefendant(final ServerLevel level) {
        Player best = null;
        int bestAt = Integer.MAX_VALUE;
        double bestSq = Double.MAX_VALUE;
        for (final Player p : courtPlayers(level)) {
            final double dsq = distanceToSqr(p);
            if (dsq > WHIP_RANGE * WHIP_RANGE) continue;
            // Players never whipped default to Integer.MIN_VALUE and are therefore picked before
            // anyone already whipped.
            final int at = whippedAt.getOrDefault(p.getUUID(), Integer.MIN_VALUE);
            // Skips a player whipped later than the best so far, or one whipped at the same tick
            // who is not strictly nearer.
            if (at >= bestAt && (at != bestAt || !(dsq < bestSq))) continue;
            bestAt = at;
            bestSq = dsq;
            best = p;
        }
        return best;
    }

    /**
     * Returns the perpendicular half-width offset, or zero for a degenerate strip.
     */
    private Vec3 whipSide() {
        final Vec3 span = whipEnd.subtract(whipStart);
        final Vec3 perp = new Vec3(-span.z, 0, span.x);
        return perp.lengthSqr() < 1e-6 ? Vec3.ZERO : perp.normalize().scale(WHIP_STRIP_HALF_WIDTH);
    }

    private void drawWhipTell(final ServerLevel level) {
        final Vec3 span = whipEnd.subtract(whipStart);
        // Example: the 5.5-block strip gives (int)(5.5 / 0.7) = 7 segments and 8 dust points, both
        // ends included.
        final int points = Math.max(4, (int) (span.length() / 0.7));
        for (int i = 0; i <= points; i++) {
            final Vec3 p = whipStart.add(span.scale((double) i / points));
            level.sendParticles(JUDGE_VIOLET, p.x, p.y + 0.12, p.z, 2, 0.65, 0.0, 0.65, 0.0);
        }
        Fx.burst(level, JUDGE_CYAN, whipStart.add(0, 0.15, 0), 2, 0.1, 0.01);
        Fx.burst(level, JUDGE_CYAN, whipEnd.add(0, 0.15, 0), 2, 0.1, 0.01);
    }

    private void fireWhip(final ServerLevel level) {
        setPhase(PHASE_NONE);
        swing(InteractionHand.MAIN_HAND);
        // The head is thrown from 76% of the body's height toward the strip's far end; the damage
        // is applied later by landWhip along the strip.
        final Vec3 yoke = position().add(0, getBbHeight() * 0.76, 0);
        final ArbiterWhipEntity head = new ArbiterWhipEntity(AwakenedEntities.ARBITER_WHIP.get(), level);
        head.launch(this, yoke, whipEnd);
        level.addFreshEntity(head);
        // tickWhipResolution runs before tickWhipTell in the session tick, so this 6 is first
        // decremented on the next tick.
        whipLandIn = 6;
        Fx.sound(level, yoke, SoundEvents.CHAIN_FALL, SoundSource.HOSTILE, 1.8f, 0.5f);
    }

    private void tickWhipResolution(final ServerLevel level) {
        if (whipLandIn <= 0) return;
        // Three ticks before landing, the commit cue plays and the strip is marked as danger
        // close.
        if (whipLandIn == 3) {
            final Vec3 mid = whipStart.add(whipEnd).scale(0.5);
            Telegraphs.commitCue(level, mid, SoundEvents.CHAIN_BREAK, 1.7f);
            Telegraphs.dangerCloseLine(level, whipStart, whipEnd, 1.8);
        }
        if (--whipLandIn == 0) landWhip(level);
    }

    private void landWhip(final ServerLevel level) {
        final Vec3 mid = whipStart.add(whipEnd).scale(0.5);
        Vfx.ring(level, mid.add(0, 0.25, 0), 2.6, 0xB026FF, 8);
        Vfx.pillar(level, mid, 0.8, 2.0, 0xE89BFF, 6);
        Vfx.beam(level, whipStart.add(0, 0.12, 0), whipEnd.add(0, 0.12, 0), 0.85, 0xB026FF, 16);
        final Vec3 spanDir = whipEnd.subtract(whipStart);
        final Vec3 side = new Vec3(-spanDir.z, 0, spanDir.x).normalize();
        // Four arcs at 20%, 40%, 60% and 80% along the strip alternate sides, reaching out 1.4,
        // 1.9, 2.4 and 1.4 blocks.
        for (int i = 0; i < 4; i++) {
            final Vec3 at = whipStart.add(spanDir.scale(0.2 + 0.2 * i)).add(0, 0.1, 0);
            final Vec3 out = side.scale((i % 2 == 0 ? 1 : -1) * (1.4 + 0.5 * (i % 3)));
            Vfx.arc(level, at, at.add(out).add(spanDir.normalize().scale(0.6)), 0.09, 0xD98BFF, 10);
        }
        Fx.sound(level, mid, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.5f, 0.5f);
        Fx.sound(level, mid, SoundEvents.CHAIN_HIT, SoundSource.HOSTILE, 1.4f, 0.45f);
        Fx.shake(level, mid, 16.0, 0.2f, 0, 8);
        Fx.groundImpact(level, mid, 2.5, true);
        final Vec3 span = whipEnd.subtract(whipStart);
        final int points = Math.max(4, (int) (span.length() / 0.5));
        for (int i = 0; i <= points; i++) {
            final Vec3 p = whipStart.add(span.scale((double) i / points));
            Fx.burst(level, JUDGE_VIOLET, p.add(0, 0.3, 0), 2, 0.2, 0.05);
        }
        // The box around the strip is only a coarse query; distToSegment2D keeps players within
        // 1.3 blocks of the centre line.
        final AABB area = new AABB(whipStart, whipEnd).inflate(1.8, 2.0, 1.8);
        // The shove follows the strip's heading, away from the arbiter.
        final Vec3 along = spanDir.lengthSqr() < 0.0001 ? new Vec3(1, 0, 0)
                : new Vec3(spanDir.x, 0, spanDir.z).normalize();
        for (final Player pl : level.getEntitiesOfClass(Player.class, area,
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator())) {
            if (distToSegment2D(pl.position(), whipStart, whipEnd) > WHIP_STRIP_HALF_WIDTH) continue;
            // Damage goes through scaleDamage; at tier 2 with a config scale of 1.0, the 16.5 base
            // becomes 26.4.
            Dmg.hurt(pl, level, damageSources().mobAttack(this), scaleDamage(WHIP_DAMAGE));
            pl.push(along.x * WHIP_SHOVE, WHIP_LIFT, along.z * WHIP_SHOVE);
            pl.hurtMarked = true;
            struckByChain(pl, 0.3f, 8);
        }
    }

    /** Per-victim feedback for a chain hit: a private sound and screen shake. */
    private void struckByChain(final Player pl, final float shake, final int fade) {
        // Fall distance is cleared on every chain hit, including the root and verdict knock-ups.
        pl.resetFallDistance();
        if (pl instanceof ServerPlayer sp) {
            final Vec3 c = pl.position().add(0, pl.getBbHeight() * 0.5, 0);
            Fx.soundOnlyFor(sp, c, SoundEvents.IRON_GOLEM_DAMAGE,
                    SoundSource.HOSTILE, 0.9f, 1.2f);
            Fx.shakeFor(sp, c, 12.0, shake, 0, fade);
        }
    }

    // ── The sweeps: the pendulum and the repel coil ──────────────────────────

    private void beginPendulum(final ServerLevel level) {
        beginSweep(level, SWEEP_PENDULUM);
    }

    /**
     * True during the tell or the sweep of this exact spec; the check compares identity against
     * the two constants.
     */
    private boolean sweepRunning(final Sweep spec) {
        return sweep == spec && (sweepTell > 0 || sweeping);
    }

    private void beginSweep(final ServerLevel level, final Sweep spec) {
        // The heads start at the body's yaw and opposite it, and the counters and the bite map
        // restart for each sweep.
        sweep = spec;
        sweepTell = spec.tellTicks();
        sweeping = false;
        sweepSwept = 0.0;
        sweepVolleys = 0;
        sweepAngle = getYRot();
        sweepFacing = sweepAngle;
        sweepBites.clear();
        sweepHeadA = spawnSweepHead(level, 0f);
        sweepHeadB = spawnSweepHead(level, 180f);
        setPhase(PHASE_PENDULUM);
        // The repel's sounds are pitched 0.25 higher than the pendulum's.
        final float pitch = spec == SWEEP_PENDULUM ? 0f : 0.25f;
        Fx.sound(level, position(), SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.HOSTILE, 2.4f, 0.4f + pitch);
        Fx.sound(level, position(), SoundEvents.NETHERITE_BLOCK_FALL, SoundSource.HOSTILE, 1.8f, 0.5f + pitch);
    }

    private ArbiterWhipEntity spawnSweepHead(final ServerLevel level, final float offsetDeg) {
        final ArbiterWhipEntity head = new ArbiterWhipEntity(AwakenedEntities.ARBITER_WHIP.get(), level);
        // sweep must be set before this call, because it supplies the chain mode and the tell
        // length.
        head.bindDriven(this, sweepHeadPos(offsetDeg), sweep.chainMode());
        head.setScriptTicks(sweep.tellTicks());
        level.addFreshEntity(head);
        return head;
    }

    private int sweepTellAge() {
        // Ticks elapsed since the tell began; it is 0 on the tell's first tick.
        return sweep.tellTicks() - sweepTell;
    }

    /** The chain pays out to full length during the tell, eased. */
    private double sweepReach() {
        if (sweepTell <= 0) return sweep.length();
        // Example for the pendulum: at tell age 9, pay is 9 / 18.7 ≈ 0.48 and the cubic ease-out
        // gives about 0.86, so the reach is 1.0 + 0.86 × 16.5 ≈ 15.2 blocks. Full length is
        // reached at age 18.7.
        final double pay = Mth.clamp(sweepTellAge() / (sweep.tellLand() * 0.85), 0.0, 1.0);
        final double eased = 1.0 - (1.0 - pay) * (1.0 - pay) * (1.0 - pay);
        // The chain pays out from the inner radius, or from 0.5 when the inner radius is smaller.
        final double from = Math.max(sweep.inner(), 0.5);
        return from + eased * (sweep.length() - from);
    }

    /** Heads are lifted during the tell and drop to the sweep height by the landing tick. */
    private double sweepLift() {
        if (sweepTell > 0 && !(sweep.tellLift() <= 0.0)) {
            // For the pendulum the drop begins at age 9.9 and ends at 22, the landing tick; the
            // squared term makes the heads fall slowly at first.
            final double fall = Mth.clamp((sweepTellAge() - sweep.tellLand() * 0.45) / (sweep.tellLand() * 0.55),
                    0.0, 1.0);
            return sweep.tellLift() * (1.0 - fall * fall);
        }
        return 0.0;
    }

    private Vec3 sweepHeadPos(final float offsetDeg) {
        // Angles run in the x-z plane from the positive x axis. Heads sit at the current reach, at
        // the sweep height plus any lift above the body's feet.
        final double a = Math.toRadians(sweepAngle + offsetDeg);
        final double radius = sweepReach();
        return new Vec3(getX() + Math.cos(a) * radius, getY() + sweep.height() + sweepLift(),
                getZ() + Math.sin(a) * radius);
    }

    private void moveSweepHeads() {
        if (sweepHeadA != null && sweepHeadA.isAlive()) sweepHeadA.setPos(sweepHeadPos(0f));
        if (sweepHeadB != null && sweepHeadB.isAlive()) sweepHeadB.setPos(sweepHeadPos(180f));
    }

    private double sweepTurns() {
        // The pendulum gains a fourth turn at tier 3 and above; the repel's 2.5 turns never
        // change.
        return sweep.turns() + (sweep == SWEEP_PENDULUM && escalationPhase() >= 3 ? 1.0 : 0.0);
    }

    /** Degrees per tick: ramps from start to end speed over the sweep, scaled per tier. */
    private float sweepSpeed() {
        // Example for the pendulum at tier 1: halfway through 1080°, the speed is lerp(0.5, 4.5,
        // 7.0) = 5.75 degrees per tick; at tier 3 the same point gives 5.75 × 1.44 = 8.28.
        final float ramp = (float) Mth.clamp(sweepSwept / (sweepTurns() * 360.0), 0.0, 1.0);
        final float tier = (float) Math.pow(PENDULUM_TIER_SPEEDUP, escalationPhase() - 1);
        return Mth.lerp(ramp, sweep.degStart(), sweep.degEnd()) * tier;
    }

    private void tickSweep(final ServerLevel level) {
        if (sweep == null) return;
        // During the tell the heads move and sound, but nothing is hit.
        if (sweepTell > 0) {
            tickSweepTell(level);
            return;
        }
        if (!sweeping) return;
        final float step = sweepSpeed();
        sweepAngle += step;
        sweepSwept += step;
        sweepFacing += step * PENDULUM_BODY_TURN;
        final double fa = Math.toRadians(sweepFacing);
        // The look target is 8 blocks out along the lagging facing at eye height, so the body
        // turns after the chain.
        getLookControl().setLookAt(getX() + Math.cos(fa) * 8.0, getEyeY(), getZ() + Math.sin(fa) * 8.0);
        moveSweepHeads();
        // A sound plays at each head every 45° swept: a scrape for the pendulum and a gust for the
        // repel.
        if (crossed(sweepSwept, step, PENDULUM_SCRAPE_DEG)) {
            if (sweepOnFloor()) {
                eachSweepHead(level, SoundEvents.NETHERITE_BLOCK_STEP, 1.5f, 0.35f);
            } else {
                eachSweepHead(level, SoundEvents.WIND_CHARGE_BURST.value(), 1.2f, 0.75f);
            }
        }
        // Root volleys are layered on 180° crossings: at most once per sweep below tier 3 and
        // three times at tier 3 and above. A failed cast does not use up the allowance.
        if (sweep == SWEEP_PENDULUM && sweepVolleys < (layerTier() >= 3 ? SWEEP_VOLLEY_CAP : 1)
                && crossed(sweepSwept, step, SWEEP_PASS_DEG) && layerRootVolley(level)) {
            sweepVolleys++;
        }
        // When a repel is due but blocked, the pendulum stops at its next 180° crossing instead of
        // finishing its turns, and that step is not clipped.
        if (repelCutsSweep && sweep == SWEEP_PENDULUM && crossed(sweepSwept, step, SWEEP_PASS_DEG)) {
            Fx.sound(level, position(), SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.HOSTILE, 1.8f, 0.45f);
            endSweep();
            return;
        }
        clipSweep(level);
        // Hits are checked before the end test, so the final step can still bite.
        if (sweepSwept >= sweepTurns() * 360.0) {
            Fx.sound(level, position(), SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.HOSTILE, 1.8f, 0.45f);
            endSweep();
        }
    }

    /** True when the last step crossed a multiple of {@code every}. */
    private static boolean crossed(final double swept, final double step, final double every) {
        // Example: with every = 45, a step of 5 from 42 to 47 changes the integer quotient from 0
        // to 1, so it counts as crossed.
        return (int) (swept / every) != (int) ((swept - step) / every);
    }

    private void tickSweepTell(final ServerLevel level) {
        moveSweepHeads();
        final int age = sweepTellAge();
        final int land = sweep.tellLand();
        // A rising clatter plays every 5 ticks until the landing tick.
        if (age > 0 && age < land && age % 5 == 0) {
            eachSweepHead(level, SoundEvents.NETHERITE_BLOCK_STEP, 1.7f, 0.32f + 0.2f * age / land);
        }
        if (age == land) {
            if (sweepOnFloor()) {
                eachSweepHead(level, SoundEvents.NETHERITE_BLOCK_FALL, 1.9f, 0.35f);
                Fx.shake(level, position(), 22.0, 0.16f, 0, 6);
            } else {
                eachSweepHead(level, SoundEvents.NETHERITE_BLOCK_HIT, 1.4f, 0.55f);
            }
        }
        // On the last tell tick the sweep goes live; the heads are placed at full reach and a
        // commit cue sounds at each one.
        if (--sweepTell <= 0) {
            sweepTell = 0;
            sweeping = true;
            moveSweepHeads();
            Telegraphs.commitCue(level, sweepHeadPos(0f), SoundEvents.NETHERITE_BLOCK_PLACE, 0.5f);
            Telegraphs.commitCue(level, sweepHeadPos(180f), SoundEvents.NETHERITE_BLOCK_PLACE, 0.5f);
            Fx.sound(level, position(), SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.HOSTILE, 1.9f, 0.75f);
        }
    }

    private void eachSweepHead(final ServerLevel level, final SoundEvent sound, final float volume,
                               final float pitch) {
        Fx.sound(level, sweepHeadPos(0f), sound, SoundSource.HOSTILE, volume, pitch);
        Fx.sound(level, sweepHeadPos(180f), sound, SoundSource.HOSTILE, volume, pitch);
    }

    private boolean sweepOnFloor() {
        // Only a spec with a tell lift counts as on the floor, which here means the pendulum.
        return sweep.tellLift() > 0.0;
    }

    /** Hits players within the sweep's height band that either arm crosses. */
    private void clipSweep(final ServerLevel level) {
        final Vec3 root = position();
        final double bandLow = getY() + sweep.bandLow();
        final double bandHigh = getY() + sweep.bandHigh();
        final Vec3 headA = sweepHeadPos(0f);
        final Vec3 headB = sweepHeadPos(180f);
        final AABB area = getBoundingBox().inflate(sweep.length() + 1.0, 2.5, sweep.length() + 1.0);
        for (final Player pl : level.getEntitiesOfClass(Player.class, area,
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator())) {
            // A body overlaps the band when its feet are not above bandHigh and its top is not
            // below bandLow.
            if (pl.getY() > bandHigh || pl.getY() + pl.getBbHeight() < bandLow) continue;
            final Vec3 flat = pl.position().subtract(root);
            // Players inside the inner radius are never hit. Head A is tried first, and head B
            // only when A did not bite.
            if (Math.sqrt(flat.x * flat.x + flat.z * flat.z) < sweep.inner()
                    || biteSweep(level, pl, root, headA)) continue;
            biteSweep(level, pl, root, headB);
        }
    }

    /** One arm's hit, limited to once per rebite arc per player. */
    private boolean biteSweep(final ServerLevel level, final Player pl, final Vec3 root, final Vec3 head) {
        // Example: a player bitten at swept 100° cannot be bitten again, by either head, until
        // swept reaches 250°.
        if (distToSegment2D(pl.position(), root, head) > sweep.halfWidth()) return false;
        final Double last = sweepBites.get(pl.getUUID());
        if (last != null && sweepSwept - last < sweep.rebiteDeg()) return false;
        sweepBites.put(pl.getUUID(), sweepSwept);
        Dmg.hurt(pl, level, damageSources().mobAttack(this), scaleDamage(sweep.damage()));
        final Vec3 out = pl.position().subtract(root);
        Vec3 radial = new Vec3(out.x, 0, out.z);
        radial = radial.lengthSqr() < 0.0001 ? new Vec3(1, 0, 0) : radial.normalize();
        // along is the radial direction turned 90°, the same way the heads travel as sweepAngle
        // increases, so the push carries the player with the chain.
        final Vec3 along = new Vec3(-radial.z, 0, radial.x);
        pl.push(along.x * sweep.carry() + radial.x * sweep.carryOut(), sweep.carryUp(),
                along.z * sweep.carry() + radial.z * sweep.carryOut());
        pl.hurtMarked = true;
        Fx.sound(level, pl.position(), SoundEvents.NETHERITE_BLOCK_HIT, SoundSource.HOSTILE, 1.5f, 0.55f);
        Fx.burst(level, JUDGE_VIOLET, pl.position().add(0, 0.4, 0), 8, 0.35, 0.05);
        struckByChain(pl, 0.26f, 7);
        return true;
    }

    private void endSweep() {
        // Only the end of a repel restarts the repel cooldown, and the phase is reset only if no
        // other beat has changed it in the meantime.
        if (sweep == SWEEP_REPEL) repelCooldown = REPEL_INTERVAL;
        if (sweepHeadA != null) {
            sweepHeadA.discard();
            sweepHeadA = null;
        }
        if (sweepHeadB != null) {
            sweepHeadB.discard();
            sweepHeadB = null;
        }
        sweepTell = 0;
        sweeping = false;
        sweepSwept = 0.0;
        sweep = null;
        sweepBites.clear();
        if (getPhase() == PHASE_PENDULUM) setPhase(PHASE_NONE);
    }

    // ── Root eruptions ────────────────────────────────────────────────────────

    private void tickRootBeat(final ServerLevel level) {
        // The follow-through counts down and then frees PHASE_ERUPT, unless another beat has since
        // set a different phase.
        if (rootFollowThrough > 0 && --rootFollowThrough == 0
                && getPhase() == PHASE_ERUPT) {
            setPhase(PHASE_NONE);
        }
        tickRootTell(level);
    }

    /** Counts every mark down; marks that reach zero erupt. */
    private void tickRootTell(final ServerLevel level) {
        // With no marks, the warning pass still runs on an empty list, which clears every player
        // still flagged.
        if (rootMarks.isEmpty()) {
            tickRootWarning(level, List.of());
            return;
        }
        RootMark soonest = null;
        List<Vec3> dangerNow = null;
        final List<RootMark> live = new ArrayList<>(rootMarks.size());
        final Iterator<RootMark> it = rootMarks.iterator();
        while (it.hasNext()) {
            final RootMark mark = it.next();
            // A mark decrements before it is checked, so one laid with tell 24 erupts on its 24th
            // tick.
            if (--mark.tell <= 0) {
                burstMark(level, mark);
                it.remove();
                continue;
            }
            live.add(mark);
            Telegraphs.zoneMarker(level, mark.at, ROOT_HIT_RADIUS, 0xB026FF, mark.tell, mark.total, false);
            // Three ticks out, the root head entity rises and a commit cue sounds; at eight ticks
            // out, the mark joins the danger-close set.
            if (mark.tell == 3) {
                Telegraphs.commitCue(level, mark.at, SoundEvents.POINTED_DRIPSTONE_LAND, 0.8f);
                spawnRootHead(level, mark.at, mark.standTicks, mark.solid);
            }
            if (mark.tell == 8) {
                if (dangerNow == null) dangerNow = new ArrayList<>();
                dangerNow.add(mark.at);
            }
            // The countdown click follows only the soonest mark.
            if (soonest == null || mark.tell < soonest.tell) soonest = mark;
        }
        if (soonest != null) {
            Telegraphs.countdownClick(level, soonest.at, soonest.tell, soonest.total);
        }
        if (dangerNow != null) {
            Telegraphs.dangerCloseAny(level, dangerNow, ROOT_HIT_RADIUS);
        }
        tickRootWarning(level, live);
    }

    /** Tells players standing on a live mark (and those who left one) via a warning payload. */
    private void tickRootWarning(final ServerLevel level, final List<RootMark> live) {
        Set<UUID> inside = null;
        if (!live.isEmpty()) {
            // The 2.5-block warning reach exceeds the 2.2 hit radius, so players just outside the
            // hit circle are warned as well.
            final double reach = 2.5;
            final boolean resend = level.getGameTime() % ROOT_WARN_RESEND == 0L;
            for (final ServerPlayer sp : level.getPlayers(p -> p.isAlive() && !p.isCreative() && !p.isSpectator())) {
                int soonest = Integer.MAX_VALUE;
                for (final RootMark mark : live) {
                    // A box test against the mark's vertical reach comes before the horizontal
                    // circle test.
                    if (!sp.getBoundingBox().intersects(new AABB(mark.at, mark.at).inflate(reach, ROOT_HIT_RISE,
                            reach))) continue;
                    final double dx = sp.getX() - mark.at.x;
                    final double dz = sp.getZ() - mark.at.z;
                    if (dx * dx + dz * dz <= reach * reach) soonest = Math.min(soonest, mark.tell);
                }
                if (soonest == Integer.MAX_VALUE) continue;
                if (inside == null) inside = new HashSet<>();
                inside.add(sp.getUUID());
                // The first warning goes out at once. After that, a player still on a mark is
                // re-sent the soonest tell every ROOT_WARN_RESEND ticks.
                if (!rootWarned.add(sp.getUUID()) && !resend) continue;
                PacketDistributor.sendToPlayer(sp, new ArbiterRootWarnPayload(true, soonest));
            }
        }
        // Every flagged player who is not on a live mark this tick is unflagged and, if still on
        // this level, sent a clear.
        if (rootWarned.isEmpty()) return;
        final Iterator<UUID> it = rootWarned.iterator();
        while (it.hasNext()) {
            final UUID id = it.next();
            if (inside != null && inside.contains(id)) continue;
            it.remove();
            if (level.getPlayerByUUID(id) instanceof ServerPlayer left) {
                PacketDistributor.sendToPlayer(left, new ArbiterRootWarnPayload(false, 0));
            }
        }
    }

    /** Lays a wave of marks from a point along a heading; returns how many were laid. */
    private int layLine(final ServerLevel level, final Vec3 from, final Vec3 heading) {
        int laid = 0;
        // Laying stops at the global cap. A mark that finds no ground or spacing is skipped, but
        // its index still advances the distance and the fuse.
        for (int i = 0; i < ROOT_WAVE_COUNT && rootMarks.size() < ROOT_MARKS_CAP; i++) {
            if (addRootMark(level, from.add(heading.scale(i * ROOT_WAVE_PITCH)), ROOT_WAVE_SPACING,
                    ROOT_LINE_FIRST + i * ROOT_WAVE_STEP, 1.0f, true)) laid++;
        }
        return laid;
    }

    /** The direction the entity is moving, or away from the arbiter if it is still. */
    private Vec3 lineHeading(final Entity who) {
        // Uses the change since the previous tick (xo, zo), so the line is laid ahead along the
        // player's current movement.
        final Vec3 step = new Vec3(who.getX() - who.xo, 0, who.getZ() - who.zo);
        return step.lengthSqr() >= ROOT_LINE_STILL * ROOT_LINE_STILL ? step.normalize()
                : awayFromBench(who.position());
    }

    private Vec3 awayFromBench(final Vec3 at) {
        final Vec3 out = new Vec3(at.x - getX(), 0, at.z - getZ());
        // A point at the arbiter's own position falls back to the body's yaw.
        return out.lengthSqr() < 0.0001 ? Vec3.directionFromRotation(0f, getYRot()) : out.normalize();
    }

    private void lineCrack(final ServerLevel level, final Vec3 at) {
        Fx.sound(level, at, SoundEvents.DEEPSLATE_BRICKS_BREAK, SoundSource.HOSTILE, 2.0f, 0.62f);
    }

    /** @return true if roots were laid */
    private boolean beginRootEruption(final ServerLevel level, @Nullable final LivingEntity target) {
        return castRoots(level, target, true);
    }

    /**
     * Lays a root line at each nearby player (or the target), optional cages, and
     * scattered court roots. Bar casts hold the eruption phase until the first burst.
     */
    private boolean castRoots(final ServerLevel level, @Nullable final LivingEntity target, final boolean bar) {
        // A new cast is refused while any mark is still pending, which keeps bar volleys and
        // layered volleys from overlapping.
        if (!rootMarks.isEmpty()) return false;
        applyRootMode(level);
        // Only bar casts keep the cage setting; layered volleys never cage.
        if (!bar) rootCaged = false;
        final List<Player> chased = new ArrayList<>();
        // Up to three court players within ROOT_RANGE are chased, in the order the level query
        // returns them.
        for (final Player p : courtPlayers(level)) {
            if (chased.size() >= ROOT_POINTS) break;
            if (distanceToSqr(p) <= ROOT_RANGE * ROOT_RANGE) chased.add(p);
        }
        // A fresh struck set makes every mark of this volley share one once-per-player limit.
        rootStruck = new HashSet<>();
        final List<Vec3> opened = new ArrayList<>();
        if (chased.isEmpty()) {
            // With nobody in range to chase, a single line is laid at the given target, heading
            // away from the arbiter, provided the target is within range.
            if (target == null || distanceToSqr(target) > ROOT_RANGE * ROOT_RANGE) return false;
            final Vec3 fixed = target.position();
            if (layLine(level, fixed, awayFromBench(fixed)) > 0) opened.add(fixed);
        } else {
            for (final Player p : chased) {
                if (layLine(level, p.position(), lineHeading(p)) > 0) opened.add(p.position());
            }
        }
        // Nothing more is laid when no line got a mark, so a cast never produces court roots on
        // their own.
        if (opened.isEmpty()) return false;
        armReport(level, opened.get(0));
        for (final Vec3 at : opened) lineCrack(level, at);
        if (rootCaged) {
            for (final Vec3 at : opened) cageAround(level, at);
        }
        // The court-root count is taken from ArbiterRootVariants, which is given the tier, the
        // chased-player count (at least 1) and whether cages were laid.
        addCourtRoots(level, ArbiterRootVariants.courtRoots(bar ? escalationPhase() : layerTier(),
                Math.max(1, chased.size()), rootCaged));
        if (bar) {
            rootIsBar = true;
            setPhase(PHASE_ERUPT);
        }
        return true;
    }

    /** An extra root volley layered onto another beat from tier 2 on. */
    private boolean layerRootVolley(final ServerLevel level) {
        // Below tier 2 nothing is layered; from tier 2 on it is an ordinary non-bar cast aimed at
        // the target.
        return layerTier() >= 2 && castRoots(level, getTarget(), false);
    }

    private int layerTier() {
        return escalationPhase();
    }

    private void armReport(final ServerLevel level, final Vec3 at) {
        Fx.sound(level, at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(),
                SoundSource.HOSTILE, 1.3f, 0.5f);
        Fx.sound(level, at, SoundEvents.ANCIENT_DEBRIS_BREAK,
                SoundSource.HOSTILE, 0.9f, 0.6f);
    }

    /** Lays one mark on the ground near a point, keeping its spacing from other marks. */
    private boolean addRootMark(final ServerLevel level, final Vec3 about, final double minSpacing,
                                final int tell, final float volume, final boolean wave) {
        // A point with no ground found lays nothing.
        final Optional<Vec3> g = AimUtil.groundedPositionIfFound(level, about);
        if (g.isEmpty()) return false;
        final Vec3 p = g.get();
        for (final RootMark m : rootMarks) {
            if (wave && m.wave) continue; // wave marks don't space against each other
            final double dx = p.x - m.at.x, dz = p.z - m.at.z;
            if (dx * dx + dz * dz < minSpacing * minSpacing) return false;
        }
        rootMarks.add(new RootMark(p, tell, volume, rootStandTicks, rootSolid, wave, rootStruck));
        return true;
    }

    /** Reads the server's root mode: caging, standing roots, and the forest's long stand time. */
    private void applyRootMode(final ServerLevel level) {
        final ArbiterRootVariants.Mode mode = ArbiterRootVariants.mode(level.getServer());
        final boolean forest = ArbiterRootVariants.forest(level.getServer())
                && escalationPhase() >= 2;
        rootCaged = mode.cage();
        rootSolid = mode.stand();
        // Example: with standing roots enabled, roots stay 120 ticks, or 12000 when the forest
        // option is on and the tier is at least 2; otherwise they stay 12.
        rootStandTicks = forest ? 12000 : (mode.stand() ? 120 : 12);
    }

    /** Scatters root marks in the ring around the post, fused nearest-first. */
    private void addCourtRoots(final ServerLevel level, final int want) {
        // Only as many roots as fit under ROOT_MARKS_CAP are tried, with up to eight random
        // attempts per wanted root.
        final int n = Math.min(want, ROOT_MARKS_CAP - rootMarks.size());
        if (n <= 0) return;
        final int from = rootMarks.size();
        final double inner = 4.0, outer = 16.0;
        final Vec3 post = courtPost();
        int laid = 0;
        for (int tries = 0; laid < n && tries < n * 8; tries++) {
            final double a = getRandom().nextDouble() * Math.PI * 2;
            // Candidates fall in a ring 4 to 16 blocks from the post, outside every verdict safe
            // cell and at least 3 blocks from every pending mark.
            final double r = inner + getRandom().nextDouble() * (outer - inner);
            final Vec3 at = post.add(Math.cos(a) * r, 0, Math.sin(a) * r);
            if (!insideSafeCell(at) && addRootMark(level, at, 3.0, ROOT_LINE_FIRST, 0.7f, false))
                laid++;
        }
        // Only the newly added court roots are reordered. They are sorted by distance from the
        // arbiter and re-fused at 24, 29, 34 and so on, so the nearest erupts first.
        final List<RootMark> added = new ArrayList<>(rootMarks.subList(from, rootMarks.size()));
        added.sort(Comparator.comparingDouble(m -> m.at.distanceToSqr(position())));
        for (int i = 0; i < added.size(); i++)
            added.get(i).fuse(ROOT_LINE_FIRST + ROOT_WAVE_STEP * i);
    }

    /** @return true if any court roots were laid */
    private boolean beginCourtVolley(final ServerLevel level, final int count) {
        // Court volleys need tier 2, never cage and start their own struck set.
        if (escalationPhase() < 2) return false;
        applyRootMode(level);
        rootCaged = false;
        rootStruck = new HashSet<>();
        final int pre = rootMarks.size();
        addCourtRoots(level, count);
        // Returns false when no mark could be placed.
        if (rootMarks.size() == pre) return false;
        armReport(level, rootMarks.get(rootMarks.size() - 1).at);
        return true;
    }

    /** A broken ring of marks around a point, with its gap facing away from the arbiter. */
    private void cageAround(final ServerLevel level, final Vec3 centre) {
        final Vec3 out = centre.subtract(position());
        // The door angle points from the arbiter through the centre; a centre at the arbiter uses
        // the yaw plus 90°.
        final double door = out.x * out.x + out.z * out.z < 0.0001 ? Math.toRadians(getYRot() + 90f)
                : Math.atan2(out.z, out.x);
        final int slots = 8;
        // With eight slots, one pair stays open: slots 0 and 7, either side of the door. Six marks
        // form the cage, leaving a two-slot gap that faces away from the arbiter.
        final int emptyPairs = (slots - 6) / 2;
        final double step = Math.PI * 2 / slots;
        for (int i = 0; i < slots; i++) {
            if (Math.min(i, slots - 1 - i) >= emptyPairs) {
                final double a = door + (i + 0.5) * step;
                addRootMark(level, centre.add(Math.cos(a) * 3.0, 0, Math.sin(a) * 3.0), 1.5, ROOT_LINE_FIRST,
                        0.7f, false);
            }
        }
    }

    private void spawnRootHead(final ServerLevel level, final Vec3 p, final int standTicks, final boolean solid) {
        final ArbiterWhipEntity head = new ArbiterWhipEntity(
                AwakenedEntities.ARBITER_WHIP.get(), level);
        head.launchRoot(this, p, standTicks, solid);
        level.addFreshEntity(head);
        // Dead heads are pruned before the new one is recorded, which keeps the list in spawn
        // order.
        rootHeads.removeIf(h -> !h.isAlive());
        rootHeads.add(head);
        capStandingRoots();
    }

    /** Sinks the oldest standing roots beyond the cap. */
    private void capStandingRoots() {
        final List<ArbiterWhipEntity> standing = new ArrayList<>();
        for (final ArbiterWhipEntity h : rootHeads)
            if (h.isAlive() && h.isStandingRoot()) standing.add(h);
        // Example: with 11 standing roots, the two oldest sink; the loop stops early at a root
        // spawned on this tick.
        for (int i = 0; i < standing.size() - 9; i++) {
            final ArbiterWhipEntity old = standing.get(i);
            if (old.tickCount == 0) break;
            old.sinkRoot();
        }
    }

    private void sinkRoots() {
        for (final ArbiterWhipEntity h : rootHeads) if (h.isAlive()) h.sinkRoot();
        rootHeads.clear();
    }

    /** The eruption visuals and sound at one mark. */
    private void rootBurst(final ServerLevel level, final Vec3 p, final float volume, final int standTicks) {
        final Fx.Floor floor = Fx.floorState(level, p.x, p.y, p.z);
        // The visuals sit on top of the floor block under the mark, or at the mark's own height
        // when no floor state is found.
        final double top = floor != null ? floor.topY() : p.y;
        final Vec3 hole = new Vec3(p.x, top, p.z);
        if (floor != null) {
            Fx.debrisFan(level,
                    new BlockParticleOption(ParticleTypes.BLOCK, floor.state()),
                    hole.add(0, 0.1, 0), 18, 50, 85, 0.35, 0.8);
        }
        Fx.groundImpact(level, p, 2.2, false);
        Fx.ring(level, ParticleTypes.LARGE_SMOKE, hole.add(0, 0.25, 0),
                new Vec3(1, 0, 0), new Vec3(0, 0, 1), 1.1 + 0.11,
                10, getRandom().nextDouble() * Math.PI);
        Fx.ring(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, hole.add(0, 0.15, 0),
                new Vec3(1, 0, 0), new Vec3(0, 0, 1), 1.9 + 0.19,
                12, getRandom().nextDouble() * Math.PI);
        Vfx.pillar(level, hole, 2.2, 1.4, 0xE89BFF, 5);
        Vfx.ring(level, hole.add(0, 0.05, 0), 2.2, 0xB026FF, 7);
        Fx.burst(level, JUDGE_VIOLET, p.add(0, 0.6, 0), 10, 0.4, 0.08);
        // standing works out to standTicks + 9 and is never below 6; for example, 12 stand ticks
        // give a 21-tick pit and an 81-tick scorch.
        final int standing = Math.max(6, 4 + standTicks + 6 - 3 + 2);
        if (floor != null) {
            // Chunks of the floor block thrown outward from the hole; the first two linger.
            for (int i = 0; i < ROOT_SPALL; i++) {
                final double a = 2 * Math.PI * i / ROOT_SPALL + getRandom().nextDouble() * 0.7;
                final double size = 0.30 + getRandom().nextDouble() * 0.2;
                final double out = 0.14 + getRandom().nextDouble() * 0.13;
                final double up = 0.3 + getRandom().nextDouble() * 0.2;
                final Vec3 start = hole.add(Math.cos(a) * 0.25, 0.2 + size * 0.5, Math.sin(a) * 0.25);
                final Vec3 vel = new Vec3(Math.cos(a) * out, up, Math.sin(a) * out);
                // The first two chunks live as long as the scorch; the rest fade within 28 to 43
                // ticks.
                final int life = i < 2 ? standing + 60 : 28 + getRandom().nextInt(16);
                Vfx.blockThrown(level, start, floor.state(), size, size * 0.72, size, life,
                        getRandom().nextFloat() * 360f, vel,
                        top + size * 0.36, (getRandom().nextFloat() - 0.5f) * 44f);
            }
        }
        Vfx.pit(level, hole.add(0, 0.012, 0), 0.66, 0x3A1A55, standing);
        Vfx.scorch(level, hole.add(0, 0.02, 0), 1.9800000000000002, 0x5E2B86, standing + ROOT_SCORCH_TICKS);
        Fx.sound(level, p, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.2f * volume, 0.5f);
    }

    /** One mark erupts: damage and knock-up to players on it, once per volley each. */
    private void burstMark(final ServerLevel level, final RootMark mark) {
        // The first burst of a bar cast starts the follow-through only if the phase is still
        // PHASE_ERUPT.
        if (rootIsBar) {
            rootIsBar = false;
            rootFollowThrough = getPhase() == PHASE_ERUPT ? ROOT_FOLLOW_TICKS : 0;
        }
        final Vec3 p = mark.at;
        rootBurst(level, p, mark.volume, mark.standTicks);
        Fx.shake(level, p, ROOT_SHAKE_RADIUS, 0.22f, 0, 8);
        for (final Player pl : level.getEntitiesOfClass(Player.class,
                new AABB(p, p).inflate(ROOT_HIT_RADIUS, ROOT_HIT_RISE, ROOT_HIT_RADIUS),
                pl -> pl.isAlive() && !pl.isCreative() && !pl.isSpectator())) {
            final double dx = pl.getX() - p.x, dz = pl.getZ() - p.z;
            if (dx * dx + dz * dz > ROOT_HIT_RADIUS * ROOT_HIT_RADIUS) continue;
            // The volley's shared struck set is claimed before damage, so a player is hit at most
            // once per volley.
            if (!mark.struck.add(pl.getUUID())) continue;
            if (!Dmg.hurt(pl, level, damageSources().mobAttack(this), scaleDamage(ROOT_DAMAGE))) {
                // the hit didn't land: a later mark of the same volley may still hit
                mark.struck.remove(pl.getUUID());
                continue;
            }
            pl.push(0, ROOT_KNOCKUP, 0);
            pl.hurtMarked = true;
            struckByChain(pl, 0.28f, 8);
        }
    }

    // ── The reel ──────────────────────────────────────────────────────────────

    /**
     * Tracks how long each player stays far from the post; once one has waited
     * long enough, a reel is offered against them.
     */
    private void tickReelAim(final ServerLevel level) {
        // While a tell is pending, no patience is tracked and the cooldown does not tick. The tell
        // either withdraws, or tracks the victim and fires when it runs out.
        if (reelTell > 0) {
            if (withdrawReel(level)) return;
            aimReel();
            drawReelTell(level);
            if (--reelTell == 0) fireReel(level);
            return;
        }
        if (reelCooldown > 0) reelCooldown--;
        Player worst = null;
        int worstTicks = 0;
        final List<Player> court = courtPlayers(level);
        for (final Player p : court) {
            // Example: a player standing 20 blocks out gains a tick each tick and reaches
            // REEL_PATIENCE_TICKS after 70; stepping within 14 resets the count, while standing at
            // 16 holds it.
            final double flat = courtDistanceFlat(p.position());
            int ticks = reelPatience.getOrDefault(p.getUUID(), 0);
            if (flat > REEL_FAR_BAND) {
                ticks++;
            } else if (flat < REEL_NEAR_BAND) {
                ticks = 0;
            }
            reelPatience.put(p.getUUID(), ticks);
            // The strict comparison keeps the first player found when two are tied.
            if (ticks > worstTicks) {
                worstTicks = ticks;
                worst = p;
            }
        }
        // Entries for players no longer in court are dropped once the map holds more keys than the
        // court has players.
        if (reelPatience.size() > court.size()) {
            final Set<UUID> present = new HashSet<>();
            for (final Player p : court) present.add(p.getUUID());
            reelPatience.keySet().retainAll(present);
        }
        // A reel is offered only when no beat is busy and the cooldown has run out.
        if (reelCooldown <= 0 && worst != null && worstTicks >= REEL_PATIENCE_TICKS && !beatBusy()) {
            final Player camper = worst;
            offerBeat(Beat.REEL, () -> beginReel(level, camper));
        }
    }

    private void beginReel(final ServerLevel level, @Nullable final Player victim) {
        reelTell = REEL_TELL_TICKS;
        reelVictim = victim;
        // With a null victim, the reel aims at the arbiter's own position.
        reelMark = victim != null ? victim.position() : position();
        reelSnapshot = reelAimPoint();
        setPhase(PHASE_REEL);
        Fx.sound(level, position(), SoundEvents.TRIDENT_RIPTIDE_1.value(), SoundSource.HOSTILE, 3.0f, 0.6f);
        if (reelVictim != null && victim instanceof ServerPlayer marked) {
            Fx.soundOnlyFor(marked, marked.position().add(0, marked.getBbHeight() * 0.5, 0),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 1.2f, 1.9f);
        }
        drawReelTell(level);
    }

    private void drawReelTell(final ServerLevel level) {
        Telegraphs.trackingZoneMarker(level, reelMark, REEL_ATTACH_RADIUS, 0xB026FF, reelTell, REEL_TELL_TICKS);
        // Every 5 tell ticks a tracer beam is drawn from the hand to the aim point. It lives at
        // most 6 ticks and no longer than the remaining tell plus one.
        if ((REEL_TELL_TICKS - reelTell) % REEL_TRACER_CADENCE == 0) {
            Vfx.beam(level, reelHand(), reelAimPoint(), 0.14, 0xE89BFF,
                    Math.min(REEL_TRACER_LIFE, Math.max(2, reelTell + 1)));
        }
        if (reelTell == 3) {
            Telegraphs.commitCue(level, reelMark, SoundEvents.TRIDENT_RIPTIDE_1.value(), 1.3f);
            Telegraphs.dangerClose(level, reelMark, REEL_ATTACH_RADIUS);
        }
    }

    /** Cancels the reel tell if the victim came back within the far band. */
    private boolean withdrawReel(final ServerLevel level) {
        final Player victim = reelVictim;
        // The tell is withdrawn as soon as a valid victim is within REEL_FAR_BAND of the post, and
        // their patience is reset. A victim who is gone does not withdraw it.
        if (reelBodyHere(victim) && !(courtDistanceFlat(victim.position()) > REEL_FAR_BAND)) {
            reelTell = 0;
            setPhase(PHASE_NONE);
            reelPatience.put(victim.getUUID(), 0);
            Fx.sound(level, position(), SoundEvents.TRIDENT_RETURN, SoundSource.HOSTILE, 1.1f, 0.75f);
            Fx.burst(level, JUDGE_CYAN, reelHand(), 6, 0.25, 0.02);
            return true;
        }
        return false;
    }

    private void aimReel() {
        final Player victim = reelVictim;
        if (reelBodyHere(victim)) reelMark = victim.position();
    }

    private boolean reelBodyHere(@Nullable final Player victim) {
        // A victim is valid when present, a living survival player and on this arbiter's level.
        return victim != null && !victim.isRemoved() && isDefendant(victim) && victim.level() == level();
    }

    private Vec3 reelAimPoint() {
        final Player victim = reelVictim;
        // Aims at mid-body, using a height of 1.8 when there is no victim.
        return reelMark.add(0, (victim != null ? victim.getBbHeight() : 1.8f) * 0.5, 0);
    }

    private void fireReel(final ServerLevel level) {
        setPhase(PHASE_NONE);
        aimReel();
        reelSnapshot = reelAimPoint();
        final Vec3 hand = reelHand();
        reelHead = new ArbiterWhipEntity(AwakenedEntities.ARBITER_WHIP.get(), level);
        reelHead.bindDriven(this, hand, (byte) 3);
        // Example: 20 blocks from hand to aim gives ceil(20 / 1.6) = 13 scripted flight ticks,
        // while reelFlyIn still allows the full 40.
        reelFlyTotal = reelFlyTicks(hand.distanceTo(reelSnapshot));
        reelHead.setScriptTicks(reelFlyTotal);
        level.addFreshEntity(reelHead);
        reelFlyIn = REEL_FLY_CAP;
        if (reelVictim != null) reelPatience.put(reelVictim.getUUID(), 0);
        // Firing resets the victim's patience and starts the 240-tick cooldown, whether or not the
        // hook bites.
        reelCooldown = REEL_INTERVAL;
        Fx.sound(level, position(), SoundEvents.TRIDENT_THROW.value(), SoundSource.HOSTILE, 3.0f, 0.7f);
    }

    private Vec3 reelHand() {
        return position().add(0, getBbHeight() * 0.76, 0);
    }

    private static int reelFlyTicks(final double distance) {
        return Mth.clamp((int) Math.ceil(distance / REEL_HOOK_SPEED), REEL_FLY_MIN, REEL_FLY_CAP);
    }

    private static int reelDragTicksFor(final double distance) {
        // Example: a victim 20 blocks from the post needs ceil(12 / 0.33) = 37 drag ticks, which
        // lies inside the 26..60 clamp.
        final int needed = (int) Math.ceil((distance - REEL_RELEASE) / REEL_HAUL_PER_TICK);
        return Mth.clamp(needed, REEL_DRAG_TICKS, REEL_DRAG_MAX);
    }

    /** Hauls a hooked victim toward the post until released or close enough. */
    private void tickReelDrag(final ServerLevel level) {
        if (reelFlyIn > 0) {
            tickReelFlight(level);
            return;
        }
        if (reelDragTicks <= 0) return;
        reelDragTicks--;
        final Player victim = reelVictim;
        // Dragging continues only while the victim is valid, the hook is alive, the victim is at
        // least 8 blocks from the post and this is not the last drag tick. Otherwise the reel
        // resets.
        if (reelBodyHere(victim) && reelHead != null && reelHead.isAlive()
                && !(courtPost().distanceToSqr(victim.position()) < REEL_RELEASE * REEL_RELEASE)
                && reelDragTicks != 0) {
            reelHead.setPos(victim.position().add(0, victim.getBbHeight() * 0.55, 0));
            if (reelDragTicks % 6 == 0) {
                Fx.sound(level, reelHead.position(), SoundEvents.TRIDENT_RETURN, SoundSource.HOSTILE, 0.9f, 0.55f);
            }
            if (reelDragTicks % 2 == 0) {
                final Vec3 pull = courtPost().subtract(victim.position());
                final Vec3 flat = new Vec3(pull.x, 0, pull.z);
                if (flat.lengthSqr() > 0.0001) {
                    final Vec3 v = flat.normalize().scale(REEL_PULL);
                    // A victim more than a block above the post is pushed slightly down; anyone
                    // else is lifted by 0.04.
                    victim.push(v.x, pull.y < -1.0 ? REEL_HAUL_DOWN : 0.04, v.z);
                    victim.hurtMarked = true;
                }
            }
            return;
        }
        resetReel();
    }

    /** The hook flies toward the victim (or its last aim point) and bites or misses. */
    private void tickReelFlight(final ServerLevel level) {
        reelFlyIn--;
        if (reelHead != null && reelHead.isAlive()) {
            final Player victim = reelVictim;
            // The hook chases the victim only while they are valid and in court; otherwise it
            // flies to the snapshot taken at fire time.
            final boolean chasing = reelBodyHere(victim) && inCourt(victim);
            final Vec3 aim = chasing ? victim.position().add(0, victim.getBbHeight() * 0.5, 0) : reelSnapshot;
            final Vec3 at = reelHead.position();
            final Vec3 span = aim.subtract(at);
            final double gap = span.length();
            // The hook moves 1.6 blocks per tick and lands exactly on the aim when it is closer
            // than that.
            final Vec3 next = gap <= REEL_HOOK_SPEED ? aim : at.add(span.scale(REEL_HOOK_SPEED / gap));
            reelHead.setPos(next);
            // 3.24 is 1.8 squared, so the hook bites within REEL_ATTACH_RADIUS of the victim's
            // mid-body.
            if (chasing && next.distanceToSqr(aim) <= 3.24) {
                reelFlyIn = 0;
                biteReel(level, victim, next);
                return;
            }
            if (!chasing && gap <= REEL_HOOK_SPEED) {
                missReel(level, next);
                return;
            }
            // A chase that runs out of its 40 ticks counts as a miss.
            if (reelFlyIn <= 0) missReel(level, next);
            return;
        }
        resetReel();
    }

    private void biteReel(final ServerLevel level, final Player victim, final Vec3 at) {
        // The drag length is set from the victim's distance to the post at the moment of the bite.
        reelDragTicks = reelDragTicksFor(courtPost().distanceTo(victim.position()));
        reelHead.rideOn(victim);
        Fx.sound(level, at, SoundEvents.TRIDENT_HIT, SoundSource.HOSTILE, 1.6f, 0.6f);
        Vfx.sphere(level, at, 0.8, 0xE89BFF, 5);
        struckByChain(victim, 0.2f, 8);
    }

    private void missReel(final ServerLevel level, final Vec3 at) {
        Fx.burst(level, JUDGE_VIOLET, at, 8, 0.3, 0.03);
        Fx.sound(level, at, SoundEvents.TRIDENT_RETURN, SoundSource.HOSTILE, 1.2f, 0.9f);
        resetReel();
    }

    private void resetReel() {
        // Discards the hook and clears the victim and both counters. reelTell is left alone and is
        // cleared separately where needed.
        if (reelHead != null) {
            reelHead.discard();
            reelHead = null;
        }
        reelVictim = null;
        reelFlyIn = 0;
        reelDragTicks = 0;
    }

    // ── The repel coil ────────────────────────────────────────────────────────

    /** Players staying close build pressure; at the threshold a repel sweep is offered. */
    private void tickRepel(final ServerLevel level) {
        // The cooldown is frozen while a repel sweep runs, so it only restarts from endSweep.
        if (repelCooldown > 0 && !sweepRunning(SWEEP_REPEL)) repelCooldown--;
        final boolean hugged = !level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(REPEL_RADIUS),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator()
                        && flatDistance(p.position()) < REPEL_RADIUS).isEmpty();
        // Example: three ticks without a close player take the pressure from 35 down to 29.
        repelCloseTicks = hugged ? repelCloseTicks + 1 : Math.max(0, repelCloseTicks - REPEL_PATIENCE_DECAY);
        if (repelCooldown <= 0 && repelCloseTicks >= REPEL_PATIENCE_TICKS) {
            // When a beat is busy, the repel waits. If that beat is the pendulum, repelCutsSweep
            // asks it to end at its next 180° crossing.
            if (beatBusy()) {
                repelCutsSweep = sweepRunning(SWEEP_PENDULUM);
                return;
            }
            repelCutsSweep = false;
            offerBeat(Beat.REPEL, () -> beginRepel(level));
            return;
        }
        repelCutsSweep = false;
    }

    private void beginRepel(final ServerLevel level) {
        // The pressure is spent when the repel starts.
        repelCloseTicks = 0;
        repelCutsSweep = false;
        beginSweep(level, SWEEP_REPEL);
    }

    // ── The final verdict ─────────────────────────────────────────────────────

    private void tickFinalVerdict(final ServerLevel level) {
        if (finalVerdictTell > 0) {
            drawFinalVerdictTell(level);
            // The commit cue sounds when the tell is at 3, and the verdict fires when the tell
            // reaches 0.
            if (finalVerdictTell == 3) {
                Telegraphs.commitCue(level, finalVerdictCenter, SoundEvents.WARDEN_SONIC_BOOM, 0.6f);
            }
            if (--finalVerdictTell == 0) fireFinalVerdict(level);
        }
    }

    private void beginFinalVerdict(final ServerLevel level) {
        finalVerdictArmed = false;
        finalVerdictTell = FV_TELL_TICKS;
        // The verdict is centred on the arbiter, and PHASE_WHIP is reused for its tell.
        finalVerdictCenter = position();
        placeVerdictCells(level);
        raiseVerdictRim(level);
        setPhase(PHASE_WHIP);
        Fx.sound(level, position(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 2.0f, 0.7f);
        Fx.sound(level, position(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.HOSTILE, 1.8f, 0.4f);
        Fx.sound(level, position(), SoundEvents.NETHERITE_BLOCK_PLACE, SoundSource.HOSTILE, 2.4f, 0.35f);
    }

    /** Pillars around the verdict rim, alternating tall locks and lower walls. */
    private void raiseVerdictRim(final ServerLevel level) {
        final double step = Math.PI * 2 / FV_RIM_LOCKS;
        for (int i = 0; i < FV_RIM_LOCKS * 2; i++) {
            final boolean lock = i % 2 == 0;
            // i × step × 0.5 spaces all twelve pillars 30° apart, with the locks on even indices.
            final double a = i * step * 0.5;
            final Vec3 at = finalVerdictCenter.add(Math.cos(a) * FV_RADIUS, 0, Math.sin(a) * FV_RADIUS);
            final Optional<Vec3> ground = AimUtil.groundedPositionIfFound(level, at);
            if (!ground.isEmpty()) {
                Vfx.pillar(level, ground.get(), lock ? FV_RIM_LOCK_WIDTH : FV_RIM_WALL_WIDTH,
                        lock ? FV_RIM_LOCK_HEIGHT : FV_RIM_WALL_HEIGHT, lock ? 0xE89BFF : 0xB026FF, 80);
            }
        }
    }

    /**
     * Places the safe cells, rotated toward a player's bearing so that the farthest
     * player's run to the nearest cell is as short as possible.
     */
    private void placeVerdictCells(final ServerLevel level) {
        finalVerdictSafeCells.clear();
        final double step = Math.PI * 2 / FV_SAFE_CELLS;
        final List<Player> court = courtPlayers(level);
        // With no court players, the cells are rotated by the body's yaw.
        double rotation = Math.toRadians(getYRot());
        double bestWorst = Double.MAX_VALUE;
        // Each player's bearing is tried as the rotation. The winner is the bearing that minimises
        // the longest run any player has to their nearest cell.
        for (final Player candidate : court) {
            final double bearing = Math.atan2(candidate.getZ() - finalVerdictCenter.z,
                    candidate.getX() - finalVerdictCenter.x);
            double worst = 0.0;
            for (final Player p : court) {
                worst = Math.max(worst, runToNearestCell(p, bearing, step));
            }
            if (worst < bestWorst) {
                bestWorst = worst;
                rotation = bearing;
            }
        }
        for (int i = 0; i < FV_SAFE_CELLS; i++) {
            final double a = rotation + i * step;
            finalVerdictSafeCells.add(finalVerdictCenter.add(Math.cos(a) * FV_CELL_RING, 0,
                    Math.sin(a) * FV_CELL_RING));
        }
    }

    private double runToNearestCell(final Player p, final double rot, final double step) {
        double best = Double.MAX_VALUE;
        for (int i = 0; i < FV_SAFE_CELLS; i++) {
            final double a = rot + i * step;
            final double dx = p.getX() - (finalVerdictCenter.x + Math.cos(a) * FV_CELL_RING);
            final double dz = p.getZ() - (finalVerdictCenter.z + Math.sin(a) * FV_CELL_RING);
            best = Math.min(best, Math.sqrt(dx * dx + dz * dz));
        }
        return best;
    }

    /** The danger edge grows outward over the tell; the safe cells are marked throughout. */
    private void drawFinalVerdictTell(final ServerLevel level) {
        // Example: halfway through the 70-tick tell the edge is 12 × 0.5 = 6 blocks; it starts at
        // 0.6 and reaches 12 at the end.
        final double edge = Math.max(0.6, FV_RADIUS * (1.0 - finalVerdictTell / (double) FV_TELL_TICKS));
        if (finalVerdictTell % FV_CRACK_EVERY == 0) layVerdictCracks(level, edge);
        // Cracks follow their own 4-tick cadence; everything else is drawn on even ticks.
        if (finalVerdictTell % 2 != 0) return;
        final Vec3 floor = finalVerdictCenter.add(0, 0.25, 0);
        Vfx.ring(level, floor, edge, 0xE89BFF, 4);
        Vfx.ring(level, floor, edge * 0.86, 0xE89BFF, 4);
        Vfx.ring(level, floor, edge * 0.72, 0xB026FF, 4);
        Vfx.ring(level, floor, edge * 0.4, 0xB026FF, 4);
        level.sendParticles(JUDGE_VIOLET, floor.x, floor.y, floor.z, 10, edge * 0.5, 0.02, edge * 0.5, 0.0);
        if (!finalVerdictSafeCells.isEmpty()) {
            // The countdown click is anchored at the first safe cell.
            Telegraphs.countdownClick(level, finalVerdictSafeCells.get(0), finalVerdictTell, FV_TELL_TICKS);
        }
        for (final Vec3 cell : finalVerdictSafeCells) {
            Telegraphs.zoneMarker(level, cell, FV_CELL_RADIUS, 0x18E0FF, finalVerdictTell, FV_TELL_TICKS, false);
            Vfx.pillar(level, cell, 0.45, 3.2, 0x9BF3FF, 4);
        }
    }

    private void layVerdictCracks(final ServerLevel level, final double edge) {
        for (int i = 0; i < 2; i++) {
            final double a = getRandom().nextDouble() * Math.PI * 2;
            // Cracks stay at least 0.4 blocks from the centre.
            final double r = Math.max(0.4, edge - getRandom().nextDouble() * FV_CRACK_RADIUS);
            final Vec3 at = finalVerdictCenter.add(Math.cos(a) * r, 0, Math.sin(a) * r);
            if (insideSafeCell(at)) continue;
            final Optional<Vec3> ground = AimUtil.groundedPositionIfFound(level, at);
            if (ground.isEmpty()) continue;
            final Vec3 on = ground.get().add(0, 0.02, 0);
            // Each crack lasts for the remaining tell plus 60 ticks, so every crack outlives the
            // firing.
            Vfx.scorch(level, on, FV_CRACK_RADIUS * (0.7 + getRandom().nextDouble() * 0.5), 0x3A1050,
                    finalVerdictTell + FV_CRACK_FADE);
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, on.x, on.y + 0.1, on.z, 3, 0.5, 0.05, 0.5, 0.02);
            level.sendParticles(JUDGE_VIOLET, on.x, on.y + 0.1, on.z, 6, 0.7, 0.1, 0.7, 0.01);
        }
    }

    /** Hits every player in the radius who isn't standing in a safe cell. */
    private void fireFinalVerdict(final ServerLevel level) {
        setPhase(PHASE_NONE);
        final Vec3 floor = groundUnder(level, finalVerdictCenter).add(0, 0.04, 0);
        Vfx.splat(level, floor, FV_RADIUS, 0xE89BFF, 8, 0f, 0f);
        Vfx.scorch(level, floor.add(0, -0.02, 0), 11.76, 0x3A1050, 60);
        Vfx.dome(level, floor.add(0, 0.06, 0), FV_RADIUS, 0xB026FF, 14);
        Vfx.ring(level, finalVerdictCenter.add(0, 0.4, 0), FV_RADIUS, 0xE89BFF, 12);
        Vfx.sphere(level, finalVerdictCenter.add(0, 1.0, 0), 4.0, 0xB026FF, 8);
        Fx.ring(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, floor, new Vec3(1, 0, 0), new Vec3(0, 0, 1), FV_RADIUS,
                48, 0.06);
        Fx.disk(level, JUDGE_VIOLET, floor, FV_RADIUS * 0.8);
        Fx.shake(level, finalVerdictCenter, 24.0, 0.45f, 0, 18);
        Fx.sound(level, finalVerdictCenter, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),
                SoundSource.HOSTILE, 2.0f, 0.5f);
        Fx.sound(level, finalVerdictCenter, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.6f, 0.5f);
        for (final Player pl : level.getEntitiesOfClass(Player.class,
                new AABB(finalVerdictCenter, finalVerdictCenter).inflate(FV_RADIUS, 3.0, FV_RADIUS),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator())) {
            final double dx = pl.getX() - finalVerdictCenter.x;
            final double dz = pl.getZ() - finalVerdictCenter.z;
            // Players outside the horizontal radius or inside any safe cell are spared; the query
            // box limits the vertical reach to 3 blocks.
            if (dx * dx + dz * dz > FV_RADIUS * FV_RADIUS || insideSafeCell(pl.position())) continue;
            Dmg.hurt(pl, level, damageSources().mobAttack(this), scaleDamage(FV_DAMAGE));
            pl.push(0, 1.0, 0);
            pl.hurtMarked = true;
            struckByChain(pl, 0.45f, 14);
        }
        // The cells are cleared after firing, so court roots are no longer kept out of them.
        finalVerdictSafeCells.clear();
    }

    // ── Geometry helpers ──────────────────────────────────────────────────────

    private static Vec3 groundUnder(final ServerLevel level, final Entity entity) {
        return groundUnder(level, entity.position());
    }

    private static Vec3 groundUnder(final ServerLevel level, final Vec3 at) {
        // Falls back to the point itself when no ground is found.
        return AimUtil.groundedPositionIfFound(level, at).orElse(at);
    }

    private boolean insideSafeCell(final Vec3 p) {
        for (final Vec3 cell : finalVerdictSafeCells) {
            final double dx = p.x - cell.x;
            final double dz = p.z - cell.z;
            if (dx * dx + dz * dz <= FV_CELL_RADIUS * FV_CELL_RADIUS) return true;
        }
        return false;
    }

    private double flatDistance(final Vec3 p) {
        final double dx = p.x - getX();
        final double dz = p.z - getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Records the current tick for a key, pruning stale entries once the map grows. */
    private void noteTick(final Map<UUID, Integer> clocks, final UUID key, final int staleAfter) {
        // Pruning runs only once more than 16 keys are held, and then removes entries older than
        // staleAfter ticks.
        if (clocks.size() > 16) {
            clocks.entrySet().removeIf(e -> tickCount - e.getValue() > staleAfter);
        }
        clocks.put(key, tickCount);
    }

    private static double distToSegment2D(final Vec3 p, final Vec3 a, final Vec3 b) {
        final double abx = b.x - a.x;
        final double abz = b.z - a.z;
        final double lenSq = abx * abx + abz * abz;
        // Projects p onto the segment in the x-z plane and clamps the projection to the ends; a
        // zero-length segment measures the distance to a.
        final double t = lenSq < 1e-8 ? 0.0
                : Mth.clamp(((p.x - a.x) * abx + (p.z - a.z) * abz) / lenSq, 0.0, 1.0);
        final double dx = p.x - (a.x + abx * t);
        final double dz = p.z - (a.z + abz * t);
        return Math.sqrt(dx * dx + dz * dz);
    }

    // ── Seals ─────────────────────────────────────────────────────────────────

    private void maintainSeals(final ServerLevel level) {
        // Whenever no seal is alive outside a kneel, the full set of six is reforged on that
        // session tick.
        if (!isKneeling() && !hasLivingSeals()) forgeSeals(level);
    }

    private void forgeSeal(final ServerLevel level, final int index) {
        final ArbiterSealEntity seal = new ArbiterSealEntity(AwakenedEntities.ARBITER_SEAL.get(), level);
        seal.bind(this, index);
        level.addFreshEntity(seal);
        seals.add(seal);
    }

    private void clearSeals() {
        // Iterates a copy of the list, so a removal from seals during a discard cannot break the
        // loop.
        for (final ArbiterSealEntity stale : List.copyOf(seals)) stale.discard();
        seals.clear();
    }

    private void forgeSeals(final ServerLevel level) {
        clearSeals();
        for (int i = 0; i < SEAL_COUNT; i++) forgeSeal(level, i);
        Fx.sound(level, position(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 1.6f, 0.7f);
        Fx.sound(level, position(), SoundEvents.ANVIL_USE, SoundSource.HOSTILE, 1.2f, 0.6f);
    }

    /** The last seal shattered during the session makes the arbiter kneel. */
    void onSealShattered(final ArbiterSealEntity seal) {
        seals.remove(seal);
        final int left = seals.size();
        final boolean last = left == 0;
        // The bell's pitch rises with each seal still standing; with 3 left it plays at 1.02, and
        // the last one plays louder at 0.5.
        Fx.sound(level(), position(), SoundEvents.BELL_RESONATE, SoundSource.HOSTILE, last ? 2.0f : 1.2f,
                last ? 0.5f : 0.75f + left * 0.09f);
        // Only the last shatter during the session starts a kneel, and only on the server, while
        // alive and not already kneeling.
        if (last && courtStage == COURT_SESSION && level() instanceof ServerLevel s && isAlive() && !isKneeling()) {
            beginKneel(s);
        }
    }

    void onSealDiscarded(final ArbiterSealEntity seal) {
        seals.remove(seal);
    }

    void onSealStruck(final LivingEntity attacker) {
        // Striking a seal gives the arbiter a target only when it has none and the attacker is a
        // survival player in court.
        if (getTarget() == null && attacker instanceof Player p
                && !p.isCreative() && !p.isSpectator() && inCourt(p)) {
            setTarget(p);
        }
    }

    /** Feedback for a hit deflected by the seals, throttled per attacker. */
    private void sealGuardCue(final ServerLevel level, @Nullable final Entity attacker) {
        final UUID key = attacker != null ? attacker.getUUID() : NO_ATTACKER;
        final Integer last = guardCueAt.get(key);
        // Example: hits from one attacker on ticks 10 and 12 give one cue, and a hit on tick 14
        // cues again.
        if (last != null && tickCount - last < GUARD_CUE_COOLDOWN) return;
        noteTick(guardCueAt, key, 100);
        final Vec3 yoke = position().add(0, getBbHeight() * 0.76, 0);
        Fx.sound(level, yoke, SoundEvents.IRON_DOOR_CLOSE, SoundSource.HOSTILE, 1.5f, 0.55f);
        Fx.sound(level, yoke, SoundEvents.STONE_HIT, SoundSource.HOSTILE, 1.0f, 0.5f);
        // The cue byte wraps from 127 to -128 on overflow.
        entityData.set(DATA_GUARD_CUE, (byte) (guardCue() + 1));
        for (final ArbiterSealEntity seal : seals) {
            Fx.burst(level, JUDGE_VIOLET, seal.position().add(0, seal.getBbHeight() * 0.5, 0), 3, 0.25, 0.02);
        }
    }

    private boolean punishWindowOpen(final ServerLevel level) {
        // The window is open while dying, or while kneeling before the kneel's end time.
        return isDeadOrDying() || isKneeling() && level.getGameTime() < kneelEndsAt;
    }

    /** Tears down every beat in progress; an interrupted verdict may be owed for later. */
    private void cancelBeats(final boolean rearmVerdict) {
        setPhase(PHASE_NONE);
        verses.reset();
        repelCutsSweep = false;
        gavelHold = 0;
        whipTell = 0;
        whipLandIn = 0;
        endSweep();
        rootMarks.clear();
        rootFollowThrough = 0;
        rootIsBar = false;
        sinkRoots();
        reelTell = 0;
        resetReel();
        // Only a verdict whose tell was running can become owed; a verdict already owed but not
        // started is left as it is.
        if (finalVerdictTell > 0) {
            finalVerdictTell = 0;
            finalVerdictArmed = rearmVerdict;
        }
    }

    private void beginKneel(final ServerLevel level) {
        // Seals are not reforged here: maintainSeals is skipped while kneeling, and the rise or a
        // gavel reforges them.
        kneelEndsAt = level.getGameTime() + KNEEL_TICKS;
        setKneeling(true);
        // Passing true means a verdict interrupted by the kneel is owed to the next verse.
        cancelBeats(true);
        final Vec3 center = position().add(0, getBbHeight() * 0.5, 0);
        Fx.sound(level, center, AwakenedSounds.ARBITER_COURT_COLLAPSE.get(), SoundSource.HOSTILE, 2.0f, 1.0f);
        Fx.shake(level, position(), 24.0, 0.28f, 0, 12);
        Fx.burst(level, JUDGE_VIOLET, center, 40, 1.2, 0.06);
        Fx.disk(level, JUDGE_VIOLET, position().add(0, 0.1, 0), 2.2);
        Vfx.sphere(level, center, 2.2, 0xB026FF, 10);
        Vfx.ring(level, position().add(0, 0.25, 0), 3.6, 0xB026FF, 22);
    }

    /** Ends the kneel; a pending gavel plays instead of the plain rise. */
    private void rise(final ServerLevel level) {
        setKneeling(false);
        kneelEndsAt = 0L;
        // A gavel that escalated during the kneel plays instead, and it reforges the seals and
        // opens the verse itself.
        if (pendingGavel > 0) {
            playGavel(level);
            return;
        }
        forgeSeals(level);
        openVerse(null);
        final Vec3 center = position().add(0, getBbHeight() * 0.5, 0);
        Fx.sound(level, center, AwakenedSounds.ARBITER_RISE_TOLL.get(), SoundSource.HOSTILE, 1.6f, 1.0f);
        Fx.burst(level, JUDGE_CYAN, center, 18, 0.8, 0.04);
        Vfx.ring(level, position().add(0, 0.22, 0), 3.0, 0x18E0FF, 16);
    }

    public boolean hasLivingSeals() {
        // Prunes seals that are gone, dead or on another level before answering.
        seals.removeIf(seal -> seal == null || !seal.isAlive() || seal.isRemoved() || seal.level() != level());
        return !seals.isEmpty();
    }

    /**
     * Outside the punish window only damage that bypasses invulnerability lands.
     * While kneeling, damage that would cross the next escalation gate is cut just
     * below it and the arbiter rises.
     */
    @Override
    protected boolean bossHurt(final ServerLevel level, final DamageSource source, final float amount) {
        // Any damage before the session claims an attacking player as the target when none is set,
        // and skips the rest of the ceremony.
        if (courtStage != COURT_SESSION) {
            if (source.getEntity() instanceof Player challenger && getTarget() == null) {
                setTarget(challenger);
            }
            cancelCeremonyIntoFight(level);
        }
        // Outside the punish window only invulnerability-bypassing damage passes; any other hit
        // plays the guard cue and is refused.
        if (!punishWindowOpen(level) && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            sealGuardCue(level, source.getEntity());
            return false;
        }
        final float gate = nextGateHealth();
        // Example: kneeling at 300 health with a gate at 260, a 50-damage hit would drop health to
        // 250. Only 40.01 is dealt, health lands at 259.99, escalation updates and the arbiter
        // rises at once.
        if (gate > 0f && isKneeling() && !isDeadOrDying() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && getHealth() - amount <= gate) {
            final float landAt = gate - GATE_EPSILON;
            if (!super.bossHurt(level, source, Math.max(0f, getHealth() - landAt))) return false;
            // If the hit left health above landAt, health is set to landAt directly.
            if (getHealth() > landAt) setHealth(landAt);
            updateEscalation(level);
            rise(level);
            return true;
        }
        return super.bossHurt(level, source, amount);
    }

    /**
     * Damage multipliers for tiers 1, 2 and 3; tiers outside that range are clamped to the nearest
     * end.
     */
    private static final float[] TIER_DAMAGE = {1.1f, 1.6f, 2.1f};
    public static final int DEATH_TICKS = 90;

    @Override
    public float scaleDamage(final float base) {
        // Example: at tier 3 with a config scale of 1.0, the verdict's 20 becomes 42.
        final float tier = TIER_DAMAGE[Mth.clamp(escalationPhase() - 1, 0, TIER_DAMAGE.length - 1)];
        return base * tier * Config.ARBITER_DAMAGE_SCALE.get().floatValue();
    }

    @Override
    protected void onEscalate(final ServerLevel level, final int newTier) {
        // While kneeling, the gavel is deferred to the rise through pendingGavel; a second
        // escalation before then overwrites the stored tier.
        pendingGavel = newTier;
        if (!isKneeling()) playGavel(level);
    }

    /** The escalation gavel: seals reforge, a court volley is sown and the next verse opens. */
    private void playGavel(final ServerLevel level) {
        final int tier = pendingGavel;
        pendingGavel = 0;
        // Nothing plays when no gavel is pending.
        if (tier <= 0) return;
        setPhase(PHASE_SENTENCE);
        // PHASE_SENTENCE is held for 20 ticks by the countdown in customServerAiStep.
        gavelHold = GAVEL_HOLD_TICKS;
        final Vec3 mid = position().add(0, getBbHeight() * 0.6, 0);
        Fx.sound(level, position(), AwakenedSounds.ARBITER_GAVEL_CRACK.get(), SoundSource.HOSTILE, 2.0f, 1.0f);
        Fx.burst(level, JUDGE_VIOLET, mid, 50, 1.3, 0.15);
        Fx.burst(level, ParticleTypes.SONIC_BOOM, mid, 1, 0.0, 0.0);
        Fx.shake(level, position(), 26.0, 0.35f, 0, 12);
        Vfx.ring(level, position().add(0, 0.2, 0), 6.6, 0xB026FF, 20);
        Vfx.ring(level, position().add(0, 0.22, 0), 3.0, 0x18E0FF, 20);
        Vfx.pillar(level, position(), 1.2, getBbHeight() + 1.0, 0x18E0FF, 14);
        // The volley is sown before the seals reforge, and it lays nothing below tier 2.
        beginCourtVolley(level, 2 + getRandom().nextInt(2));
        forgeSeals(level);
        bossEvent.setColor(BossEvent.BossBarColor.PURPLE);
        bossEvent.setName(Component.translatable("entity.awakened.arbiter.enraged"));
        // The first gavel at tier 3 or above opens with V0, and tier 2 opens with V4. Any other
        // gavel, including later tier-3 ones, leaves the opener to the runner.
        if (tier >= 3 && !finalVerdictSeen) {
            finalVerdictSeen = true;
            openVerse(ArbiterVerses.V0);
        } else if (tier == 2) {
            openVerse(ArbiterVerses.V4);
        } else {
            openVerse(null);
        }
    }

    @Override
    public boolean doHurtTarget(final ServerLevel level, final Entity target) {
        // A landed melee hit adds the chain-hit cue when the target is a player.
        final boolean hit = super.doHurtTarget(level, target);
        if (hit) {
            Fx.burst(level, JUDGE_VIOLET, target.position().add(0, 0.5, 0), 5, 0.3, 0.05);
            Fx.sound(level, position(), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 1.0f, 0.7f);
            if (target instanceof Player struck) struckByChain(struck, 0.18f, 6);
        }
        return hit;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.BEACON_AMBIENT;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 220;
    }

    @Override
    protected SoundEvent getHurtSound(final DamageSource damageSource) {
        return SoundEvents.IRON_GOLEM_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.IRON_GOLEM_DEATH;
    }

    @Override
    public void onCreditedKill(final ServerPlayer player) {
        AwakenedThreat.creditBossKill(player);
    }

    @Override
    public void startSeenByPlayer(final ServerPlayer player) {
        super.startSeenByPlayer(player);
        // A player who first sees the arbiter during recess is removed from the boss bar;
        // callToOrder later adds back everyone within 96 blocks.
        if (courtStage == COURT_RECESS) bossEvent.removePlayer(player);
    }

    @Override
    protected void addAdditionalSaveData(final ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putBoolean("VerdictSeen", finalVerdictSeen);
        out.putBoolean("VerdictOwed", finalVerdictArmed);
        // Only whether the session was running is stored: a ceremony in progress is saved as
        // recess, and kneel, seals and beats are not written here.
        out.putBoolean("InSession", courtStage == COURT_SESSION);
        if (courtCenter != null) {
            out.putDouble("CourtX", courtCenter.x);
            out.putDouble("CourtY", courtCenter.y);
            out.putDouble("CourtZ", courtCenter.z);
        }
    }

    @Override
    protected void readAdditionalSaveData(final ValueInput in) {
        super.readAdditionalSaveData(in);
        finalVerdictSeen = in.getBooleanOr("VerdictSeen", false);
        finalVerdictArmed = in.getBooleanOr("VerdictOwed", false);
        // A saved session resumes directly in session; any other stage restarts at recess.
        courtStage = in.getBooleanOr("InSession", false) ? COURT_SESSION : COURT_RECESS;
        final double x = in.getDoubleOr("CourtX", Double.NaN);
        final double y = in.getDoubleOr("CourtY", Double.NaN);
        final double z = in.getDoubleOr("CourtZ", Double.NaN);
        // Any missing coordinate reads as NaN and leaves no post, so holdPost adopts the loaded
        // position.
        courtCenter = !Double.isNaN(x) && !Double.isNaN(y) && !Double.isNaN(z) ? new Vec3(x, y, z) : null;
    }

    @Override
    protected int deathDuration() {
        return DEATH_TICKS;
    }

    @Override
    protected void onDeathSequenceStart() {
        // Kneels and tears down every beat with no verdict owed, and also clears any verdict
        // already owed.
        setKneeling(true);
        cancelBeats(false);
        finalVerdictArmed = false;
    }

    @Override
    protected void deathBeat(final ServerLevel level, final int deathTime) {
        final Vec3 mid = position().add(0, getBbHeight() * 0.5, 0);
        // Cues play at death ticks 1, 30 and 70 of the 90-tick sequence.
        if (deathTime == 1) {
            Fx.sound(level, mid, AwakenedSounds.ARBITER_COURT_COLLAPSE.get(), SoundSource.HOSTILE, 2.0f, 0.8f);
            Fx.burst(level, JUDGE_VIOLET, mid, 40, 1.2, 0.08);
        }
        if (deathTime == 30) {
            Fx.sound(level, mid, SoundEvents.BELL_RESONATE, SoundSource.HOSTILE, 1.6f, 0.5f);
            Vfx.ring(level, position().add(0, 0.2, 0), 3.6, 0xB026FF, 26);
        }
        if (deathTime == 70) {
            Fx.burst(level, ParticleTypes.SCULK_SOUL, mid, 50, 1.1, 0.15);
            Fx.burst(level, JUDGE_VIOLET, mid, 50, 1.3, 0.2);
            Fx.shake(level, position(), 18.0, 0.2f, 0, 10);
        }
    }

    @Override
    protected void dropCinematicLoot(final ServerLevel level) {
        // Drops one signature relic, one random relic between the two given rarities, a verdict
        // chain and random stacks of 6 to 10 echo shards, 2 to 4 diamonds and 4 to 8 iron ingots.
        bless(RelicDrops.dropSignature(level, position().add(0.3, 1.0, 0), "scales_of_judgment"));
        bless(RelicDrops.dropAt(level, position().add(-0.3, 1.0, 0), getRandom(), Rarity.RARE, Rarity.EPIC, true));
        bless(spawnAtLocation(level, new ItemStack(AwakenedItems.VERDICT_CHAIN.get())));
        bless(spawnAtLocation(level, new ItemStack(Items.ECHO_SHARD, 6 + getRandom().nextInt(5))));
        bless(spawnAtLocation(level, new ItemStack(Items.DIAMOND, 2 + getRandom().nextInt(3))));
        bless(spawnAtLocation(level, new ItemStack(Items.IRON_INGOT, 4 + getRandom().nextInt(5))));
    }

    @Override
    public double bonusMastery() {
        return 200.0;
    }

    @Override
    public double bonusXp() {
        return 750.0;
    }
}
