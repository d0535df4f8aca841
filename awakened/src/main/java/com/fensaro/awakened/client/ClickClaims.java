package com.fensaro.awakened.client;

import com.fensaro.awakened.core.compat.BetterCombatCompat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.InputEvent;

/**
 * Lets powers claim the attack click. Handles both the vanilla attack input
 * event and the Better Combat path, where Better Combat owns the swing.
 */
public final class ClickClaims {

    /** wants: does this power want the click now. take: fire the power's action. */
    private record Claim(java.util.function.BooleanSupplier wants, Runnable take) {
    }

    /**
     * Copy-on-write lets add() run while a click is iterating claims; the loop sees a snapshot.
     */
    private static final List<Claim> CLAIMS = new CopyOnWriteArrayList<>();

    private ClickClaims() {
    }

    public static void register(IEventBus gameBus) {
        // HIGH priority so the cancel happens before normal-priority listeners see the attack.
        gameBus.addListener(EventPriority.HIGH, ClickClaims::onInteract);
    }

    public static void add(java.util.function.BooleanSupplier wants, Runnable take) {
        CLAIMS.add(new Claim(wants, take));
    }

    /** The first claim, in registration order, that wants the click, or null. */
    private static Claim wanting() {
        for (Claim claim : CLAIMS) {
            // wants() is asked in order on every click. The first true wins and later claims are
            // not asked.
            if (claim.wants().getAsBoolean()) return claim;
        }
        return null;
    }

    private static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) return;
        Claim claim = wanting();
        if (claim == null) return;
        // A claimed click replaces the vanilla attack and its swing.
        event.setCanceled(true);
        event.setSwingHand(false);
        claim.take().run();
    }

    /** Better Combat path: fires the first wanting claim, if Better Combat owns the swing. */
    public static boolean takeFirst() {
        // Without Better Combat owning the swing, claims go through onInteract instead and this
        // reports false.
        if (!BetterCombatCompat.ownsSwing()) return false;
        Claim claim = wanting();
        if (claim == null) return false;
        claim.take().run();
        return true;
    }

    /** Whether Better Combat owns the swing and some claim wants the click. */
    public static boolean holdClaimed() {
        // Asks the wants suppliers but never runs a take action.
        return BetterCombatCompat.ownsSwing() && wanting() != null;
    }
}
