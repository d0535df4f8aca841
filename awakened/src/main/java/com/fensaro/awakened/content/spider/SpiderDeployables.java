package com.fensaro.awakened.content.spider;

import com.fensaro.awakened.content.vfx.BlockFxEntity;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.progression.MasteryScaling;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Spider deployables, built on {@link Vfx#blockTracked} and {@link Fx} —
 * all server-side: a Razor mine, a Web Impact bomb, and a Web Wall.
 *
 * <ul>
 *   <li><b>Razor mine</b> — an instant slice: hurts a body struck by it and
 *       leaves a short bleed.</li>
 *   <li><b>Web Impact</b> — a bomb that bursts on the body struck, or the given
 *       point, with an instant AoE slam and a crippling web slow on everything
 *       caught.</li>
 *   <li><b>Web Wall</b> — a woven cobweb barrier, capped per player and cleaned
 *       up on expiry, logout and server stop, that slows and pushes off anything
 *       that tries to pass.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "awakened")
public final class SpiderDeployables {

    private SpiderDeployables() {}

    // ---- Razor mine ----
    private static final int BLEED_TICKS = 80;
    private static final int BLEED_INTERVAL = 15;
    private static final float BLEED_PER_TICK = 1.5F;
    /** Balance key for the razor bleed (mastery-scaled). */
    private static final String BLEED_BALANCE_KEY = "SpiderWebBleed";
    /** The razor slice itself. */
    private static final float RAZOR_HIT_DAMAGE = 6.0F;
    private static final String RAZOR_BALANCE_KEY = "SpiderRazorMine";

    // ---- Web Impact bomb ----
    /** Blast reach around the impact point. */
    private static final double IMPACT_RADIUS = 3.5;
    private static final float IMPACT_DAMAGE = 7.0F;
    private static final String IMPACT_BALANCE_KEY = "SpiderWebImpact";
    /** The crippling web: how long the binding slow stays on. */
    private static final int IMPACT_WEB_TICKS = 80;
    private static final int IMPACT_WEB_SLOW_AMP = 5;

    // ---- Web Wall ----
    private static final int WALL_TICKS = 20 * 20;      // 20 seconds
    private static final double WALL_HALF_WIDTH = 2.5;  // half-length along the span
    private static final double WALL_HEIGHT = 3.5;      // total height
    private static final double WALL_THICKNESS = 1.0;   // half-depth of the blocking zone
    private static final int MAX_WALLS_PER_PLAYER = 4;
    // cobweb panes: WALL_COLS x WALL_ROWS cells woven across the wall
    private static final int WALL_COLS = 5;
    private static final int WALL_ROWS = 4;
    private static final double WALL_PANE_THICK = 0.35;

    /**
     * Keyed by body, so bleeds never stack. A new slice refreshes the 80-tick expiry and credits
     * the latest slicer.
     */
    private static final Map<LivingEntity, Bleed> BLEEDING = new ConcurrentHashMap<>();
    private static final List<Wall> WALLS = new ArrayList<>();
    /**
     * -1 lies below any tick count, so the first tick after start always runs.
     */
    private static int lastTick = -1;

