package com.fensaro.awakened.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** One-stop "can this entity fight at all right now?" for ability activation. */
public final class AbilityGate {

    /**
     * Copy-on-write, so a suppressor registered while isSealed is looping never breaks the loop.
     * Each loop walks a snapshot of the list.
     */
    private static final List<Predicate<LivingEntity>> SUPPRESSORS = new CopyOnWriteArrayList<>();

    private AbilityGate() {}

    /** Register a player-only suppressor; never matches mobs. */
    public static void register(Predicate<ServerPlayer> suppressor) {
        SUPPRESSORS.add(caster -> caster instanceof ServerPlayer player && suppressor.test(player));
    }

    /** Register a suppressor that works for ALL entity types (players and mobs). */
    public static void registerAny(Predicate<LivingEntity> suppressor) {
        SUPPRESSORS.add(suppressor);
    }

    /**
     * PowerSuppression is checked before any registered suppressor. Checks stop at the first
     * match, so later suppressors are not run for that call.
     */
    public static boolean isSealed(LivingEntity caster) {
        if (PowerSuppression.test(caster)) return true;
        for (Predicate<LivingEntity> s : SUPPRESSORS) {
            if (s.test(caster)) return true;
        }
        return false;
    }
}
