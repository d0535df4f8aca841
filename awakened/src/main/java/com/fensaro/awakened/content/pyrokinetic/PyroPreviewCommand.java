/*
 * Registers an operator-only "awakened pyro" command tree that previews flame effects and sets a
 * player's heat value, and plays timed animations from a server tick listener. Bursts and the heat
 * setter act at once. Stream and trail casts instead add a Job to one static list shared by all
 * players. After each server tick, onServerTick advances every queued job by one step and drops
 * those that finish or whose player is gone. onServerStopped empties the list and resets the tick
 * guard so nothing carries over to the next server run.
 */
package com.fensaro.awakened.content.pyrokinetic;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.command.RealisticMovementCommand;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Dev command set to preview Pyrokinetic flame VFX live and set the Pyro heat bar directly.
 *
 * <pre>
 * /awakened pyro vfx stream    [blue]    — sustained flame beam, kept alive for a couple seconds
 * /awakened pyro vfx trail     [blue]    — gravity launch: projectile flame with a per-tick trail
 * /awakened pyro vfx burst     [blue]    — small cast impact at the aimed point
 * /awakened pyro vfx burst big [blue]    — large AoE burst at the aimed point
 * /awakened pyro heat <0-100>            — set the Pyro heat bar; >= 70 reports the flame as blue
 * </pre>
 *
 * OP-only. Animation runs as a server-tick task.
 */
public final class PyroPreviewCommand {

    /**
     * Each step lowers ticksLeft by one, so a stream draws 40 times. The ambient sound fires when
     * ticksLeft is 40, 32, 24, 16 or 8, which is five sounds per cast.
     */
    private static final int STREAM_TICKS = 40;      // ~2s of continuous flame per cast
    /**
     * Passed unchanged to PyroFlames.stream on every stream step, together with the player's
     * current look direction.
     */
    private static final double STREAM_LENGTH = 8.0;
    private static final double STREAM_WIDTH = 0.9;

    /**
     * A trail moves its position 26 times, once per step, and is then removed.
     */
    private static final int TRAIL_TICKS = 26;       // ~1.3s of flight
    /**
     * Each trail step first adds vel to pos, then subtracts TRAIL_GRAVITY from the vertical speed
     * and scales the whole vector by 0.99. A level launch has vertical speed (0 - 0.03) * 0.99 =
     * -0.0297 after one step, and the arc keeps bending down from there.
     */
    private static final double TRAIL_SPEED = 0.9;   // blocks/tick launch speed
    private static final double TRAIL_GRAVITY = 0.03;

    private static final double BURST_RADIUS = 1.5;
    private static final double BURST_BIG_RADIUS = 8.0;
    /**
     * Passed to AimUtil.aimedPosition to choose where a burst lands; bursts never create a Job.
     */
    private static final double BURST_AIM_RANGE = 24.0;

    /**
     * Static and shared across players and commands. An entry leaves only when step returns true
     * or when the server stops.
     */
    private static final List<Job> JOBS = new ArrayList<>();
    /**
     * Tick count of the last tick that stepped jobs, so no job moves twice within one server tick;
     * -1 means none yet. It is only updated while jobs are queued.
     */
    private static int lastTick = -1;

    private PyroPreviewCommand() {}

    /**
     * Must be called with the game event bus, or the command, the animation ticks and the cleanup
     * on shutdown are never wired.
     */
    public static void register(IEventBus gameBus) {
        gameBus.addListener(PyroPreviewCommand::onRegister);
        gameBus.addListener(PyroPreviewCommand::onServerTick);
        gameBus.addListener(PyroPreviewCommand::onServerStopped);
    }

    private static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Each effect has a plain form that uses FlameTone.ORANGE and a "blue" child that uses
     * FlameTone.BLUE. "burst big" differs from "burst" only in its radius, and the label string
     * only affects the feedback text.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> vfx = literal("vfx")
                .then(literal("stream")
                        .executes(ctx -> stream(ctx.getSource(), FlameTone.ORANGE))
                        .then(literal("blue").executes(ctx -> stream(ctx.getSource(), FlameTone.BLUE))))
                .then(literal("trail")
                        .executes(ctx -> trail(ctx.getSource(), FlameTone.ORANGE))
                        .then(literal("blue").executes(ctx -> trail(ctx.getSource(), FlameTone.BLUE))))
                .then(literal("burst")
                        .executes(ctx -> burst(ctx.getSource(), BURST_RADIUS, FlameTone.ORANGE, "burst"))
                        .then(literal("blue")
                                .executes(ctx -> burst(ctx.getSource(), BURST_RADIUS, FlameTone.BLUE, "burst")))
                        .then(literal("big")
                                .executes(ctx -> burst(ctx.getSource(), BURST_BIG_RADIUS, FlameTone.ORANGE, "burst big"))
                                .then(literal("blue")
                                        .executes(ctx -> burst(ctx.getSource(), BURST_BIG_RADIUS, FlameTone.BLUE, "burst big")))));

