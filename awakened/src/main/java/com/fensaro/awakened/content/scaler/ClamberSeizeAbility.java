package com.fensaro.awakened.content.scaler;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.net.AbilityActionPayload;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * The Scaler's signature power — one ability, three stages:
 * - Small  → CLAMBER: climb a much taller entity.
 * - Mid    → nothing to do; the key reports why.
 * - Brute  → SEIZE: clamp a much smaller entity and carry it; the secondary action throws it.
 *
 * The clamber/seize mechanics live in {@link SeizeControl}; this class only gates activation.
 */
public final class ClamberSeizeAbility extends Ability {
    public static final String ID = "clamber_seize";

    private static final int UNLOCK = 13;
    private static final float CLAMBER_COST = 8.0F;
    private static final float SEIZE_COST = 5.0F;
    private static final float THROW_COST = 7.5F;
    private static final double CLAMBER_RANGE = 10.0;
    private static final double SEIZE_RANGE = 9.0;
    private static final double AIM_CONE_DEG = 12.0;
    /**
     * For a 1.8-tall player, a clamber target must be over 2.7 tall and a seize target under 1.08.
     * Entities between the two ratios match neither.
     */
    private static final double CLAMBER_MIN_HEIGHT_RATIO = 1.5;
    private static final double SEIZE_MAX_HEIGHT_RATIO = 0.6;

    public ClamberSeizeAbility() {
        super(ID, 8.0F, UNLOCK);
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true; // a climb/seize must not survive a dimension change
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsDamage().build();
    }

    @Override
    public float staminaCost(ServerPlayer player) {
        // The seizing check comes first, so the dropping tap is free at any stage.
        if (SeizeControl.isSeizing(player)) {
            return 0.0F; // second tap just drops it, free
        }
        // These branches must match the order in activate. A Mid stage costs nothing because
        // activate only reports why it fails.
        float stage = Scaling.stage(PowerService.data(player)).scale();
        if (stage <= SizeStage.SMALL.scale()) return CLAMBER_COST;
        if (stage >= SizeStage.BRUTE.scale()) return SEIZE_COST;
        return 0.0F; // Mid: nothing to do
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // Dropping is checked before the clamber-busy test, so a carried victim can always be let
        // go.
        if (SeizeControl.isSeizing(player)) {
            SeizeControl.drop(player);
            return true; // a second tap drops it, paying nothing
        }
        // No new clamber while one is still in progress.
        if (SeizeControl.isClambering(player)) {
            return fail(player, "awakened.scaler.clamber_busy");
        }
        float stage = Scaling.stage(PowerService.data(player)).scale();
        if (stage <= SizeStage.SMALL.scale()) {
            return tryClamber(player);
        }
        if (stage >= SizeStage.BRUTE.scale()) {
            return trySeize(player);
        }
        // Mid: neither clamber nor seize is available.
        return fail(player, "awakened.scaler.commit_violent");
    }

    private boolean tryClamber(ServerPlayer player) {
        var pick = AimUtil.aimedLivingSoftPick(player, CLAMBER_RANGE, AIM_CONE_DEG,
                e -> e.getBbHeight() > player.getBbHeight() * CLAMBER_MIN_HEIGHT_RATIO
                        && Harm.allowed(player, e));
        if (!pick.found()) {
            // rejected means an entity was aimed at but failed the filter, as opposed to nothing
            // being aimed at.
            return fail(player, pick.rejected() ? "awakened.scaler.clamber_too_small"
                    : "awakened.scaler.clamber_no_target");
        }
        SeizeControl.beginClamber(player, pick.target());
        return true;
    }

    private boolean trySeize(ServerPlayer player) {
        var pick = AimUtil.aimedLivingSoftPick(player, SEIZE_RANGE, AIM_CONE_DEG,
                e -> e.getBbHeight() < player.getBbHeight() * SEIZE_MAX_HEIGHT_RATIO
                        && Harm.allowed(player, e));
        if (!pick.found()) {
            return fail(player, pick.rejected() ? "awakened.scaler.seize_too_big"
                    : "awakened.scaler.seize_no_target");
        }
        LivingEntity victim = pick.target();
        // These checks run after the pick, so bosses and victims that are already seized give
        // their own messages.
        if (RayEffects.isBoss(victim)) {
            return fail(player, "awakened.scaler.boss_immune");
        }
        if (SeizeControl.isSeizedVictim(victim)) {
            return fail(player, "awakened.scaler.seize_taken");
        }
        SeizeControl.beginSeize(player, victim);
        return true;
    }

    @Override
    public void onSecondaryAction(ServerPlayer player, int action) {
        if (action != AbilityActionPayload.THROW || !SeizeControl.isSeizing(player)) {
            return; // only the throw action while carrying does anything
        }
        PowerData data = PowerService.data(player);
        // Affordability is checked before the throw, but stamina is only charged when the throw
        // succeeds.
        if (!StaminaSystem.canAfford(data, THROW_COST)) {
            // The throw costs stamina; say so instead of failing silently
            fail(player, "awakened.scaler.tired");
            return;
        }
        if (SeizeControl.throwVictim(player) && !data.infiniteStamina()) {
            data.setStamina(data.stamina() - THROW_COST);
            // The spend time is updated together with the deduction and is skipped for infinite
            // stamina.
            data.setLastSpendTime(player.level().getGameTime());
        }
    }

    @Override
    public void onRelease(ServerPlayer player) {
        // Releasing the key ends a clamber hold (a seize drops on tap, not release)
        SeizeControl.releaseClamberKey(player);
    }

    @Override
    public void serverTick(ServerPlayer player) {
        SeizeControl.tick(player);
    }

    @Override
    public boolean isActive(ServerPlayer player) {
        // Stays active for the whole clamber or seize, not only during the base ability's own
        // window.
        return SeizeControl.isSeizing(player) || SeizeControl.isClambering(player)
                || super.isActive(player);
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        return null;
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // Seize state is cleared before the base ability's state.
        SeizeControl.clearPlayer(player);
        super.clearPlayer(player);
    }

}
