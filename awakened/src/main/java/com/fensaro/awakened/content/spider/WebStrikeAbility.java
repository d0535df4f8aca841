package com.fensaro.awakened.content.spider;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.net.ForcedCameraPayload;
import com.fensaro.awakened.core.net.SpiderForceStopPayload;
import com.fensaro.awakened.core.net.SpiderStrikePayload;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Web Strike — a client-driven lunge. The client reports the start and the hit; the server
 * charges stamina on start, opens a landing window with a damage guard and fall grace, and on a
 * validated hit deals damage and knockback that scale with the reported launch speed.
 *
 * <p>{@link MasteryReason#HIT} is awarded per confirmed landing, gated by {@link #armed}.
 */
public final class WebStrikeAbility extends Ability {

    public static final String ID = "web_strike";
    /** Per-fire stamina. */
    private static final float COST = 35f;
    /** Unlock level. */
    private static final int UNLOCK = 7;
    /** Pre-impact fall-distance grace (ticks). */
    private static final int FALL_GRACE = 40;
    /** Maximum distance to the target accepted for a HIT. */
    private static final double HIT_RANGE = 5.5;
    /** Launch speed at which damage and knockback peak. */
    private static final double MAX_SPEED = 2.2;
    /** Launch speed at which damage and knockback are at their minimum: the scaling runs between
     *  {@link #MIN_KB}..{@link #MAX_KB} across the window, so a soft swing nudges and a fast one hurls. */
    private static final double MIN_SPEED = 0.25;
    private static final float MIN_DAMAGE = 5.0F, MAX_DAMAGE = 20.0F;
    /** Launch shove magnitude — a push away from you even at minimum power, hard at full speed. */
    private static final double MIN_KB = 0.6, MAX_KB = 2.4, KB_LIFT = 0.42;
    /** Speed past which a landing also feeds extra mastery + the feat. */
    private static final double MOMENTUM_SPEED = 1.1;
    /** Ticks after the start during which a landing is accepted. */
    private static final int ARM_WINDOW = 30;
    /** How long the forced strike camera holds. */
    private static final int STRIKE_CAM_TICKS = 30;
    /** Same window as the arm — the strike grants at most this many ticks of damage immunity. */
    private static final int GUARD_WINDOW = ARM_WINDOW;

    private final Map<UUID, Integer> fallGrace = playerState();
    /** Game-time the live strike's landing window expires. A second start within the window
     *  refreshes it rather than stacking. */
    private final Map<UUID, Long> armed = playerState();
    /** Game-time the strike's damage guard runs to — while live, incoming damage is zeroed
     *  regardless of whether the landing ever connects. */
    private final Map<UUID, Long> guardUntil = playerState();

    public WebStrikeAbility() {
        super(ID, COST, UNLOCK);
    }

    /** The strike's stamina cost. */
    public static float cost() {
        return COST;
    }

    @Override
    public boolean clientDriven() {
        return true;
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsDamage().build();
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    /** Client-fired — the strike arrives through {@code SpiderStrikePayload} instead. */
    @Override
    public boolean activate(ServerPlayer player) {
        return false;
    }

    /** Payload router — see {@link SpiderClientFire}. */
    public static void handleClientStrike(ServerPlayer player,
                                          SpiderStrikePayload payload) {
        WebStrikeAbility strike = SpiderClientFire.resolve(player, payload.slot(),
                WebStrikeAbility.class);
        if (strike != null) {
            strike.handle(player, payload);
        }
    }

    private void handle(ServerPlayer player, SpiderStrikePayload payload) {
        switch (payload.action()) {
            case 0 -> onStart(player);
            case 1 -> onHit(player, payload);
            default -> {
                // other actions need no server handling
            }
        }
    }

    /** The strike started: drain stamina, stamp the spend time, award use mastery, hold the
     *  camera, open the landing window and guard, and enable the pre-impact fall grace. */
    private void onStart(ServerPlayer player) {
        PowerData data = PowerService.data(player);
        // A start while the window is still open only refreshes the landing window, without paying
        // again; the guard keeps its paid end.
        Long live = armed.get(player.getUUID());
        if (live != null && player.level().getGameTime() <= live) {
            long now = player.level().getGameTime();
            armed.put(player.getUUID(), now + ARM_WINDOW);
            return;
        }
        // The client checked already, but the spend is validated here.
        if (!StaminaSystem.canAfford(data, COST)) {
            PacketDistributor.sendToPlayer(player, SpiderForceStopPayload.INSTANCE);
            fail(player, "awakened.feedback.no_stamina");
            return;
        }
        if (!data.infiniteStamina()) {
            data.setStamina(data.stamina() - COST);
        }
        long gameTime = player.level().getGameTime();
        data.setLastSpendTime(gameTime);
        MasterySystem.awardUse(player);
        PowerService.playAnimation(player, ID);
        PacketDistributor.sendToPlayer(player, new ForcedCameraPayload(STRIKE_CAM_TICKS));
        fallGrace.put(player.getUUID(), FALL_GRACE);
        armed.put(player.getUUID(), gameTime + ARM_WINDOW);
        guardUntil.put(player.getUUID(), gameTime + GUARD_WINDOW);
        PowerService.sync(player);
    }

    /** A connected strike on the entity the client reported, validated here. */
    private void onHit(ServerPlayer player, SpiderStrikePayload payload) {
        ServerLevel level = player.level();
        Long expiry = armed.remove(player.getUUID());
        if (expiry == null || level.getGameTime() > expiry) {
            return; // no live strike
        }
        Entity entity = level.getEntity(payload.targetId());
        if (!(entity instanceof LivingEntity target) || !target.isAlive() || target == player) {
            return; // missing or dead target — the strike whiffs
        }
        if (target.distanceToSqr(player) > HIT_RANGE * HIT_RANGE) {
            return; // out of reach
        }

        double speed = Math.max(0, Math.min(payload.speed(), MAX_SPEED));

        // Normalised launch speed scales damage linearly between the minimum and maximum.
        double t = Math.max(0, Math.min(1, (speed - MIN_SPEED) / (MAX_SPEED - MIN_SPEED)));
        float baseDamage = (float) (MIN_DAMAGE + (MAX_DAMAGE - MIN_DAMAGE) * t);
        float damage = MasteryScaling.scaledDamage(baseDamage, player, balanceKey());
        Dmg.hurt(target, level, Dmg.by(player, DamageTypes.PLAYER_ATTACK), damage);
        // Shove the target straight away from the player, scaled like the damage, with a small lift.
        Vec3 away = new Vec3(target.getX() - player.getX(), 0, target.getZ() - player.getZ());
        away = away.lengthSqr() < 1.0e-4 ? player.getLookAngle() : away.normalize(); // dead-on → look dir
        double kb = MIN_KB + (MAX_KB - MIN_KB) * t;
        Harm.setMotion(player, target, away.x * kb, KB_LIFT, away.z * kb);
        SpiderFx.strikeImpact(level, target.position().add(0, target.getBbHeight() * 0.5, 0), (float) t);
        MasterySystem.award(player, MasteryReason.HIT, target);
        // Momentum tier: a fast launch awards an extra hit and, mid-air against a foe, the feat.
        if (speed >= MOMENTUM_SPEED) {
            MasterySystem.award(player, MasteryReason.HIT, target);
            if (!player.onGround() && Foes.counts(player, target)) {
                QuestSystem.feat(player, "web_momentum_strike");
            }
        }
        PowerService.sync(player);
    }

    /** While a strike's guard is live, incoming damage is zeroed. */
    @Override
    public float onIncomingDamage(ServerPlayer player, DamageSource source, float amount) {
        Long until = guardUntil.get(player.getUUID());
        return until != null && player.level().getGameTime() <= until ? 0f : amount;
    }

    /** Pre-impact fall-distance grace — resets fall distance while airborne until it runs out
     *  or the player lands. */
    @Override
    public void serverTick(ServerPlayer player) {
        Integer left = fallGrace.get(player.getUUID());
        if (left == null) {
            return;
        }
        if (!player.onGround() && left > 0) {
            player.resetFallDistance();
            fallGrace.put(player.getUUID(), left - 1);
        } else {
            fallGrace.remove(player.getUUID());
        }
    }
}
