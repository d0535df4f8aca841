/*
 * A hold-to-charge orb. activate opens a Charge. Each serverTick drains stamina, advances progress
 * faster in darkness, roots the player and keeps a ShadowShapeEntity sphere growing above their
 * head. The charge fires when progress reaches 1, when stamina runs short, or on onRelease, and
 * each path removes it from charges before calling fire. fire turns progress into a ShadowBolt in
 * one of three tiers: a small piercing shot, an exploding orb, or an exploding orb that also opens
 * a ShadowZones area.
 */
package com.fensaro.awakened.content.shadow;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

public final class ShadowOrbAbility extends Ability {

    private static final float COST = 14.0F;
    private static final float CHARGE_COST = 0.6F;
    private static final int UNLOCK = 7;
    /**
     * If darkness returns 0, the rate is 0.6 / 60, so a full charge takes 100 ticks; at darkness 1
     * it is 1.4 / 60, about 43 ticks.
     */
    private static final int BASE_CHARGE_TICKS = 60;
    private static final double ORB_MIN_R = 0.3;
    private static final double ORB_MAX_R = 2.5;
    /**
     * Progress below SMALL gives a piercing shot with no blast; from MEDIUM up, the detonation
     * also opens a zone.
     */
    private static final float SMALL = 0.34F;
    private static final float MEDIUM = 0.70F;
    private static final float MIN_DMG = 5.0F;
    private static final float MAX_DMG = 16.0F;
    private static final float MIN_AOE_DMG = 3.0F;
    private static final float MAX_AOE_DMG = 10.0F;
    private static final double MIN_VELOCITY = 1.6;
    private static final double MAX_VELOCITY = 2.6;

    /**
     * At most one Charge per player; activate refuses while one exists.
     */
    private final Map<UUID, Charge> charges = activeState();

    public ShadowOrbAbility() {
        super("shadow_orb", COST, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsDamage().build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        if (charges.containsKey(player.getUUID())) {
            return fail(player, "awakened.fail.busy");
        }
        charges.put(player.getUUID(), new Charge());
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Charge charge = charges.get(player.getUUID());
        if (charge == null) {
            return;
        }
        PowerData data = PowerService.data(player);
        long now = player.level().getGameTime();
        StaminaSystem.suppressRegen(data, now);
        if (!data.infiniteStamina()) {
            // Running dry fires the orb at whatever progress was reached rather than wasting it.
            if (data.stamina() < CHARGE_COST) {
                charges.remove(player.getUUID());
                fire(player, charge);
                return;
            }
            StaminaSystem.drainSustained(data, now, CHARGE_COST);
        }

        float rate = 1.0F / BASE_CHARGE_TICKS * (0.6F + 0.8F * ShadowDark.darkness(player));
        charge.progress = Math.min(1.0F, charge.progress + rate);

        // Amplifier 250 slowness plus zeroed horizontal motion pin the player while charging.
        // hurtMarked makes the server send the changed velocity to the client.
        player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 6, 250, false, false));
        player.setDeltaMovement(0.0, player.getDeltaMovement().y, 0.0);
        player.hurtMarked = true;

        // Progress 0.5 gives a radius of 0.3 + 0.5 × 2.2 = 1.4.
        double radius = Mth.lerp(charge.progress, ORB_MIN_R, ORB_MAX_R);
        Vec3 center = orbCenter(player, radius);

        ServerLevel level = player.level();
        // The preview sphere is spawned again if it is missing or was removed, then follows the
        // player every tick.
        if (charge.orb == null || !charge.orb.isAlive()) {
            charge.orb = new ShadowShapeEntity(AwakenedEntities.SHADOW_SHAPE.get(), level);
            charge.orb.configure(ShadowShapeEntity.Shape.SPHERE, (float) radius,
                    ShadowFx.SHADOW_BLACK, 205, 0);
            charge.orb.setPos(center.x, center.y, center.z);
            level.addFreshEntity(charge.orb);
        }
        charge.orb.setPos(center.x, center.y, center.z);
        charge.orb.setRadius((float) radius);

        if (player.tickCount % 3 == 0) {
            level.sendParticles(ParticleTypes.SQUID_INK, center.x, center.y, center.z, 1,
                    radius * 0.4, radius * 0.4, radius * 0.4, 0.0);
        }
        if (player.tickCount % 4 == 0) {
            PowerService.sync(player);
        }

