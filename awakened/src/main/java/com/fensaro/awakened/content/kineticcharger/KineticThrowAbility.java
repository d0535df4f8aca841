package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.content.entity.projectile.KineticProjectile;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.quest.QuestSystem;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Kinetic Throw — takes one item of the player's ammo on press and throws it as a kinetic
 * projectile on release. Charge over the wind-up raises speed, damage, splash, radius and
 * knockback; holding past the wind-up pours from the bank and multiplies them further. Heavier
 * ammo costs more and hits harder.
 */
public final class KineticThrowAbility extends KineticHoldAbility {

    public static final String ID = "kinetic_throw";

    /** Ticks to a full charge; holding past it pours from the bank. */
    private static final int MAX_CHARGE_TICKS = 24;
    /** Hold cap. */
    private static final int SAFETY_TICKS = 1200;
    private static final double AIM_DISTANCE = 64;
    /** Spread passed to {@code shoot}. */
    private static final float INACCURACY = 0.5f;

    // Values are lerped from the tap value to the full value by charge fraction.
    private static final float VELOCITY_TAP = 1.9f, VELOCITY_FULL = 2.9f;
    private static final float IMPACT_TAP = 4f, IMPACT_FULL = 9f;
    private static final float AOE_TAP = 1.5f, AOE_FULL = 4f;
    private static final float RADIUS_TAP = 2f, RADIUS_FULL = 3.5f;
    private static final float KNOCK_TAP = 0.5f, KNOCK_FULL = 1.0f;
    /** The pour boost is 1 + pour fraction * this, applied to damage, splash, radius and knockback. */
    private static final float POUR_MULTIPLIER = 1.5f;

    /** Share of the ammo's heaviness above 1 that scales direct and splash damage. */
    private static final float DAMAGE_HEAVINESS_SHARE = 0.5f;

    private static final float BASE_COST = 8f;

    // Charge fraction from which a throw can earn the full-hurl feat.
    private static final float FEAT_CHARGE = 0.9f;

    public KineticThrowAbility() {
        // Unlocked at level 0. The 1200-tick cap is one minute at 20 ticks per second.
        super(ID, BASE_COST, 0, SAFETY_TICKS);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsDamage().build();
    }

    // The cost scales with the heaviness of the ammo that would be thrown.
    @Override public float staminaCost(ServerPlayer player) { return cost(player); }
    @Override public String costLabel(Player viewer) {
        // With no viewer, the generic label is used. Otherwise it is the viewer's heaviness-scaled
        // cost, rounded.
        return viewer == null ? costLabel() : String.valueOf(Math.round(cost(viewer)));
    }

    private float cost(Player player) {
        var ammo = KineticAmmo.pick(player);
        // With no ammo, the cost is 8. Ammo with heaviness 1.5 costs 8 × 1.5 = 12.
        return ammo.isEmpty() ? staminaCost() : staminaCost() * KineticAmmo.heaviness(ammo);
    }

    @Override public String activationAnimation(ServerPlayer player) { return "kinetic_throw_charge"; }

    /**
     * Charge stops growing at tick 24, and the pour starts on tick 25.
     */
    @Override protected int pourFromTick() { return MAX_CHARGE_TICKS; }

    @Override protected Hold newHold() { return new Windup(); }

    @Override
    protected boolean begin(ServerPlayer player, Hold hold) {
        var ammo = KineticAmmo.pick(player);
        if (ammo.isEmpty()) {
            return fail(player, KineticAmmo.MAIN_HAND_ONLY.enabled(player) ? "awakened.kinetic_charger.no_ammo_main_hand" : "awakened.kinetic_charger.no_ammo");
        }
        var windup = (Windup) hold;
        // A one-item copy is taken before the shrink, so the thrown item is unaffected by the
        // stack being consumed.
        windup.item = ammo.copyWithCount(1);
        windup.heaviness = KineticAmmo.heaviness(windup.item);
        if (!player.getAbilities().instabuild) { // creative doesn't consume
            ammo.shrink(1);
        }
        KineticFx.chargeStart(player);
        return true;
    }

    @Override
    protected void tick(ServerPlayer player, Hold hold) {
        KineticFx.chargeTick(player, hold.ticks, chargeFraction(hold), KineticBank.pourFraction(hold.poured));
    }

    @Override
    protected void end(ServerPlayer player, Hold hold, End reason) {
        if (reason == End.TORN_DOWN || reason == End.CANCELLED) { // refunded, nothing thrown
            // The ammo taken at press goes back to the player.
            if (!player.getAbilities().instabuild) player.getInventory().placeItemBackInInventory(((Windup) hold).item);
            return;
        }
        release(player, (Windup) hold);
    }