    // ---------------------------------------------------------------- razor
    /**
     * One instant razor slice at {@code mid}: damage and a short bleed on a
     * body it lands on.
     *
     * @param hit the body struck, or null
     * @param mid where the slice happens
     */
    public static void razor(ServerPlayer source, ServerLevel lvl, @Nullable LivingEntity hit, Vec3 mid) {
        SpiderFx.razorSlice(lvl, mid);
        // The slice effect plays even when the body is absent, the caster, dead or not allowed to
        // be harmed.
        if (hit == null || hit == source || !hit.isAlive() || hit.isRemoved()
                || !Harm.allowed(source, hit)) return;
        Dmg.hurt(hit, lvl, Dmg.by(source, DamageTypes.PLAYER_ATTACK),
                MasteryScaling.scaledDamage(RAZOR_HIT_DAMAGE, source, RAZOR_BALANCE_KEY));
        hit.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 0, false, false));
        Bleed b = BLEEDING.computeIfAbsent(hit, t -> new Bleed());
        b.source = source.getUUID();
        b.expiry = lvl.getGameTime() + BLEED_TICKS;
    }

    // ---------------------------------------------------------------- Web Impact bomb
    /**
     * Detonate the web bomb at a struck body — or at {@code mid} on a miss: an
     * instant AoE slam (falloff damage, horizontal motion stopped), a binding web
     * on everything caught, and the impact FX.
     */
    public static void impact(ServerPlayer source, ServerLevel lvl, @Nullable LivingEntity struck, Vec3 mid) {
        // A dead, removed or self struck body falls back to bursting at mid.
        boolean onFoe = struck != null && struck != source && struck.isAlive() && !struck.isRemoved();
        Vec3 at = onFoe ? struck.getBoundingBox().getCenter() : mid;
        SpiderFx.impactBomb(lvl, at);

        AABB aoe = new AABB(at, at).inflate(IMPACT_RADIUS);
        double r2 = IMPACT_RADIUS * IMPACT_RADIUS;
        for (LivingEntity t : lvl.getEntitiesOfClass(LivingEntity.class, aoe)) {
            if (t == source || t.getUUID().equals(source.getUUID()) || !t.isAlive() || t.isRemoved()
                    || !Harm.allowed(source, t)) continue;
            double d2 = t.getBoundingBox().getCenter().distanceToSqr(at);
            if (d2 > r2) continue;
            // Falloff runs from 1.0 at the centre to 0.5 at the 3.5 edge. At 1.75 away it is 0.75,
            // so 7 × 0.75 = 5.25 before mastery.
            double falloff = 1.0 - (Math.sqrt(d2) / IMPACT_RADIUS) * 0.5;
            float dmg = MasteryScaling.scaledDamage((float) (IMPACT_DAMAGE * falloff), source,
                    IMPACT_BALANCE_KEY);
            Dmg.hurt(t, lvl, Dmg.by(source, DamageTypes.PLAYER_ATTACK), dmg);
            // Stops horizontal motion and any upward motion; a fall already under way is kept.
            t.setDeltaMovement(0, Math.min(0, t.getDeltaMovement().y), 0);
            t.hurtMarked = true;
            // the "crippling web": a long, deep slow on whatever the slam caught
            t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, IMPACT_WEB_TICKS, IMPACT_WEB_SLOW_AMP, false, false));
            t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, IMPACT_WEB_TICKS, 2, false, false));
        }
    }

    // ---------------------------------------------------------------- web wall
    /**
     * The woven barrier, raised at {@code pos} and spanning across the caster's
     * horizontal look direction. The struck body is not used.
     */
    public static void wall(ServerPlayer source, ServerLevel lvl,
                            @Nullable LivingEntity struck, Vec3 pos) {
        Vec3 look = source.getLookAngle();
        Vec3 horiz = new Vec3(look.x, 0, look.z);
        // Looking almost straight up or down leaves no usable horizontal direction, so +Z is used.
        Vec3 normal = horiz.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : horiz.normalize();
        // The look direction rotated 90° in the horizontal plane, so the wall spans across the
        // caster's view.
        Vec3 across = new Vec3(-normal.z, 0, normal.x).normalize(); // lies along the wall

        // Rest the wall on the ground below pos when there is ground within reach.
        Vec3 centre = groundedCenter(lvl, pos, source);

        // Culls before adding, so with the cap of 4 the new wall is at most the fourth.
        capPerPlayer(WALLS, source.getUUID());

        Wall w = new Wall();
        w.source = source.getUUID();
        w.level = lvl;
        w.center = centre;
        w.right = across;
        w.normal = normal;
        w.expiry = lvl.getGameTime() + WALL_TICKS;
        w.blocks = raiseWebWall(lvl, centre, across, normal);
        WALLS.add(w);
        SpiderFx.wallWeave(lvl, centre, across, WALL_HALF_WIDTH, WALL_HEIGHT);
    }

    /**
     * Casts straight down from just above {@code origin} up to the wall's height;
     * on a block hit the wall's centre sits half its height above that ground.
     * A miss keeps the origin.
     */
    private static Vec3 groundedCenter(ServerLevel level, Vec3 origin, ServerPlayer source) {
        // The ray runs from 0.1 above the origin to 3.5 below it. On a hit, the centre is 1.75
        // above the ground, so the wall's bottom edge rests on it.
        Vec3 from = origin.add(0, 0.1, 0);     // start just above the origin
        var ctx = new net.minecraft.world.level.ClipContext(
                from, origin.subtract(0, WALL_HEIGHT, 0),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, source);
        var hr = level.clip(ctx);
        if (hr.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK)
            return new Vec3(origin.x, hr.getLocation().y + WALL_HEIGHT / 2.0, origin.z);
        return origin;
    }

    private static List<BlockFxEntity> raiseWebWall(ServerLevel lvl, Vec3 center, Vec3 right, Vec3 normal) {
        List<BlockFxEntity> blocks = new ArrayList<>();
        float yaw = (float) Math.toDegrees(Math.atan2(normal.x, normal.z));
        // cellW = 5 / 5 = 1.0 and cellH = 3.5 / 4 = 0.875, so each pane is 1.12 × 0.995.
        double cellW = (WALL_HALF_WIDTH * 2.0) / WALL_COLS;   // across the span
        double cellH = WALL_HEIGHT / WALL_ROWS;               // up the height
        // small overlap so adjacent lattice cells fuse into one web sheet
        double bw = cellW + 0.12, bh = cellH + 0.12;
        // Panes outlive the wall by 5 ticks, so expiry or culling discards them, not their own
        // timer.
        int life = WALL_TICKS + 5;
        for (int c = 0; c < WALL_COLS; c++) {
            // Column centres fall at -2, -1, 0, 1 and 2 along the span.
            double along = -WALL_HALF_WIDTH + cellW * (c + 0.5);
            for (int r = 0; r < WALL_ROWS; r++) {
                double up = -WALL_HEIGHT / 2 + cellH * (r + 0.5);
                Vec3 cell = center.add(right.scale(along)).add(0, up, 0);
                blocks.add(Vfx.blockTracked(lvl, cell, Blocks.COBWEB,
                        bw, bh, WALL_PANE_THICK, life, yaw));
            }
        }
        return blocks;
    }

    // ---------------------------------------------------------------- tick
    /**
     * Advance bleeds and walls at most once per server tick, so repeated calls
     * within the same tick do nothing. Driven by {@link #onServerTick} below.
     */
    public static void tickAll(MinecraftServer server) {
        // Server tick count here, while bleed and wall expiry use level game time.
        int now = server.getTickCount();
        if (now == lastTick) return;     // one advance per server tick
        lastTick = now;
        tickBleed(now);
        tickWalls();
    }

    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post e) {
        tickAll(e.getServer());
    }

    /**
     * Clear the bleed map and discard every live web wall on server shutdown, so
     * no stale panes or bleeds carry over to the next server start.
     */
    @SubscribeEvent
    static void onServerStopped(ServerStoppedEvent e) {
        for (Wall w : WALLS) discardBlocks(w);
        BLEEDING.clear();
        WALLS.clear();
        // Clear the tick cursor so the next server's first tick advances cleanly.
        lastTick = -1;
    }

    private static void tickBleed(int now) {
        java.util.Iterator<Map.Entry<LivingEntity, Bleed>> it = BLEEDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, Bleed> en = it.next();
            LivingEntity t = en.getKey();
            Bleed b = en.getValue();
            // Dead, removed or expired bleeds are dropped. Expiry is checked against the body's
            // current level time.
            if (!t.isAlive() || t.isRemoved() || !(t.level() instanceof ServerLevel lvl)
                    || lvl.getGameTime() >= b.expiry) {
                it.remove();
                continue;
            }
            Vec3 c = t.position().add(0, t.getBbHeight() * 0.5, 0);
            Fx.burst(lvl, SpiderFx.BLOOD, c, 2, t.getBbWidth() * 0.4 + 0.1, 0.02);
            // Hits land on server tick counts divisible by 15, not counted from the slice. The
            // first hit comes 1–15 ticks after the slice, and 80 ticks usually hold 5 or 6 hits.
            if (now % BLEED_INTERVAL == 0) {
                float bleed = BLEED_PER_TICK;
                ServerPlayer src = b.source == null ? null
                        : lvl.getServer().getPlayerList().getPlayer(b.source);
                // An offline slicer leaves the bleed unscaled, and bleedFrom falls back to generic
                // damage.
                if (src != null) bleed = MasteryScaling.scaledDamage(bleed, src, BLEED_BALANCE_KEY);
                Dmg.hurt(t, lvl, bleedFrom(lvl, b.source), bleed);
            }
        }
    }

    private static void tickWalls() {
        java.util.Iterator<Wall> wit = WALLS.iterator();
        while (wit.hasNext()) {
            Wall w = wit.next();
            ServerLevel lvl = w.level;
            if (lvl.getGameTime() >= w.expiry) {
                discardBlocks(w);
                wit.remove();
                continue;
            }
            // Null while the weaver is offline; the wall stays until expiry.
            ServerPlayer weaver = lvl.getServer().getPlayerList().getPlayer(w.source);
            // The search box's 3 × 3.5 × 3 half-extents enclose the wall's 2.5 half-width and 1.75
            // half-height with margin.
            AABB box = new AABB(w.center, w.center).inflate(3.0, 3.5, 3.0);
            for (LivingEntity t : lvl.getEntitiesOfClass(LivingEntity.class, box)) {
                if (t.getUUID().equals(w.source) || !t.isAlive() || !Harm.allowed(weaver, t)) continue;
                Vec3 rel = t.position().subtract(w.center);
                double sd = rel.dot(w.normal);
                double alongRight = Math.abs(rel.dot(w.right));
                double dy = rel.y;
                // Only engage something actually within the wall's footprint,
                // not merely inside the search box.
                if (Math.abs(sd) > WALL_THICKNESS || alongRight > WALL_HALF_WIDTH
                        || dy < -WALL_HEIGHT / 2 - 0.5 || dy > WALL_HEIGHT / 2) continue;
                // Footprint test: within 1.0 of the plane, within 2.5 along it, and feet between
                // 2.25 below and 1.75 above the centre.
                t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 8, 8, false, false));
                Vec3 v = t.getDeltaMovement();
                t.setDeltaMovement(0, v.y, 0);
                double side = sd >= 0 ? 1 : -1;
                // Moves the body to 1.15 from the plane on the side it already stands: at sd 0.4
                // it shifts 0.75 outward. sd exactly 0 counts as the front. Players are only
                // slowed and stopped, never moved.
                Vec3 out = t.position().add(w.normal.scale(side * (WALL_THICKNESS * 1.15) - sd));
                if (!(t instanceof Player)) t.setPos(out.x, out.y, out.z);
                t.hurtMarked = true;
                if (lvl.getServer().getTickCount() % 6 == 0)
                    Fx.burst(lvl, SpiderFx.SILK, t.position().add(0, t.getBbHeight() * 0.5, 0), 2, 0.3, 0.01);
            }
        }
    }

    private static void discardBlocks(Wall w) {
        for (BlockFxEntity b : w.blocks) b.discard();
        w.blocks.clear();
    }

    /**
     * Remove a player's bleed entries and web walls, discarding the walls'
     * blocks, e.g. on logout.
     */
    public static void clear(ServerPlayer player) {
        UUID id = player.getUUID();
        // Removes only bleeds this player caused; bleeds on the player from others keep running.
        BLEEDING.entrySet().removeIf(en -> id.equals(en.getValue().source));
        WALLS.removeIf(w -> {
            boolean mine = id.equals(w.source);
            if (mine) discardBlocks(w);
            return mine;
        });
    }

    private static DamageSource bleedFrom(ServerLevel lvl, UUID source) {
        ServerPlayer src = source == null ? null : lvl.getServer().getPlayerList().getPlayer(source);
        return src != null ? Dmg.by(src, DamageTypes.PLAYER_ATTACK) : lvl.damageSources().generic();
    }

    /**
     * Trim a deployable list to the per-player cap, dropping the player's oldest
     * entries (insertion order) and leaving other players' untouched. A no-op while
     * under the cap. Walls are discarded on cull so a trimmed wall doesn't linger.
     */
    private static void capPerPlayer(List<Wall> list, UUID owner) {
        int count = 0;
        for (Wall w : list) if (owner.equals(w.source)) count++;
        // Drops this player's earliest-listed walls until fewer than 4 remain. removed guards
        // against looping when none is found.
        while (count >= MAX_WALLS_PER_PLAYER) {
            // Drop the oldest of this player's walls to make room for the new one.
            java.util.Iterator<Wall> it = list.iterator();
            boolean removed = false;
            while (it.hasNext()) {
                Wall w = it.next();
                if (owner.equals(w.source)) {
                    discardBlocks(w);
                    it.remove();
                    count--;
                    removed = true;
                    break;
                }
            }
            if (!removed) return;
        }
    }

    private static final class Bleed { private UUID source; private long expiry; }

    private static final class Wall {
        private UUID source;
        private ServerLevel level;
        private Vec3 center = Vec3.ZERO;
        private Vec3 right = Vec3.ZERO;
        private Vec3 normal = Vec3.ZERO;
        private long expiry;
        private List<BlockFxEntity> blocks = new ArrayList<>();
    }
}
