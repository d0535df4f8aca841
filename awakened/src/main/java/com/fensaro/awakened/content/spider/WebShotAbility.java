package com.fensaro.awakened.content.spider;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.content.entity.projectile.KineticProjectile;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Web Shot — fires the loaded web type as a projectile. The per-type behaviour (gravity,
 * velocity, contact radius, flight effects and impact payload) comes from {@link WebType}.
 *
 * <p>Holding the fire button sprays bolts every {@link #FIRE_INTERVAL} ticks, each costing
 * {@link #COST_FACTOR} of the loaded type's price; running out of stamina stops the spray.
 */
public final class WebShotAbility extends Ability {

    public static final String ID = "web_shot";

    /** Reach of the aim pick from the player's view. */
    private static final double AIM_DISTANCE = 48.0;
    /** Minimum contact radius of a shot. */
    private static final double CONTACT = 0.6;
    /** Base damage of a direct hit. */
    private static final float IMPACT_DAMAGE = 4f;
    /** Ticks between sprayed bolts. */
    private static final int FIRE_INTERVAL = 5;
    /** Fraction of the loaded type's price each bolt costs. */
    public static final float COST_FACTOR = 0.5f;

    /** One bolt's stamina price for {@code type}. */
    public static float perShotCost(WebType type) {
        return type.cost() * COST_FACTOR;
    }

    /** Players currently spraying; state[0] counts ticks since the last bolt. */
    private final Map<UUID, int[]> firing = activeState();

    public WebShotAbility() {
        super(ID, WebType.SPLAT.cost(), 3);
    }

    @Override
    public float staminaCost(ServerPlayer player) {
        // The price depends on the loaded web type.
        return perShotCost(SpiderTypeSync.loaded(PowerService.data(player)));
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        return null; // the throw animation is dispatched by SpiderAnim.playThrow
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(IMPACT_DAMAGE).build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        PowerData data = PowerService.data(player);
        WebType type = SpiderTypeSync.loaded(data);
        if (!type.isUnlocked(data, SpiderTypeSync.hasGauntlets(player))) {
            return fail(player, "awakened.spider.type_locked");
        }

        fireBolt(player, data, type);

        firing.put(player.getUUID(), new int[]{0});
        SpiderTypeSync.push(player);
        return true;
    }

    /** Launches one bolt of the loaded {@code type} from the throwing hand toward the aim point. */
    private void fireBolt(ServerPlayer player, PowerData data, WebType type) {
        ServerLevel level = player.level();
        float damage = MasteryScaling.scaledDamage(IMPACT_DAMAGE, player, balanceKey());
        // Throw from the hand the animation used.
        boolean left = SpiderAnim.playThrow(player);
        Vec3 hand = AimUtil.handPosition(player, left);
        // Aim from the hand toward the point the player is looking at.
        Vec3 aim = player.pick(AIM_DISTANCE, 1f, false).getLocation();
        Vec3 dir = aim.subtract(hand);
        KineticProjectile shot = new KineticProjectile(AwakenedEntities.WEB_SHOT.get(), player, level, ItemStack.EMPTY);
        shot.setPos(hand.x, hand.y, hand.z); // spawn at the hand
        shot.configure(0, 0, 0, 0);
        shot.setCustomDetonation(true);
        shot.setGravity(type.gravity());
        shot.setContactRadius(Math.max(type.contactRadius(), CONTACT));
        shot.setOnTick(pos -> type.flightFx(level, pos, shot.getDeltaMovement()));
        shot.setOnDetonate(pos -> {
            Entity struck = Foes.whole(shot.directHit());
            LivingEntity victim = struck instanceof LivingEntity l && l != player ? l : null;
            if (victim != null) {
                Dmg.hurtRapid(victim, level, Dmg.by(player, DamageTypes.PLAYER_ATTACK), damage);
                Vec3 c = victim.getBoundingBox().getCenter();
                if (victim.isDeadOrDying()) {
                    SpiderFx.shotKill(level, c);
                } else {
                    SpiderFx.shotHit(level, c);
                }
            }
            // the per-type impact payload
            type.apply(player, level, victim, pos);
        });
        shot.shoot(dir.x, dir.y, dir.z, type.velocity(), 1.0f);
        level.addFreshEntity(shot);
        SpiderFx.shotLaunch(level, hand);
    }

    @Override
    public void serverTick(ServerPlayer player) {
        int[] state = firing.get(player.getUUID());
        if (state == null) {
            return;
        }
        if (++state[0] < FIRE_INTERVAL) {
            return;
        }
        state[0] = 0;
        PowerData data = PowerService.data(player);
        WebType type = SpiderTypeSync.loaded(data);
        if (!type.isUnlocked(data, SpiderTypeSync.hasGauntlets(player))) {
            firing.remove(player.getUUID());
            return;
        }
        // Each sprayed bolt drains its price as sustained use.
        float cost = effectiveCost(player);
        if (!data.infiniteStamina()) {
            if (!StaminaSystem.canAfford(data, cost)) {
                firing.remove(player.getUUID());
                fail(player, "awakened.feedback.no_stamina");
                return;
            }
            StaminaSystem.drainSustained(data, player.level().getGameTime(), cost);
        }
        fireBolt(player, data, type);
        PowerService.sync(player);
    }

    @Override
    public void onRelease(ServerPlayer player) {
        // Release stops the spray.
        firing.remove(player.getUUID());
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // Drop the player's webs, deployables and animation state before the base cleanup.
        Webbing.clear(player);
        SpiderDeployables.clear(player);
        SpiderAnim.clear(player);
        super.clearPlayer(player);
    }
}
