package com.fensaro.awakened.content.brawler;

import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.MeleeProfile;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerMelee;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The brawler: the rising hook, the sledge drop, the shoulder barge, the reel-in, and the full counter.
 */
public final class BrawlerPower extends Power {

    public static final String ID = "brawler";

    public BrawlerPower() {
        // List order sets the slot index, so slot 0 is Rising Hook.
        super(ID, List.of(
                new RisingHookAbility(),
                new SledgeDropAbility(),
                new ShoulderBargeAbility(),
                new ReelInAbility(),
                new FullCounterAbility()));
    }

    @Override
    public boolean usesRadialActivate() {
        return true;
    }

    @Override
    public MeleeProfile meleeProfile(Player player) {
        return BrawlerMelee.INSTANCE;
    }

    @Override
    public int themeColor() {
        // ARGB with full alpha.
        return 0xFFFF9A2E;
    }

    /** Rising Hook is the signature ability. */
    @Override
    public int signatureSlot() {
        return 0;
    }

    /** Passive: tick the combo state and record the player's footing for the lift. */
    @Override
    public void passiveTick(ServerPlayer player, PowerData data) {
        super.passiveTick(player, data);
        BrawlerCombo.tick(player);
        // Footing is sampled from the passive tick, so the lift's air grace is counted in passive
        // ticks, not server ticks.
        BrawlerLift.noteFooting(player);
    }

    @Override
    public void onKill(ServerPlayer killer, LivingEntity victim) {
        BrawlerCombo.onKill(killer, victim);
    }

    /** Incoming damage passes through the base handling, then through {@link BrawlerFlow}. */
    @Override
    public float onIncomingDamage(ServerPlayer player, DamageSource source, float amount) {
        // The base handling runs first, so BrawlerFlow sees the already adjusted amount.
        return BrawlerFlow.onIncomingDamage(player, source, super.onIncomingDamage(player, source, amount));
    }

    @Override
    public void onDeath(ServerPlayer victim, DamageSource source) {
        // Only death and replacement clear marks; suppression leaves them in place.
        Marks.clearPlayer(victim);
        dropFightState(victim);
    }

    @Override
    public void onSuppressed(ServerPlayer player, PowerData data) {
        dropFightState(player);
    }

    /** Clears the per-player fight state shared by the death and suppression paths. */
    private static void dropFightState(ServerPlayer player) {
        // Unlike onReplaced, this calls neither BrawlerCombo.clearPlayer nor
        // PowerMelee.clearPlayer, so whatever they hold outlives death and suppression.
        BrawlerFollowUp.clearPlayer(player);
        BrawlerLift.clearPlayer(player);
        BrawlerCombo.reset(player);
        BrawlerMelee.clearPlayer(player);
        BrawlerFlow.clearPlayer(player);
        BrawlerIframes.clearPlayer(player);
        BrawlerGuard.clearPlayer(player);
    }

    @Override
    public void onLogin(ServerPlayer player, PowerData data) {
        BrawlerCombo.resync(player);
    }

    @Override
    public void onReplaced(ServerPlayer player) {
        // Replacing the power ends all state owned by it.
        Marks.clearPlayer(player);
        BrawlerFollowUp.clearPlayer(player);
        BrawlerLift.clearPlayer(player);
        BrawlerCombo.reset(player);
        BrawlerCombo.clearPlayer(player);
        BrawlerMelee.clearPlayer(player);
        BrawlerFlow.clearPlayer(player);
        BrawlerIframes.clearPlayer(player);
        BrawlerGuard.clearPlayer(player);
        PowerMelee.clearPlayer(player);
    }
}
