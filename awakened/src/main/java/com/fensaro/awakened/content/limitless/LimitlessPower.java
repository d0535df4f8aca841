/*
 * Defines the limitless power: its five abilities, two passive toggles and the hooks it adds to
 * the power lifecycle. Every passive tick also runs Infinity through LimitlessInfinity.tick.
 * Clearing ability state releases caught shots, and logging out forgets all of the player's
 * Infinity state. The secondary key flips the SIX_EYES toggle, and damage judged a threat is
 * reported to the RCT ability.
 */
package com.fensaro.awakened.content.limitless;

import com.fensaro.awakened.content.AwakenedSounds;
import com.fensaro.awakened.content.limitless.blue.BlueAbility;
import com.fensaro.awakened.content.limitless.domain.InfiniteVoidAbility;
import com.fensaro.awakened.content.limitless.purple.PurpleAbility;
import com.fensaro.awakened.content.limitless.rct.RctAbility;
import com.fensaro.awakened.content.limitless.red.RedAbility;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.PassiveToggle;
import com.fensaro.awakened.core.power.PassiveToggleService;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The Limitless power: Blue, Red, Purple, reverse cursed technique and Infinite Void.
 */
public final class LimitlessPower extends Power {

    public static final String ID = "limitless";
    /** The Six Eyes blue. */
    public static final int THEME = 0xFF4FA4FF;

    /** Switch for Infinity. */
    public static final PassiveToggle INFINITY = new PassiveToggle(
            "limitless_infinity",
            "awakened.screen.setting_limitless_infinity",
            "awakened.screen.setting_limitless_infinity_desc",
            true);

    /** Switch for the Six Eyes, on by default. */
    public static final PassiveToggle SIX_EYES = new PassiveToggle(
            "limitless_six_eyes",
            "awakened.screen.setting_limitless_six_eyes",
            "awakened.screen.setting_limitless_six_eyes_desc",
            true);

    /**
     * Kept so onDamageTaken reports harm to the same RctAbility instance that is in the ability
     * list.
     */
    private final RctAbility rct;

    public LimitlessPower() {
        this(new BlueAbility(), new RctAbility());
    }

    /**
     * One BlueAbility instance is both listed itself and passed to RedAbility, so both work with
     * the same object.
     */
    private LimitlessPower(BlueAbility blue, RctAbility rct) {
        super(ID, List.of(blue, new RedAbility(blue), new PurpleAbility(), rct, new InfiniteVoidAbility()));
        this.rct = rct;
    }

    /**
     * Whether any ability other than {@code self} and Infinite Void is active for this player.
     */
    public static boolean castingOther(ServerPlayer player, Ability self) {
        // If the player's power id does not resolve to a Power, nothing counts as casting.
        if (!(PowerRegistry.get(PowerService.data(player).powerId()) instanceof Power power)) {
            return false;
        }
        for (Ability ability : power.abilities()) {
            // Infinite Void is always skipped, so it never counts as another ability being cast.
            if (ability == self || ability instanceof InfiniteVoidAbility) {
                continue;
            }
            if (ability.isActive(player)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int themeColor() {
        return THEME;
    }

    @Override
    public int signatureSlot() {
        return 0;
    }

    @Override
    public List<PassiveToggle> passiveToggles() {
        return List.of(INFINITY, SIX_EYES);
    }

    @Override
    public List<String> extraBalanceKeys() {
        return List.of(LimitlessInfinity.BALANCE_KEY);
    }

    @Override
    public boolean handlesSecondaryKey() {
        return true;
    }

    @Override
    public void onSecondaryKey(ServerPlayer player, boolean sneaking, boolean held) {
        // sneaking and held are ignored: every press flips SIX_EYES only, while INFINITY appears
        // here only as a wheel wedge.
        PassiveToggleService.toggle(player, SIX_EYES.key());
    }

    @Override
    public List<PassiveToggle.Wedge> secondaryKeyWheel() {
        return List.of(
                INFINITY.wedge(AwId.of("textures/gui/toggle/limitless_infinity.png")),
                SIX_EYES.wedge(AwId.of("textures/gui/toggle/limitless_six_eyes.png")));
    }

    @Override
    public void passiveTick(ServerPlayer player, PowerData data) {
        // The base passive tick runs before Infinity's tick on every call.
        super.passiveTick(player, data);
        LimitlessInfinity.tick(player);
    }

    @Override
    protected void onAbilityStateCleared(ServerPlayer player) {
        // Releases caught shots but keeps release memos and cue timing, unlike onLogout.
        LimitlessInfinity.releaseAll(player);
    }

    @Override
    public void onLogout(ServerPlayer player) {
        LimitlessInfinity.forget(player);
    }

    @Override
    public void onDamageTaken(ServerPlayer player, DamageSource source, float amount) {
        // Harm from a real threat is noted for RCT.
        if (amount > 0.0f && Foes.threat(source, player)) {
            rct.noteHarm(player, amount);
        }
    }

    @Override
    public boolean abilityLitOnClient(Player viewer, int slot) {
        // Only the Infinite Void slot can be lit, and only when its own client check agrees.
        return ability(slot) instanceof InfiniteVoidAbility && InfiniteVoidAbility.litOnClient(viewer);
    }

    @Override
    public void onAwaken(ServerPlayer player) {
        ServerLevel level = player.level();
        LivingEntity last = player.getLastHurtByMob();
        // The last attacker is used only within 16 blocks (256 is the squared distance); otherwise
        // the look direction is used. The result is then flattened, with +Z as the fallback.
        Vec3 toward = last != null && last.distanceToSqr(player) < 256.0
                ? last.position().subtract(player.position())
                : player.getLookAngle();
        Vec3 flat = new Vec3(toward.x, 0, toward.z);
        flat = flat.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : flat.normalize();

        // Shows a blow stopped on that side, then plays the awaken sound at the player.
        LimitlessInfinity.showSwingStopped(player, flat);
        Fx.sound(level, player.position(), AwakenedSounds.AWAKEN.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
    }
}
