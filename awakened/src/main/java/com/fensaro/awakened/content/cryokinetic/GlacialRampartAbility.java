/*
 * On activation it finds ground below the player, turns the look into a horizontal heading, has
 * GlacierShape build the cells and spawns a GlacierEntity for 240 ticks. It then stores the cells,
 * sorted by delay, in a per-player Rampart. serverTick ages that record once per tick and raises
 * each cell when its delay comes due. Raising a cell hits each entity in its column at most once
 * per rampart: controllable ones are encased in the shared IceHold and all take scaled freeze
 * damage. A collider goes in when nobody stands inside. Haze drifts while the wall stands, shatter
 * effects play 12 ticks before the end, and the record is dropped at age 240, after which the
 * player may cast again.
 */
package com.fensaro.awakened.content.cryokinetic;

import com.fensaro.awakened.content.earth.StoneConstructEntity;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Glacial Rampart — an ice wall rises from the ground in the direction the caster faces, cell by
 * cell. Foes caught by a rising cell are encased and take freeze damage; the first counted hit
 * grants mastery. Near the end of its life the wall shatters. The shell itself lives in
 * GlacierEntity/GlacierShape.
 */
public final class GlacialRampartAbility extends Ability {

    private static final int UNLOCK = 10;
    private static final float COST = 100f;
    private static final float DAMAGE = 10f;
    /** Lifetime of the wall, also handed to GlacierEntity. */
    private static final int WALL_TICKS = 240;
    /** Longest encase for a foe caught by a rising cell. */
    private static final int HOLD_TICKS = 80;
    /** Shatter effects spawned as the wall ends. */
    private static final int SHATTER_CHUNKS = 36;

    /**
     * Holds one record per player. While a record exists, activate refuses with the busy message.
     */
    private final Map<UUID, Rampart> ramparts = playerState();
    private final IceHold hold;

    /**
     * next indexes the first cell not yet raised, caught lists the UUIDs already hit so each
     * entity is hit once, and awarded limits mastery to one grant per rampart.
     */
    private static final class Rampart {
        private final java.util.List<GlacierShape.Cell> cells; // sorted by delay
        private final GlacierShape shape;
        private final Set<UUID> caught = new HashSet<>();
        private int next;
        private int age;
        private boolean awarded;

        private Rampart(java.util.List<GlacierShape.Cell> cells, GlacierShape shape) {
            this.cells = cells;
            this.shape = shape;
        }
    }

    public GlacialRampartAbility() {
        super("glacial_rampart", COST, UNLOCK);
        this.hold = new IceHold(activeState());
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(DAMAGE).build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        if (ramparts.containsKey(player.getUUID())) {
            return fail(player, "awakened.fail.busy");
        }
        ServerLevel level = player.level();
        Optional<Vec3> ground = AimUtil.groundedPositionIfFound(level, player.position());
        if (ground.isEmpty()) {
            return fail(player, "awakened.cryokinetic.no_ground");
        }

        // Flatten the look to a horizontal direction, falling back to the yaw when looking
        // straight up or down.
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // When the look is almost straight up or down, its horizontal part is too short to
        // normalize reliably. The yaw gives the facing instead, with yaw 0 mapping to +Z.
        if (flat.lengthSqr() < 1e-4) {
            float yaw = player.getYRot() * Mth.DEG_TO_RAD;
            flat = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        }
        GlacierShape shape = GlacierShape.build(level,
                BlockPos.containing(ground.get()), flat.normalize(), level.random);
        // A shape with no cells fails here, before any entity is spawned or state is stored.
        if (shape.cells.isEmpty()) {
            return fail(player, "awakened.cryokinetic.no_room");
        }

        GlacierEntity.spawn(level, shape, WALL_TICKS);
        // Sorts a copy, so the shape's own cell list, which also goes to the GlacierEntity, keeps
        // its order.
        java.util.List<GlacierShape.Cell> cells = new ArrayList<>(shape.cells);
        cells.sort(Comparator.comparingInt(GlacierShape.Cell::delay));
        ramparts.put(player.getUUID(), new Rampart(cells, shape));

        CryoFx.rampartOnset(level, ground.get());
        Fx.shake(level, ground.get(), 30, 0.08f, 4, 8);
        PowerService.playAnimation(player, "glacial_rampart");
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        hold.tick(player);
        Rampart rampart = ramparts.get(player.getUUID());
        if (rampart == null) return;
        ServerLevel level = player.level();
        // Post-increment means the first tick sees age 0, so cells with delay 0 rise on the first
        // tick after the cast.
        int age = rampart.age++;

        GlacierShape.Cell front = null;
        // Raise every cell whose delay has come, in delay order.
        while (rampart.next < rampart.cells.size()
                && rampart.cells.get(rampart.next).delay() <= age) {
            GlacierShape.Cell c = rampart.cells.get(rampart.next);
            // Every third cell by sorted index also sprays a column.
            raise(player, level, rampart, c, age, rampart.next % 3 == 0);
            rampart.next++;
            front = c;
        }
        // front is the last cell raised this tick, so the front effect plays once per tick at the
        // leading edge.
        if (front != null) CryoFx.rampartFront(level, front.feet());

        // While standing, haze drifts off random risen cells.
        boolean standing = age > 12 && age < WALL_TICKS - 12;
        // next > 0 keeps the nextInt bound positive and limits the haze to cells that have already
        // risen.
        if (standing && age % 3 == 0 && rampart.next > 0) {
            for (int i = 0; i < 4; i++) {
                GlacierShape.Cell c = rampart.cells.get(level.random.nextInt(rampart.next));
                CryoFx.rampartHaze(level, c.feet().add(0, c.height(), 0), 1.0);
            }
        }
        // Shortly before the end the wall shatters.
        if (age == WALL_TICKS - 12) shatter(level, rampart.shape);
        if (age >= WALL_TICKS) {
            ramparts.remove(player.getUUID());
        }
    }

