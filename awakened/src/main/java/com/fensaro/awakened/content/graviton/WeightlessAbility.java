package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.Lab;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Weightless: aim at a spot within {@link #RANGE} blocks (or at a living target, grounded
 * beneath it) and place a {@link WeightlessField} of {@link #RADIUS} there. The field's rise
 * and drop damage scale with mastery.
 *
 * <p>The spot follows the aim while the key is held. A quick release casts at the last spot
 * found; a release after {@link #PREVIEW_TICKS} re-aims and refunds the cost if nothing is
 * found. A hold that reaches {@link #MAX_HOLD_TICKS} casts on its own.
 */
public final class WeightlessAbility extends Ability {

    public static final String ID = "weightless";
    public static final float COST = 28f;
    /** Released before this many ticks, the cast uses the last spot found while held. */
    public static final int PREVIEW_TICKS = 6;
    public static final int UNLOCK = 5;

    public static final double RANGE = 24.0;
    public static final double RADIUS = 5.0;

    /** A held aim casts on its own after this many ticks (5 s). */
    private static final int MAX_HOLD_TICKS = 20 * 5;

    static final String ANIM = "weightless";

    private final Map<UUID, List<WeightlessField>> fields = playerState();
    /** The base drop damage, scaled by mastery. */
    private static final float DROP_DAMAGE = 3.0f;

    /** The extra drop damage per block, host-tunable via {@link Lab} and scaled by mastery. */
    private static final Lab.Value DROP_PER_BLOCK =
            Lab.SERVER.def("graviton.weightless.drop_per_block", 1.5, 0.0, 5.0, 0.1);
    public static final int MAX_DROP = 6;

    /**
     * Shared by every player of this ability, and incremented once per cast.
     */
    private int serial;

    public WeightlessAbility() {
        super(ID, COST, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsDamage().build();
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        // No animation on key down. A cast that never happens then shows none.
        return null; // castAt plays the animation instead
    }

    @Override
    public boolean activate(ServerPlayer player) {
        UUID id = player.getUUID();
        // A second press while already aiming is ignored, and the first aim stays.
        if (aiming.containsKey(id)) {
            return failSilently(player); // already aiming
        }
        Vec3 center = aim(player);
        if (center == null) {
            return fail(player, "awakened.graviton.no_spot");
        }
        // Start aiming; the cost is kept so a failed release or a clear can refund it.
        aiming.put(id, new Aiming(center, effectiveCost(player)));
        return true;
    }

    // Players holding the key, with their current spot.
    private final Map<UUID, Aiming> aiming = playerState();

    /** A held aim: the latest spot found, the cost paid, and the ticks held so far. */
    private static final class Aiming {
        Vec3 spot;
        final float cost;
        int ticks;

        Aiming(Vec3 spot, float cost) {
            this.spot = spot;
            this.cost = cost;
        }
    }

    @Override
    public void onRelease(ServerPlayer player) {
        Aiming held = aiming.remove(player.getUUID());
        if (held == null) {
            return;
        }
        // A quick release casts at the last spot found.
        if (held.ticks < PREVIEW_TICKS) {
            castAt(player, held.spot);
            return;
        }
        Vec3 center = aim(player);
        if (center == null) {
            // Nothing under the aim on release: refund and say so.
            resource(player).refund(player, held.cost);
            fail(player, "awakened.graviton.no_spot");
            return;
        }
        castAt(player, center);
    }

    /** Places a field at {@code center} with mastery-scaled rise and drop damage. */
    public void castAt(ServerPlayer player, Vec3 center) {
        ServerLevel level = player.level();
        // Both the base and the per-block drop damage are scaled by mastery.
        float drop = MasteryScaling.scaledDamage(DROP_DAMAGE, player, balanceKey());
        float perBlock = MasteryScaling.scaledDamage((float) DROP_PER_BLOCK.get(), player, balanceKey());
        // The rise scales with the mastery multiplier.
        double rise = WeightlessField.RISE.get() * MasteryScaling.multiplier(PowerService.data(player).masteryLevel());
        // Read before the new field is added, and passed on to the cast effect.
        boolean crowded = WeightlessField.crowded(level, center, RADIUS);
        WeightlessField field = new WeightlessField(level, center, RADIUS, rise, drop, perBlock, serial++);
        fields.computeIfAbsent(player.getUUID(), k -> new ArrayList<>()).add(field);
        WeightlessFx.cast(level, center, RADIUS, rise, 60, crowded);
        PowerService.playAnimation(player, ANIM);
    }

    /** The cast point: the ground beneath an aimed living target in range (or its position if
     *  no ground is found), otherwise the aimed ground; null when there is none. */
    private static Vec3 aim(ServerPlayer player) {
        LivingEntity foe = AimUtil.aimedLivingEntity(player, RANGE, e -> Harm.allowed(player, e));
        if (foe != null) {
            // An airborne target is struck from the ground beneath it. The target's own position
            // is used if no ground is found.
            return AimUtil.groundedPositionIfFound(player.level(), foe.position()).orElse(foe.position());
        }
        return AimUtil.groundedPosition(player, RANGE, 6);
    }

    @Override
    public void serverTick(ServerPlayer player) {
        // Aiming ticks first, so a field cast by a maxed-out hold gets its first tick on the same
        // server tick.
        tickAiming(player);
        List<WeightlessField> list = fields.get(player.getUUID());
        if (list == null) {
            return;
        }
        Iterator<WeightlessField> it = list.iterator();
        while (it.hasNext()) {
            WeightlessField field = it.next();
            // A field left in another dimension is released and dropped.
            if (field.level() != player.level()) {
                field.release();
                it.remove();
                continue;
            }
            // tick returns false once the field is done, and it is dropped without a release call.
            if (!field.tick(player)) {
                it.remove(); // expired
            }
        }
        // An empty list is removed so the map holds only players with live fields.
        if (list.isEmpty()) {
            fields.remove(player.getUUID());
        }
    }

    private void tickAiming(ServerPlayer player) {
        Aiming held = aiming.get(player.getUUID());
        if (held == null) {
            return;
        }
        // Counted before the check, so the hold casts on the 100th tick after activate.
        held.ticks++;
        // The spot follows the aim; when nothing is found the last spot is kept.
        Vec3 center = aim(player);
        if (center != null) {
            held.spot = center;
        }
        // Held too long: cast at the current spot.
        if (held.ticks >= MAX_HOLD_TICKS) {
            // Removed before casting, so a later onRelease finds nothing and cannot cast a second
            // time.
            aiming.remove(player.getUUID());
            castAt(player, held.spot);
        }
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // A held aim was paid for but never cast, so its cost is refunded.
        Aiming held = aiming.remove(player.getUUID());
        if (held != null) {
            resource(player).refund(player, held.cost);
        }
        List<WeightlessField> list = fields.remove(player.getUUID());
        // Live fields are released rather than left behind without a tick.
        if (list != null) {
            list.forEach(WeightlessField::release);
        }
        super.clearPlayer(player);
    }

}
