package com.fensaro.awakened.content.item;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.content.exosavant.ExoSuit;
import com.fensaro.awakened.content.exosavant.ExoTags;
import com.fensaro.awakened.content.exosavant.WarhammerThrowEntity;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.compat.BetterCombatCompat;
import com.fensaro.awakened.core.progression.MasteryScaling;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Exosavant warhammer: a melee hammer with three moves - a cleave on hit ({@link #hurtEnemy}),
 * a charged ground slam on release, and a thrown hammer.
 *
 * <h2>The ground slam (release)</h2>
 * Holding right-click winds the slam up; releasing crashes it down ({@link #releaseUsing}). Charge
 * and fall distance scale the damage; when wearing the suit they also scale the radius (fall
 * amplification of the radius is capped) and the push is stronger. Without the suit the radius is
 * fixed and the push is weaker.
 *
 * <h2>The throw (Shift quick-use)</h2>
 * Shift + right-click hurls a {@link WarhammerThrowEntity} carrying a copy of the held hammer and
 * empties the hand. A cooldown on the hammer stack stops spamming.
 */
public final class ExosavantWarhammerItem extends Item {

    /** Effectively-infinite hold; the slam happens on release. */
    private static final int USE_DURATION = 72000;
    /** Minimum charge (ticks) before a release registers as a slam. */
    private static final int MIN_CHARGE_TICKS = 6;
    /** Charge time (ticks) at which the slam reaches full strength. */
    private static final int MAX_CHARGE_TICKS = 30;
    /** Cooldown on the hammer stack after a slam. */
    private static final int SLAM_COOLDOWN = 30;

    // ---- Ground slam ----
    private static final float SLAM_BASE_DMG = 6.0f;
    private static final float SLAM_CHARGE_DMG = 8.0f;
    private static final double SLAM_BASE_RADIUS = 2.2;
    private static final double SLAM_CHARGE_RADIUS = 2.8;
    private static final double SLAM_UNSUITED_RADIUS = 2.0;
    private static final double SLAM_KNOCKBACK = 1.4;
    private static final double SLAM_KNOCKUP = 0.75;
    private static final double FALL_CAP = 24.0;
    /** Divisor turning fall distance into the slam's height amplification. */
    private static final double FALL_DIVISOR = 16.0;
    /** Cap on the height amplification applied to the slam's radius. */
    private static final double RADIUS_AMP_CAP = 1.4;

    /** {@link MasteryScaling} key for the slam's damage. */
    private static final String SLAM_BALANCE_KEY = "ExosavantWarhammerSlam";

    // ---- Throw ----
    private static final double THROW_LAUNCH_SPEED = 1.5;
    private static final int THROW_COOLDOWN = 30;

    // ---- Basic-swing cleave (onHit) ----
    /** Reach of a normal swing's sweep cone. */
    private static final double CLEAVE_RANGE = 3.5;
    /** Half-angle of the sweep cone, in degrees, for basic-swing cleave. */
    private static final double CLEAVE_ARC_HALF = 60.0;
    /** Cap on additional targets a basic swing cleaves (plus the directly hit one). */
    private static final int CLEAVE_MAX_TARGETS = 3;
    /** Secondary targets take this fraction of the swing's hit. */
    private static final float CLEAVE_DMG_FRACTION = 0.7f;
    /** Balance key for the cleave's per-secondary damage. */
    private static final String CLEAVE_BALANCE_KEY = "ExosavantWarhammerCleave";
    /** Knockback the cleave deals a secondary target. */
    private static final double CLEAVE_KNOCKBACK = 0.6;
    /** Charge below which the basic swing doesn't cleave (spam click = just a hit). */
    private static final float CLEAVE_CHARGE = 0.9f;

    public ExosavantWarhammerItem(Properties properties) {
        super(properties);
    }

    // =========================================================
    // BASIC-SWING CLEAVE
    // =========================================================

    /** Hit callback: runs {@link #cleave} when a server player hits a still-living target. */
    private static void onHit(LivingEntity target, LivingEntity attacker) {
        // Only a server player's hit cleaves. A target already killed by the hit is skipped.
        if (!(attacker instanceof ServerPlayer player) || !target.isAlive()) return;
        cleave(player, target);
    }

    /**
     * Cleave this basic swing into nearby foes: a 60°-half-angle cone out to 3.5 blocks around the
     * player's eye/look, capped at {@link #CLEAVE_MAX_TARGETS} more, each getting
     * {@link #CLEAVE_DMG_FRACTION} of the swing plus its tagged bonus and a modest knockback.
     *
     * <p>Skipped when {@link BetterCombatCompat#ownsSwing()} is true, so the swing isn't swept twice,
     * and when the attack isn't charged to at least {@link #CLEAVE_CHARGE}.
     */
    private static void cleave(ServerPlayer player, LivingEntity primary) {
        ServerLevel level = player.level();
        float attack = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // The directly hit target still gets its tagged bonus.
        ExoTags.applyTaggedBonus(player, primary, level, attack);
        if (BetterCombatCompat.ownsSwing()) return;                       // let BC sweep instead of our cone
        // The swing's charge, kept before the game reset it for this hit, runs from 0 to 1.
        // Anything under 0.9 is treated as a spam click.
        if (ReaperScytheAnimator.swingCharge(player) < CLEAVE_CHARGE) return;  // spam-click = just a hit
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // cos 60 degrees = 0.5, so a target counts when its unit direction dotted with the look is
        // at least 0.5.
        double cosHalf = Math.cos(Math.toRadians(CLEAVE_ARC_HALF));
        // One damage value serves all secondaries. An attack of 10 gives 7 before mastery scaling.
        float dmg = MasteryScaling.scaledDamage(attack * CLEAVE_DMG_FRACTION, player, CLEAVE_BALANCE_KEY);
        // The box is only a coarse pre-filter. The distance and cone checks below trim it.
        AABB box = player.getBoundingBox().inflate(CLEAVE_RANGE);
        int hit = 0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                t -> t != player && t != primary && t.isAlive() && t.attackable()
                        && !t.isAlliedTo(player) && Harm.allowed(player, t))) {
            // Only successful hits count toward the cap of 3 extra targets.
            if (hit >= CLEAVE_MAX_TARGETS) break;
            // Aims at the target's mid-height, measured from the player's eye.
            Vec3 to = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(eye);
            double dist = to.length();
            // The tiny-distance skip guards the divide in the unit-vector step below.
            if (dist > CLEAVE_RANGE || dist < 1.0e-3) continue;
            if (to.scale(1.0 / dist).dot(look) < cosHalf) continue;
            if (Dmg.weaponHurt(e, level, level.damageSources().playerAttack(player), dmg)) {
                // Knockback is given the eye-minus-target direction, which pushes the target away
                // from the player.
                e.knockback(CLEAVE_KNOCKBACK, eye.x - e.getX(), eye.z - e.getZ());
                e.hurtMarked = true;
                ExoTags.applyTaggedBonus(player, e, level, dmg);
                Fx.burst(level, ParticleTypes.CRIT, e.position().add(0, e.getBbHeight() * 0.5, 0), 6, 0.3, 0.1);
                hit++;
            }
        }
        // The sweep sound plays once the charge check passes, even if no secondary was hit.
        Fx.sound(level, player.position(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0f, 0.6f);
    }

    @Override
    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        onHit(target, attacker);
    }

    // =========================================================
    // USE: THROW (shift) OR HOLD TO CHARGE THE SLAM
    // =========================================================

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (player.isShiftKeyDown()) {
            if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
                throwHammer(server, sp, hand);
            }
            // Shift-use consumes the click on both sides, but only the server throws.
            return InteractionResult.CONSUME;
        }
        // Plain right-click holds it as a timed use - the slam fires on release.
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return USE_DURATION;
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        slam(stack, level, entity, timeLeft);
        return true;
    }

    /** The charge-scaled ground slam. Side-safe: bails off the server or for a non-player. */
    private static void slam(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(level instanceof ServerLevel server) || !(entity instanceof ServerPlayer player)) return;
        // timeLeft counts down from 72000, so 71980 means 20 ticks of charge.
        int charge = USE_DURATION - timeLeft;
        // A release under 6 ticks does nothing at all: no slam and no cooldown.
        if (charge < MIN_CHARGE_TICKS) return;

        // The fraction climbs from 0 at 6 ticks to 1 at 30. For example, 18 ticks gives 12 / 24 =
        // 0.5.
        float chargeFrac = Mth.clamp((charge - MIN_CHARGE_TICKS) / (float) (MAX_CHARGE_TICKS - MIN_CHARGE_TICKS), 0f, 1f);
        double fall = Math.min(player.fallDistance, FALL_CAP);
        // A fall of 8 gives 1.5. The 24-block cap gives at most 2.5.
        float heightAmp = 1.0f + (float) fall / (float) FALL_DIVISOR;
        boolean suited = ExoSuit.isSuited(player);
        Vec3 c = player.position();
        DamageSource src = Dmg.by(player, DamageTypes.PLAYER_ATTACK);

        // Full charge after an 8-block fall gives (2.2 + 2.8) * min(1.5, 1.4) = 7.0.
        double radius = suited
                ? (SLAM_BASE_RADIUS + chargeFrac * SLAM_CHARGE_RADIUS)
                        * Math.min(heightAmp, RADIUS_AMP_CAP)   // height amplification of the area is capped
                : SLAM_UNSUITED_RADIUS;

        // Full charge after an 8-block fall gives (6 + 8) * 1.5 = 21 before mastery scaling. The
        // height boost on damage is uncapped, unlike the radius.
        float dmg = MasteryScaling.scaledDamage((SLAM_BASE_DMG + chargeFrac * SLAM_CHARGE_DMG) * heightAmp, player, SLAM_BALANCE_KEY);
        // The box reaches only 3 blocks up and down whatever the radius.
        AABB area = new AABB(c, c).inflate(radius, 3.0, radius);
        for (LivingEntity e : server.getEntitiesOfClass(LivingEntity.class, area,
                t -> t != player && t.isAlive() && t.attackable() && !t.isAlliedTo(player) && Harm.allowed(player, t))) {
            // trim the inflated box to a sphere of the slam radius
            if (e.distanceToSqr(c) > radius * radius) continue;
            if (!Dmg.weaponHurt(e, server, src, dmg)) continue;
            Vec3 push = e.position().subtract(c);
            // A target at the exact centre gets no horizontal push, only the upward part.
            push = push.lengthSqr() < 1.0e-4 ? new Vec3(0, 1, 0) : push.normalize();
            double kb = suited ? SLAM_KNOCKBACK : SLAM_KNOCKBACK * 0.4;
            double up = suited ? SLAM_KNOCKUP : 0.3;
            // The vertical push is a fixed amount, not scaled by the direction.
            e.push(push.x * kb, up, push.z * kb);
            e.hurtMarked = true;
            // tagged bonus on each slam hit
            ExoTags.applyTaggedBonus(player, e, server, dmg);
        }

        if (suited) {
            // Shockwave steps follow the radius: 7.0 gives 15 steps, capped at 20.
            int steps = Math.min((int) (radius * 2.2), 20);
            Fx.groundShockwave(server, c, 0.6, radius, steps, true, 0x9FD8FF);
            Vfx.ring(server, c.add(0, 0.12, 0), radius * 0.6, 0xF0FAFF, 12);
            Fx.shake(server, c, radius * 4.0, 0.35f, 4, 14);
            Fx.screenShake(server, c, radius * 3.5, 12, 0x9FD8FF, true);
            Fx.sound(server, c, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0f, 0.7f);
        } else {
            Fx.groundImpact(server, c, radius, true);
        }
        Fx.sound(server, c, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.9f, 0.6f);

        // The fall distance is cleared after it has fed damage and radius, so it can't boost a
        // second slam.
        player.fallDistance = 0.0;
        // The cooldown is only set when a slam actually fired.
        player.getCooldowns().addCooldown(stack, SLAM_COOLDOWN);
    }

    /** Hurl the hammer as a flying entity carrying a copy of the held stack, emptying the hand. */
    private static void throwHammer(ServerLevel server, ServerPlayer player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // An empty hand throws nothing and sets no cooldown.
        if (held.isEmpty()) return;

        Vec3 look = player.getLookAngle();
        Vec3 spawn = player.getEyePosition().add(look.scale(0.6));

        // Keep a copy of the hammer in the entity, then consume it for the flight.
        WarhammerThrowEntity hammer = new WarhammerThrowEntity(AwakenedEntities.EXO_WARHAMMER.get(),
                player, server, held.copy());
        hammer.setPos(spawn.x, spawn.y, spawn.z);
        hammer.shoot(look.x, look.y, look.z, (float) THROW_LAUNCH_SPEED, 0f);
        server.addFreshEntity(hammer);

        // The cooldown is placed through the held stack before the hand is emptied.
        player.getCooldowns().addCooldown(held, THROW_COOLDOWN);
        player.setItemInHand(hand, ItemStack.EMPTY);
        Fx.sound(server, player.position(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.1f, 0.7f);
        Fx.sound(server, player.position(), SoundEvents.NETHERITE_BLOCK_BREAK, SoundSource.PLAYERS, 0.6f, 1.3f);
    }
}
