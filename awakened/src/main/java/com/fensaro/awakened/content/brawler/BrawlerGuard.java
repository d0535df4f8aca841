package com.fensaro.awakened.content.brawler;

import com.fensaro.awakened.content.vfx.VfxBolt;
import com.fensaro.awakened.core.DeflectedShots;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.OwnedProjectile;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.phys.Vec3;

/**
 * Brawler Full Counter — the guard.
 *
 * <p>While the guard is up, incoming hits from an attacker are cancelled and answered
 * according to what the hit was:
 * <ul>
 *   <li><b>projectile</b> — turned back at the shooter; if it cannot be turned it is
 *       destroyed and answered like an ability hit.</li>
 *   <li><b>melee</b> — the attacker is pinned and takes part of the hit back.</li>
 *   <li><b>ability</b> — half of the hit is thrown back as a bolt, and harmful effects,
 *       fire and knockback picked up this tick are reverted.</li>
 * </ul>
 */
public final class BrawlerGuard {

    /** The ability id, also used as the animation name. */
    static final String ABILITY_ID = "brawler_full_counter";
    private static final String FEAT_PARRY = "brawler_parry";
    private static final String FEAT_PARRY_SHOT = "brawler_parry_shot";
    private static final String FEAT_PARRY_BLAST = "brawler_parry_blast";
    private static final String FEAT_COUNTER_SHAPE = "brawler_counter_shape";

    /** Open guards by player. */
    private static final Map<UUID, Guard> GUARDS = new ConcurrentHashMap<>();

    /** What kind of hit the guard stopped. */
    public enum Bucket {
        /** A shot. */
        PROJECTILE,
        /** A swing from within reach. */
        MELEE,
        /** A blast, or anything else with no melee edge. */
        ABILITY
    }

    private static final class Guard {
        long until;
        boolean paid;
        long beatTick = Long.MIN_VALUE;
        int beatsThisTick;
        /** Damage already reflected during this guard; all reflection draws from this account. */
        float returned;
        /** The last tick the guard stopped a hit. */
        long parriedTick = Long.MIN_VALUE;
        /** The last tick the success animation was started. */
        long clipTick = Long.MIN_VALUE;
    }

    /**
     * Snapshot of the player's fire, effects and motion taken when an ability hit is stopped,
     * so that whatever the hit added can be reverted after the tick.
     */
    private static final class Strip {
        final ServerPlayer player;
        final int fireTicks;
        final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
        final Vec3 motion;

        Strip(ServerPlayer player) {
            this.player = player;
            this.fireTicks = player.getRemainingFireTicks();
            this.motion = player.getDeltaMovement();
            for (MobEffectInstance e : player.getActiveEffects()) {
                effects.put(e.getEffect(), new MobEffectInstance(e));
            }
        }
    }

    /** Pending snapshots, reverted and cleared in {@link #tickPost}. */
    private static final Map<UUID, Strip> STRIPS = new ConcurrentHashMap<>();

    private BrawlerGuard() {}

    /** Raises the guard and starts the guard animation. */
    static void begin(ServerPlayer p) {
        Guard g = new Guard();
        // Twelve-tick window plus a two-tick tail.
        g.until = p.level().getGameTime() + 12 + 2;
        GUARDS.put(p.getUUID(), g);
        PowerService.playAnimation(p, ABILITY_ID);
        BrawlerFx.counterGuard(p.level(), p);
    }

    /**
     * Whether the guard is open. A guard past its window is ended here as a side effect, so a bare
     * check can also stop the animation.
     */
    public static boolean up(ServerPlayer p) {
        Guard g = GUARDS.get(p.getUUID());
        if (g == null) return false;
        if (p.level().getGameTime() > g.until) {
            // Timed out: drop the guard and stop its animation.
            end(p);
            return false;
        }
        return true;
    }

    /** Ends the guard and stops the animation, unless a success clip started recently. */
    public static void end(ServerPlayer p) {
        Guard g = GUARDS.remove(p.getUUID());
        if (g == null) return;
        // Leave a success clip that started less than 5 ticks ago playing.
        if (p.level().getGameTime() < g.clipTick + 5) return;
        PowerService.stopAnimation(p);
    }

