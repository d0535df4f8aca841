/*
 * Runs scripted Brawler ability tests from an op-only command tree: each run lays a stone pad,
 * places a fake player holding the brawler power and a high-health target, then presses abilities
 * on fixed ticks and writes one log line per tick. At most one run is active at a time, held in
 * the static active field, and every entry point calls stop() first. The server Pre tick moves and
 * aims the fake player and presses abilities, and the Post tick records marks, logs, and ends the
 * run after its window. When a Sweep or ReelSweep batch is set, finish() records the run into it
 * and starts the next one, ending with a summary.
 */
package com.fensaro.awakened.content.brawler;

import com.fensaro.awakened.Awakened;
import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.content.entity.SuppressorEntity;
import com.fensaro.awakened.core.DeflectedShots;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.TickFreeze;
import com.fensaro.awakened.core.command.RealisticMovementCommand;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;
import com.fensaro.awakened.core.stamina.StaminaSystem;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * {@code /awakened brawler sim} — drives the Brawler's abilities with a fake player
 * against a dummy on a flat stone pad and writes what happens to the server log.
 * <ul>
 *   <li>{@code spike} — {@code rising_hook}, then {@code sledge_drop}.</li>
 *   <li>{@code spike2 [pressTick]} — two {@code rising_hook}s juggle the zombie, then
 *       {@code sledge_drop} at the given tick (default 46).</li>
 *   <li>{@code spike3 [pressTick [hooks [offset]]]} — multi-hook juggle with an
 *       optional end-of-chain offset: {@code none|left|right|behind|above|below|far|wide}.</li>
 *   <li>{@code sweep} — every offset × press delay × hook count, then a summary.</li>
 *   <li>{@code reel} / {@code reel2 [case]} / {@code reelsweep} — {@code reel_in} runs.</li>
 *   <li>{@code parry [case]} — a staged hit into the guard.</li>
 *   <li>{@code stop} — tear the run down.</li>
 * </ul>
 */
public final class BrawlerSimCommand {

    /**
     * Log window, in ticks, for the spike and reel kinds; start() picks it for every kind without
     * its own case.
     */
    private static final int LOG_TICKS = 80;
    /**
     * Longer log window for spike2, so the two-hook juggle and the late sledge fit inside one run.
     */
    private static final int LOG_TICKS_JUGGLE = 120;
    /** Tick of the second hook press; hooks press on this pulse. */
    private static final int SECOND_PRESS_TICK = 16;
    /** Default sledge press tick for spike2 and spike3. */
    private static final int THIRD_PRESS_TICK = 46;
    /**
     * Upward velocity given to the fake player at setup for the juggle kinds; fly() then applies
     * gravity and drag to it.
     */
    private static final double JUGGLE_HOP = 0.42;
    /**
     * Starting gap along +X between the fake player and the zombie for the plain spike run.
     */
    private static final double SPIKE_DIST = 2.5;
    /**
     * Starting gap for the reel run; reel2 uses its case's own dist in its place.
     */
    private static final double REEL_DIST = 6.0;
    /**
     * Starting gap for spike2 and spike3, which is shorter than the spike gap.
     */
    private static final double JUGGLE_DIST = 2.0;
    /**
     * How close closeIn() puts the player to the target before each hook in spike3.
     */
    private static final double JUGGLE_STEP_IN = 1.4;
    /** High health so the sim dummy survives many stacked hits. */
    private static final float SIM_HEALTH = 400f;
    /** Sweep press delays after the last hook. */
    private static final int[] SWEEP_PRESS_AFTER = {8, 14, 20, 26, 32, 38};
    /**
     * Hook counts tried by the sweep; with six press delays and eight offsets this gives 2 × 6 × 8
     * = 96 runs.
     */
    private static final int[] SWEEP_HOOKS = {2, 3};
    /** spike3 log window past the press. */
    private static final int SPIKE3_TAIL_TICKS = 32;
    /**
     * A fixed id lets owner() find the fake player in the player list, and lets endRun() remove
     * exactly that entry.
     */
    private static final UUID SIM_UUID = UUID.fromString("00000000-0000-0000-0000-00000b7a4e00");
    private static final String SIM_NAME = "BrawlerSim";
    /**
     * The run that tickPre and tickPost drive; null when idle, which makes both tick handlers
     * return at once.
     */
    private static Run active;
    /**
     * Set only while a sweep batch runs; finish() records into it and starts its next config, and
     * nextInSweep() clears it after the summary.
     */
    private static Sweep sweep;
    private static final double PARRY_DIST = 2.5;
    /**
     * Tick on which parry() raises the guard, three ticks before the staged hit at PARRY_HIT_TICK.
     */
    private static final int PARRY_PRESS_TICK = 2;
    private static final int PARRY_HIT_TICK = 5;
    /**
     * Log window for parry runs; the latest outcome tick, 5 + 8 + 3 = 16 for the creeper case,
     * falls well inside it.
     */
    private static final int PARRY_LOG_TICKS = 24;
    /**
     * Extra ticks after an arrow hit before the outcome is logged, so the shot can be turned or
     * removed first.
     */
    private static final int PARRY_SHOT_SETTLE_TICKS = 4;
    private static final int PARRY_BOLT_SETTLE_TICKS = 8;
    private static final String PARRY_OVERSEER_CASE = "overseer";
    /**
     * The drone hovers this far along +X and PARRY_BALL_HEIGHT above the pad, further out than the
     * melee dummy.
     */
    private static final double PARRY_BALL_DIST = 8.0;
    private static final double PARRY_BALL_HEIGHT = 1.5;
    private static final int PARRY_BALL_SETTLE_TICKS = 16;
    private static final String PARRY_CREEPER_CASE = "creeper";
    /**
     * Fuse given to the staged creeper, and added to the log tick so the outcome is read after it
     * goes off.
     */
    private static final int PARRY_CREEPER_FUSE_TICKS = 3;
    /**
     * Sideways shift along +Z for the creeper, so it does not spawn on the dummy's spot in front
     * of the player.
     */
    private static final double PARRY_CREEPER_SIDESTEP = 1.0;
    /**
     * Ability index of the guard that parry() presses.
     */
    private static final int PARRY_SLOT = 4;
    private static final int COVER_DIST = 3;
    private static final int REEL2_PRESS_TICK = 5;
    private static final int REEL2_LOG_TICKS = 50;
    /**
     * Set only while a reel sweep runs; finish() and nextInReelSweep() advance it through every
     * ReelCase.
     */
    private static ReelSweep reelSweep;

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private BrawlerSimCommand() {}

    /** Which commitment the run presses; decides the approach and the dummy's position. */
    private enum Kind {
        /**
         * Picks the method tickPre dispatches to, the log window in start(), and whether the fake
         * player is added to the world (PARRY only).
         */
        SPIKE, SPIKE2, SPIKE3, REEL, REEL2, PARRY;

        /**
         * Starting zombie distance along +X; start() ignores it for REEL2 and for drone parries,
         * where the case or PARRY_BALL_DIST decides.
         */
        double distance() {
            return switch (this) {
                case SPIKE2, SPIKE3 -> JUGGLE_DIST;
                case REEL, REEL2 -> REEL_DIST;
                case PARRY -> PARRY_DIST;
                default -> SPIKE_DIST;
            };
        }

        /**
         * Only the juggle kinds start with an upward hop; the other kinds start at rest.
         */
        double hop() {
            return this == SPIKE2 || this == SPIKE3 ? JUGGLE_HOP : 0.0;
        }
    }

