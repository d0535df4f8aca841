package com.fensaro.awakened.content.reaper;

import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.PowerService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Reaping: a Reaper's kill of a foe adds souls to the bank, more for tougher foes and players and
 * triple for a death-marked one. Reaping the same kind over and over in a short spell halves the
 * yield each time, so farms run dry; the memory is per Reaper and dropped by {@link #forget}.
 */
public final class ReaperSouls {
    private ReaperSouls() {}

    private static final int PLAYER_SOULS = 10;
    private static final float HEALTH_PER_SOUL = 10f;
    private static final int MARK_MULT = 3;
    /** Kills of one kind further apart than this start a fresh streak. */
    private static final long STREAK_WINDOW = 600L;
    private static final int MAX_HALVINGS = 6;

    private record Streak(int count, long last) {}

    private static final Map<UUID, Map<EntityType<?>, Streak>> STREAKS = new ConcurrentHashMap<>();

    /** Credits the souls of {@code victim}, reaped by {@code killer}. */
    public static void reap(ServerPlayer killer, LivingEntity victim) {
        if (!Foes.counts(killer, victim)) return;
        long now = killer.level().getGameTime();
        Map<EntityType<?>, Streak> streaks = STREAKS.computeIfAbsent(killer.getUUID(), k -> new HashMap<>());
        Streak prev = streaks.get(victim.getType());
        int count = prev == null || now - prev.last() > STREAK_WINDOW ? 0 : prev.count() + 1;
        streaks.put(victim.getType(), new Streak(count, now));

        long base = victim instanceof Player ? PLAYER_SOULS : Math.max(1, Math.round(victim.getMaxHealth() / HEALTH_PER_SOUL));
        if (DeathMarkControl.markedBy(victim, killer)) base *= MARK_MULT;
        long souls = base >> Math.min(count, MAX_HALVINGS);
        if (souls <= 0) return;
        ReaperAttachments.add(killer, souls);
        PowerService.sync(killer);
        if (killer.level() instanceof ServerLevel level) {
            ReaperFx.wisps(level, victim.position().add(0, victim.getBbHeight() * 0.5, 0), (int) Math.min(8, souls), 0.35);
        }
    }

    public static void forget(UUID player) {
        STREAKS.remove(player);
    }
}
