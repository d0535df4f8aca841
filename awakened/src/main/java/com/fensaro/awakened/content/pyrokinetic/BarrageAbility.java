package com.fensaro.awakened.content.pyrokinetic;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.caster.PlayerCaster;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Barrage: a held, sustained volley of fire.
 *
 * <p>Opening the run pays a first share of stamina up front ({@link #charge});
 * after that the drain is billed per tick while the engine asks for it, and
 * the run ends on release, when the engine finishes, or when stamina runs low.
 */
public final class BarrageAbility extends Ability {

    private static final String ID = "barrage";
    /** Wind-up, volleys and close share one clip. */
    public static final String ANIMATION = "pyro_barrage";
    public static final int SHOT_INTERVAL = 6;

    private static final int UNLOCK = 7;
    /** Sync the HUD every this many ticks while billing. */
    private static final int SYNC_INTERVAL = 5;

    /**
     * An entry means the run is open; every tick, release and clear path checks it.
     */
    private final Map<UUID, BarrageEngine.Volley> volleys = activeState();
    /** Abilities that, while owning the body, block the barrage. */
    private final List<Ability> guards;

    public BarrageAbility(List<Ability> guards) {
        // Nothing is charged up front through the base cost; activate charges the opening share
        // itself.
        super(ID, 0F, UNLOCK);
        this.guards = guards;
    }

    /** Sustained, not upfront: the drain is billed per tick while it runs. The
     * label gives the held rate per second. */
    @Override public float staminaCost(ServerPlayer player) { return 0F; }

    /**
     * 0.6 stamina per tick at 20 ticks a second is 12 per second.
     */
    @Override public String costLabel() { return "12/s"; }

    /** A press-and-hold gesture; release ends the volleys. */
    @Override
    public String activationAnimation(ServerPlayer player) { return null; }

    @Override public boolean cancelsOnDimensionChange() { return true; }

    /** Damage per volley plus the burning ground's raw value. */
    @Override public AbilityScaling scalingInfo() {
        return AbilityScaling.of()
                .damage(3.0)
                .value("burning_ground", AbilityScaling.Unit.RAW, 2.0)
                .build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // A press while the barrage is already running is swallowed silently.
        if (volleys.containsKey(player.getUUID())) return failSilently(player);
        for (Ability guard : guards) if (guard.ownsBody(player))
            return fail(player, "awakened.fail.busy");
        PlayerCaster caster = PlayerCaster.of(player);
        // Checked before charging, so a refused cast costs no stamina.
        if (!BarrageEngine.hasRoom(caster))
            return fail(player, "awakened.pyrokinetic.barrage.no_room");
        // The first share is paid to open the run; the rest is billed per tick.
        if (!charge(player, 6.0F))
            return fail(player, "awakened.feedback.no_stamina");
        volleys.put(player.getUUID(), new BarrageEngine.Volley());
        PowerService.playAnimation(player, ANIMATION, true);
        BarrageEngine.open(caster);
        PowerService.sync(player);
        return true;
    }

    @Override
    public void onRelease(ServerPlayer player) { end(player); }

    @Override
    public void serverTick(ServerPlayer player) {
        BarrageEngine.Volley volley = volleys.get(player.getUUID());
        if (volley == null) return;
        PowerData data = PowerService.data(player);
        // End the run before a tick's bill could exceed the meter. Infinite
        // stamina is never billed.
        boolean billed = !data.infiniteStamina();
        // The threshold equals the per-tick bill, so a bill is only taken while at least one full
        // tick's worth remains.
        if (billed && data.stamina() < 0.6F) {
            PowerService.feedback(player, 0);
            end(player);
            return;
        }
        // Results other than END and BILL leave the run open without billing.
        switch (BarrageEngine.tick(PlayerCaster.of(player), volley)) {
            case END -> end(player);
            case BILL -> {
                if (billed) {
                    StaminaSystem.drainSustained(data, player.level().getGameTime(), 0.6F);
                    // Syncs every fifth tick to limit HUD traffic while draining.
                    if (player.tickCount % SYNC_INTERVAL == 0) PowerService.sync(player);
                }
            }
            default -> { }
        }
    }

    /** Ends the run: stops the clip, closes the engine and syncs. */
    private void end(ServerPlayer player) {
        // Returns early if the run was already removed, so a release after the run has ended does
        // nothing.
        if (volleys.remove(player.getUUID()) == null) return;
        PowerService.stopAnimation(player);
        BarrageEngine.close(PlayerCaster.of(player));
        PowerService.sync(player);
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // The burning ground is cleared whether or not a run is open.
        PyroBurningGround.clear(player);
        // Unlike end(), the engine is not closed and no sync is sent here.
        if (volleys.remove(player.getUUID()) != null) PowerService.stopAnimation(player);
        super.clearPlayer(player);
    }
}