    private void release(ServerPlayer player, Windup windup) {
        ServerLevel level = player.level();
        float fraction = chargeFraction(windup);
        // The divisor matches the default pourCap of 60, so pour runs from 0 to 1. For example, 30
        // poured gives 0.5 and a pourBoost of 1.75.
        float pour = windup.poured / 60f;
        float pourBoost = 1f + pour * POUR_MULTIPLIER;
        float heaviness = windup.heaviness;
        // Heaviness 2 gives 1.5. Heaviness 1 leaves damage unchanged.
        float payloadBoost = 1f + (heaviness - 1f) * DAMAGE_HEAVINESS_SHARE; // scales direct and splash damage
        KineticProjectile shot = new KineticProjectile(AwakenedEntities.KINETIC_CHARGE.get(), player, level, windup.item);
        Vec3 fist = KineticFx.fist(player); // spawned at the fist, not at the eye
        shot.setPos(fist.x, fist.y, fist.z);
        // At full charge the radius is 3.5. With a full pour it becomes 3.5 × 2.5 = 8.75.
        float radius = lerp(RADIUS_TAP, RADIUS_FULL, fraction) * pourBoost;
        // The direct and splash values are scaled by payload and pour before being passed to the
        // bank's empowerment.
        shot.configure(KineticBank.empoweredDamage(player, lerp(IMPACT_TAP, IMPACT_FULL, fraction) * payloadBoost * pourBoost, balanceKey()),
                       KineticBank.empoweredDamage(player, lerp(AOE_TAP, AOE_FULL, fraction) * payloadBoost * pourBoost, balanceKey()),
                       radius,
                       lerp(KNOCK_TAP, KNOCK_FULL, fraction) * pourBoost);
        shot.setVisualStyle(1);
        shot.setOnTick(pos -> KineticFx.wake(level, pos, shot.getDeltaMovement(), shot.tickCount, pour));
        shot.setCustomDetonation(true);
        shot.setOnDetonateSurface((pos, normal) -> KineticFx.impact(level, pos, normal, radius));
        // A fraction of 0.9 needs 22 ticks, since 22/24 ≈ 0.917 while 21/24 = 0.875.
        if (fraction >= FEAT_CHARGE) armFullHurlFeat(player, shot);
        Vec3 direction = AimUtil.throwDirection(player, fist, AIM_DISTANCE);
        // Speed goes from 1.9 on a tap to 2.9 at full charge. The pour does not raise it.
        shot.shoot(direction.x, direction.y, direction.z, lerp(VELOCITY_TAP, VELOCITY_FULL, fraction), INACCURACY);
        level.addFreshEntity(shot);

        player.swing(InteractionHand.MAIN_HAND);
        // A release at or before full charge plays the flick animation. Any pour past tick 24,
        // including a capped hold, plays the full release.
        PowerService.playAnimation(player, windup.ticks <= MAX_CHARGE_TICKS ? "kinetic_throw_flick" : "kinetic_throw_release");
        // For example, full charge with no pour gives 0.5. The value is capped at 1.
        KineticFx.throwRelease(player, Math.min(1f, (fraction + pour) * 0.5f)); // charge + pour both ring it
    }

    private static float chargeFraction(Hold hold) {
        // For example, 12 ticks gives 0.5. From tick 24 on it stays at 1.
        return Math.min(1f, hold.ticks / (float) MAX_CHARGE_TICKS);
    }

    /**
     * Grants the "kinetic_full_hurl" feat when this shot's direct hit defeats a living foe.
     */
    private static void armFullHurlFeat(ServerPlayer player, KineticProjectile shot) {
        // Only the direct hit can earn the feat; the splash never does.
        shot.setOnDirectHit(struck -> {
            var victim = Foes.whole(struck);
            if (victim instanceof LivingEntity living
                    && Foes.defeatedBy(living, player)) {
                QuestSystem.feat(player, "kinetic_full_hurl");
            }
        });
    }

    private static float lerp(float min, float max, float f) {
        return min + (max - min) * f;
    }

    /** Hold state plus the item being thrown and its heaviness. */
    private static final class Windup extends Hold {
        /**
         * Stays empty, with heaviness 1, until begin() succeeds.
         */
        private ItemStack item = ItemStack.EMPTY;
        private float heaviness = 1f;
    }
}
