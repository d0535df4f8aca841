package com.fensaro.awakened.content.spider;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.net.SpiderForceStopPayload;
import com.fensaro.awakened.core.net.SpiderStatePayload;
import com.fensaro.awakened.core.net.SpiderSwingPayload;
import com.fensaro.awakened.core.net.SpiderTrickPayload;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The web swing. This is a <b>client-driven</b> power: the client runs the
 * swing physics and tells the server what it did; the server does not steer
 * the flight, it authorises a <em>pose</em>.
 *
 * <p>What stays server-side: the stamina spend and drain, the replication pose,
 * the fall-damage grace on release, and fall prevention while swinging.
 * Releasing a swing opens a <em>trick</em> window; landed tricks are cashed in
 * on the next anchor as a stamina refund and, for combos, mastery.
 */
public final class WebSwingAbility extends Ability {

    public static final String ID = "web_swing";

    // Balance: a lump sum to anchor, then a per-tick drain while the line holds.
    private static final float COST = 4.0F;
    /**
     * At 20 ticks a second a held line drains 6.0 stamina a second, and hanging drains 0.8.
     */
    private static final float SWING_DRAIN = 0.3F; // per tick while a web holds
    private static final float HANG_DRAIN = 0.04F; // per tick while hanging (slow bleed)
    /**
     * After releasing a swing, fall damage gets 240 ticks of grace (twelve
     * seconds), as long as the player stays airborne.
     */
    private static final int FALL_GRACE = 240;
    /** Stamina refunded per trick point, cashed in on the next anchor. */
    private static final float TRICK_REFUND = 1.0F;
    /** Mastery for chaining tricks off this swing, at most once a while. */
    private static final double TRICK_MASTERY = 0.4;
    /**
     * Counted in game ticks, so mastery from combos is granted at most once every ten seconds of
     * game time.
     */
    private static final long TRICK_MASTERY_COOLDOWN = 200L;

    /**
     * A player is anchored exactly while an entry exists in swings; the entry is created on anchor
     * and removed on release or on a server-side end.
     */
    private static final class SwingState {
        /** Which hand the web hangs from — drives which arm the pose lifts. */
        final boolean left;
        /** Hanging from the line instead of swinging: drains slower. */
        boolean hanging;

        SwingState(boolean left) {
            this.left = left;
        }
    }

    /**
     * Presence here gates the anchor cost: a second anchor packet while an entry exists is
     * ignored, so COST is charged once per line.
     */
    private final Map<UUID, SwingState> swings = activeState();
    /**
     * Remaining grace ticks per player; the entry is removed on landing or when the count reaches
     * zero.
     */
    private final Map<UUID, Integer> fallGrace = playerState();
    /** Per-player trick combo state. */
    private final SwingTricks tricks = new SwingTricks(playerState());
    /**
     * Game time of the last combo mastery grant, compared against TRICK_MASTERY_COOLDOWN.
     */
    private final Map<UUID, Long> trickMasteryAt = playerState();

    public WebSwingAbility() {
        super(ID, COST, 0);
    }

    @Override
    public boolean clientDriven() {
        return true;
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // A client-driven power fires from its packet, not from the trigger.
        return false;
    }

    // --- client intent ------------------------------------------------------

    /** Dispatch entry: one packet carrying every swing action the client can mean. */
    public static void handleClientSwing(ServerPlayer player, SpiderSwingPayload payload) {
        WebSwingAbility swing = SpiderClientFire.resolve(player, payload.slot(), WebSwingAbility.class);
        if (swing != null) {
            swing.handle(player, payload);
        }
    }

    /**
     * Dispatch entry for trick inputs. An unknown trick id or a slot that does
     * not resolve to this power is ignored.
     */
    public static void handleClientTrick(ServerPlayer player, SpiderTrickPayload payload) {
        WebSwingAbility swing = SpiderClientFire.resolve(player, payload.slot(), WebSwingAbility.class);
        SpiderTrick trick = SpiderTrick.byId(payload.trick());
        if (swing != null && trick != null) {
            swing.tricks.start(player, trick);
        }
    }

