package com.fensaro.awakened.content.ruin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Turns time spent standing on Spread's rot into stacks: every half-second a foe stands on it
 * without being struck, it gains one.
 */
final class RuinRotDrip {
    private static final int TICKS_PER_ROLL = 10;

    /** foe id → ticks stood on rot in a row; a struck foe or one that leaves starts over. */
    private Map<Integer, Integer> standing = new HashMap<>();

    /**
     * One call per cast tick. {@code struck} is who was hit THIS tick: being hit resets the
     * standing span.
     */
    void tick(ServerPlayer caster, Map<Integer, LivingEntity> onRot, Set<Integer> struck) {
        // Rebuilt from onRot each tick, so a foe that stepped off loses its count and starts over.
        Map<Integer, Integer> next = new HashMap<>();
        for (Map.Entry<Integer, LivingEntity> e : onRot.entrySet()) {
            int id = e.getKey();
            // Ten unstruck ticks in a row give one stack on the tenth tick. A hit on any tick sets
            // the count back to 0.
            int stood = struck.contains(id) ? 0 : standing.getOrDefault(id, 0) + 1;
            if (stood >= TICKS_PER_ROLL) {
                // This resets even if add() refuses the stack, so the next try comes ten ticks
                // later.
                stood = 0;
                LivingEntity body = e.getValue();
                if (RuinStacks.add(body, 1, caster, body.position())) {
                    RuinSpreadFx.fester((ServerLevel) body.level(), body);
                }
            }
            next.put(id, stood);
        }
        standing = next;
    }
}
