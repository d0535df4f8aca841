package com.fensaro.awakened.content.reaper;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Death marks: a marked foe glows for {@value #MARK_TICKS} ticks, takes {@link #DAMAGE_MULT} times
 * damage from the Reaper who marked it, and yields triple souls if that Reaper reaps it
 * ({@link ReaperSouls}). One mark per target; a new mark replaces the old.
 */
public final class DeathMarkControl {
    private DeathMarkControl() {}

    private static final int MARK_TICKS = 200;
    static final float DAMAGE_MULT = 1.3f;

    private record Mark(UUID caster, long expiry) {}

    private static final Map<LivingEntity, Mark> MARKS = new ConcurrentHashMap<>();

    public static void mark(ServerPlayer caster, LivingEntity target) {
        MARKS.put(target, new Mark(caster.getUUID(), caster.level().getGameTime() + MARK_TICKS));
        target.addEffect(new MobEffectInstance(MobEffects.GLOWING, MARK_TICKS, 0, false, false));
    }

    /** Whether {@code target} carries a live mark laid by {@code caster}. */
    public static boolean markedBy(LivingEntity target, Entity caster) {
        Mark m = MARKS.get(target);
        return m != null && caster != null && m.caster().equals(caster.getUUID())
                && target.level().getGameTime() < m.expiry();
    }

    /** Drops dead, removed and expired marks. */
    public static void tickAll(MinecraftServer server) {
        Iterator<Map.Entry<LivingEntity, Mark>> it = MARKS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, Mark> e = it.next();
            LivingEntity t = e.getKey();
            if (!t.isAlive() || t.isRemoved() || !(t.level() instanceof ServerLevel level)
                    || level.getGameTime() >= e.getValue().expiry()) {
                it.remove();
            }
        }
    }

    public static void clearAll() {
        MARKS.clear();
    }
}
