package com.fensaro.awakened.content.brawler;

import com.fensaro.awakened.content.nuclear.NuclearFx;
import com.fensaro.awakened.content.vfx.VfxBolt;
import com.fensaro.awakened.core.command.RealisticMovementCommand;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * A training dojo: a dummy stands in front of the player and replays the brawler's staged hits on them at a fixed
 * rhythm, one stage at a time or rotating through all of them.
 *
 * <p>Op only. {@code /awakened brawler dojo melee | arrow | blast | creeper | nuke | all | stop}.
 */
public final class BrawlerDojoCommand {

    /** How far in front of the player the dummy stands for the melee and the ranged stages. */
    private static final double MELEE_DIST = 2.0, RANGED_DIST = 8.0;
    /** The dummy's max health. */
    private static final float DUMMY_HEALTH = 400f;
    /** Keeps the zombie dummy from burning. */
    private static final int DUMMY_FIRE_RESISTANCE_TICKS = 72_000;
    /**
     * Ticks between shots for each stage. At 20 ticks a second, 40 is two seconds and 30 is one
     * and a half.
     */
    private static final int MELEE_EVERY = 40, ARROW_EVERY = 30, BLAST_EVERY = 40, NUKE_EVERY = 60, CREEPER_EVERY = 60;
    /** How long the "all" rotation holds each stage before the next begins. */
    private static final int CYCLE_TICKS = 120;
    /** A dummy farther than this from its spot is moved back onto it. */
    private static final double REPLACE_DIST = 1.0;
    /** How many ticks before the melee hit the windup FX plays. */
    private static final int MELEE_WINDUP_TICKS = 6;
    /**
     * The blast charge effect runs through the last 20 ticks before the shot, and the orb then
     * flies for 9 ticks.
     */
    private static final int BLAST_CHARGE_TICKS = 20, BLAST_ORB_TICKS = 9;
    /** How far to the player's side the blast orb lands. */
    private static final double BLAST_LAND_OFFSET = 1.5;
    /**
     * Entities within this distance of the landing point are hit by the blast.
     */
    private static final double BLAST_RADIUS = 4;
    /** Ticks for the blast's burst to spread out to its radius. */
    private static final int BLAST_WAVE_TICKS = 6;
    /** How far in front of the player the creeper is placed. */
    private static final double CREEPER_DIST = 2.0;
    /** The creeper's fuse; it is placed this long before the stage's beat. */
    private static final int CREEPER_FUSE_TICKS = 30;
    /**
     * The nuke charge effect runs through the last 30 ticks before the shot.
     */
    private static final int NUKE_CHARGE_TICKS = 30;
    /** Ticks for the nuke's wave to travel from the dummy to the player. */
    private static final int NUKE_WAVE_TICKS = 8;
    /**
     * Used only for the size of the detonation effect at the dummy's feet.
     */
    private static final double NUKE_RADIUS = 4;
    /** Range of the nuke wave and of the blast orb's landing point. */
    private static final double REACH = 24;
    /** The charge hum plays every this many ticks. */
    private static final int HUM_EVERY = 5;

    /**
     * Keyed by player UUID, so each player has at most one dojo and starting another replaces it.
     */
    private static final Map<UUID, Dojo> DOJOS = new ConcurrentHashMap<>();

    private BrawlerDojoCommand() {}

    /**
     * The "all" rotation follows declaration order by ordinal and wraps from CREEPER back to
     * MELEE, so reordering changes the rotation.
     */
    private enum Stage {
        MELEE(BrawlerStagedHit.Shape.MELEE, MELEE_EVERY),
        ARROW(BrawlerStagedHit.Shape.ARROW, ARROW_EVERY),
        BLAST(BrawlerStagedHit.Shape.BLAST, BLAST_EVERY),
        NUKE(BrawlerStagedHit.Shape.NUKE, NUKE_EVERY),
        /** A lit creeper is placed in front of the player. */
        CREEPER(null, CREEPER_EVERY);

        /**
         * Null only for CREEPER, which returns from fire() before the shape is read.
         */
        final BrawlerStagedHit.Shape shape;
        final int every;

        Stage(BrawlerStagedHit.Shape shape, int every) {
            this.shape = shape;
            this.every = every;
        }

        String key() {
            return "awakened.brawler.dojo.stage." + name().toLowerCase(Locale.ROOT);
        }
    }

    private static final class Dojo {

