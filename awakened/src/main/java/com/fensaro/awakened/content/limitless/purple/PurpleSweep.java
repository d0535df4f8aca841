/*
 * Runs, once per server tick, what a purple sphere does to the world while it lives. It queues
 * every block cell inside its current radius and hands those cells to the temporary-terrain carver
 * in batches. It also damages each hostile body once and discards loose items and projectiles
 * within reach. tick is the entry point. It returns false once the sphere is dead, has changed
 * level or has aged past its end, and in that last case it carves one final batch first. collect
 * and carve share the requested set and the pending queue, so a cell is queued at most once in the
 * sweep's life; the hit set does the same for entities.
 */
package com.fensaro.awakened.content.limitless.purple;

import com.fensaro.awakened.content.limitless.LimitlessFeats;
import com.fensaro.awakened.content.limitless.domain.VoidBody;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Bosses;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.terrain.CarvePlan;
import com.fensaro.awakened.core.terrain.TempTerrain;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class PurpleSweep {

    private final PurpleSphereEntity sphere;
    private final float damage;
    /**
     * Packed positions of every cell ever queued. The set is never cleared, so a cell the sphere
     * leaves and then re-enters is not queued again.
     */
    private final LongSet requested = new LongOpenHashSet();
    private final ArrayDeque<BlockPos> pending = new ArrayDeque<>();
    /**
     * Entity ids already struck, so each entity takes damage at most once per sweep.
     */
    private final Set<Integer> hit = new HashSet<>();
    /**
     * Running value owned by LimitlessFeats.purpleStruck, which takes the old value and returns
     * the new one on every call.
     */
    private int threats;
    private int ticks;

    PurpleSweep(PurpleSphereEntity sphere, float damage) {
        this.sphere = sphere;
        this.damage = damage;
    }

    boolean tick(ServerPlayer player, ServerLevel level) {
        // Returning false ends the sweep. Nothing is carved when the sphere has died or moved to
        // another level.
        if (!sphere.isAlive() || sphere.level() != level) return false;
        double age = sphere.age(0);
        if (age >= sphere.gone()) {
            // This final carve takes at most 256 more cells. Anything still queued after it is
            // never carved.
            carve(player, level);
            return false;
        }

        Vec3 c = sphere.centre(0);
        double r = sphere.strength().radius(age);

        collect(c, r);
        // Carving and wall pressure run only on even ticks (2, 4, 6 and so on), so at most 256
        // cells are cut per two ticks. collect still runs every tick, so no cell the sphere passes
        // through is skipped.
        if (++ticks % 2 == 0) {
            carve(player, level);
            PurpleWake.pressure(level, c, sphere.fwd(), r, sphere.strength());
        }
        bodies(player, level, c, r);
        erase(level, c, r);
        return true;
    }

    /** Drops every queued cell and cuts the sphere short. */
    void end() {
        pending.clear();
        sphere.cutShort();
    }

    /** Queue every cell whose centre lies inside the sphere, once. */
    private void collect(Vec3 c, double r) {
        // Scans the cube from floor(c - r) to floor(c + r) on each axis. For example, c.x = 10.3
        // and r = 2 scans x = 8 to 12, and cell 8 has its centre at 8.5, which gives dx = -1.8.
        for (int x = Mth.floor(c.x - r); x <= Mth.floor(c.x + r); x++)
            for (int y = Mth.floor(c.y - r); y <= Mth.floor(c.y + r); y++)
                for (int z = Mth.floor(c.z - r); z <= Mth.floor(c.z + r); z++) {
                    double dx = x + 0.5 - c.x, dy = y + 0.5 - c.y, dz = z + 0.5 - c.z;
                    // Squared distances avoid a square root. A cell counts when its centre lies
                    // inside the sphere or on its surface.
                    if (dx * dx + dy * dy + dz * dz > r * r) continue;
                    // add returns false for a position already seen, which keeps duplicates out of
                    // the queue.
                    if (requested.add(BlockPos.asLong(x, y, z))) pending.add(new BlockPos(x, y, z));
                }
    }

    /** Carve up to 256 of the queued cells, in queue order. */
    private void carve(ServerPlayer player, ServerLevel level) {
        if (pending.isEmpty()) return;
        List<BlockPos> cells = new ArrayList<>(Math.min(pending.size(), 256));
        while (!pending.isEmpty() && cells.size() < 256) cells.add(pending.poll());

        TempTerrain.carve(level, player,
                        CarvePlan.builder()
                                .wave(0, cells)
                                .hold(200)
                                .rise(6)
                                .permanent(TempTerrain.permanent())
                                .build())
                .onWaveRemoved((wave, blocks) -> {
                    // Show the removed blocks and tell the sphere how many it erased.
                    PurpleWake.crumble(level, blocks, sphere.centre(0));
                    sphere.erased(blocks.size());
                });
    }

    private void bodies(ServerPlayer player, ServerLevel level, Vec3 c, double radius) {
        // Bodies are caught 0.2 beyond the radius. The candidate search adds another 2.5 so that
        // large bodies can be found; reachToBox against r then makes the final cut.
        double r = radius + 0.2;
        List<LivingEntity> struck = new ArrayList<>();
        for (LivingEntity e : Harm.hostilesOnly(player, AimUtil.livingAround(player, c, r + 2.5))) {
            if (e.isSpectator() || AimUtil.reachToBox(e, c) > r) continue;
            // A held player is spared.
            if (e instanceof Player && VoidBody.of(e).held()) continue;
            if (!hit.add(e.getId())) continue;
            // hit.add has already run, so a body whose damage did not land is still never tried
            // again. Only bodies the hurt call reports as hit count toward mastery, feats and
            // ashing.
            if (Dmg.hurtThrough(e, level, Dmg.by(player, DamageTypes.PLAYER_ATTACK), damage)) struck.add(e);
        }
        if (struck.isEmpty()) return;

        MasterySystem.award(player, MasteryReason.HIT, struck);
        // The returned value replaces threats so the next call continues from it.
        threats = LimitlessFeats.purpleStruck(player, threats, struck);

        for (LivingEntity e : struck) {
            // A dying non-player, non-boss body turns to ash and is removed at once.
            if (e.isDeadOrDying() && !e.isRemoved() && !(e instanceof Player) && !Bosses.is(e)) {
                PurpleWake.ash(level, e);
                e.remove(Entity.RemovalReason.KILLED);
            }
        }
    }

    /** Settled items and projectiles other than tridents inside the sphere are erased with it. */
    private static void erase(ServerLevel level, Vec3 c, double radius) {
        // Loose entities are caught 0.4 beyond the radius, a wider reach than the 0.2 used for
        // bodies.
        double r = radius + 0.4;
        for (Entity e : level.getEntities((Entity) null, new AABB(c, c).inflate(r), PurpleSweep::erasable)) {
            // The box query is a cube, so this distance check trims the results to the sphere.
            if (e.position().distanceToSqr(c) > r * r) continue;
            PurpleWake.speck(level, e.position());
            e.discard();
        }
    }

    private static boolean erasable(Entity e) {
        // Only items and non-trident projectiles qualify. Items younger than 20 ticks and every
        // other kind of entity are never erased.
        return e.isAlive() && switch (e) {
            // Only items at least 20 ticks old.
            case ItemEntity item -> item.getAge() >= 20;
            case Projectile p -> p.getType() != EntityType.TRIDENT;
            default -> false;
        };
    }
}