    /** Whether the guard stopped a hit this tick. */
    public static boolean parriedThisTick(ServerPlayer p) {
        Guard g = GUARDS.get(p.getUUID());
        return g != null && g.parriedTick == p.level().getGameTime();
    }

    /**
     * Guard verdict on incoming damage. {@code true} means the guard took it and the damage
     * should be cancelled.
     */
    public static boolean onIncomingDamage(ServerPlayer p, DamageSource src, float amount) {
        if (!up(p)) return false;

        Entity direct = src.getDirectEntity();
        // A shot this player already turned back is ignored.
        if (direct != null && DeflectedShots.turnedBy(direct, p.getUUID())) return true;

        LivingEntity attacker = responsible(p, src);
        // With no answerable attacker the hit goes through even while the guard is up, including
        // hits that bypass invulnerability, thorns and self-inflicted damage.
        if (attacker == null) return false;
        ServerLevel level = p.level();

        Bucket bucket = bucket(p, src);

        if (bucket == Bucket.PROJECTILE) {
            if (returnShot(p, direct, attacker)) {
                answer(p, attacker, amount, Bucket.PROJECTILE);
                return true;
            }
            // direct is non-null here, because bucket() only reports PROJECTILE when the direct
            // entity is a projectile.
            BrawlerFx.counterNegate(level, direct.position(), shotLine(p, direct));
            direct.discard();
            // A shot that cannot be turned back is answered like an ability hit.
            bucket = Bucket.ABILITY;
        }

        if (bucket == Bucket.MELEE) {
            grant(p, attacker, amount, Bucket.MELEE);
            Marks.apply(p, attacker, Mark.PINNED, 44, Mark.Flavour.NONE, ABILITY_ID);
            // Melee reflects double the hit, within the cap. An 8-damage swing from a player gives
            // 16 raw, which the 12 cap cuts to 12, or less if this guard has already returned
            // some.
            reflect(p, level, attacker, amount * 2.0f, meleeCap(attacker));
            beat(p, attacker, amount, Bucket.MELEE);
            return true;
        }

        // Blast or anything else: throw half back and revert what the hit left on the player.
        throwBack(p, level, attacker, amount);
        // computeIfAbsent keeps the first snapshot of the tick, so a second stopped hit cannot
        // overwrite the state the first hit is reverted to.
        STRIPS.computeIfAbsent(p.getUUID(), id -> new Strip(p));
        answer(p, attacker, amount, Bucket.ABILITY);
        return true;
    }

    /**
     * Projectile impact on a guarding player. {@code true} means the guard handled the shot
     * and the impact should be cancelled.
     */
    public static boolean onProjectileImpact(ServerPlayer p, Projectile arrow) {
        if (!up(p)) return false;
        // A player's own shots never trigger the guard.
        if (arrow == null || arrow.getOwner() == p) return false;
        if (!(arrow.getOwner() instanceof LivingEntity attacker)
                || !Harm.allowed(p, attacker)) return false;

        Bucket bucket = Bucket.PROJECTILE;
        float amount = shotValue(arrow);
        // A turned shot deals its damage itself, so only a shot that cannot be turned adds a
        // thrown-back bolt.
        if (!returnShot(p, arrow, attacker)) {
            BrawlerFx.counterNegate(p.level(), arrow.position(), shotLine(p, arrow));
            arrow.discard();
            throwBack(p, p.level(), attacker, amount);
            STRIPS.computeIfAbsent(p.getUUID(), id -> new Strip(p));
            bucket = Bucket.ABILITY;
        }
        answer(p, attacker, amount, bucket);
        return true;
    }