    /** Where the player stands when the end-of-chain sledge presses, relative to the
     *  zombie, and how far the aim is turned off it. */
    private enum Offset {
        /**
         * Fields are dx, dy, dz from the zombie, then yaw and pitch errors in degrees, then
         * whether dy is used; NONE makes place() return early and aim() add nothing.
         */
        NONE(0, 0, 0, 0, 0, false),
        /**
         * dx -1.6 keeps the player on the approach side (-X) of the zombie, dz shifts 1.6 along
         * +Z, and the aim turns 15° off.
         */
        LEFT(-1.6, 0, 1.6, 15f, 0, false),
        /**
         * Mirror of LEFT: 1.6 along -Z, with the aim turned 15° the other way.
         */
        RIGHT(-1.6, 0, -1.6, -15f, 0, false),
        /**
         * Positive dx puts the player 2.2 past the zombie, on the far side from where it started.
         */
        BEHIND(2.2, 0, 0, 0, 0, false),
        /** Above the zombie, pitch turned 20° up. */
        ABOVE(-1.2, 2.2, 0, 0, -20f, true),
        /** Below the zombie's origin (clamped to the floor), pitch turned 15° down. */
        BELOW(-1.2, -2.5, 0, 0, 15f, true),
        /**
         * Same line of approach as NONE but 4 blocks back, testing the sledge's reach.
         */
        FAR(-4.0, 0, 0, 0, 0, false),
        /** Aim swung 35° off the zombie. */
        WIDE(-2.0, 0, 0, 35f, 0, false);

        /**
         * Offsets from the zombie's position, applied by place() only at the sledge press.
         */
        final double dx, dy, dz;
        /**
         * Added to the exact aim angles in aim(); the minus sign on pitch turns the view upward.
         */
        final float yawError, pitchError;
        /**
         * When false, place() keeps the player's current Y and dy is unused.
         */
        final boolean movesY;
        Offset(double dx, double dy, double dz, float yawError, float pitchError,
                boolean movesY) {
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.yawError = yawError;
            this.pitchError = pitchError;
            this.movesY = movesY;
        }

        /**
         * Matches the enum name ignoring case; any unknown word silently gives NONE, so a typo
         * runs the no-offset case.
         */
        static Offset of(String word) {
            for (Offset offset : values()) {
                if (offset.name().equalsIgnoreCase(word)) return offset;
            }
            return NONE;
        }
    }

    /** The REEL2 cases: where the zombie stands, how the player turns and what moves
     *  after the press, and what cover stands between them. */
    private enum ReelCase {
        /** Zombie straight ahead, nothing moves. */
        STILL(6.0, 0, 0, 0, 0, 0, 0, Cover.NONE),
        /** Aim turned off the zombie at the press. */
        LEFT(6.0, 0, 20f, 0, 0, 0, 0, Cover.NONE),
        /**
         * Mirror of LEFT: the aim turns 20° the other way at the press.
         */
        RIGHT(6.0, 0, -20f, 0, 0, 0, 0, Cover.NONE),
        /**
         * A 40° aim error at the same 6-block range.
         */
        WIDE(6.0, 0, 40f, 0, 0, 0, 0, Cover.NONE),
        /** A fence row between player and zombie. */
        FENCE(6.0, 0, 0, 0, 0, 0, 0, Cover.FENCE),
        /** A stone wall between player and zombie. */
        WALL(6.0, 0, 0, 0, 0, 0, 0, Cover.WALL),
        /** A 2-tall pillar beside the line, zombie shifted sideways. */
        PILLAR(6.0, 0.9, 0, 0, 0, 0, 0, Cover.PILLAR),
        /** Zombie strafes sideways after the press. */
        MOB_STRAFE(6.0, 0, 30f, 0, 0, -0.2, 0, Cover.NONE),
        /** Zombie moves away after the press. */
        MOB_AWAY(7.5, 0, 0, 0, 0.25, 0, 0, Cover.NONE),
        /** The player keeps turning after the press. */
        PLAYER_TURN(6.0, 0, 0, 10f, 0, 0, 0, Cover.NONE),
        /** The player strafes sideways after the press. */
        PLAYER_STRAFE(6.0, 0, 30f, 0, 0, 0, 0.2, Cover.NONE),
        /** Zombie close in, aim turned wide. */
        CLOSE_WIDE(1.8, 0, 40f, 0, 0, 0, 0, Cover.NONE);

        /**
         * Passed to zombie() as the +X and +Z placement; PILLAR's 0.9 lateral moves the zombie off
         * the straight line.
         */
        final double dist, lateral;
        final float yawError;
        /** Per-tick yaw turn after the press. */
        final float turnPerTick;
        /** Per-tick zombie drift for a few ticks after the press. */
        final double mobVx, mobVz;
        /** Per-tick player drift for a few ticks after the press. */
        final double playerVz;
        /** What to raise between player and zombie before the case plays. */
        final Cover cover;

        /**
         * Each field is read by start(), cover() or reelStance(); the drift fields act for only
         * four ticks after the press.
         */
        ReelCase(double dist, double lateral, float yawError, float turnPerTick,
                double mobVx, double mobVz, double playerVz, Cover cover) {
            this.dist = dist;
            this.lateral = lateral;
            this.yawError = yawError;
            this.turnPerTick = turnPerTick;
            this.mobVx = mobVx;
            this.mobVz = mobVz;
            this.playerVz = playerVz;
            this.cover = cover;
        }

        /**
         * Case-insensitive name match; an unknown word falls back to STILL.
         */
        static ReelCase of(String word) {
            for (ReelCase c : values()) {
                if (c.name().equalsIgnoreCase(word)) return c;
            }
            return STILL;
        }
    }

    /** Blocks raised between the player and the zombie for a REEL2 case. */
    private enum Cover { NONE, FENCE, WALL, PILLAR }

    /** One sim run: its setup and what has been seen so far. */
    private static final class Run {
        /**
         * Fixed at setup by start(); the later fields change as the run plays.
         */
        final Kind kind;
        final ServerLevel level;
        final ServerPlayer owner;
        final LivingEntity mob;
        final BlockPos floor;
        /**
         * Tick of the commitment press: the sledge for the spike kinds and reel_in for the reel
         * kinds; tickPre applies the offset's aim error from this tick on.
         */
        final int pressTick;
        final int hooks;
        final Offset offset;
        final ReelCase reelCase;
        /**
         * Last tick logged; tickPost finishes the run once tick passes it.
         */
        final int logTicks;
        /**
         * Counted up once per tick in tickPost, after that tick's presses and log line.
         */
        int tick;
        /**
         * Empty at start, so the first log line is always flagged MARK CHANGED, since the logged
         * state always holds a "/".
         */
        String lastState = "";
        boolean lastSettling;
        /**
         * Keeps the last non-"-" sledge branch seen by track(), so it survives the ticks after the
         * cast.
         */
        String branch = "-";
        double pressDist;
        double pressAngle;
        boolean pressAirborne;
        /**
         * -1 means no press has been noted; dealt() returns 0 until notePress() stores the real
         * health.
         */
        float pressHealth = -1f;
        /**
         * Latches true once the dummy's mark was made by the sledge or by reel_in; record() and
         * recordReel() count a hit only when this is set.
         */
        boolean sledgeShaped;
        boolean reelShaped;
        BrawlerStagedHit.Shape parryCase = BrawlerStagedHit.Shape.MELEE;
        boolean parryReal;
        LivingEntity parryCreeper;
        /**
         * Set by stage(); while true tickPost watches the shot and logs the parry outcome at
         * parryLogTick.
         */
        boolean parryPending;
        int parryLogTick;
        boolean guardUp;
        boolean hurtLanded;
        /**
         * "-" until tickPost first sees the shot turned or gone; afterwards it keeps that first
         * snapshot.
         */
        String shotState = "-";
        /**
         * Before-values taken by stage() at the hit tick; logParry() subtracts the after-values
         * from these.
         */
        float ownerHealthBefore;
        float mobHealthBefore;
        int stacksBefore;
        int ownerFireBefore;
        boolean ownerPoisonBefore;
        Projectile shot;

        /**
         * Stores the setup; the parry fields are filled in by start() just after construction.
         */
        Run(Kind kind, ServerLevel level, ServerPlayer owner, LivingEntity mob, BlockPos floor, int pressTick,
                int hooks, Offset offset, ReelCase reelCase, int logTicks) {
            this.kind = kind;
            this.level = level;
            this.owner = owner;
            this.mob = mob;
            this.floor = floor;
            this.pressTick = pressTick;
            this.hooks = hooks;
            this.offset = offset;
            this.reelCase = reelCase;
            this.logTicks = logTicks;
        }

        /** Whoever attacks the guard: the staged creeper if there is one, else the dummy. */
        LivingEntity attacker() {
            // Once a creeper is staged, health snapshots and the logged mark are read from it
            // instead of the dummy.
            return parryCreeper != null ? parryCreeper : mob;
        }

