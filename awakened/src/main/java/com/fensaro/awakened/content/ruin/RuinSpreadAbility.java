package com.fensaro.awakened.content.ruin;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * SPREAD: a short windup, then a wedge of rot erupts along the floor from
 * the player's feet in the flat look direction, out to a range of 14
 * blocks (scaled by mastery).
 * <p>
 * Every hostile the growing wedge reaches within its floor band gains 3
 * RUIN stacks once; bodies standing on the rot are handed to the caster's
 * {@link RuinRotDrip}.
 */
public final class RuinSpreadAbility extends RuinAbility {
    public static final String ID = "ruin_spread";

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of()
                .range(14.0)
                .durationTicks(100)
                .build();
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        return "ruin_spread";
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    /** Press-time floor anchor and countdown to the slam. */
    private static final class Windup {
        final Vec3 pressFloor;
        int ticks;

        Windup(Vec3 pressFloor) {
            this.pressFloor = pressFloor;
        }
    }

    /** Pending windups, per caster. */
    private final Map<UUID, Windup> windups = activeState();
    /** Every erupted front still alive, per caster. */
    private final Map<UUID, List<RuinSpreadFront>> fronts = playerState();
    /** Per-caster rot drip over the fronts' ground, created at the first eruption. */
    private final Map<UUID, RuinRotDrip> drips = playerState();

    public RuinSpreadAbility() {
        super(ID, 30.0F, 2);
    }

    @Override
    public boolean activate(ServerPlayer player) {
        if (busy(player)) return fail(player, "awakened.fail.busy");
        Optional<Vec3> pressFloor = floorAtFeet(player);
        if (pressFloor.isEmpty()) return fail(player, "awakened.ruin.no_floor");
        windups.put(player.getUUID(), new Windup(pressFloor.get()));
        RuinCues.tense(player.level(), pressFloor.get());
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        UUID id = player.getUUID();
        Windup windup = windups.get(id);
        // Pre-increment: the slam fires on the 8th tick after activation.
        if (windup != null && ++windup.ticks >= 8) {
            windups.remove(id);
            slam(player, windup.pressFloor);
        }
        // Fronts are ticked on the slam tick too, so a new front reaches ground at once, and older
        // fronts keep running alongside.
        List<RuinSpreadFront> live = fronts.get(id);
        if (live == null) return;
        // Rebuilt every tick and shared by all fronts. Keyed by entity id, so a body on two fronts
        // appears once.
        Map<Integer, LivingEntity> onRot = new HashMap<>();
        Set<Integer> struck = new HashSet<>();
        live.removeIf(front -> front.tick(player, onRot, struck));
        // The drip sees the bodies on the rot of all of this caster's fronts.
        drips.computeIfAbsent(id, k -> new RuinRotDrip()).tick(player, onRot, struck);
        // The drip goes with the last front, so a later cast starts with a new drip.
        if (live.isEmpty()) {
            fronts.remove(id);
            drips.remove(id);
        }
    }

    /**
     * The slam: one wedge front erupts dead ahead, from the player's own
     * feet.
     */
    private void slam(ServerPlayer player, Vec3 pressFloor) {
        ServerLevel level = player.level();
        // Use the floor under the feet now, falling back to the press-time one.
        Vec3 feet = floorAtFeet(player).orElse(pressFloor);
        Vec3 dir = AimUtil.lookFlat(player);
        double length = MasteryScaling.scaled(14.0, player);
        // The far width grows with the scaled length.
        double scale = length / 14.0;
        // Start just ahead of the feet.
        RuinStrip strip = new RuinStrip(feet.add(dir.scale(0.6)), dir,
                length,
                1.0,
                3.25 * scale,
                20);
        RuinSpreadFx.slam(level, player, strip);
        fronts.computeIfAbsent(player.getUUID(), k -> new ArrayList<>())
              .add(new RuinSpreadFront(level, strip));
    }

    /** The floor under the feet, if it is at most 1.5 blocks below them. */
    private static Optional<Vec3> floorAtFeet(ServerPlayer player) {
        return AimUtil.groundedPositionIfFound(player.level(), player.position())
                .filter(p -> player.getY() - p.y() <= 1.5);
    }
}
