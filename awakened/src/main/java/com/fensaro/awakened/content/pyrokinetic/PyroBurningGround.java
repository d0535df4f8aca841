package com.fensaro.awakened.content.pyrokinetic;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.caster.Caster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Burning ground: patches of flame planted by a caster that burn in place for a few seconds. Each
 * patch is a cylinder around its center; it draws flame licks at a low cadence and, once per second
 * on its caster's own beat, ignites and damages whoever stands in it. State lives on the server in
 * a plain list, ticked every server tick.
 *
 * <p>Damage per second is fixed per patch when it is planted. Overlapping patches of the same caster
 * stack on one victim up to {@link #MAX_STACK}; different casters' patches bill separately.
 */
public final class PyroBurningGround {
    private static final double RADIUS = 1.8; // horizontal radius of a patch
    /**
     * A patch is removed on the tick its age reaches 101, so it burns for 100 ticks.
     */
    private static final int LIFETIME = 100; // ticks — five seconds
    /** Base burning-ground damage per second. */
    public static final float BASE_DAMAGE_PER_SECOND = 2.0f;

    /** Max patches of one caster that stack on one victim in a beat. */
    private static final int MAX_STACK = 2;
    /** Seconds of fire each damage beat sets. */
    private static final int IGNITE_SECONDS = 2;
    /** Ticks between damage beats — 20 = once per second. */
    private static final int DAMAGE_INTERVAL = 20;
    /** Per-caster damage-beat offset step. */
    private static final int PHASE_STEP = 10;
    /** Entities this far above a patch's floor still feel its reach. */
    private static final double REACH_UP = 2.0;
    /** Entities this far below a patch's floor still feel its reach. */
    private static final double REACH_DOWN = 0.5;
    /** Ticks between flame drawings. */
    private static final int FLAME_INTERVAL = 6;
    /** Licks drawn per patch on each drawing tick. */
    private static final int FLAME_LICKS = 1;
    // Size of each drawn flame lick.
    private static final double LICK_LENGTH = 0.7;
    private static final double LICK_WIDTH = 0.45;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * The list is not synchronized. Planting, clearing, queries and the tick handler must all run
     * on the server thread.
     */
    private static final List<Patch> PATCHES = new ArrayList<>();

    private PyroBurningGround() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(PyroBurningGround::onServerTick);
        gameBus.addListener(PyroBurningGround::onServerStopped);
    }

    /** Plants a patch at {@code center}'s floor. */
    public static void plant(Caster caster, ServerLevel level, Vec3 center, FlameTone tone, float damagePerSecond) {
        // The dimension key is stored instead of the level, and the level is looked up again every
        // tick. Tone and damage are fixed at this point.
        PATCHES.add(new Patch(caster, level.dimension(), center, tone, damagePerSecond));
    }

    /** Removes every patch planted by the caster whose body is {@code signal}. */
    public static void clear(Entity signal) {
        UUID id = signal.getUUID();
        // This matches on the body's UUID, so the caster's patches in every dimension are removed.
        PATCHES.removeIf(patch -> patch.casterId.equals(id));
    }

    /**
     * The center of a live patch covering {@code pos} in {@code level}, with the horizontal radius
     * widened by {@code margin}, or null.
     */
    @Nullable
    public static Vec3 burningAt(ServerLevel level, Vec3 pos, double margin) {
        // Only the horizontal radius is widened; the vertical band stays REACH_DOWN..REACH_UP.
        // Example: margin 0.2 gives radius 2.0, compared squared as 4.0.
        double reach = (RADIUS + margin) * (RADIUS + margin);
        for (Patch patch : PATCHES) {
            Vec3 c = patch.center;
            if (patch.dimension != level.dimension()
                    || pos.y < c.y - REACH_DOWN || pos.y > c.y + REACH_UP) {
                continue;
            }
            double dx = pos.x - c.x;
            double dz = pos.z - c.z;
            if (dx * dx + dz * dz <= reach) {
                // The first match in list order wins, which is the oldest live patch.
                return c;
            }
        }
        return null;
    }

    /** The number of live patches whose center lies within {@code radius} blocks of {@code pos} (3D). */
    public static int patchesNear(ServerLevel level, Vec3 pos, double radius) {
        int count = 0;
        for (Patch patch : PATCHES) {
            // This is a spherical test on the center, unlike the cylinder used in burningAt.
            if (patch.dimension == level.dimension() && patch.center.distanceToSqr(pos) <= radius * radius) {
                count++;
            }
        }
        return count;
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        // The list is static, so without this step patches would carry over into the next server
        // started in the same process.
        PATCHES.clear();
    }

    /**
     * Ages and expires patches, draws flame licks every {@link #FLAME_INTERVAL} ticks (one patch per
     * cell), and collects damage bills for the casters on their beat, then applies the bills.
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        if (PATCHES.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        boolean drawing = server.getTickCount() % FLAME_INTERVAL == 0;
        // The immutable empty set is never written, because the drawing check short-circuits
        // before add.
        Set<Cell> drawn = drawing ? new HashSet<>() : Set.of();
        // Bills keyed per (caster, victim); whether a caster is on its beat is computed once per tick.
        Map<Long, Bill> bills = new LinkedHashMap<>();
        Map<UUID, Boolean> billing = new HashMap<>();
        // The loop walks backwards so remove(i) never shifts an entry still to be visited. Newest
        // patches come first, so when more than MAX_STACK overlap, the newest ones set the damage.
        for (int i = PATCHES.size() - 1; i >= 0; i--) {
            Patch patch = PATCHES.get(i);
            ServerLevel level = server.getLevel(patch.dimension);
            Caster caster = patch.caster;
            // Age is bumped only when the first two checks pass; failing either one removes the
            // patch anyway.
            if (level == null || caster.body().isRemoved() || (++patch.age > LIFETIME)) {
                PATCHES.remove(i); // level gone, caster removed, or the flame burned out
                continue;
            }
            // Overlapping patches whose centers share a block draw only once per drawing tick.
            if (drawing && drawn.add(patch.cell())) {
                draw(level, patch);
            }
            // Each caster bills on its own offset beat.
            if (billing.computeIfAbsent(patch.casterId, id -> onBeat(server, caster.body()))) {
                collect(level, caster, patch, bills);
            }
        }
        for (Bill bill : bills.values()) {
            bill.apply();
        }
    }

    /** Whether this tick is {@code bill}'s damage beat, offset by its phase. */
    private static boolean onBeat(MinecraftServer server, Entity bill) {
        // Example: phase 10 beats when the tick count ≡ 10 mod 20, half a second after phase 0.
        return Math.floorMod(server.getTickCount() + casterPhase(server, bill), DAMAGE_INTERVAL) == 0;
    }

    /** Players are phased by their position in the player list; other casters by entity id. */
    private static int casterPhase(MinecraftServer server, Entity bill) {
        if (!(bill instanceof ServerPlayer)) {
            // Entity id parity gives only two phases, 0 or 10.
            return Math.floorMod(bill.getId(), 2) * PHASE_STEP;
        }
        UUID id = bill.getUUID();
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        for (int i = 0; i < players.size(); i++) {
            if (players.get(i).getUUID().equals(id)) {
                // With a step of 10 and an interval of 20, players at even indices share one beat
                // and players at odd indices share the other.
                return i * PHASE_STEP;
            }
        }
        // A player missing from the list falls back to phase 0.
        return 0;
    }

    /** Draws {@link #FLAME_LICKS} upward flame licks at random points of the patch. */
    private static void draw(ServerLevel level, Patch patch) {
        for (int i = 0; i < FLAME_LICKS; i++) {
            // sqrt of the radius sample spreads points evenly over the disc.
            double angle = level.random.nextDouble() * Math.PI * 2;
            double r = Math.sqrt(level.random.nextDouble()) * RADIUS;
            Vec3 at = patch.center.add(Math.cos(angle) * r, 0.05, Math.sin(angle) * r);
            PyroFlames.stream(level, at, UP, LICK_LENGTH, LICK_WIDTH, patch.tone);
        }
    }

    /** Finds {@code caster}'s living victims inside {@code patch}'s cylinder and adds to their bills. */
    private static void collect(ServerLevel level, Caster caster, Patch patch, Map<Long, Bill> bills) {
        Vec3 c = patch.center;
        // The box is a prefilter; inside() then trims its corners down to the cylinder.
        AABB box = new AABB(c.x - RADIUS, c.y - REACH_DOWN, c.z - RADIUS,
                c.x + RADIUS, c.y + REACH_UP, c.z + RADIUS);
        LivingEntity body = caster.body(); // the caster is never harmed by their own flame
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && e != body && inside(e, c)
                        && caster.canHarm(e))) {
            // There is one bill per (caster, victim), so a victim standing in several of one
            // caster's patches is billed once per beat.
            bills.computeIfAbsent(billKey(caster, victim), key -> new Bill(caster, victim, level))
                    .add(patch.damagePerSecond);
        }
    }

    private static long billKey(Caster caster, LivingEntity victim) {
        // The mask stops a negative victim id from sign-extending over the caster's id in the high
        // 32 bits.
        return (long) caster.body().getId() << 32 | victim.getId() & 0xFFFFFFFFL;
    }

    /** Horizontal distance check against the patch radius. */
    private static boolean inside(LivingEntity entity, Vec3 center) {
        double dx = entity.getX() - center.x;
        double dz = entity.getZ() - center.z;
        return dx * dx + dz * dz <= RADIUS * RADIUS;
    }

    /** One (caster, victim) damage bill for a beat: up to {@link #MAX_STACK} patches, each adding its DPS. */
    private static final class Bill {
        private final Caster caster;
        private final LivingEntity victim;
        private final ServerLevel level;
        private float damage;
        private int stacks;

        private Bill(Caster caster, LivingEntity victim, ServerLevel level) {
            this.caster = caster;
            this.victim = victim;
            this.level = level;
        }

        private void add(float damagePerSecond) {
            // A third overlapping patch adds nothing. Example: three patches at 2.0 each bill 4.0.
            if (stacks < MAX_STACK) {
                stacks++;
                damage += damagePerSecond;
            }
        }

        private void apply() {
            // This is checked again here because an earlier bill applied in the same tick may
            // already have killed either side.
            if (!victim.isAlive() || !caster.body().isAlive()) {
                return;
            }
            victim.igniteForSeconds(IGNITE_SECONDS);
            // Beats come once per second, so the summed per-second value is dealt whole.
            Dmg.hurt(victim, level, caster.damageSource(DamageTypes.ON_FIRE), damage);
            caster.onHit(victim);
        }
    }

    /** A block cell — at most one patch is drawn per cell on each drawing tick. */
    private record Cell(ResourceKey<Level> dimension, int x, int y, int z) {
    }

    private static final class Patch {
        private final Caster caster;
        private final UUID casterId;
        private final ResourceKey<Level> dimension;
        private final Vec3 center;
        private final FlameTone tone;
        private final float damagePerSecond;
        private int age;

        private Patch(Caster caster, ResourceKey<Level> dimension, Vec3 center, FlameTone tone,
                      float damagePerSecond) {
            this.caster = caster;
            this.casterId = caster.body().getUUID();
            this.dimension = dimension;
            this.center = center;
            this.tone = tone;
            this.damagePerSecond = damagePerSecond;
        }

        private Cell cell() {
            // Mth.floor rounds toward negative infinity, so -0.5 lands in cell -1, not 0.
            return new Cell(dimension, Mth.floor(center.x), Mth.floor(center.y), Mth.floor(center.z));
        }
    }
}