        if (charge.progress >= 1.0F) {
            charges.remove(player.getUUID());
            fire(player, charge);
        }
    }

    @Override
    public void onRelease(ServerPlayer player) {
        // Removing the charge before firing ensures it fires only once, even if serverTick runs
        // afterwards.
        Charge charge = charges.remove(player.getUUID());
        if (charge != null) {
            fire(player, charge);
        }
    }

    private void fire(ServerPlayer player, Charge charge) {
        ServerLevel level = player.level();
        float progress = charge.progress;

        if (charge.orb != null) {
            // The preview sphere is removed before the real projectile is spawned.
            charge.orb.discard();
            charge.orb = null;
        }

        double radius = Mth.lerp(progress, ORB_MIN_R, ORB_MAX_R);
        Vec3 origin = orbCenter(player, radius);
        // The aim point is the view ray's hit within 64 blocks, so the shot angles down from above
        // the head toward where the player looks.
        Vec3 target = player.pick(64.0, 1.0F, false).getLocation();
        Vec3 dir = target.subtract(origin);

        // Damage is scaled by darkness between 0.75 and 1.30. At progress 0.5 the base is lerp(5,
        // 16) = 10.5 before the darkness and mastery scaling.
        float darkMul = ShadowDark.scale(player, 0.75F, 1.30F);
        float dmg = MasteryScaling.scaledDamage(Mth.lerp(progress, MIN_DMG, MAX_DMG) * darkMul,
                player, balanceKey());

        ShadowBolt orb = new ShadowBolt(AwakenedEntities.SHADOW_BOLT.get(), player, level);
        orb.setPos(origin.x, origin.y, origin.z);

        if (progress < SMALL) {
            // The small tier deals no blast damage, pierces 4 targets and keeps a size of at least
            // 0.4.
            orb.configure(dmg, 0.0F, 0.0F, Math.max(0.4, radius));
            orb.setPierce(4);
        } else {
            float aoeDmg = MasteryScaling.scaledDamage(
                    Mth.lerp(progress, MIN_AOE_DMG, MAX_AOE_DMG) * darkMul, player, balanceKey());
            // The blast reaches 1.6 times the orb radius, so progress 1.0 gives 2.5 × 1.6 = 4.0.
            double blastRadius = radius * 1.6;
            orb.configure(dmg, aoeDmg, (float) blastRadius, radius);
            orb.setPierce(0);

            if (progress >= MEDIUM) {
                double zoneRadius = radius * 1.4;
                // The zone lasts 102 ticks at progress 0.7 and 120 at full charge, with radius 1.4
                // times the orb's.
                int zoneTicks = (int) Mth.lerp(progress, 60.0F, 120.0F);
                float zoneDps = 2.0F * darkMul;
                orb.setOnDetonate(pos -> ShadowZones.open(player, level, pos, zoneRadius, zoneTicks,
                        zoneDps, false, false, false, balanceKey()));
            }
        }

        // The projectile is given a maximum life of 80 ticks, four seconds at 20 ticks per second.
        orb.setMaxLife(20 * 4);
        // Speed runs from 1.6 to 2.6 with progress, with 0.4 inaccuracy.
        orb.shoot(dir.x, dir.y, dir.z, (float) Mth.lerp(progress, MIN_VELOCITY, MAX_VELOCITY), 0.4F);
        level.addFreshEntity(orb);

        // The burst effect uses half the orb radius, but never less than 0.6.
        ShadowFx.orbBurst(level, origin, Math.max(0.6, radius * 0.5));
        player.swing(InteractionHand.MAIN_HAND);
        PowerService.playAnimation(player, "shadow_orb_throw");
    }

    private static Vec3 orbCenter(ServerPlayer player, double radius) {
        // The centre rises with the radius, so the sphere's lower edge stays 0.6 above the eyes as
        // it grows.
        return player.getEyePosition().add(0.0, 0.6 + radius, 0.0);
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // Clearing throws the preview away without firing a bolt.
        Charge charge = charges.remove(player.getUUID());
        if (charge != null && charge.orb != null) {
            charge.orb.discard();
        }
        super.clearPlayer(player);
    }

    /**
     * progress runs from 0 to 1; orb is the preview entity and is null until the first tick.
     */
    private static final class Charge {
        private float progress;
        private ShadowShapeEntity orb;
    }
}