        final ServerPlayer player;
        final boolean cycle;
        Stage stage;
        /**
         * Ticks since the current stage began. It is reset with stageTick, so each stage's first
         * shot comes a full interval after it starts.
         */
        int tick;
        /** Ticks into the current stage; reset when the rotation moves on. */
        int stageTick;
        /**
         * The zombie dummy plus any staged creepers. Everything here is discarded when the dojo or
         * its stage ends.
         */
        final List<Entity> dummies = new ArrayList<>();

        Dojo(ServerPlayer player, Stage stage, boolean cycle) {
            this.player = player;
            this.stage = stage;
            this.cycle = cycle;
        }
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(BrawlerDojoCommand::onRegister);
        gameBus.addListener((ServerTickEvent.Post event) -> tickAll(event.getServer()));
        gameBus.addListener((ServerStoppingEvent event) -> stop());
        BrawlerStagedCreeper.register(gameBus);
    }

    private static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("awakened")
                .then(Commands.literal("brawler").requires(RealisticMovementCommand::isOp)
                        .then(Commands.literal("dojo")
                                .then(Commands.literal("melee")
                                        .executes(ctx -> start(ctx.getSource(), Stage.MELEE, false)))
                                .then(Commands.literal("arrow")
                                        .executes(ctx -> start(ctx.getSource(), Stage.ARROW, false)))
                                .then(Commands.literal("blast")
                                        .executes(ctx -> start(ctx.getSource(), Stage.BLAST, false)))
                                .then(Commands.literal("creeper")
                                        .executes(ctx -> start(ctx.getSource(), Stage.CREEPER, false)))
                                .then(Commands.literal("nuke")
                                        .executes(ctx -> start(ctx.getSource(), Stage.NUKE, false)))
                                .then(Commands.literal("all")
                                        .executes(ctx -> start(ctx.getSource(), Stage.MELEE, true)))
                                .then(Commands.literal("stop").executes(ctx -> {
                                    // A console source has no player. It has nothing to stop, yet
                                    // still gets the "stopped" reply.
                                    ServerPlayer player = ctx.getSource().getPlayer();
                                    if (player != null) clearPlayer(player);
                                    ctx.getSource().sendSuccess(
                                            () -> Component.translatable("awakened.brawler.dojo.stopped"), false);
                                    return 1;
                                })))));
    }

    private static int start(CommandSourceStack source, Stage stage, boolean cycle) {
        ServerPlayer player = source.getPlayer();
        // Only a player can own a dojo, so a non-player source fails without a message.
        if (player == null) return 0;
        // Discards any running dojo's dummies before the new one replaces it in the map.
        clearPlayer(player);
        DOJOS.put(player.getUUID(), new Dojo(player, stage, cycle));
        source.sendSuccess(() -> Component.translatable("awakened.brawler.dojo.started",
                Component.translatable(cycle ? "awakened.brawler.dojo.stage.all" : stage.key())), false);
        return 1;
    }

    /**
     * Ticks the nuclear FX, then every dojo. A dojo whose player is dead, removed or gone, or whose dummies are in
     * another level, is cleared.
     */
    public static void tickAll(MinecraftServer server) {
        // With no dojo running, this also skips ticking the nuclear FX.
        if (DOJOS.isEmpty()) return;
        NuclearFx.tickAll(server);
        // Iterates over a snapshot, because clear() removes entries from DOJOS during the loop.
        for (Dojo dojo : List.copyOf(DOJOS.values())) {
            ServerPlayer player = dojo.player;
            // A player who logged out is no longer in the player list, even though the object
            // still exists.
            if (!player.isAlive() || player.isRemoved() || server.getPlayerList().getPlayer(player.getUUID()) == null
                    || !sameLevel(dojo)) {
                clear(dojo);
                continue;
            }
            tick(dojo);
        }
    }

    /** Whether every dummy is still in the player's level. */
    private static boolean sameLevel(Dojo dojo) {
        for (Entity dummy : dojo.dummies) {
            if (dummy.level() != dojo.player.level()) return false;
        }
        return true;
    }

    private static void tick(Dojo dojo) {
        // The check runs before stageTick is incremented. A stage therefore gets ticks 0 to 119,
        // and a shot due on tick 120 never fires. Melee fires on 40 and 80, arrow on 30, 60 and
        // 90, and nuke only on 60.
        if (dojo.cycle && dojo.stageTick >= CYCLE_TICKS) {
            dojo.stageTick = 0;
            dojo.tick = 0;
            dojo.stage = Stage.values()[(dojo.stage.ordinal() + 1) % Stage.values().length];
            // A new stage starts with fresh dummies.
            clearDummies(dojo);
        }
        dojo.stageTick++;
        int every = dojo.stage.every;
        // into runs 0 to every-1 and left runs every down to 1. Example: every 40 at tick 34 gives
        // into 34 and left 6, which is the melee windup beat.
        int into = dojo.tick % every;
        int left = every - into;
        // Action-bar countdown to the next shot, in seconds.
        dojo.player.displayClientMessage(Component.translatable("awakened.brawler.dojo.countdown",
                Component.translatable(dojo.stage.key()), String.format(Locale.ROOT, "%.1f", left / 20.0)), true);
        // Tick 0 of a stage neither winds up nor fires. The dummy is therefore first spawned on a
        // later windup or shot.
        if (dojo.tick > 0) {
            windup(dojo, left);
        }
        // Runs after windup() in the same tick. On a firing tick left equals every, which is above
        // every charge threshold.
        if (into == 0 && dojo.tick > 0) fire(dojo);
        dojo.tick++;
    }

    /** The beat before each shot, in whatever form the stage takes. */
    private static void windup(Dojo dojo, int left) {
        ServerLevel level = dojo.player.level();
        switch (dojo.stage) {
            case MELEE -> {
                if (left == MELEE_WINDUP_TICKS) {
                    LivingEntity dummy = dummy(dojo, MELEE_DIST);
                    BrawlerFx.dojoWindup(level, dummy, hands(dummy, dojo.player));
                }
            }
            case BLAST -> {
                // Charge progress runs from 0.05 at left 20 up to 1.0 at left 1. The hum plays at
                // left 20, 15, 10 and 5.
                if (left <= BLAST_CHARGE_TICKS) {
                    LivingEntity dummy = dummy(dojo, RANGED_DIST);
                    BrawlerFx.dojoBlastCharge(level, hands(dummy, dojo.player),
                            1 - (double) (left - 1) / BLAST_CHARGE_TICKS, left % HUM_EVERY == 0);
                }
            }
            case NUKE -> {
                // Progress runs from 1/30 at left 30 up to 1.0 at left 1.
                if (left <= NUKE_CHARGE_TICKS) {
                    LivingEntity dummy = dummy(dojo, RANGED_DIST);
                    BrawlerFx.dojoNukeCharge(level, hands(dummy, dojo.player),
                            1 - (double) (left - 1) / NUKE_CHARGE_TICKS, left % HUM_EVERY == 0);
                }
            }
            case CREEPER -> {
                // In the rotation, a creeper is only placed when its whole fuse fits inside the stage.
                boolean fits = !dojo.cycle || dojo.stageTick + CREEPER_FUSE_TICKS <= CYCLE_TICKS;
                // Placed with 31 ticks left so the full 30-tick fuse ends on the beat. With every
                // 60 this is tick 29 of each interval. In the rotation those ticks fall at
                // stageTick 30 and 90, and both fit: 90 + 30 = 120.
                if (left == CREEPER_FUSE_TICKS + 1 && fits) creeper(dojo);
            }
            // Arrows have no windup.
            default -> {
            }
        }
    }

    /** Places a lit creeper in front of the player and keeps it with the dojo's dummies. */
    private static void creeper(Dojo dojo) {
        ServerPlayer player = dojo.player;
        // Drop creepers that have already gone off.
        dojo.dummies.removeIf(Entity::isRemoved);
        // A fuseLeft of 0 runs the full vanilla fuse.
        dojo.dummies.add(BrawlerStagedCreeper.light(player, inFront(player, CREEPER_DIST), 0));
    }

    /** The point on the ground plane {@code dist} blocks ahead of where the player looks. */
    private static Vec3 inFront(ServerPlayer player, double dist) {
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        flat = flat.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : flat.normalize(); // flatten; +X if looking straight up or down
        return player.position().add(flat.scale(dist));
    }

    private static void fire(Dojo dojo) {
        // The creeper stage places its creeper during the windup.
        if (dojo.stage == Stage.CREEPER) return;
        // The creeper stage has already returned above, so only the melee stage uses the short
        // distance.
        LivingEntity dummy = dummy(dojo, dojo.stage == Stage.MELEE ? MELEE_DIST : RANGED_DIST);
        if (dummy == null) return;
        ServerPlayer player = dojo.player;
        ServerLevel level = player.level();
        BrawlerStagedHit.Shape shape = dojo.stage.shape;

        switch (dojo.stage) {
            case MELEE -> {
                dummy.swing(InteractionHand.MAIN_HAND);
                BrawlerStagedHit.stage(player, dummy, shape);
            }
            case ARROW -> BrawlerStagedHit.stage(player, dummy, shape);
            // The orb flies to a point beside the player and detonates there.
            case BLAST -> {
                Vec3 hands = hands(dummy, player);
                BrawlerFx.dojoBlastLaunch(level, hands);
                // The landing point is a supplier, so the orb keeps following the player while it
                // flies.
                VfxBolt.fire(level, hands, landing(player, level, hands), BLAST_ORB_TICKS, BrawlerFx.DOJO_BOLT,
                        at -> detonate(player, dummy, at));
            }
            // The nuke detonates at the dummy's feet; a wave then carries the hit to the player.
            case NUKE -> {
                Vec3 feet = dummy.position();
                BrawlerFx.dojoNukeDetonate(level, feet, NUKE_RADIUS);
                VfxBolt.wave(level, feet, VfxBolt.chestOf(player, level, feet, REACH), NUKE_WAVE_TICKS,
                        0xFFC53A, at -> {
                            BrawlerFx.dojoNukeArrive(level, at);
                            // The dummy and player are checked again on arrival, since the wave
                            // takes several ticks.
                            arrive(player, dummy, shape);
                        });
            }
            default -> {
            }
        }
    }

    /**
     * Where the blast orb lands, recomputed while it flies: a point beside the player. Returns {@code null} once the
     * player is dead, removed, in another level or farther than {@link #REACH} from the launch point.
     */
    private static Supplier<Vec3> landing(ServerPlayer player, ServerLevel level, Vec3 from) {
        // Compared squared to avoid a square root: 24 * 24 = 576.
        final double maxSq = REACH * REACH;
        return () -> {
            if (!player.isAlive() || player.isRemoved() || player.level() != level
                    || player.position().distanceToSqr(from) > maxSq) return null;
            Vec3 look = player.getLookAngle();
            // A quarter turn of the look direction in the horizontal plane. Looking toward +Z
            // gives -X.
            Vec3 side = new Vec3(-look.z, 0, look.x);
            side = side.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : side.normalize();
            return player.position().add(side.scale(BLAST_LAND_OFFSET));
        };
    }

    /**
     * The blast bursts where the orb landed and reaches every living entity within its radius, nearer ones first.
     */
    private static void detonate(ServerPlayer player, LivingEntity dummy, Vec3 at) {
        // If the dummy died or changed level while the orb flew, there is no burst and no effect.
        if (!answerable(dummy, player)) return;
        ServerLevel level = player.level();
        BrawlerFx.dojoBlastDetonate(level, at, BLAST_RADIUS, BLAST_WAVE_TICKS);
        // An 8-block cube around the landing point. The distance check below trims it to a sphere.
        AABB box = AABB.ofSize(at, BLAST_RADIUS * 2, BLAST_RADIUS * 2, BLAST_RADIUS * 2);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != dummy && e.isAlive() && !e.isRemoved())) {
            double dist = victim.position().distanceTo(at);
            if (dist > BLAST_RADIUS) continue;
            // Delay grows with distance: 1 tick at the centre, 4 at 2 blocks, 7 at the 4-block
            // edge.
            int front = 1 + (int) Math.round(BLAST_WAVE_TICKS * dist / BLAST_RADIUS);
            VfxBolt.delay(level, at, VfxBolt.chestOf(victim, level, at, 5.0), front, where -> {
                BrawlerFx.dojoBlastBurst(level, where);
                // Each delayed hit checks the dummy and the victim again when it lands.
                arrive(victim, dummy, BrawlerStagedHit.Shape.BLAST);
            });
        }
    }

    /** A shot lands only while the dummy is alive and in the target's level, and the target is still there. */
    private static void arrive(LivingEntity target, LivingEntity dummy, BrawlerStagedHit.Shape shape) {
        if (!answerable(dummy, target)) return;
        BrawlerStagedHit.stage(target, dummy, shape);
    }

    private static boolean answerable(LivingEntity dummy, LivingEntity target) {
        return dummy.isAlive() && !dummy.isRemoved() && !target.isRemoved() && dummy.level() == target.level();
    }

    /** A point just in front of the dummy's eyes, toward the player and a little lower: where its hands are. */
    private static Vec3 hands(LivingEntity dummy, ServerPlayer player) {
        Vec3 eye = dummy.getEyePosition();
        Vec3 toward = player.getEyePosition().subtract(eye);
        // Falls back to +Z when the two eye positions coincide, to avoid normalizing a zero
        // vector.
        toward = toward.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : toward.normalize();
        // 0.6 blocks toward the player, then 0.35 blocks down.
        return eye.add(toward.scale(0.6)).add(0, -0.35, 0);
    }

    /**
     * The dojo's dummy, {@code dist} blocks in front of the player and facing them. A living dummy is reused and
     * moved back onto its spot if needed; otherwise the old ones are cleared and a new zombie dummy is spawned.
     */
    private static LivingEntity dummy(Dojo dojo, double dist) {
        ServerPlayer player = dojo.player;
        ServerLevel level = player.level();
        Vec3 at = inFront(player, dist);
        for (Entity existing : dojo.dummies) {
            // The first living entry is reused. Dead or removed entries are skipped and then
            // cleared below.
            if (existing.isAlive() && !existing.isRemoved() && existing instanceof LivingEntity living) {
                replace(living, at, player.getY());
                face(living, player);
                return living;
            }
        }
        // Releases marks on any dead dummies and discards them before a new one is spawned.
        clearDummies(dojo);
        Mob mob = new Zombie(level);
        mob.setPos(at.x, player.getY(), at.z);
        // Without AI the zombie neither walks nor attacks, so only the staged hits reach the
        // player.
        mob.setNoAi(true);
        // Keeps the dummy from despawning while the player is away from it.
        mob.setPersistenceRequired();
        mob.setCustomName(Component.translatable("awakened.brawler.dojo.dummy"));
        mob.setCustomNameVisible(true);
        AttributeInstance health = mob.getAttribute(Attributes.MAX_HEALTH);
        // The base max health is raised first, because setHealth clamps to the current max health.
        if (health != null) health.setBaseValue(DUMMY_HEALTH);
        mob.setHealth(DUMMY_HEALTH);
        // A zombie would burn in daylight.
        mob.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, DUMMY_FIRE_RESISTANCE_TICKS, 0, false, false, false));
        // Turned before it is added, so it spawns already facing the player.
        face(mob, player);
        level.addFreshEntity(mob);
        dojo.dummies.add(mob);
        return mob;
    }

    /** Turns the dummy to face its player. */
    private static void face(LivingEntity dummy, ServerPlayer player) {
        Vec3 d = player.position().subtract(dummy.position());
        // Keeps the current heading when the player is straight above or below.
        if (d.x * d.x + d.z * d.z < 1.0E-4) return;
        // Yaw 0 faces +Z. A player at +X gives atan2(-1, 0) = -90 degrees, which faces east.
        float yaw = (float) Mth.wrapDegrees(Math.toDegrees(Math.atan2(-d.x, d.z)));
        dummy.setYRot(yaw);
        dummy.setYHeadRot(yaw);
        dummy.setYBodyRot(yaw);
        // Setting the previous yaw as well keeps the turn from being interpolated as a sweep.
        dummy.yRotO = yaw;
    }

    /** Moves the dummy back onto its spot if it has drifted off, stopping any motion it carries. */
    private static void replace(LivingEntity dummy, Vec3 at, double y) {
        // A drift of up to one block is tolerated, compared squared.
        if (dummy.position().distanceToSqr(at.x, y, at.z) <= REPLACE_DIST * REPLACE_DIST) return; // still where it should be
        // Drop its marks and hit-stop before moving it.
        Marks.release(dummy);
        BrawlerHitStop.clear(dummy);
        dummy.setPos(at.x, y, at.z);
        dummy.setDeltaMovement(Vec3.ZERO);
        dummy.hurtMarked = true; // sync the move to clients
    }

    /**
     * Does nothing if the player has no dojo. The start and stop commands both call this.
     */
    public static void clearPlayer(ServerPlayer player) {
        Dojo dojo = DOJOS.remove(player.getUUID());
        if (dojo != null) clearDummies(dojo);
    }

    private static void clear(Dojo dojo) {
        DOJOS.remove(dojo.player.getUUID());
        clearDummies(dojo);
    }

    private static void clearDummies(Dojo dojo) {
        for (Entity dummy : dojo.dummies) {
            // Release any marks held on the dummy before it goes.
            if (dummy instanceof LivingEntity living) {
                Marks.release(living);
            }
            // A staged creeper that never went off is dropped from the lit set.
            BrawlerStagedCreeper.forget(dummy);
            dummy.discard();
        }
        dojo.dummies.clear();
    }

    /** Server stop: discards every dojo's dummies and forgets all dojos. */
    public static void stop() {
        for (Dojo dojo : DOJOS.values()) clearDummies(dojo);
        DOJOS.clear();
    }
}
