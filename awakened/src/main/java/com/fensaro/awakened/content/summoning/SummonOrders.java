package com.fensaro.awakened.content.summoning;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Per-player minion orders, applied to each minion by {@link #apply}.
 *
 * <ul>
 *   <li><b>HOLD</b> — drop the minion's target and hold it at the given spot.</li>
 *   <li><b>ATTACK</b> — force a specific enemy and clear any hold anchor.</li>
 * </ul>
 */
public final class SummonOrders {

    private SummonOrders() {}

    private enum Mode {
        ATTACK,
        HOLD
    }

    /** A standing order: a forced {@code targetId} (ATTACK) or a {@code spot} to hold (HOLD). */
    private record Order(Mode mode, int targetId, Vec3 spot) {}

    /**
     * Each owner holds one order at a time; a new attack or hold replaces the last one.
     */
    private static final Map<UUID, Order> ORDERS = new ConcurrentHashMap<>();

    /** Order the minions onto a specific enemy and release the hold anchor. */
    public static void attack(ServerPlayer owner, LivingEntity foe) {
        // Only the entity id is stored. It is looked up in the owner's current level on each
        // apply, so a foe that is gone or in another level yields nothing.
        ORDERS.put(owner.getUUID(), new Order(Mode.ATTACK, foe.getId(), null));
    }

    /** Order the minions to hold this exact spot. */
    public static void hold(ServerPlayer owner, Vec3 spot) {
        // targetId -1 is never read for HOLD.
        ORDERS.put(owner.getUUID(), new Order(Mode.HOLD, -1, spot));
    }

    /** Release the owner's standing order. */
    public static void clear(ServerPlayer owner) {
        ORDERS.remove(owner.getUUID());
    }

    /**
     * Apply the owner's standing order to one minion. A HOLD order clears its target and sets the hold spot; an
     * ATTACK order whose target is still alive releases the hold and, if the minion can press the attack, targets it.
     */
    public static void apply(ServerPlayer owner, Mob minion) {
        Order order = ORDERS.get(owner.getUUID());
        if (order == null) return;
        // HOLD also needs a spot. A HOLD order with a null spot falls through and does nothing.
        if (order.mode() == Mode.HOLD && order.spot() != null) {
            minion.setTarget(null);
            MinionSupport.setHolding(minion, order.spot());
        } else if (order.mode() == Mode.ATTACK && owner.level().getEntity(order.targetId()) instanceof LivingEntity foe
                && foe.isAlive()) {
            // The hold is released only while the foe is alive. When the foe is gone, the minion
            // is left as it was and the order stays stored.
            MinionSupport.setHolding(minion, false);
            if (MinionSupport.canPressAttack(minion)) minion.setTarget(foe);
        }
    }

    /** The live foe the owner's minions are ordered to attack, or {@code null}. */
    public static LivingEntity attackTarget(ServerLevel level, UUID owner) {
        Order order = ORDERS.get(owner);
        if (order == null || order.mode() != Mode.ATTACK) return null;
        // Returns null for a HOLD order and for a dead or unloaded foe alike.
        return level.getEntity(order.targetId()) instanceof LivingEntity foe && foe.isAlive() ? foe : null;
    }
}