        /**
         * Health lost since the press, clamped at zero if the dummy healed; for example 400 at the
         * press and 385 now gives 15.
         */
        float dealt() {
            return pressHealth < 0 ? 0f : Math.max(0f, pressHealth - mob.getHealth());
        }
    }

    /** The parry case: the staged hit's shape, and whether a real creeper or a drone attacks. */
    private record Parry(BrawlerStagedHit.Shape shape, boolean creeper, boolean drone) {
        /**
         * The default parry: a melee hit from the zombie, with no creeper and no drone.
         */
        static final Parry NONE = new Parry(BrawlerStagedHit.Shape.MELEE, false, false);

        /**
         * "creeper" gives a BLAST from a lit creeper and "overseer" a BALL from a drone; any other
         * word goes to Shape.of, and a BALL shape still spawns the drone.
         */
        static Parry of(String word) {
            if (PARRY_CREEPER_CASE.equalsIgnoreCase(word)) {
                return new Parry(BrawlerStagedHit.Shape.BLAST, true, false);
            }
            if (PARRY_OVERSEER_CASE.equalsIgnoreCase(word)) {
                return new Parry(BrawlerStagedHit.Shape.BALL, false, true);
            }
            BrawlerStagedHit.Shape shape = BrawlerStagedHit.Shape.of(word);
            return new Parry(shape, false, shape == BrawlerStagedHit.Shape.BALL);
        }

        /**
         * Name used in chat and logs: the special case word, else the shape's lower-case name.
         */
        String label() {
            return creeper ? PARRY_CREEPER_CASE : drone ? PARRY_OVERSEER_CASE : shape.lower();
        }
    }

    /** A sweep batch: the configurations to run and the tallies so far. */
    private static final class Sweep {
        /**
         * Pad position shared by every run in the batch, laid once by startSweep.
         */
        final ServerLevel level;
        final BlockPos at;
        final List<Config> configs;
        /**
         * Next config to run; nextInSweep reads, then increments it.
         */
        int index;
        int total;
        int hits;
        /**
         * Counts only runs whose press found the dummy airborne, and hits among them.
         */
        int airTotal;
        int airHits;
        /**
         * Insertion-ordered so the summary lists offsets and delays in the order they were first
         * run; each cell holds {hits, runs}.
         */
        final Map<String, int[]> byOffset = new LinkedHashMap<>();
        final Map<String, int[]> byPress = new LinkedHashMap<>();
        /**
         * Every run line, kept so summarise() can repeat the misses at the end.
         */
        final List<String> lines = new ArrayList<>();

        Sweep(ServerLevel level, BlockPos at, List<Config> configs) {
            this.level = level;
            this.at = at;
            this.configs = configs;
        }
    }

    /** One end-of-chain configuration: hook count + press delay after its last hook. */
    private record Config(int hooks, int pressAfter, Offset offset) {
        /** Hooks press every 16 ticks; the sledge follows pressAfter ticks after the last. */
        int pressTick() {
            // For example 3 hooks and pressAfter 14 give 2 × 16 + 14 = 46, which is
            // THIRD_PRESS_TICK; 2 hooks and pressAfter 8 give 24.
            return (hooks - 1) * SECOND_PRESS_TICK + pressAfter;
        }
    }

    /**
     * Hooks command registration and both server tick phases onto the given bus: Pre drives the
     * presses before the world ticks, Post logs what the tick produced.
     */
    public static void register(IEventBus gameBus) {
        gameBus.addListener(BrawlerSimCommand::onRegister);
        gameBus.addListener((ServerTickEvent.Pre event) -> tickPre(event.getServer()));
        gameBus.addListener((ServerTickEvent.Post event) -> tickPost(event.getServer()));
    }