    private void handle(ServerPlayer player, SpiderSwingPayload payload) {
        UUID id = player.getUUID();
        // Action codes: 0 or 5 anchor, 1 hang, 2 back to swinging, 3 or 4 release, 8 or 9 dive
        // start and stop. Any other code, including the glide codes 6 and 7, lands in default and
        // is ignored here.
        switch (payload.action()) {
            case 0, 5 -> { // anchor; 5 anchors straight into a hang
                if (swings.containsKey(id)) {
                    return; // already swinging; the new line is ignored
                }
                // A held glide blocks a new swing.
                if (WebWingsAbility.isGliding(player)) {
                    return;
                }
                PowerData data = PowerService.data(player);
                if (!StaminaSystem.canAfford(data, COST)) {
                    // The client may already be swinging locally, so it must be told to stop, or
                    // it keeps a swing the server never recorded.
                    PacketDistributor.sendToPlayer(player, SpiderForceStopPayload.INSTANCE);
                    fail(player, "awakened.feedback.no_stamina");
                    return;
                }
                if (!data.infiniteStamina()) {
                    data.setStamina(data.stamina() - COST);
                }
                data.setLastSpendTime(player.level().getGameTime());
                // An anchor after a release cashes in the tricks landed since.
                payTrickCombo(player, data, tricks.cashIn(player));
                boolean startHung = payload.action() == 5;
                // Anchoring out of a dive plays the catch clip.
                boolean fromDive = SpiderVisualState.get(player).diving();
                SwingState state = new SwingState(payload.left());
                state.hanging = startHung;
                swings.put(id, state);
                MasterySystem.awardUse(player);
                PowerService.playAnimation(player, startHung ? "web_hang"
                        : gripClip(payload.left(), fromDive));
                // Confirm the anchored state to the client; observers get the
                // pose through SpiderVisualState.
                PacketDistributor.sendToPlayer(player, new SpiderStatePayload(true, startHung,
                        payload.ax(), payload.ay(), payload.az(), payload.left()));
                SpiderVisualState.setSwing(player, startHung, payload.left(),
                        new Vec3(payload.ax(), payload.ay(), payload.az()));
                PowerService.sync(player);
            }
            case 1 -> { // start hanging
                // Hang and unhang without an active anchor do nothing.
                SwingState state = swings.get(id);
                if (state != null) {
                    state.hanging = true;
                    SpiderVisualState.setHanging(player, true);
                    // Restart so the hang clip replaces the grip clip.
                    PowerService.stopAnimation(player);
                    PowerService.playAnimation(player, "web_hang");
                }
            }
            case 2 -> { // back from hanging to swinging
                SwingState state = swings.get(id);
                if (state != null) {
                    state.hanging = false;
                    SpiderVisualState.setHanging(player, false);
                    // Restart the grip clip over the hang clip.
                    PowerService.stopAnimation(player);
                    PowerService.playAnimation(player, gripClip(state.left, false));
                }
            }
            case 3, 4 -> { // release; 4 releases into a dive
                // Only a recorded swing is released, so a repeated release packet neither re-arms
                // the grace nor replays the clip.
                if (swings.remove(id) != null) {
                    fallGrace.put(id, FALL_GRACE);
                    if (payload.action() == 3) {
                        // Only a plain release opens a trick window.
                        tricks.begin(player);
                    }
                    PowerService.stopAnimation(player);
                    PowerService.playAnimation(player, payload.action() == 4
                            ? "web_dive" : "web_swing_release");
                    PacketDistributor.sendToPlayer(player, SpiderStatePayload.IDLE);
                    SpiderVisualState.clearTether(player);
                    PowerService.sync(player);
                }
            }
            case 8 -> { // dive start
                switch (SpiderFreefall.start(player)) {
                    // A dive that actually starts cancels the trick in progress.
                    case STARTED -> tricks.cancelCurrent(player);
                    case TOO_LOW -> fail(player, "awakened.spider.dive_too_low");
                    default -> { }
                }
            }
            case 9 -> SpiderFreefall.clear(player); // dive stop
            default -> { /* unknown action, ignored */ }
        }
    }

