/*
 * Implements the domain as a toggle. When no domain is up, activate opens one through VoidControl;
 * when one is up, the press closes it, except during the intro, when the press is ignored. After
 * the intro, serverTick charges a stamina drain that grows each tick and ends the domain once the
 * caster's resource cannot pay. The client-facing cost methods read the viewer's synced VoidBody,
 * so the caster inside their own void sees a cost of zero. The constructor registers two
 * predicates: an AbilityGate for held bodies that are not the caster, and a press-lock for every
 * held body.
 */
package com.fensaro.awakened.content.limitless.domain;

import com.fensaro.awakened.content.limitless.LimitlessPower;
import com.fensaro.awakened.core.AbilityGate;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.PowerResource;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Unlimited Void, the domain expansion.
 *
 * <p>Opening costs 50 stamina (nothing while the domain is already up). Once the intro is over the
 * domain drains {@code 30 + 10 x seconds since the intro} stamina per second, and closes when the
 * caster can no longer pay.
 */
public final class InfiniteVoidAbility extends Ability {
    public static final String ID = "limitless_void";

    private static final String HAND_SIGN = "limitless_hand_sign";

    /** Scales with mastery and with Ability Power. */
    private static final AbilityScaling.Entry RADIUS = new AbilityScaling.Entry("radius",
            AbilityScaling.Unit.BLOCKS, AbilityScaling.Kind.MULTIPLIER,
            12.0, 16, 0.0);

    public InfiniteVoidAbility() {
        super(ID, 50.0F, 10);
        // Bodies held in a void they did not cast are gated.
        AbilityGate.register(player -> VoidControl.isHeld(player) && !VoidBody.of(player).caster());
        // Held bodies are also press-locked.
        AbilityGate.registerPressLock(VoidControl::isHeld);
    }

    /** Free while the domain is up, since the press then closes it. */
    @Override
    public float staminaCost(ServerPlayer player) {
        return VoidControl.isUp(player) ? 0.0F : 50.0F;
    }

    /** Opening cost plus the base drain per second. */
    @Override
    public String costLabel() {
        // Both figures go through billed, so the label shows adjusted costs. If billed returned
        // its input unchanged, the label would read "50 + 30/s".
        return "" + Math.round(billed(50.0F)) + " + "
                + Math.round(billed(30.0F)) + "/s";
    }

    /**
     * What the client shows: zero while the viewer is the caster inside their own domain, the
     * opening cost otherwise.
     */
    @Override
    public float staminaCost(Player viewer) {
        // This decides from the synced VoidBody attachment rather than from VoidControl, so it
        // needs only data the attachment carries to the viewer.
        return litOnClient(viewer) ? 0.0F : 50.0F;
    }

    /** Free things display as free. */
    @Override
    public String costLabel(Player viewer) {
        return litOnClient(viewer) ? "0" : costLabel();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // The up check comes first, so closing a domain never runs into the busy or overlap checks
        // below.
        if (VoidControl.isUp(player)) {
            if (VoidControl.inIntro(player)) {
                // The domain cannot be closed during its intro; the press is swallowed.
                return failSilently(player);
            }
            VoidControl.endEarly(player.getUUID());
            return true;
        }
        if (LimitlessPower.castingOther(player, this)) {
            return fail(player, "awakened.fail.busy");
        }
        // The radius is computed once here and passed to both the overlap check and open, so both
        // use the same value.
        double radius = RADIUS.after(PowerService.data(player).masteryLevel(),
                MasteryScaling.abilityPower(player));
        // Two domains do not occupy the same space.
        if (VoidControl.wouldOverlap(player, radius)) {
            return fail(player, "awakened.limitless.void_overlap");
        }
        VoidControl.open(player, radius);
        // The domain plays its own hand sign instead of an activation animation.
        PowerService.playAnimation(player, HAND_SIGN);
        return true;
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        // Returning null suppresses the generic activation animation, because activate plays
        // HAND_SIGN itself.
        return null;
    }

    /** Even a sealed caster can end their own domain. */
    @Override
    public boolean ignoresSealWhileActive() {
        return true;
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().add(RADIUS).build();
    }

    @Override
    public void serverTick(ServerPlayer player) {
        // No stamina is charged while the domain is down or still in its intro.
        if (!VoidControl.isUp(player) || VoidControl.inIntro(player)) return;
        PowerResource resource = resource(player);
        // The per-second drain rises the longer the domain has been up after its intro.
        float perSecond = 30.0F
                + 10.0F * VoidControl.sinceIntro(player) / 20.0F;
        // sinceIntro is divided by 20, so it is counted in ticks. For example, 100 ticks after the
        // intro gives perSecond = 30 + 10 × 100 / 20 = 80. That is 4 per tick before effectiveCost
        // adjusts it by balanceKey.
        float drain = StaminaSystem.effectiveCost(perSecond / 20.0F, balanceKey());
        // Affordability is checked before sustain, so a tick is either paid in full or ends the
        // domain; it is never partly paid.
        if (!resource.canAfford(player, drain)) {
            // Out of stamina: give feedback and close the domain.
            PowerService.feedback(player, 0);
            VoidControl.endEarly(player.getUUID());
            return;
        }
        resource.sustain(player, drain);
        // Sync the resource to the client every five ticks.
        if (player.tickCount % 5 == 0) PowerService.sync(player);
    }

    @Override
    public boolean isActive(ServerPlayer player) {
        return VoidControl.isUp(player);
    }

    @Override
    public boolean occupiesHands(ServerPlayer player) {
        return false;
    }

    @Override
    public boolean ownsBody(ServerPlayer player) {
        return false;
    }

    /** Whether the viewer is the caster and currently inside their void. */
    public static boolean litOnClient(Player viewer) {
        // VoidBody.of returns NONE when the attachment is missing, so a viewer without data is
        // never treated as lit.
        var body = VoidBody.of(viewer);
        return body.caster() && body.inVoid();
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // The domain is closed by UUID before the base class clears the rest of the player's
        // state.
        VoidControl.endEarly(player.getUUID());
        super.clearPlayer(player);
    }
}