    /** The damage a shot is counted as. */
    private static float shotValue(Entity bolt) {
        // Negative shot damage counts as zero.
        if (bolt instanceof OwnedProjectile own) return Math.max(0f, own.shotDamage());
        if (bolt instanceof AbstractArrow) {
            // Arrows carry no damage here; estimate it from their speed.
            double kinetic = bolt.getDeltaMovement().length();
            // Speed 3.0 counts as 6 damage, and speed 1.4 rounds up from 2.8 to 3.
            return (float) Math.ceil(kinetic * 2.0);
        }
        // Thrown items count as no damage.
        if (bolt instanceof ThrowableProjectile) return 0f;
        // Any other projectile counts as 6 damage.
        return 6.0f;
    }

    /**
     * The living attacker behind a hit, or {@code null} if there is none the guard may answer.
     */
    private static LivingEntity responsible(ServerPlayer p, DamageSource src) {
        if (src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return null;
        // Reflected damage lands as thorns, so excluding thorns stops two guarding players from
        // bouncing a reflection back and forth.
        if (src.is(DamageTypes.THORNS)) return null;
        Entity attacker = src.getEntity();
        // A source with no causing entity falls back to the shooter of its direct entity.
        if (attacker == null) attacker = shooterOf(src.getDirectEntity());
        if (attacker instanceof LivingEntity le && le != p && Harm.allowed(p, le)) return le;
        return null;
    }

    private static Bucket bucket(ServerPlayer p, DamageSource src) {
        Entity direct = src.getDirectEntity();
        Entity causing = src.getEntity();
        // This is checked before explosions, so an exploding shot still counts as a projectile.
        if (direct instanceof Projectile || direct instanceof OwnedProjectile) return Bucket.PROJECTILE;
        if (src.is(DamageTypeTags.IS_EXPLOSION)) return Bucket.ABILITY;
        // Being the direct entity and the cause at once means the attacker hit in person.
        if (direct != null && direct == causing && causing instanceof LivingEntity) return Bucket.MELEE;
        // A player attack with no direct entity still counts as melee when within reach.
        if (direct == null && src.is(DamageTypes.PLAYER_ATTACK) && causing instanceof LivingEntity
                && inReach(p, causing)) return Bucket.MELEE;
        return Bucket.ABILITY;
    }

    private static boolean inReach(ServerPlayer p, Entity attacker) {
        double reach = 5.5;
        // The squared distance is compared against 5.5² = 30.25.
        return p.distanceToSqr(attacker) <= reach * reach;
    }

    /** Sends a shot back toward its shooter; {@code false} if it cannot be turned. */
    private static boolean returnShot(ServerPlayer p, Entity shot, LivingEntity shooter) {
        // A shot is turned at most once. After that, it is destroyed instead.
        if (shot == null || !shot.isAlive() || shot.isRemoved() || DeflectedShots.turned(shot)) return false;
        Vec3 back = shooter == null ? p.getLookAngle()
                : shooter.getEyePosition().subtract(p.getEyePosition()).normalize();
        Vec3 met = shot.position();
        // A near-still shot leaves at 1.2 × 1.5 = 1.8, and one moving at 2.0 leaves at 3.0.
        double speed = Math.max(shot.getDeltaMovement().length(), 1.2) * 1.5;
        if (!turn(p, shot, back, speed)) return false;
        // The mark lasts 200 ticks, so that onIncomingDamage ignores the shot if it comes back to
        // hit this player.
        DeflectedShots.mark(shot, p.getUUID(), 200);
        BrawlerFx.counterReturn(p.level(), met, back);
        return true;
    }

    private static boolean turn(ServerPlayer p, Entity shot, Vec3 back, double speed) {
        if (shot instanceof Projectile projectile) {
            // Other projectiles cannot be turned, so the caller destroys them.
            if (!(shot instanceof AbstractArrow) && !(shot instanceof ThrowableProjectile)) return false;
            // back is a unit vector, so the shot restarts one block out from the eyes along its
            // return line.
            projectile.setPos(p.getEyePosition().add(back));
            projectile.setDeltaMovement(back.scale(speed));
            // Tridents keep their owner.
            if (!(shot instanceof ThrownTrident)) projectile.setOwner(p);
            // This forces the new motion to be sent to clients.
            projectile.hurtMarked = true;
            return true;
        }
        return shot instanceof OwnedProjectile owned && owned.sendBack(back, speed, p);
    }

    private static Entity shooterOf(Entity shot) {
        if (shot instanceof Projectile projectile) return projectile.getOwner();
        return shot instanceof OwnedProjectile owned ? owned.shooter() : null;
    }

    private static Vec3 shotLine(ServerPlayer p, Entity shot) {
        Vec3 v = shot.getDeltaMovement();
        // Below a speed of 0.01, the effect line is the reverse of the player's look.
        return v.lengthSqr() > 0.0001 ? v.normalize() : p.getLookAngle().scale(-1.0);
    }

    private static void reflect(ServerPlayer p, ServerLevel level, LivingEntity attacker,
                                float raw, float cap) {
        float back = charge(p, raw, cap);
        if (back > 0f) land(p, level, attacker, back);
    }

    private static void throwBack(ServerPlayer p, ServerLevel level, LivingEntity attacker,
                                  float amount) {
        // Half the hit is thrown back. On a mob, a 30 hit gives 15 of the 20 cap, and a second 30
        // hit in the same guard gets only the remaining 5.
        float back = charge(p, amount * 0.5f, abilityCap(attacker));
        if (back <= 0f) return;

        // The damage lands when the bolt arrives.
        Vec3 from = BrawlerFx.guardPoint(p);
        Supplier<Vec3> to = VfxBolt.chestOf(attacker, level, from, 48.0);
        // The budget is charged now, so a bolt still in flight already counts against the cap.
        VfxBolt.fire(level, from, to, 7, BrawlerFx.RETURN_BOLT,
                dest -> land(p, level, attacker, back));
    }

    /** Takes up to {@code raw} from the guard's remaining reflection budget under {@code cap}. */
    private static float charge(ServerPlayer p, float raw, float cap) {
        Guard g = GUARDS.get(p.getUUID());
        // Melee and ability caps draw on one shared returned total. Once a player has taken 12
        // back in melee, the ability room is 0. With no open guard, each call gets the full cap
        // and nothing is recorded.
        float room = g == null ? cap : Math.max(0f, cap - g.returned);
        float back = Math.min(room, Math.max(0f, raw));
        if (back > 0f && g != null) g.returned += back;
        return back;
    }

    private static void land(ServerPlayer p, ServerLevel level, LivingEntity attacker, float back) {
        // Landing as thorns keeps this damage out of responsible(), so it is never answered again.
        Dmg.hurtThrough(attacker, level, p.damageSources().thorns(p), back);
        BrawlerFx.counterReflect(level, attacker);
    }

    /** Reflection caps by attacker. */
    private static final float MOB_CAP = 30f;
    private static final float PLAYER_CAP = 12f;
    private static final float ABILITY_CAP = 20f;

    private static float meleeCap(LivingEntity a) {
        if (a instanceof Player) return PLAYER_CAP;
        // Unliftable mobs get a 20 cap instead of 30.
        return BrawlerTargets.unliftable(a) ? 20f : MOB_CAP;
    }

    private static float abilityCap(LivingEntity a) {
        return a instanceof Player ? 8f : ABILITY_CAP;
    }

    /** Grants the guard's rewards and plays the parry beat. */
    private static void answer(ServerPlayer p, LivingEntity attacker, float amount, Bucket bucket) {
        grant(p, attacker, amount, bucket);
        beat(p, attacker, amount, bucket);
    }

    /** Combo and feats, paid at most once per guard. */
    private static void grant(ServerPlayer p, LivingEntity attacker, float amount, Bucket bucket) {
        // Zero-damage hits, such as thrown items, earn no rewards but still play the beat.
        if (amount <= 0) return;
        Guard g = GUARDS.get(p.getUUID());
        // Rewards are paid once per guard, whatever the number of hits stopped.
        if (g == null || g.paid) return;
        g.paid = true;
        boolean shaped = Marks.consumeTransition(p, attacker, ABILITY_ID);
        BrawlerCombo.add(p, shaped ? 3 : 2);
        QuestSystem.feat(p, FEAT_PARRY);
        if (bucket == Bucket.PROJECTILE) {
            QuestSystem.feat(p, FEAT_PARRY_SHOT);
        } else if (bucket == Bucket.ABILITY) {
            QuestSystem.feat(p, FEAT_PARRY_BLAST);
        }
        if (shaped) QuestSystem.feat(p, FEAT_COUNTER_SHAPE);
    }

    /** Hit stop on the attacker plus the visible parry beat, limited per tick. */
    private static void beat(ServerPlayer p, LivingEntity attacker, float amount, Bucket bucket) {
        BrawlerHitStop.apply(attacker, 2);
        Guard g = GUARDS.get(p.getUUID());
        // parriedTick is set before the per-tick limit, so parriedThisTick is true even when the
        // beat itself is suppressed.
        if (g != null) g.parriedTick = p.level().getGameTime();
        if (!beatAllowed(p)) return;
        BrawlerFx.parryBeat(p.level(), p, attacker, amount, bucket == Bucket.ABILITY);
        PowerService.playAnimation(p, ABILITY_ID + "_success");
        // end() uses this to leave the success clip playing for 5 ticks.
        if (g != null) g.clipTick = p.level().getGameTime();
    }

    /** At most two visible beats per guard per tick. */
    private static boolean beatAllowed(ServerPlayer p) {
        Guard g = GUARDS.get(p.getUUID());
        if (g == null) return true;

        long now = p.level().getGameTime();
        if (g.beatTick != now) {
            g.beatTick = now;
            g.beatsThisTick = 0;
        }
        // The third and any later beats in one tick return false.
        return ++g.beatsThisTick <= 2;
    }

    public static void clearPlayer(ServerPlayer p) {
        end(p);
        STRIPS.remove(p.getUUID());
    }

    /** After the tick: revert whatever the stopped hits left on the players, then forget them. */
    public static void tickPost(MinecraftServer server) {
        if (STRIPS.isEmpty()) return;
        for (Strip s : STRIPS.values()) {
            revert(s);
        }
        STRIPS.clear();
    }

    private static void revert(Strip s) {
        ServerPlayer p = s.player;
        // Dead or removed players are skipped, but their snapshot is still dropped afterwards.
        if (!p.isAlive() || p.isRemoved()) return;

        // Fire may only go down, never up.
        if (p.getRemainingFireTicks() > s.fireTicks) p.setRemainingFireTicks(s.fireTicks);

        // Only harmful effects are reverted: new ones removed, stronger or longer ones reset.
        for (MobEffectInstance now : List.copyOf(p.getActiveEffects())) {
            if (now.getEffect().value().isBeneficial()) continue;

            MobEffectInstance was = s.effects.get(now.getEffect());
            if (was == null) { p.removeEffect(now.getEffect()); continue; }
            // An effect that is neither stronger nor longer is kept. For example, if amplifier 0
            // at 100 ticks became amplifier 0 at 200, it is reset to the 100-tick snapshot.
            if (now.getAmplifier() <= was.getAmplifier() && now.getDuration() <= was.getDuration()) continue;

            p.removeEffect(now.getEffect());
            // A copy is added so the snapshot instance is never handed to the player.
            p.addEffect(new MobEffectInstance(was));
        }

        // Take back any knockback the hit added.
        revertPush(p, s.motion);
    }

    private static void revertPush(ServerPlayer p, Vec3 before) {
        Vec3 now = p.getDeltaMovement();
        Vec3 added = now.subtract(before);
        // Only upward vertical push is removed.
        double up = Math.max(0, added.y);
        // An added push of (0.4, 0.3, 0) has a toll of 0.5 and is removed. A push of (0.1, −0.5,
        // 0.1) measures about 0.14 and is kept.
        double toll = Math.sqrt(added.x * added.x + added.z * added.z + up * up);

        // Ignore small changes.
        if (toll <= 0.15) return;

        p.setDeltaMovement(now.x - added.x, now.y - up, now.z - added.z);
        // This sends the corrected motion to the client.
        p.hurtMarked = true;
    }

    public static void clearAll() {
        GUARDS.clear();
        DeflectedShots.clearAll();
        STRIPS.clear();
    }

}