    @Override
    public void serverTick(ServerPlayer player) {
        // These run before the anchored check, so grace and trick windows keep ticking after
        // release.
        tickFallGrace(player);
        tricks.tick(player);
        SwingState state = swings.get(player.getUUID());
        if (state == null) {
            return;
        }
        // The swing arrests the fall.
        player.resetFallDistance();
        PowerData data = PowerService.data(player);
        long gameTime = player.level().getGameTime();
        // Hanging still spends, just more cheaply.
        float drain = state.hanging ? HANG_DRAIN : SWING_DRAIN;
        if (!data.infiniteStamina()) {
            // The swing ends once stamina falls below one tick's drain. For example, 0.2 left
            // while swinging (0.3) ends it, while the same 0.2 still pays a hang tick (0.04).
            if (data.stamina() < drain) {
                // Stamina ran dry while the client thought it was anchored.
                endServerSide(player);
                return;
            }
            StaminaSystem.drainSustained(data, gameTime, drain);
        }
        // A sync every third tick comes to about seven a second.
        if (player.tickCount % 3 == 0) {
            PowerService.sync(player);
        }
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // Stop packets go out only to an anchored player; the visual state below is cleared in
        // every case.
        if (swings.containsKey(player.getUUID())) {
            PowerService.stopAnimation(player);
            PacketDistributor.sendToPlayer(player, SpiderForceStopPayload.INSTANCE);
            PacketDistributor.sendToPlayer(player, SpiderStatePayload.IDLE);
        }
        // Dropping the ability state must also clear what observers see.
        SpiderVisualState.clearTether(player);
        SpiderVisualState.setGliding(player, false);
        SpiderFreefall.clear(player);
        // Re-sync the gauntlet render flag.
        SpiderVisualState.setGauntlets(player, SpiderTypeSync.hasGauntlets(player));
        super.clearPlayer(player);
    }

    /** Server-initiated end (stamina gone): force the client to match. */
    private void endServerSide(ServerPlayer player) {
        // Returns early when not anchored, so a second call neither re-grants grace nor replays
        // the twang.
        if (swings.remove(player.getUUID()) == null) {
            return;
        }
        fallGrace.put(player.getUUID(), FALL_GRACE);
        SpiderFx.twang(player.level(), player.getEyePosition());
        PowerService.stopAnimation(player);
        PacketDistributor.sendToPlayer(player, SpiderForceStopPayload.INSTANCE);
        PacketDistributor.sendToPlayer(player, SpiderStatePayload.IDLE);
        SpiderVisualState.clearTether(player);
        PowerService.sync(player);
    }

    private void tickFallGrace(ServerPlayer player) {
        Integer left = fallGrace.get(player.getUUID());
        if (left == null) {
            return;
        }
        // Keep the fall meter at zero while airborne and the grace lasts; ends
        // on landing or when it runs out.
        if (!player.onGround() && left > 0) {
            player.resetFallDistance();
            fallGrace.put(player.getUUID(), left - 1);
        } else {
            fallGrace.remove(player.getUUID());
        }
    }

    /**
     * Pay out the tricks landed since the last release: a stamina refund per
     * point, plus mastery for a combo of two or more, at most once per cooldown.
     */
    private void payTrickCombo(ServerPlayer player, PowerData data, int points) {
        // Zero or negative points pay nothing and do not touch the cooldown.
        if (points <= 0) {
            return;
        }
        if (!data.infiniteStamina()) {
            // The refund is capped at the player's maximum. For example, 18 of 20 plus a
            // three-point refund gives 20, not 21.
            data.setStamina(Math.min(StaminaSystem.max(player), data.stamina() + TRICK_REFUND * points));
        }
        long now = player.level().getGameTime();
        Long last = trickMasteryAt.get(player.getUUID());
        // A single point refunds stamina but grants no mastery. Mastery is 0.4 × (points − 1), so
        // 2 points give 0.4 and 4 points give 1.2.
        if (points >= 2 && (last == null || now - last >= TRICK_MASTERY_COOLDOWN)) {
            trickMasteryAt.put(player.getUUID(), now);
            MasterySystem.grant(player, TRICK_MASTERY * (points - 1));
        }
    }

    /** The clip for anchoring a swing out of a dive. */
    public static String catchClip(boolean left) {
        return left ? "web_swing_catch_left" : "web_swing_catch_right";
    }

    /** Catch clip out of a dive, grip clip otherwise. */
    private static String gripClip(boolean left, boolean fromDive) {
        // The two-argument private overload picks the catch clip. The one-argument public overload
        // returns the plain grip clip.
        return fromDive ? catchClip(left) : gripClip(left);
    }

    public static String gripClip(boolean left) {
        return left ? "web_swing_left" : "web_swing_right";
    }
}