        // The requires check sits on the "pyro" node, so both vfx and heat inherit it. The integer
        // argument rejects anything outside 0..100 before heat runs.
        dispatcher.register(literal("awakened")
                .then(literal("pyro")
                        .requires(RealisticMovementCommand::isOp)
                        .then(vfx)
                        .then(literal("heat")
                                .then(argument("value", IntegerArgumentType.integer(0, 100))
                                        .executes(ctx -> heat(
                                                ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "value"))))))
        );
    }

    /**
     * Returns 0 and does nothing when the source is not a player. The opening sound plays once
     * here; repeated ambient sounds come from step.
     */
    private static int stream(CommandSourceStack source, FlameTone style) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return 0;
        Job job = new Job(player, Job.Type.STREAM, style, STREAM_TICKS);
        JOBS.add(job);
        PyroFlames.sound(player.level(), AimUtil.castOrigin(player),
                SoundEvents.FIRECHARGE_USE, 1.0F, 0.9F, style);
        feedback(source, "stream", style);
        return 1;
    }

    private static int trail(CommandSourceStack source, FlameTone style) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return 0;
        Job job = new Job(player, Job.Type.TRAIL, style, TRAIL_TICKS);
        // Job starts pos and vel at zero, so both must be set before the job is queued. The trail
        // starts at the cast origin and moves TRAIL_SPEED per step along the look direction.
        job.pos = AimUtil.castOrigin(player);
        job.vel = player.getLookAngle().scale(TRAIL_SPEED);
        JOBS.add(job);
        feedback(source, "trail", style);
        return 1;
    }

    private static int burst(CommandSourceStack source, double radius, FlameTone style, String what) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return 0;
        Vec3 at = AimUtil.aimedPosition(player, BURST_AIM_RANGE);
        PyroFlames.burst(player.level(), at, radius, style);
        feedback(source, what, style);
        return 1;
    }

    private static int heat(CommandSourceStack source, int value) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return 0;
        // Any player whose power id is not "pyrokinetic" gets a failure message, and their heat is
        // left unchanged.
        if (!"pyrokinetic".equals(PowerService.data(player).powerId())) {
            source.sendFailure(Component.literal("Pyro heat preview needs the Pyrokinetic power"));
            return 0;
        }
        // Maps 0..100 to 0.0..1.0. For example, 70 becomes 0.7 and is reported blue, while 69
        // becomes 0.69 and is reported orange.
        float heat01 = value / 100f;
        PyroHeatState.set(player, heat01);
        String style = heat01 >= 0.7F ? "blue" : "orange";
        source.sendSuccess(() -> Component.literal(
                "Pyro heat set to " + value + " (" + style + ")"), false);
        return 1;
    }

    private static void feedback(CommandSourceStack source, String what, FlameTone style) {
        String tone = style.isBlue() ? "blue" : "orange";
        source.sendSuccess(() -> Component.literal("Pyro preview: " + what + " (" + tone + ")"), false);
    }

    /**
     * removeIf calls step on each job and removes every job for which step returns true.
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        int now = event.getServer().getTickCount();
        if (now == lastTick || JOBS.isEmpty()) return;
        lastTick = now;
        JOBS.removeIf(PyroPreviewCommand::step);
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        JOBS.clear();
        lastTick = -1;
    }

    /**
     * Returns true when the job should be dropped.
     */
    private static boolean step(Job job) {
        ServerPlayer player = job.player;
        // A dead or removed player ends the job at once, before anything is drawn.
        if (!player.isAlive() || player.isRemoved()) return true;

        switch (job.type) {
            case STREAM -> {
                // Origin and direction are read again on every step, so the beam follows the
                // player as they move and turn.
                Vec3 origin = AimUtil.castOrigin(player);
                Vec3 dir = player.getLookAngle();
                PyroFlames.stream(player.level(), origin, dir, STREAM_LENGTH, STREAM_WIDTH, job.style);
                if (job.ticksLeft % 8 == 0) {
                    PyroFlames.sound(player.level(), origin, SoundEvents.FIRE_AMBIENT, 1.4F, 1.0F, job.style);
                }
            }
            case TRAIL -> {
                // Position moves before velocity changes, so the first trail point is one full
                // launch step ahead of the origin.
                job.pos = job.pos.add(job.vel);
                job.vel = job.vel.add(0.0, -TRAIL_GRAVITY, 0.0).scale(0.99);
                PyroFlames.trail(player.level(), job.pos, job.vel, job.style);
            }
        }
        // Decrement happens before the comparison, so a job created with N ticks draws exactly N
        // times.
        return --job.ticksLeft <= 0;
    }

    /**
     * pos and vel are only used by TRAIL jobs; STREAM jobs read the player's position and look
     * direction live on each step.
     */
    private static final class Job {
        enum Type {STREAM, TRAIL}

        final ServerPlayer player;
        final Type type;
        final FlameTone style;
        int ticksLeft;
        Vec3 pos = Vec3.ZERO;
        Vec3 vel = Vec3.ZERO;

        Job(ServerPlayer player, Type type, FlameTone style, int ticks) {
            this.player = player;
            this.type = type;
            this.style = style;
            this.ticksLeft = ticks;
        }
    }
}