    private static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Builds the sim subtree under the op check; spike presses its sledge at tick 16 with one
     * hook, reel presses at tick 16, and each optional argument layer falls back to the defaults
     * when omitted.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("awakened").then(
                Commands.literal("brawler").requires(RealisticMovementCommand::isOp)
                        .then(Commands.literal("sim")
                                .then(Commands.literal("spike")
                                        .executes(ctx -> single(ctx.getSource(), Kind.SPIKE,
                                                SECOND_PRESS_TICK, 1, Offset.NONE)))
                                .then(Commands.literal("spike2")
                                        .executes(ctx -> single(ctx.getSource(), Kind.SPIKE2,
                                                THIRD_PRESS_TICK, 2, Offset.NONE))
                                        .then(Commands.argument("pressTick", IntegerArgumentType.integer(0, 200))
                                                .executes(ctx -> single(ctx.getSource(), Kind.SPIKE2,
                                                        IntegerArgumentType.getInteger(ctx, "pressTick"),
                                                        2, Offset.NONE))))
                                .then(Commands.literal("spike3")
                                        .executes(ctx -> single(ctx.getSource(), Kind.SPIKE3,
                                                THIRD_PRESS_TICK, 3, Offset.NONE))
                                        .then(Commands.argument("pressTick", IntegerArgumentType.integer(0, 200))
                                                .executes(ctx -> single(ctx.getSource(), Kind.SPIKE3,
                                                        IntegerArgumentType.getInteger(ctx, "pressTick"),
                                                        3, Offset.NONE))
                                                .then(Commands.argument("hooks", IntegerArgumentType.integer(1, 4))
                                                        .executes(ctx -> single(ctx.getSource(), Kind.SPIKE3,
                                                                IntegerArgumentType.getInteger(ctx, "pressTick"),
                                                                IntegerArgumentType.getInteger(ctx, "hooks"),
                                                                Offset.NONE))
                                                        .then(Commands.argument("offset", StringArgumentType.word())
                                                                .executes(ctx -> single(ctx.getSource(), Kind.SPIKE3,
                                                                        IntegerArgumentType.getInteger(ctx, "pressTick"),
                                                                        IntegerArgumentType.getInteger(ctx, "hooks"),
                                                                        Offset.of(StringArgumentType.getString(ctx, "offset"))))))))
                                .then(Commands.literal("sweep")
                                        .executes(ctx -> startSweep(ctx.getSource())))
                                .then(Commands.literal("reel")
                                        .executes(ctx -> single(ctx.getSource(), Kind.REEL, SECOND_PRESS_TICK, 0, Offset.NONE)))
                                .then(Commands.literal("reel2")
                                        .executes(ctx -> singleReel(ctx.getSource(), ReelCase.STILL))
                                        .then(Commands.argument("case", StringArgumentType.word())
                                                .executes(ctx -> singleReel(ctx.getSource(),
                                                        ReelCase.of(StringArgumentType.getString(ctx, "case"))))))
                                .then(Commands.literal("parry")
                                        .executes(ctx -> singleParry(ctx.getSource(), Parry.NONE))
                                        .then(Commands.argument("case", StringArgumentType.word())
                                                .executes(ctx -> singleParry(ctx.getSource(),
                                                        Parry.of(StringArgumentType.getString(ctx, "case"))))))
                                .then(Commands.literal("reelsweep")
                                        .executes(ctx -> startReelSweep(ctx.getSource())))
                                .then(Commands.literal("stop")
                                        .executes(ctx -> { stop(); ctx.getSource().sendSuccess(() ->
                                                Component.literal("brawler sim stopped"), false); return 1; })))));
    }

    /**
     * Ends any running run or batch before laying a new pad at the sender's block position; the
     * chat reply only points to the log.
     */
    private static int single(CommandSourceStack source, Kind kind, int pressTick,
            int hooks, Offset offset) {
        stop();
        ServerLevel level = source.getLevel();
        start(level, pad(level, BlockPos.containing(source.getPosition())), kind, pressTick, hooks, offset,
                ReelCase.STILL, Parry.NONE);
        source.sendSuccess(() -> Component.literal("brawler sim " + kind.name().toLowerCase(Locale.ROOT)
                + " running; see the server log (AWSIM)"), true);
        return 1;
    }

    /**
     * Reel2 runs press reel_in at tick 5 with no hooks and no offset; only the case varies.
     */
    private static int singleReel(CommandSourceStack source, ReelCase reel) {
        stop();
        ServerLevel level = source.getLevel();
        start(level, pad(level, BlockPos.containing(source.getPosition())), Kind.REEL2, 5, 0,
                Offset.NONE, reel, Parry.NONE);
        source.sendSuccess(() -> Component.literal("brawler sim reel2 " + reel.name().toLowerCase(Locale.ROOT)
                + " running; see the server log (AWSIM / AWREEL)"), true);
        return 1;
    }

    /**
     * The pressTick of 5 passed here is unused by parry(), which keys on PARRY_PRESS_TICK and
     * PARRY_HIT_TICK instead.
     */
    private static int singleParry(CommandSourceStack source, Parry parry) {
        stop();
        ServerLevel level = source.getLevel();
        start(level, pad(level, BlockPos.containing(source.getPosition())), Kind.PARRY, 5, 0,
                Offset.NONE, ReelCase.STILL, parry);
        source.sendSuccess(() -> Component.literal("brawler sim parry " + parry.label()
                + " running; see the server log (AWPARRY)"), true);
        return 1;
    }

    /**
     * One run per ReelCase, in declaration order, all on a single pad laid here; cover() clears
     * its own strip between cases.
     */
    private static int startReelSweep(CommandSourceStack source) {
        stop();
        ServerLevel level = source.getLevel();
        reelSweep = new ReelSweep(level, pad(level, BlockPos.containing(source.getPosition())),
                java.util.List.of(ReelCase.values()));
        Awakened.LOGGER.info("AWREEL start runs={}", reelSweep.cases.size());
        source.sendSuccess(() -> Component.literal("brawler sim reelsweep: " + reelSweep.cases.size()
                + " runs; see the server log (AWREEL)"), true);
        // Starts the first case now; later ones are started from finish().
        nextInReelSweep();
        return 1;
    }

    /**
     * Builds 96 configs, hook count outermost and offset innermost, so every offset is tried at a
     * delay before the delay changes.
     */
    private static int startSweep(CommandSourceStack source) {
        stop();
        List<Config> configs = new ArrayList<>();
        for (int hooks : SWEEP_HOOKS) {
            for (int pressAfter : SWEEP_PRESS_AFTER) {
                for (Offset offset : Offset.values()) {
                    configs.add(new Config(hooks, pressAfter, offset));
                }
            }
        }
        ServerLevel level = source.getLevel();
        // One pad serves the whole batch; every run is placed on the same spot.
        sweep = new Sweep(level, pad(level, BlockPos.containing(source.getPosition())), configs);
        Awakened.LOGGER.info("AWSWEEP start runs={}", configs.size());
        source.sendSuccess(() -> Component.literal("brawler sim sweep: " + configs.size()
                + " runs; see the server log (AWSWEEP)"), true);
        // Kicks off the first config; finish() starts each later one when its run ends.
        nextInSweep();
        return 1;
    }

    /**
     * Setup order: force the chunks, reset the fake player, spawn the target, raise any cover,
     * then publish the Run, so tickPre only ever sees a complete run.
     */
    private static void start(ServerLevel level, BlockPos floor, Kind kind, int pressTick,
            int hooks, Offset offset, ReelCase reelCase, Parry parry) {
        force(level, floor, true);
        ServerPlayer owner = owner(level, floor, kind.hop(), kind == Kind.PARRY);
        boolean reel2 = kind == Kind.REEL2;
        // A drone parry replaces the zombie with a suppressor; reel2 takes its distance and
        // sideways shift from the case.
        LivingEntity mob = parry.drone() ? suppressor(level, floor)
                : zombie(level, floor, reel2 ? reelCase.dist : kind.distance(), reel2 ? reelCase.lateral : 0);
        if (reel2) cover(level, floor, reelCase.cover);
        int logTicks = switch (kind) {
            case SPIKE2 -> LOG_TICKS_JUGGLE;
            // Spike3 logs SPIKE3_TAIL_TICKS past its press, for example 46 + 32 = 78.
            case SPIKE3 -> pressTick + SPIKE3_TAIL_TICKS;
            case REEL2 -> REEL2_LOG_TICKS;
            case PARRY -> PARRY_LOG_TICKS;
            default -> LOG_TICKS;
        };
        active = new Run(kind, level, owner, mob, floor, pressTick, hooks, offset, reelCase, logTicks);
        // Copied after construction, since Run's constructor takes no parry arguments.
        active.parryCase = parry.shape();
        active.parryReal = parry.creeper();
        Awakened.LOGGER.info("AWSIM start kind={} at {} owner={} mob={} lastPress={} hooks={} offset={} case={}",
                kind, floor, owner.getUUID(), mob.getId(), pressTick, hooks, offset,
                reel2 ? reelCase : "-");
    }

    /** Raise the requested cover between player and zombie (REEL2 only). */
    private static void cover(ServerLevel at, BlockPos spot, Cover cover) {
        // Clears a two-high strip five blocks wide at x+3, midway to a 6-block zombie, so a
        // previous case's cover does not linger on a shared pad.
        for (int dz = -2; dz <= 2; dz++) {
            for (int dy = 0; dy <= 1; dy++) {
                at.setBlockAndUpdate(spot.offset(3, dy, dz), Blocks.AIR.defaultBlockState());
            }
        }
        // FENCE and WALL fill the floor row of that strip; PILLAR stacks two stone blocks at z+1,
        // beside the line that PILLAR's 0.9 lateral shifts the zombie off.
        switch (cover) {
            case FENCE -> {
                for (int dz = -2; dz <= 2; dz++) {
                    at.setBlockAndUpdate(spot.offset(3, 0, dz), Blocks.OAK_FENCE.defaultBlockState());
                }
            }
            case WALL -> {
                for (int dz = -2; dz <= 2; dz++) {
                    at.setBlockAndUpdate(spot.offset(3, 0, dz), Blocks.STONE.defaultBlockState());
                }
            }
            case PILLAR -> {
                at.setBlockAndUpdate(spot.offset(3, 0, 1), Blocks.STONE.defaultBlockState());
                at.setBlockAndUpdate(spot.offset(3, 1, 1), Blocks.STONE.defaultBlockState());
            }
            case NONE -> {}
        }
    }

    /** Lay a flat stone pad with clear air above it; returns the spot just above the pad. */
    private static BlockPos pad(ServerLevel at, BlockPos near) {
        // The heightmap position is the first open block above the surface; with the stone check
        // below it drops to the existing stone, so repeated runs reuse one layer.
        BlockPos ground = at.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, near);
        // Reuse a stone surface already there instead of stacking a new pad on top.
        if (at.getBlockState(ground.below()).is(Blocks.STONE)) ground = ground.below();
        // The pad runs further along +X, where the dummy stands.
        for (int dx = -6; dx <= 12; dx++) {
            for (int dz = -6; dz <= 6; dz++) {
                // The pad covers a 19 × 13 footprint and wipes 9 blocks of headroom, replacing
                // whatever stood there.
                at.setBlockAndUpdate(ground.offset(dx, 0, dz), Blocks.STONE.defaultBlockState());
                for (int dy = 1; dy <= 9; dy++) {
                    at.setBlockAndUpdate(ground.offset(dx, dy, dz), Blocks.AIR.defaultBlockState());
                }
            }
        }
        // Entities are placed on this block, one above the stone.
        return ground.above();
    }

    /**
     * Reuses the fake player if the player list still has its id, otherwise builds and registers
     * one; then resets position, motion, health, fire, effects, facing, power and stamina, so each
     * run starts from the same state.
     */
    private static ServerPlayer owner(ServerLevel at, BlockPos spot, double hop, boolean inWorld) {
        MinecraftServer server = at.getServer();
        ServerPlayer sim = server.getPlayerList().getPlayer(SIM_UUID);
        if (sim == null) {
            sim = new FakePlayer(at, new GameProfile(SIM_UUID, SIM_NAME));
            // Register the fake player so lookups by UUID find it.
            server.getPlayerList().playersByUUID.put(SIM_UUID, sim);
        }
        sim.setPos(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
        // Only parry runs add the fake player to the level, and only once.
        if (inWorld && !sim.isAddedToLevel()) {
            at.addFreshEntity(sim);
        }
        // Juggle kinds start with a hop.
        sim.setDeltaMovement(0, hop, 0);
        sim.setInvulnerable(false);
        sim.getAbilities().invulnerable = false;
        // A FakePlayer never logs in; mark its client as loaded.
        sim.connection.markClientLoaded();
        sim.setHealth(sim.getMaxHealth());
        sim.setRemainingFireTicks(0);
        sim.removeAllEffects();
        sim.setYRot(-90f); // facing +X: the mob stands ahead (yaw -90 looks toward +X)
        sim.setYHeadRot(-90f);
        sim.setXRot(0f);
        // Assigns the brawler power only when the fake player does not already hold it, then
        // refills stamina to the maximum.
        PowerData data = PowerService.data(sim);
        if (!"brawler".equals(data.powerId())) {
            data.assignPower("brawler", false);
        }
        data.setStamina(StaminaSystem.max(sim));
        return sim;
    }

    /**
     * Forces or releases the 3 × 3 chunks around the spot; the shift floors negatives, so x = -1
     * falls in chunk -1 and x = 15 in chunk 0.
     */
    private static void force(ServerLevel at, BlockPos spot, boolean on) {
        int cx = spot.getX() >> 4;
        int cz = spot.getZ() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                at.setChunkForced(cx + dx, cz + dz, on);
            }
        }
    }

    /** A persistent, high-health zombie placed dist blocks along +X and lateral along +Z. */
    private static LivingEntity zombie(ServerLevel at, BlockPos spot, double dist, double lateral) {
        // Base max health is raised before setHealth, because setHealth clamps to the current
        // maximum and would otherwise stop at the zombie's default.
        Zombie mob = new Zombie(at);
        mob.setPos(spot.getX() + 0.5 + dist, spot.getY(), spot.getZ() + 0.5 + lateral);
        // Persistence keeps the dummy from despawning during a long sweep.
        mob.setPersistenceRequired();
        var maxHealth = mob.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) maxHealth.setBaseValue(SIM_HEALTH);
        mob.setHealth(SIM_HEALTH);
        at.addFreshEntity(mob);
        return mob;
    }

    /** A persistent, high-health suppressor drone with no AI, hovering ahead along +X. */
    private static LivingEntity suppressor(ServerLevel at, BlockPos spot) {
        SuppressorEntity drone = new SuppressorEntity(AwakenedEntities.SUPPRESSOR.get(), at);
        drone.setPos(spot.getX() + 0.5 + PARRY_BALL_DIST, spot.getY() + PARRY_BALL_HEIGHT, spot.getZ() + 0.5);
        // With AI off it stays where it was placed, a fixed target for the ball case.
        drone.setNoAi(true);
        drone.setPersistenceRequired();
        var maxHealth = drone.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) maxHealth.setBaseValue(SIM_HEALTH);
        drone.setHealth(SIM_HEALTH);
        at.addFreshEntity(drone);
        return drone;
    }

    /**
     * Ends the run early if the target died or was removed, without the AWSIM done line; otherwise
     * moves and aims the fake player before dispatching the kind's presses.
     */
    static void tickPre(MinecraftServer server) {
        Run run = active;
        if (run == null) return;
        if (!run.mob.isAlive() || run.mob.isRemoved()) {
            Awakened.LOGGER.info("AWSIM t={} mob is gone; stopping", run.tick);
            finish(run);
            return;
        }
        // Steps the fake player's motion here each tick; the juggle hop and the gravity come only
        // from fly().
        fly(run.owner);
        BrawlerLift.noteFooting(run.owner);
        if (run.kind == Kind.REEL2) {
            reelStance(run);
        } else {
            // Face the dummy; from the press on, with the offset's aim error.
            aim(run.owner, run.mob, run.tick >= run.pressTick ? run.offset : Offset.NONE);
        }
        Power brawler = PowerRegistry.get("brawler");
        // Without the brawler power registered, the run and any batch stop instead of ticking
        // abilities that cannot be found.
        if (brawler == null) {
            stop();
            return;
        }
        switch (run.kind) {
            case SPIKE -> spike(run, brawler);
            case SPIKE2 -> juggle(run, brawler);
            case SPIKE3 -> offsetJuggle(run, brawler);
            case REEL -> reel(run, brawler);
            case REEL2 -> reel2(run, brawler);
            case PARRY -> parry(run, brawler);
        }
    }

    /**
     * Runs after the world tick, so track() and log() see the results of that tick's presses.
     */
    static void tickPost(MinecraftServer server) {
        Run run = active;
        if (run == null) return;
        track(run);
        log(run);
        // The creeper and drone branches share this check: the shot snapshot is taken at most
        // once, and the outcome is logged exactly once at parryLogTick.
        if (run.parryPending) {
            // Capture the shot's state the first tick it is turned or gone.
            if (run.shot != null && "-".equals(run.shotState)
                    && (DeflectedShots.turned(run.shot) || !run.shot.isAlive() || run.shot.isRemoved())) {
                run.shotState = shotState(run);
            }
            if (run.tick >= run.parryLogTick) {
                run.parryPending = false;
                logParry(run);
            }
        }
        // The tick is counted only after logging, so a window of 80 logs t=0 through t=80, 81
        // lines, before finish().
        if (++run.tick > run.logTicks) {
            Awakened.LOGGER.info("AWSIM done");
            // finish() records the run and advances any sweep.
            finish(run);
        }
    }

    /**
     * Rising_hook is pressed at tick 0 and ticked every tick; sledge_drop is pressed at pressTick
     * and ticked from then on.
     */
    private static void spike(Run run, Power brawler) {
        Ability strike = brawler.ability(0); // rising_hook
        Ability drop = brawler.ability(1); // sledge_drop
        if (run.tick == 0) {
            Awakened.LOGGER.info("AWSIM press rising_hook");
            strike.activate(run.owner);
        }
        strike.serverTick(run.owner);
        if (run.tick == run.pressTick) {
            Awakened.LOGGER.info("AWSIM press sledge_drop");
            notePress(run);
            drop.activate(run.owner);
        }
        if (run.tick >= run.pressTick) {
            drop.serverTick(run.owner);
        }
    }

    /**
     * Hooks at tick 0 and 16, the sledge at pressTick; both abilities are ticked every tick, and
     * on a shared tick the sledge is pressed after the hook.
     */
    private static void juggle(Run run, Power brawler) {
        Ability strike = brawler.ability(0); // rising_hook
        Ability drop = brawler.ability(1); // sledge_drop
        if (run.tick == 0) {
            Awakened.LOGGER.info("AWSIM press rising_hook (1)");
            strike.activate(run.owner);
        }
        if (run.tick == SECOND_PRESS_TICK) {
            Awakened.LOGGER.info("AWSIM press rising_hook (2, juggle)");
            strike.activate(run.owner);
        }
        if (run.tick == run.pressTick) {
            Awakened.LOGGER.info("AWSIM press sledge_drop");
            notePress(run);
            drop.activate(run.owner);
        }
        strike.serverTick(run.owner);
        drop.serverTick(run.owner);
    }

    /** The multi-hook juggle, then the sledge pressed from the run's offset position. */
    private static void offsetJuggle(Run run, Power brawler) {
        // A hook fires on every 16th tick while fewer than hooks have fired and the sledge is
        // still ahead; for example 3 hooks with press 20 fire only at 0 and 16.
        Ability strike = brawler.ability(0);
        Ability drop = brawler.ability(1);
        if (run.tick % SECOND_PRESS_TICK == 0 && run.tick / SECOND_PRESS_TICK < run.hooks
                && run.tick < run.pressTick) {
            // Step in to hook range and face the dummy before each hook.
            closeIn(run.owner, run.mob);
            aim(run.owner, run.mob, Offset.NONE);
            strike.activate(run.owner);
        }
        // The player is moved and re-aimed first, so notePress records the offset stance the
        // sledge actually presses from.
        if (run.tick == run.pressTick) {
            place(run.owner, run.mob, run.floor, run.offset);
            aim(run.owner, run.mob, run.offset);
            notePress(run);
            drop.activate(run.owner);
        }
        strike.serverTick(run.owner);
        drop.serverTick(run.owner);
    }

    /** reel_in against a dummy pre-marked PINNED. */
    private static void reel(Run run, Power brawler) {
        // Ability index 3 is reel_in; it is ticked from its press on.
        Ability reelIn = brawler.ability(3); // reel_in
        if (run.tick == 0) {
            // Stand in for the sledge's landing mark.
            Awakened.LOGGER.info("AWSIM apply PINNED");
            // The 44 and the source tag are passed to Marks.apply as given; track() later matches
            // this tag as a sledge-made mark.
            Marks.apply(run.owner, run.mob, Mark.PINNED, 44, Mark.Flavour.NONE, "brawler_sledge_drop");
        }
        if (run.tick == run.pressTick) {
            Awakened.LOGGER.info("AWSIM press reel_in");
            reelIn.activate(run.owner);
        }
        if (run.tick >= run.pressTick) reelIn.serverTick(run.owner);
    }

    /** reel_in pressed at the press tick while reelStance plays the case. */
    private static void reel2(Run run, Power brawler) {
        // notePress runs before activation, so the logged distance and angle are taken before
        // reel_in acts; it also writes its own press line.
        Ability reelIn = brawler.ability(3); // reel_in
        if (run.tick == run.pressTick) {
            notePress(run);
            Awakened.LOGGER.info(String.format(Locale.ROOT, "AWSIM press reel_in case=%s d=%.2f a=%.1f",
                    run.reelCase, run.pressDist, run.pressAngle));
            reelIn.activate(run.owner);
        }
        if (run.tick >= run.pressTick) reelIn.serverTick(run.owner);
    }

    /** Raise the guard, then stage the hit into it a few ticks later. */
    private static void parry(Run run, Power brawler) {
        // The guard is ticked every tick, even before its press at tick 2; the hit follows three
        // ticks later.
        Ability guard = brawler.ability(PARRY_SLOT);
        if (run.tick == PARRY_PRESS_TICK) {
            Awakened.LOGGER.info("AWPARRY press full_counter case={}",
                    run.parryReal ? PARRY_CREEPER_CASE : run.parryCase);
            guard.activate(run.owner);
        }
        guard.serverTick(run.owner);
        if (run.tick == PARRY_HIT_TICK) {
            stage(run);
        }
    }

    /** Snapshot the before-state and deliver the staged hit (or light the creeper). */
    private static void stage(Run run) {
        // The creeper is spawned before the snapshot, so attacker() already returns it and the
        // before-health is the creeper's.
        ServerPlayer owner = run.owner;
        if (run.parryReal) {
            Vec3 at = owner.position().add(PARRY_DIST, 0.0, PARRY_CREEPER_SIDESTEP);
            run.parryCreeper = BrawlerStagedCreeper.light(owner, at, PARRY_CREEPER_FUSE_TICKS);
        }
        LivingEntity mob = run.attacker();
        run.ownerHealthBefore = owner.getHealth();
        run.mobHealthBefore = mob.getHealth();
        run.stacksBefore = BrawlerCombo.count(owner);
        run.ownerFireBefore = owner.getRemainingFireTicks();
        run.ownerPoisonBefore = owner.hasEffect(MobEffects.POISON);
        run.parryPending = true;
        run.guardUp = BrawlerGuard.up(owner);
        BrawlerStagedHit.Shape parryCase = run.parryCase;
        // Examples: an arrow logs at 5 + 4 = 9, a ball at 5 + 16 = 21, and the creeper, a BLAST
        // shape falling to the default, at 5 + 8 + 3 = 16.
        run.parryLogTick = run.tick + settleTicks(parryCase) + (run.parryReal ? PARRY_CREEPER_FUSE_TICKS : 0);
        // The creeper case stages no hit of its own; hurtLanded stays false and shot stays null.
        if (run.parryReal) {
            return;
        }
        BrawlerStagedHit.Result result = BrawlerStagedHit.stage(owner, mob, parryCase);
        run.hurtLanded = result.hurtLanded();
        run.shot = result.shot();
    }

    /** Ticks to wait after the hit before the parry outcome is logged. */
    private static int settleTicks(BrawlerStagedHit.Shape shape) {
        // A melee outcome is read on the hit tick itself; shots wait for travel, the ball longest.
        return switch (shape) {
            case MELEE -> 0;
            case ARROW -> PARRY_SHOT_SETTLE_TICKS;
            case BALL -> PARRY_BALL_SETTLE_TICKS;
            default -> PARRY_BOLT_SETTLE_TICKS;
        };
    }

    /**
     * Differences are clamped at zero, so healing never reads as damage; parried is true only when
     * the owner lost no health at all.
     */
    private static void logParry(Run run) {
        ServerPlayer owner = run.owner;
        LivingEntity mob = run.attacker();
        float taken = Math.max(0f, run.ownerHealthBefore - owner.getHealth());
        float reflect = Math.max(0f, run.mobHealthBefore - mob.getHealth());
        boolean shot = run.parryCase.shot();
        String cap = shot ? "-" : String.format(Locale.ROOT, "%.1f", parryCap(run, mob));
        // The 0.01 margin lets float rounding still count as reaching the cap; shot shapes show
        // "-" for both cap columns.
        String capped = shot ? "-" : String.valueOf(reflect >= parryCap(run, mob) - 0.01f);
        String raw = run.parryReal ? "-" : String.format(Locale.ROOT, "%.1f", run.parryCase.damage);
        // Only the creeper case reports whether the caster was removed.
        String caster = !run.parryReal ? "-" : mob.isRemoved() ? "gone" : "alive";
        Awakened.LOGGER.info(String.format(Locale.ROOT,
                "AWPARRY case=%-7s raw=%5s guard=%-5b hurtLanded=%-5s parried=%-5b taken=%4.1f reflect=%5.1f cap=%5s capped=%-5s mark=%-7s stacks=%+d fire=%d(was %d) poisonGained=%-5b shot=%s caster=%s",
                run.parryReal ? PARRY_CREEPER_CASE.toUpperCase(Locale.ROOT) : run.parryCase.name(), raw,
                run.guardUp, !shot && !run.parryReal ? String.valueOf(run.hurtLanded) : "-",
                taken <= 0f, taken, reflect, cap, capped,
                String.valueOf(Marks.current(mob)), BrawlerCombo.count(owner) - run.stacksBefore,
                owner.getRemainingFireTicks(), run.ownerFireBefore,
                owner.hasEffect(MobEffects.POISON) && !run.ownerPoisonBefore, run.shotState, caster));
    }

    /** The most damage a parry is expected to reflect onto this attacker. */
    private static float parryCap(Run run, LivingEntity attacker) {
        // Melee caps are 12 against a player, 20 against an unliftable target and 30 otherwise;
        // every other shape caps at 8 against a player and 20 otherwise.
        if (run.parryCase == BrawlerStagedHit.Shape.MELEE) {
            if (attacker instanceof Player) {
                return 12f;
            }
            return BrawlerTargets.unliftable(attacker) ? 20f : 30f;
        }
        return attacker instanceof Player ? 8f : 20f;
    }

    /**
     * Reports whether the fake player now owns the shot, and whether it flies within 60° (dot >
     * 0.5) of the owner-to-target line; a shot flying straight at the target scores 1.
     */
    private static String shotState(Run run) {
        Projectile shot = run.shot;
        if (shot == null) {
            return "-";
        }
        if (shot.isAlive() && !shot.isRemoved()) {
            boolean mine = shot.getOwner() == run.owner;
            Vec3 velocity = shot.getDeltaMovement();
            // Speeds up to 0.01 count as not away, which also avoids normalising a zero vector.
            boolean away = velocity.lengthSqr() > 0.0001 && velocity.normalize()
                    .dot(run.mob.getEyePosition().subtract(run.owner.getEyePosition()).normalize()) > 0.5;
            return "owned=" + mine + ",away=" + away + ",speed="
                    + String.format(Locale.ROOT, "%.2f", velocity.length());
        }
        return "gone";
    }

    /** The per-case stance for REEL2: aim before and at the press, then the case's turns and drifts. */
    private static void reelStance(Run run) {
        // At the press the aim is exact first and then turned by the case's error, so the error is
        // measured from the true line.
        ReelCase c = run.reelCase;
        if (run.tick < run.pressTick) {
            aim(run.owner, run.mob, Offset.NONE); // face the dummy before the press
            return;
        }
        if (run.tick == run.pressTick) {
            aim(run.owner, run.mob, Offset.NONE); // face the dummy…
            turn(run.owner, c.yawError);          // …then turn off by the case's error
            return;
        }
        turn(run.owner, c.turnPerTick);
        // Drift the dummy and the player for the first ticks after the press.
        if (run.tick < run.pressTick + 5) {
            if (c.mobVx != 0 || c.mobVz != 0) {
                run.mob.setPos(run.mob.getX() + c.mobVx, run.mob.getY(), run.mob.getZ() + c.mobVz);
            }
            if (c.playerVz != 0) {
                run.owner.setPos(run.owner.getX(), run.owner.getY(), run.owner.getZ() + c.playerVz);
            }
        }
    }

    /** Turn the entity's yaw (body and head) by the given degrees. */
    private static void turn(Entity who, float yawStep) {
        // A zero step returns at once; the yaw is not wrapped, so repeated turns keep growing the
        // angle.
        if (yawStep == 0) return;
        float yaw = who.getYRot() + yawStep;
        who.setYRot(yaw);
        who.setYHeadRot(yaw);
    }

    /**
     * Gravity is 0.08 per tick, or 0.01 while falling under slow falling; a 0.42 hop moves up 0.34
     * on the first tick and keeps 0.34 × 0.98 = 0.3332 for the next.
     */
    private static void fly(ServerPlayer sim) {
        Vec3 velocity = sim.getDeltaMovement();
        double gravity = velocity.y <= 0 && sim.hasEffect(MobEffects.SLOW_FALLING) ? 0.01 : 0.08;
        Vec3 next = new Vec3(velocity.x, velocity.y - gravity, velocity.z);
        sim.move(MoverType.SELF, next);
        // Air drag while airborne; the sim stops dead on the ground.
        sim.setDeltaMovement(sim.onGround() ? Vec3.ZERO : new Vec3(next.x * 0.91, next.y * 0.98, next.z * 0.91));
    }

    /** Face the target's bounding-box centre, plus the offset's aim error. */
    private static void aim(ServerPlayer sim, LivingEntity target, Offset error) {
        // Yaw is atan2(-x, z): a target straight along +X gives -90°, the facing owner() sets;
        // pitch turns negative when the target is above the eye.
        Vec3 to = target.getBoundingBox().getCenter().subtract(sim.getEyePosition());
        float yaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z)) + error.yawError;
        float pitch = (float) -Math.toDegrees(Math.atan2(to.y, Math.hypot(to.x, to.z)))
                + error.pitchError;
        sim.setYRot(yaw);
        sim.setYHeadRot(yaw);
        sim.setXRot(pitch);
    }

    /** Move the player to JUGGLE_STEP_IN blocks from the target along the current approach line. */
    private static void closeIn(ServerPlayer player, LivingEntity target) {
        // The direction runs from target to player on the flat; when the player is directly over
        // the target it falls back to -X, the side the player starts on.
        Vec3 flat = new Vec3(player.getX() - target.getX(), 0, player.getZ() - target.getZ());
        Vec3 dir = flat.lengthSqr() < 1e-6 ? new Vec3(-1, 0, 0) : flat.normalize();
        Vec3 spot = target.position().add(dir.scale(JUGGLE_STEP_IN));
        // Only X and Z change; the player's height from the juggle is kept.
        player.setPos(spot.x, player.getY(), spot.z);
    }

    /** Put the player at the offset from the target; a vertical offset never goes below the floor. */
    private static void place(ServerPlayer player, LivingEntity target, BlockPos floor,
            Offset offset) {
        // Vertical offsets are floored at the pad: BELOW with the zombie 1.0 above the floor gives
        // max(floor, floor + 1 - 2.5) = floor; other offsets keep the player's Y.
        if (offset == Offset.NONE) return;
        double y = offset.movesY ? Math.max(floor.getY(), target.getY() + offset.dy) : player.getY();
        player.setPos(target.getX() + offset.dx, y, target.getZ() + offset.dz);
    }

    /** Snapshot the press moment (range, angle, airborne, health). */
    private static void notePress(Run run) {
        // Stores the press-moment values that record() later uses for the airborne tally and the
        // dealt damage.
        run.pressDist = distanceTo(run);
        run.pressAngle = angleTo(run);
        run.pressAirborne = Marks.airborne(run.mob);
        run.pressHealth = run.mob.getHealth();
        Awakened.LOGGER.info(String.format(Locale.ROOT, "AWSIM press sledge_drop offset=%s d=%.2f a=%.1f air=%b",
                run.offset, run.pressDist, run.pressAngle, run.pressAirborne));
    }

    private static double distanceTo(Run run) {
        // Measured from the eye to the box centre, so even a target touching the player reads a
        // nonzero distance.
        return run.mob.getBoundingBox().getCenter().distanceTo(run.owner.getEyePosition());
    }

    private static double angleTo(Run run) {
        Vec3 to = run.mob.getBoundingBox().getCenter().subtract(run.owner.getEyePosition());
        if (to.lengthSqr() < 1e-6) return 0;
        // Angle in degrees between the look vector and the direction to the target; the dot is
        // clamped so rounding cannot push acos out of its domain.
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.normalize().dot(run.owner.getLookAngle())))));
    }

    /** Note the sledge's branch and which ability created the dummy's mark. */
    private static void track(Run run) {
        // Both shaped flags only ever turn on, so a mark made once by the ability counts even
        // after it has been replaced.
        Power brawler = PowerRegistry.get("brawler");
        if (brawler != null && brawler.ability(1) instanceof SledgeDropAbility sledge) {
            String seen = sledge.simCast(run.owner);
            if (!"-".equals(seen)) run.branch = seen;
        }
        if ("brawler_sledge_drop".equals(Marks.createdBy(run.mob))) run.sledgeShaped = true;
        if ("brawler_reel_in".equals(Marks.createdBy(run.mob))) run.reelShaped = true;
    }

    private static void log(Run run) {
        LivingEntity mob = run.mob;
        ServerPlayer player = run.owner;
        // The state string joins the mark and its flavour; a change in either flags the line.
        String state = Marks.current(mob) + "/" + Marks.flavour(mob);
        Power brawler = PowerRegistry.get("brawler");
        String intent = brawler != null && brawler.ability(1) instanceof SledgeDropAbility sledge
                ? sledge.simCast(player) : "-";
        String line = String.format(Locale.ROOT,
                "AWSIM t=%02d mob y=%.3f ground=%b dy=%+.3f dxz=%.2f mark=%s frozen=%b settling=%b hang=%b lock=%b stop=%b hp=%.1f | lockLeft=%d hangBudget=%d/%d tierAir=%d tierGnd=%d | owner y=%.3f ground=%b dy=%+.3f | sledge=%s d=%.2f a=%.1f",
                run.tick, mob.getY(), mob.onGround(), mob.getDeltaMovement().y,
                Math.hypot(mob.getX() - player.getX(), mob.getZ() - player.getZ()), state,
                TickFreeze.isFrozen(mob), Marks.settling(mob), MarkHang.hanging(mob),
                Marks.locked(mob), BrawlerHitStop.stopped(mob), mob.getHealth(),
                Marks.lockLeft(mob), MarkHang.airTicks(mob), 60,
                Marks.ladderTier(mob, Mark.AIRBORNE), Marks.ladderTier(mob, Mark.GROUNDED),
                player.getY(), player.onGround(), player.getDeltaMovement().y,
                intent, distanceTo(run), angleTo(run));
        if (!state.equals(run.lastState)) {
            run.lastState = state;
            line += "   <== MARK CHANGED";
        }
        boolean settling = Marks.settling(mob);
        // A true-to-false edge in settling marks the landing; the first tick cannot trigger it,
        // since lastSettling starts false.
        if (run.lastSettling && !settling) {
            line += "   <== TOUCHDOWN (lock + landing beat)";
        }
        run.lastSettling = settling;
        Awakened.LOGGER.info(line);
    }

    /** Records the run in any running sweep, tears it down, then starts the sweep's next run. */
    private static void finish(Run run) {
        // The batches are read before endRun() so the run is recorded while its mob still stands
        // where it ended; a sweep records any kind, the reel sweep only REEL2.
        Sweep finishing = sweep;
        ReelSweep finishingReel = reelSweep;
        if (finishing != null) record(finishing, run);
        if (finishingReel != null && run.kind == Kind.REEL2) recordReel(finishingReel, run);
        endRun();
        // Only the batch that was running moves on; stop() cleared both, so a stopped run never
        // starts another.
        if (finishing != null) nextInSweep();
        if (finishingReel != null) nextInReelSweep();
    }

    private static void recordReel(ReelSweep batch, Run run) {
        // A hit needs the reel_in mark and some damage since the press; either alone counts as a
        // miss.
        float dealt = run.dealt();
        boolean hit = run.reelShaped && dealt > 0f;
        batch.total++;
        if (hit) batch.hits++;
        String line = String.format(Locale.ROOT,
                "AWREEL run case=%-13s d=%.2f a=%.1f dmg=%5.1f shaped=%-5b endDxz=%.2f %s",
                run.reelCase, run.pressDist, run.pressAngle, dealt, run.reelShaped,
                Math.hypot(run.mob.getX() - run.owner.getX(), run.mob.getZ() - run.owner.getZ()),
                hit ? "HIT" : "MISS");
        batch.lines.add(line);
        Awakened.LOGGER.info(line);
    }

    /**
     * When every case has run it logs the tally and each miss without the run prefix, then clears
     * the batch; otherwise it starts the next case.
     */
    private static void nextInReelSweep() {
        ReelSweep batch = reelSweep;
        if (batch == null) return;
        if (batch.index >= batch.cases.size()) {
            Awakened.LOGGER.info("AWREEL SUMMARY hits={}/{} ({})", batch.hits, batch.total,
                    percent(batch.hits, batch.total));
            for (String line : batch.lines) {
                if (line.endsWith("MISS")) {
                    Awakened.LOGGER.info("AWREEL MISSED {}", line.substring("AWREEL run ".length()));
                }
            }
            Awakened.LOGGER.info("AWREEL done");
            reelSweep = null;
            return;
        }
        // The index is bumped before start(), so the next finish() moves on to the following case.
        ReelCase next = batch.cases.get(batch.index++);
        start(batch.level, batch.at, Kind.REEL2, 5, 0, Offset.NONE, next, Parry.NONE);
    }

    /**
     * Reel-sweep batch: the cases in order, the next index, hit tallies, and every run line for
     * the summary.
     */
    private static final class ReelSweep {
        final ServerLevel level;
        final BlockPos at;
        final List<ReelCase> cases;
        int index;
        int total;
        int hits;
        final List<String> lines = new ArrayList<>();

        ReelSweep(ServerLevel level, BlockPos at, List<ReelCase> cases) {
            this.level = level;
            this.at = at;
            this.cases = cases;
        }
    }

    /**
     * The press key recovers the delay after the last hook, for example 46 - 2 × 16 = "+14" for 3
     * hooks.
     */
    private static void record(Sweep batch, Run run) {
        float dealt = run.dealt();
        boolean hit = run.sledgeShaped && dealt > 0f;
        batch.total++;
        if (hit) batch.hits++;
        // Only presses that found the dummy airborne enter the air tally, so its rate covers
        // mid-juggle presses alone.
        if (run.pressAirborne) {
            batch.airTotal++;
            if (hit) batch.airHits++;
        }
        tally(batch.byOffset, run.offset.name(), hit);
        tally(batch.byPress, "+" + (run.pressTick - (run.hooks - 1) * SECOND_PRESS_TICK), hit);
        String line = String.format(Locale.ROOT,
                "AWSWEEP run hooks=%d offset=%-6s press=%3d air=%-5b d=%.2f a=%.1f branch=%-14s dmg=%5.1f shaped=%-5b %s",
                run.hooks, run.offset, run.pressTick, run.pressAirborne, run.pressDist, run.pressAngle,
                run.branch, dealt, run.sledgeShaped, hit ? "HIT" : "MISS");
        batch.lines.add(line);
        Awakened.LOGGER.info(line);
    }

    private static void tally(Map<String, int[]> into, String key, boolean hit) {
        // Cell 0 counts hits and cell 1 counts runs, created on the first use of a key.
        int[] cell = into.computeIfAbsent(key, k -> new int[2]);
        cell[0] += hit ? 1 : 0;
        cell[1]++;
    }

    /**
     * Once every config has run it writes the summary and clears the batch; otherwise it starts
     * the next config as a spike3 run.
     */
    private static void nextInSweep() {
        Sweep batch = sweep;
        if (batch == null) return;
        if (batch.index >= batch.configs.size()) {
            summarise(batch);
            sweep = null;
            return;
        }
        Config next = batch.configs.get(batch.index++);
        start(batch.level, batch.at, Kind.SPIKE3, next.pressTick(), next.hooks(), next.offset(),
                ReelCase.STILL, Parry.NONE);
    }

    /**
     * Writes the overall and airborne hit rates, the per-offset and per-delay splits, then every
     * missed run.
     */
    private static void summarise(Sweep batch) {
        Awakened.LOGGER.info("AWSWEEP SUMMARY hits={}/{} ({}) | airborne presses {}/{} ({})",
                batch.hits, batch.total, percent(batch.hits, batch.total),
                batch.airHits, batch.airTotal, percent(batch.airHits, batch.airTotal));
        Awakened.LOGGER.info("AWSWEEP BY OFFSET {}", breakdown(batch.byOffset));
        Awakened.LOGGER.info("AWSWEEP BY PRESS {}", breakdown(batch.byPress));
        for (String line : batch.lines) {
            if (line.endsWith("MISS")) {
                Awakened.LOGGER.info("AWSWEEP MISSED {}", line.substring("AWSWEEP run ".length()));
            }
        }
        Awakened.LOGGER.info("AWSWEEP done");
    }

    /**
     * For example 5 of 12 gives "41.7%"; a zero total gives "n/a" rather than dividing by zero.
     */
    private static String percent(int hits, int total) {
        return total == 0 ? "n/a" : String.format(Locale.ROOT, "%.1f%%", 100.0 * hits / total);
    }

    /**
     * Builds space-separated key=hits/runs pairs such as "NONE=5/12 LEFT=3/12", with the trailing
     * space trimmed.
     */
    private static String breakdown(Map<String, int[]> counts) {
        StringBuilder out = new StringBuilder();
        for (var entry : counts.entrySet()) {
            out.append(entry.getKey()).append('=').append(entry.getValue()[0]).append('/')
                    .append(entry.getValue()[1]).append(' ');
        }
        return out.toString().trim();
    }

    /**
     * Clears both batches before ending the run, so nothing new is started afterwards.
     */
    static void stop() {
        sweep = null;
        reelSweep = null;
        endRun();
    }

    /**
     * Nulls active first, so no tick handler touches the run while it is taken apart.
     */
    private static void endRun() {
        Run run = active;
        active = null;
        if (run == null) return;
        // Clears the fake player's state in each Brawler helper before the entities are discarded.
        Marks.clearPlayer(run.owner);
        BrawlerGuard.clearPlayer(run.owner);
        BrawlerFollowUp.clearPlayer(run.owner);
        if (run.shot != null) {
            run.shot.discard();
        }
        BrawlerLift.clearPlayer(run.owner);
        BrawlerHitStop.clear(run.mob);
        run.mob.discard();
        if (run.parryCreeper != null) {
            BrawlerStagedCreeper.forget(run.parryCreeper);
            run.parryCreeper.discard();
        }
        // Releases the same 3 × 3 chunks that start() forced.
        force(run.level, run.floor, false);
        MinecraftServer server = run.level.getServer();
        // The id entry is removed only while the list still maps it to this run's fake player;
        // with it gone, owner() builds a new fake player for the next run.
        if (server.getPlayerList().getPlayer(SIM_UUID) == run.owner) {
            server.getPlayerList().playersByUUID.remove(SIM_UUID);
        }
        run.owner.discard();
    }
}
