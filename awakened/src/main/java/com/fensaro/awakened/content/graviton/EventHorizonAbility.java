package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * E — Event Horizon: plant a black hole at the aimed spot and hold it open for its sustain. The hole's
 * visual is an {@link EventHorizonEntity}; the per-player {@link EventHorizonField} does the work each
 * tick. While the field is held, the caster's stamina regen is suppressed.
 */
public final class EventHorizonAbility extends Ability {
    public static final String ID = "event_horizon";
    public static final float COST = 100f;
    public static final int UNLOCK = 10;
    /** Hole center reach: farthest spot you can plant it. */
    public static final double RANGE = 32.0;
    public static final String COLLAPSE_FEAT = "graviton_collapse";
    static final int SUSTAIN_TICKS = 120;
    static final double HEIGHT = 4.0; // preferred height of the hole above the ground
    private static final double MIN_HEIGHT = 1.5; // lowest height under a low ceiling
    private static final double CEILING_CLEAR = 1.8; // gap kept below a ceiling
    private static final double GROUND_SNAP = 2.0;
    private static final double AIR_CLEAR = 2.0;

    /**
     * There is one field per caster UUID. It is removed when its tick ends, on death or level
     * change, and in clearPlayer.
     */
    private final Map<UUID, EventHorizonField> holes = playerState();

    public EventHorizonAbility() { super(ID, COST, UNLOCK); }

    @Override public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(12.0).build();
    }

    @Override protected boolean cancelsOnDimensionChange() { return true; } // the well can't follow you through a portal

    @Override public boolean activate(ServerPlayer player) {
        // Each player has one hole at a time; a second cast fails while a field is still held.
        if (holes.containsKey(player.getUUID())) return fail(player, "awakened.graviton.horizon_busy");
        ServerLevel level = player.level();
        Vec3 center = aim(player, level);
        if (center == null) return fail(player, "awakened.graviton.no_spot");
        float yaw = player.getYRot();
        EventHorizonEntity hole = EventHorizonVisuals.spawn(level, center, SUSTAIN_TICKS, yaw);
        String key = balanceKey();
        // Damage is scaled by mastery once, at cast. Mastery gained later doesn't change a hole
        // that is already open.
        holes.put(player.getUUID(), new EventHorizonField(level, hole, center,
                MasteryScaling.scaledDamage(1.5f, player, key),
                MasteryScaling.scaledDamage(2.5f, player, key),
                MasteryScaling.scaledDamage(12.0f, player, key),
                MasteryScaling.scaledDamage(40.0f, player, key)));
        return true; // commits immediately; the sustain timer starts now
    }

    /** Where a thrown hole lands: the aimed foe's feet, else just before the aimed block, else the end
     *  of the reach. That point is snapped to the ground below when the ground is near; otherwise the
     *  point is used in the air if it is not inside a solid block, or the cast is refused. */
    @Nullable private static Vec3 aim(ServerPlayer player, ServerLevel level) {
        Vec3 look = player.getViewVector(1f);
        boolean struck = false;
        LivingEntity foe = AimUtil.aimedLivingEntity(player, RANGE, e -> Harm.allowed(player, e));
        Vec3 point;
        if (foe != null) {
            point = foe.position();
        } else {
            Vec3 eye = player.getEyePosition();
            Vec3 end = eye.add(look.scale(RANGE));
            BlockHitResult hit = AimUtil.clipBlocks(level, player, eye, end);
            struck = hit.getType() != HitResult.Type.MISS;
            // The point is stepped back half a block along the aim, so it sits in front of the
            // struck face.
            point = struck ? hit.getLocation().subtract(look.scale(0.5)) : end;
        }
        Vec3 ground = AimUtil.groundedPositionIfFound(level, point).orElse(null);
        // The point only snaps to the ground when the ground is at most 6 blocks below it.
        if (ground != null && point.y - ground.y <= 6.0) {
            // Grounded: raise the hole above the floor, as far as the headroom allows.
            return new Vec3(ground.x, ground.y + headroom(level, ground), ground.z);
        }
        // No ground nearby: use the foe's center, or step back from the struck block, or the aimed point.
        Vec3 center = foe != null ? foe.getBoundingBox().getCenter()
                : struck ? point.subtract(look.scale(1.5)) : point;
        BlockPos at = BlockPos.containing(center);
        // The cast is refused (null) when the chosen centre lies in a block with collision.
        return level.getBlockState(at).getCollisionShape(level, at).isEmpty() ? center : null;
    }

    /** Height above a grounded center to place the hole: HEIGHT when the column above is clear,
     *  otherwise the distance to the first solid block minus CEILING_CLEAR, clamped to
     *  MIN_HEIGHT..HEIGHT. */
    private static double headroom(ServerLevel level, Vec3 ground) {
        BlockPos.MutableBlockPos pos = BlockPos.containing(ground).mutable();
        // ceil(4.0 + 1.8) = 6, so the scan covers dy 0..6, seven blocks in all.
        int top = (int) Math.ceil(HEIGHT + CEILING_CLEAR);
        for (int dy = 0; dy <= top; dy++) {
            pos.setY((int) Math.floor(ground.y) + dy);
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                double ceiling = pos.getY() - ground.y;
                // Example: ground at y 64.0 with a solid block at 68 gives 4 - 1.8 = 2.2. A solid
                // block at 66 gives 0.2, which is clamped up to 1.5.
                return Math.max(MIN_HEIGHT, Math.min(HEIGHT, ceiling - CEILING_CLEAR));
            }
        }
        return HEIGHT;
    }

    @Override public void serverTick(ServerPlayer player) {
        EventHorizonField field = holes.get(player.getUUID());
        if (field == null) return;
        // The field stays bound to the level it was planted in. A caster in another level ends it.
        if (!player.isAlive() || field.level() != player.level()) {
            field.release(); // death / level change: the hole is released
            holes.remove(player.getUUID());
            return;
        }
        // When tick returns false the entry is dropped without release being called here.
        if (field.tick(player)) {
            // Held open: the hole blocks your own stamina regen while it lasts.
            StaminaSystem.suppressRegen(PowerService.data(player), player.level().getGameTime());
        } else {
            holes.remove(player.getUUID());
        }
    }

    @Override public void clearPlayer(ServerPlayer player) {
        // The entry is removed before release, so serverTick can't see a half-released field.
        EventHorizonField field = holes.remove(player.getUUID());
        if (field != null) field.release();
        super.clearPlayer(player);
    }
}
