package com.fensaro.awakened.content.exosavant;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Analysis tags: foes the suit has locked ({@link ExoAnalysis}) stay tagged for
 * {@value #TAG_TICKS} ticks (refreshed while watched), take {@link #BONUS} extra damage from the
 * tagger's hits, and the one nearest the aim is the primary target the weapons bend toward.
 */
public final class ExoTags {
    private ExoTags() {}

    private static final int TAG_TICKS = 200;
    private static final int MAX_TAGS = 6;
    /** Extra damage on a tagged foe, as a share of the hit. */
    private static final float BONUS = 0.25f;
    /** The primary must sit within this cone of the aim (cos 25°). */
    private static final double PRIMARY_DOT = 0.906;

    /** Tagger → (entity id → expiry game time), oldest first. */
    private static final Map<UUID, LinkedHashMap<Integer, Long>> TAGS = new ConcurrentHashMap<>();

    public static boolean taggable(LivingEntity e, ServerPlayer player) {
        return e != player && e.isAlive() && Harm.allowed(player, e);
    }

    /** Tags or refreshes {@code target}; a new tag scans it with a lock effect. */
    public static void tag(ServerPlayer player, LivingEntity target) {
        LinkedHashMap<Integer, Long> tags = TAGS.computeIfAbsent(player.getUUID(), k -> new LinkedHashMap<>());
        long expiry = player.level().getGameTime() + TAG_TICKS;
        if (tags.put(target.getId(), expiry) != null) return;
        // The oldest tag makes room for a new one.
        if (tags.size() > MAX_TAGS) tags.remove(tags.keySet().iterator().next());
        Fx.scanLock(player.level(), target.position().add(0, target.getBbHeight() * 0.6, 0),
                SoundEvents.BEACON_POWER_SELECT, 0.6f, 1.8f);
    }

    public static boolean isTagged(ServerPlayer player, LivingEntity target) {
        Map<Integer, Long> tags = TAGS.get(player.getUUID());
        return tags != null && tags.containsKey(target.getId());
    }

    /** The live tagged foe closest to the player's aim, if any sits in the aim cone. */
    @Nullable
    public static LivingEntity primaryTarget(ServerPlayer player) {
        return selectPrimary(player.getEyePosition(), player.getViewVector(1f), tagged(player));
    }

    /** Of {@code candidates}, the one most in line with {@code look} from {@code eye}, within the cone. */
    @Nullable
    public static LivingEntity selectPrimary(Vec3 eye, Vec3 look, List<LivingEntity> candidates) {
        LivingEntity best = null;
        double bestDot = PRIMARY_DOT;
        Vec3 dir = look.normalize();
        for (LivingEntity e : candidates) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            if (to.lengthSqr() < 1.0e-6) continue;
            double dot = to.normalize().dot(dir);
            if (dot > bestDot) {
                bestDot = dot;
                best = e;
            }
        }
        return best;
    }

    /** The extra damage a tagged {@code victim} takes from the tagger's hit of {@code damage}. */
    public static void applyTaggedBonus(ServerPlayer player, LivingEntity victim, ServerLevel level, float damage) {
        if (damage <= 0f || !victim.isAlive() || !isTagged(player, victim)) return;
        Dmg.hurtRapid(victim, level, Dmg.by(player, DamageTypes.MAGIC), damage * BONUS);
    }

    /** Live tagged foes, in tag order. */
    public static List<LivingEntity> tagged(ServerPlayer player) {
        List<LivingEntity> out = new ArrayList<>();
        Map<Integer, Long> tags = TAGS.get(player.getUUID());
        if (tags == null) return out;
        for (int id : tags.keySet()) {
            if (player.level().getEntity(id) instanceof LivingEntity e && e.isAlive()) out.add(e);
        }
        return out;
    }

    public static List<Integer> taggedIds(ServerPlayer player) {
        Map<Integer, Long> tags = TAGS.get(player.getUUID());
        return tags == null ? List.of() : List.copyOf(tags.keySet());
    }

    /** Drops expired, dead or vanished tags. */
    public static void tick(ServerPlayer player) {
        Map<Integer, Long> tags = TAGS.get(player.getUUID());
        if (tags == null) return;
        long now = player.level().getGameTime();
        Iterator<Map.Entry<Integer, Long>> it = tags.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Long> e = it.next();
            if (now >= e.getValue() || !(player.level().getEntity(e.getKey()) instanceof LivingEntity le) || !le.isAlive()) {
                it.remove();
            }
        }
    }

    public static void clear(ServerPlayer player) {
        TAGS.remove(player.getUUID());
    }
}
