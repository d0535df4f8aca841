package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.PassiveToggle;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerResource;

import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

/**
 * Kinetic Charger: five kinetic abilities fed by the kinetic bank, with its meter shown on the
 * resource bar.
 */
public final class KineticChargerPower extends Power {

    public static final String ID = "kinetic_charger";
    /**
     * The same RGB as KineticTone.THEME and KineticTone.MID, with a full 0xFF alpha added for the
     * bar.
     */
    private static final int THEME_ARGB = 0xFFC77CFF;
    /** Theme-colored dust for the charger's rings, bursts and trails. */
    public static final DustParticleOptions KINETIC_DUST = Fx.dust(KineticTone.THEME, 1.0F);

    public KineticChargerPower() {
        // Order matters: liveSpend walks this list and uses the first hold with a running spend.
        super(ID, List.of(
                new KineticThrowAbility(),
                new RecoilShotAbility(),
                new ImpactStrikeAbility(),
                new RuptureKickAbility(),
                new FullReleaseAbility()
        ));
    }

    @Override
    public java.util.List<com.fensaro.awakened.core.power.PassiveToggle> passiveToggles() {
        // Both toggles are owned by this power. MAIN_HAND_ONLY also decides which no-ammo message
        // Kinetic Throw shows.
        return java.util.List.of(MagnetPull.TOGGLE, KineticAmmo.MAIN_HAND_ONLY);
    }

    @Override public int themeColor() { return THEME_ARGB; }
    @Override public int signatureSlot() { return 0; }

    @Override
    public void passiveTick(ServerPlayer player, PowerData data) {
        // The base tick runs first. The bank ticks last, after Full Release, the stockpile and the
        // magnet have run this tick.
        super.passiveTick(player, data);
        FullReleaseState.tick(player, data);
        Stockpile.tick(player, hasActiveAbility(player));
        MagnetPull.tick(player, data);
        // This runs every tick with the current mastery, so fall immunity follows the mastery
        // level as it changes.
        KineticAttrs.passiveFallImmunity(player, data.masteryLevel()); // mastery-unlocked fall immunity
        KineticBank.tick(player, data);
    }

    /** Suppressed: drop the fall immunity. */
    @Override
    public void onSuppressed(ServerPlayer player, PowerData data) {
        // Passing mastery 0 here undoes what passiveTick grants.
        KineticAttrs.passiveFallImmunity(player, 0);
    }

    /**
     * Incoming damage first passes the base power, then Full Release's resistance; the amount left
     * is reported to the bank.
     */
    @Override
    public float onIncomingDamage(ServerPlayer player, DamageSource source, float amount) {
        // The base power reduces the damage first, then Full Release's resistance. The bank only
        // sees the final amount, so damage that was resisted never reaches it.
        float after = FullReleaseState.resisted(PowerService.data(player), source,
                super.onIncomingDamage(player, source, amount));
        KineticBank.hitTaken(player, source, after);
        return after;
    }

    /** Ability state cleared: forget the bank, the stockpile and the effects for this player. */
    @Override protected void onAbilityStateCleared(ServerPlayer player) {
        KineticBank.forget(player);
        Stockpile.forget(player);
        KineticFx.forget(player);
    }

    // ── Resource bar: the kinetic bank meter, its spend mark and release tier. ───────

    @Override public PowerResource resource() { return KineticChargeResource.INSTANCE; }
    @Override public boolean hasResourceBar() { return true; }

    @Override public int resourceBarColor() { return THEME_ARGB; }

    @Override public Component resourceBarLabel() { return Component.translatable("awakened.kinetic_charger.bank"); }

    /** Fill = the bank's current fraction. */
    @Override public float resourceBarFraction(ServerPlayer player, PowerData data) {
        return KineticBank.fraction(player, data);
    }

    /** The mark shows the bank after the live spend of any running hold. */
    @Override public float resourceBarMark(ServerPlayer player, PowerData data) {
        // While a hold is running, the mark sits at the bank level left after its cost and pour.
        return KineticBank.markOf(player, liveSpend(player));
    }

    @Override public boolean resourceBarMarkTrails() { return true; }

    /** Spend of the first hold ability with a running hold, or 0. */
    private float liveSpend(ServerPlayer player) {
        // At most one hold counts. If several were running, only the first in the constructor's
        // order would show.
        for (Ability ability : abilities()) {
            if (ability instanceof KineticHoldAbility hold) {
                float spend = hold.liveSpend(player);
                if (spend > 0f) return spend;
            }
        }
        return 0f;
    }

    @Override public int resourceBarTier(ServerPlayer player, PowerData data) { return KineticBank.releaseLevel(data); }

    /**
     * Tier 3 gives "30%". A tier of 0 or below gives null, so no tier label is shown.
     */
    @Override public String resourceBarTierLabel(int tier) { return tier <= 0 ? null : tier * 10 + "%"; }

    @Override public String resourceBarTierRoom() { return "100%"; }

    @Override public void onAwaken(ServerPlayer player) { KineticFx.awaken(player); }
}