    /** One cell of the advance: catches foes in it, adds a collider when no one stands in it,
     *  and plays the cell's effects. */
    private void raise(ServerPlayer player, ServerLevel level, Rampart rampart,
                       GlacierShape.Cell c, int age, boolean spray) {
        Vec3 f = c.feet();
        // A one-block-wide column from the cell's feet up to its height.
        AABB box = new AABB(f.x - 0.5, f.y, f.z - 0.5, f.x + 0.5, f.y + c.height(), f.z + 0.5);
        // The 0.3 margin also catches entities brushing the column's sides.
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
                box.inflate(0.3), LivingEntity::isAlive);

        // For example, a cell raised at age 200 leaves 40 ticks, so a foe caught there is encased
        // for 40 ticks rather than 80.
        int remaining = WALL_TICKS - age;
        for (LivingEntity target : near) {
            if (target == player || !Harm.allowed(player, target)) continue;
            // Set.add returns false for an entity already hit by an earlier cell of this rampart,
            // so it is skipped.
            if (!rampart.caught.add(target.getUUID())) continue;
            // Only the encase needs control. Allowed targets take the damage either way.
            if (Harm.controls(player, target)) {
                hold.encase(player, level, target, Math.min(remaining, HOLD_TICKS));
            }
            Dmg.hurt(target, level, Dmg.by(player, DamageTypes.FREEZE),
                    MasteryScaling.scaledDamage(DAMAGE, player, balanceKey()));
            // Foes.counts decides whether this target earns the grant. Until one does, later
            // targets can still earn it.
            if (!rampart.awarded && Foes.counts(player, target)) {
                rampart.awarded = true;
                // Mastery is awarded once per rampart.
                MasterySystem.award(player, MasteryReason.HIT, target);
            }
        }
        // Tests the unexpanded box, so an entity that sits only in the 0.3 margin does not block
        // the collider. The collider lasts remaining - 12 ticks: a cell raised at age 100 gets 128
        // ticks, ending at age 228 as the shatter plays.
        if (near.stream().noneMatch(e -> e.getBoundingBox().intersects(box))) {
            // The remaining life, not the full arc — a block raised late ends with the wall.
            StoneConstructEntity.collider(level, f, 1f, c.height(), remaining - 12);
        }
        // Plays only on every third cell.
        if (spray) CryoFx.rampartColumn(level, f, 1.0, c.height());
    }

    private static void shatter(ServerLevel level, GlacierShape shape) {
        java.util.List<GlacierShape.Voxel> v = shape.voxels;
        // Plays up to 36 effects at random voxels, and picks may repeat. An empty voxel list plays
        // none.
        for (int i = 0; i < SHATTER_CHUNKS && !v.isEmpty(); i++) {
            GlacierShape.Voxel p = v.get(level.random.nextInt(v.size()));
            // Voxel coordinates are offsets from the shape origin. Each effect is placed at the
            // centre of its block, and every sixth one is flagged differently.
            CryoFx.rampartShatter(level,
                    Vec3.atCenterOf(shape.origin.offset(p.x(), p.y(), p.z())), i % 6 == 0);
        }
    }

    @Override
    public boolean occupiesHands(ServerPlayer player) {
        return false;
    }

    @Override
    public boolean ownsBody(ServerPlayer player) {
        return false;
    }

    /** The ability is cancelled on a dimension change. */
    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    /** Releases every foe this player holds. */
    @Override
    public void clearPlayer(ServerPlayer player) {
        // Frees foes encased by any of this player's ramparts.
        hold.releaseAll(player);
        super.clearPlayer(player);
    }
}
