/*
 * Connects each server-to-client packet type of the mod to the client-side holder, effect or
 * screen that reacts to it. The single static register method takes a NeoForge PayloadRegistrar
 * and, for every payload class, pairs its TYPE and STREAM_CODEC with a handler lambda. NeoForge
 * decodes the bytes with that codec and then calls the lambda, which only forwards the decoded
 * fields through ctx.enqueueWork. The handlers share no state here: each writes into its own
 * receiver class through a static call, so the order of the registrations below does not matter. A
 * packet type with no line in register has no client handler at all.
 */
package com.fensaro.awakened.client.net;

import com.fensaro.awakened.client.AeroClientState;
import com.fensaro.awakened.client.AwakenScreenFx;
import com.fensaro.awakened.client.AwakenedAnimations;
import com.fensaro.awakened.client.BrawlerComboState;
import com.fensaro.awakened.client.ClientFreeze;
import com.fensaro.awakened.client.ClientPowerState;
import com.fensaro.awakened.client.FaultSteerState;
import com.fensaro.awakened.client.GammaRageState;
import com.fensaro.awakened.client.ReaperAuraState;
import com.fensaro.awakened.client.ReaperDriftState;
import com.fensaro.awakened.client.ReaperHauntFx;
import com.fensaro.awakened.client.ScreenShakeFx;
import com.fensaro.awakened.client.TimeStopFx;
import com.fensaro.awakened.client.VelocityLaneTransitClient;
import com.fensaro.awakened.client.render.VelocityScreenFx;
import com.fensaro.awakened.client.screen.CatalystSelectScreen;
import com.fensaro.awakened.client.screen.CatalystSpinnerScreen;
import com.fensaro.awakened.client.screen.PowerTradeScreen;
import com.fensaro.awakened.core.RealisticMovement;
import com.fensaro.awakened.core.net.AbilityFeedbackPayload;
import com.fensaro.awakened.core.net.AeroFlightSyncPayload;
import com.fensaro.awakened.core.net.ArbiterRootWarnPayload;
import com.fensaro.awakened.core.net.AwakenScreenFxPayload;
import com.fensaro.awakened.core.net.BrawlerComboPayload;
import com.fensaro.awakened.core.net.CatalystOfferClosedPayload;
import com.fensaro.awakened.core.net.CatalystSpinPayload;
import com.fensaro.awakened.core.net.ChronoFxPayload;
import com.fensaro.awakened.core.net.ExoFlightPrefSyncPayload;
import com.fensaro.awakened.core.net.FaultSteerPayload;
import com.fensaro.awakened.core.net.ForcedCameraPayload;
import com.fensaro.awakened.core.net.GammaRagePayload;
import com.fensaro.awakened.core.net.HandsBusyPayload;
import com.fensaro.awakened.core.net.HeldRootPayload;
import com.fensaro.awakened.core.net.InfusionPosePayload;
import com.fensaro.awakened.core.net.LaneTransitPayload;
import com.fensaro.awakened.core.net.LoopSoundPayload;
import com.fensaro.awakened.core.net.MeldHidePayload;
import com.fensaro.awakened.core.net.OpenCatalystSelectPayload;
import com.fensaro.awakened.core.net.OpenInfusionScreenPayload;
import com.fensaro.awakened.core.net.PassiveToggleSyncPayload;
import com.fensaro.awakened.core.net.PlayAnimationPayload;
import com.fensaro.awakened.core.net.ReaperAuraPayload;
import com.fensaro.awakened.core.net.ReaperDriftPayload;
import com.fensaro.awakened.core.net.ReaperHauntPayload;
import com.fensaro.awakened.core.net.ScalerStatePayload;
import com.fensaro.awakened.core.net.ScreenShakePayload;
import com.fensaro.awakened.core.net.SolarHealthFxPayload;
import com.fensaro.awakened.core.net.SpiderForceStopPayload;
import com.fensaro.awakened.core.net.SpiderSenseTinglePayload;
import com.fensaro.awakened.core.net.SpiderSpinPayload;
import com.fensaro.awakened.core.net.SpiderStatePayload;
import com.fensaro.awakened.core.net.SpiderTypePayload;
import com.fensaro.awakened.core.net.StartMechPilotPayload;
import com.fensaro.awakened.core.net.StartPossessPayload;
import com.fensaro.awakened.core.net.StopAnimationPayload;
import com.fensaro.awakened.core.net.SyncPowerDataPayload;
import com.fensaro.awakened.core.net.SyncProgressPayload;
import com.fensaro.awakened.core.net.SyncQuestPayload;
import com.fensaro.awakened.core.net.SyncRealisticMovementPayload;
import com.fensaro.awakened.core.net.SyncRelicPayload;
import com.fensaro.awakened.core.net.SyncSkillPayload;
import com.fensaro.awakened.core.net.SyncTeamPayload;
import com.fensaro.awakened.core.net.SyncTradeRulePayload;
import com.fensaro.awakened.core.net.ThunderfallAimPayload;
import com.fensaro.awakened.core.net.TimeFrozenPayload;
import com.fensaro.awakened.core.net.TimeStopFxPayload;
import com.fensaro.awakened.core.net.TradeScreenPayload;
import com.fensaro.awakened.core.net.VelocityScreenFxPayload;
import com.fensaro.awakened.core.trade.TradeRule;

import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers the client-bound payload handlers; each one queues its work onto the client thread.
 */
public final class ClientPacketHandlers {
    /**
     * No instances are ever made; the class only holds the static register method.
     */
    private ClientPacketHandlers() {
    }

    /**
     * The generic signature of playToClient ties TYPE, codec and handler to one payload class, so
     * a mismatched pair does not compile. The handlers never validate or transform values beyond
     * small conversions; range checks and meaning belong to the receiving classes. To add a
     * clientbound packet, add one more playToClient line here using that payload's own TYPE and
     * STREAM_CODEC, and keep the work inside enqueueWork so it runs on the client thread.
     */
    public static void register(PayloadRegistrar registrar) {
        // The full power-data payload goes to ClientPowerState.apply, while progress, skill, quest
        // and relic updates below reach separate methods of the same holder. This lets each kind
        // of update arrive on its own without resending the others.
        registrar.playToClient(SyncPowerDataPayload.TYPE, SyncPowerDataPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientPowerState.apply(payload)));
        // Progress updates pass the whole payload to applyProgress; ClientPowerState picks out the
        // fields it needs.
        registrar.playToClient(SyncProgressPayload.TYPE, SyncProgressPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientPowerState.applyProgress(payload)));
        // Skill sync passes the whole payload to applySkill, kept apart from the full power
        // snapshot above.
        registrar.playToClient(SyncSkillPayload.TYPE, SyncSkillPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientPowerState.applySkill(payload)));
        // Quest sync passes the whole payload to applyQuests on the same ClientPowerState holder.
        registrar.playToClient(SyncQuestPayload.TYPE, SyncQuestPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientPowerState.applyQuests(payload)));
        // Relic sync passes the whole payload to applyRelics, again without unpacking anything
        // here.
        registrar.playToClient(SyncRelicPayload.TYPE, SyncRelicPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientPowerState.applyRelics(payload)));
        // Ability feedback also lands in ClientPowerState, but through onFeedback rather than one
        // of the apply methods, with the whole payload passed on.
        registrar.playToClient(AbilityFeedbackPayload.TYPE, AbilityFeedbackPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientPowerState.onFeedback(payload)));
        // Only the enabled flag is read from the payload. The receiver is the core
        // RealisticMovement class, so the client-side value is stored through its setClient setter
        // rather than through a client-package holder.
        registrar.playToClient(SyncRealisticMovementPayload.TYPE, SyncRealisticMovementPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> RealisticMovement.setClient(payload.enabled())));
        // The raw animation value is turned into an AwId with AwId.of inside the queued task, then
        // played on whatever entity has the given id. Finding that entity, and doing nothing if it
        // is absent, is left to AwakenedAnimations.play.
        registrar.playToClient(PlayAnimationPayload.TYPE, PlayAnimationPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> AwakenedAnimations.play(
                        payload.entityId(), com.fensaro.awakened.core.AwId.of(payload.animation()))));
        // The color, duration and shakeOnly values are passed to AwakenScreenFx.trigger unchanged
        // and in that order, so any clamping of the duration happens in the receiver.
        registrar.playToClient(AwakenScreenFxPayload.TYPE, AwakenScreenFxPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> AwakenScreenFx.trigger(
                        payload.color(), payload.duration(), payload.shakeOnly())));
        // Opens the infusion screen for the given position, charge, tier and ready flag.
        registrar.playToClient(OpenInfusionScreenPayload.TYPE, OpenInfusionScreenPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> net.minecraft.client.Minecraft.getInstance().setScreen(
                        new com.fensaro.awakened.client.screen.InfusionScreen(
                                payload.pos(), payload.chargeFraction(), payload.tier(), payload.ready()))));
        // The whole payload goes to ChronoFxClient.accept, which reads its own fields; nothing is
        // unpacked here.
        registrar.playToClient(ChronoFxPayload.TYPE, ChronoFxPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        com.fensaro.awakened.client.chrono.ChronoFxClient.accept(payload)));
        registrar.playToClient(TimeStopFxPayload.TYPE, TimeStopFxPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> TimeStopFx.setActive(payload.active())));
        // VelocityScreenFx.set gets the effect kind and an on flag, so one packet switches a
        // single kind of velocity screen effect on or off.
        registrar.playToClient(VelocityScreenFxPayload.TYPE, VelocityScreenFxPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> VelocityScreenFx.set(payload.kind(), payload.on())));
        // The lane-transit payload is handed over whole to VelocityLaneTransitClient.set, which
        // keeps the transit state on the client.
        registrar.playToClient(LaneTransitPayload.TYPE, LaneTransitPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> VelocityLaneTransitClient.set(payload)));
        // The frozen flag goes straight to ClientFreeze.setFrozen; the client holds whatever value
        // the latest packet carried.
        registrar.playToClient(TimeFrozenPayload.TYPE, TimeFrozenPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientFreeze.setFrozen(payload.frozen())));
        // Hands-busy lock just mirrors the server's busy flag.
        registrar.playToClient(HandsBusyPayload.TYPE, HandsBusyPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        com.fensaro.awakened.client.ClientHandsBusy.setBusy(payload.busy())));
        // Arbiter's root warning: whether we are inside and the ticks left until the burst.
        registrar.playToClient(ArbiterRootWarnPayload.TYPE, ArbiterRootWarnPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        com.fensaro.awakened.client.ArbiterRootWarnFx.set(payload.inside(), payload.ticksToBurst())));
        // Mirrors the server's Thunderfall aiming flag.
        registrar.playToClient(ThunderfallAimPayload.TYPE, ThunderfallAimPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        com.fensaro.awakened.client.ClientPowerState.setThunderfallAiming(payload.aiming())));
        // Infusion lie pose: active flag and body yaw.
        registrar.playToClient(InfusionPosePayload.TYPE, InfusionPosePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        com.fensaro.awakened.client.InfusionLie.set(payload.active(), payload.bodyYaw())));
        // Start the possess camera on the given entity.
        registrar.playToClient(StartPossessPayload.TYPE, StartPossessPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        com.fensaro.awakened.client.PossessCamera.start(payload.entityId())));
        // Stone Mech: start piloting the given entity.
        registrar.playToClient(StartMechPilotPayload.TYPE, StartMechPilotPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        com.fensaro.awakened.client.StoneMechPilot.start(payload.entityId())));
        // Stop the animation playing on the given entity.
        registrar.playToClient(StopAnimationPayload.TYPE, StopAnimationPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        AwakenedAnimations.stop(payload.entityId())));
        // Meld: hide or reveal the given entity.
        registrar.playToClient(MeldHidePayload.TYPE, MeldHidePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        com.fensaro.awakened.client.MeldHidden.set(payload.entityId(), payload.hidden())));
        // Mark the local solar health change as benign.
        registrar.playToClient(SolarHealthFxPayload.TYPE, SolarHealthFxPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> com.fensaro.awakened.client.SolarHealthState.markBenign()));
        // Looping sound: handed to the client-side loop sound handler.
        registrar.playToClient(LoopSoundPayload.TYPE, LoopSoundPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        com.fensaro.awakened.client.LoopSoundClient.accept(payload)));
        // Screen shake: add it to the shared ScreenShakeFx.
        registrar.playToClient(ScreenShakePayload.TYPE, ScreenShakePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ScreenShakeFx.add(payload)));
        // Scaler state: ray-shifted, seized and seizing flags.
        registrar.playToClient(ScalerStatePayload.TYPE, ScalerStatePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    // Unlike its neighbours, this lambda uses a block body, with the same effect
                    // as an expression. The three values are passed in the payload's order; if
                    // their types match, a swapped argument would still compile, so keep that
                    // order when editing either side.
                    com.fensaro.awakened.client.ScalerClientState.set(
                            payload.rayShifted(), payload.seized(), payload.seizing());
                }));
        // Spider swing state: swinging, hanging, anchor point and arm.
        registrar.playToClient(SpiderStatePayload.TYPE, SpiderStatePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        com.fensaro.awakened.client.SpiderClientState.set(
                                payload.swinging(), payload.hanging(), payload.anchorX(),
                                payload.anchorY(), payload.anchorZ(), payload.leftArm())));
        // Spider: loaded type and whether gauntlets are present.
        registrar.playToClient(SpiderTypePayload.TYPE, SpiderTypePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        com.fensaro.awakened.client.SpiderClientState.setLoadedType(payload.typeKey(), payload.hasGauntlets())));
        // Exo flight: our own default-jet preference.
        registrar.playToClient(ExoFlightPrefSyncPayload.TYPE, ExoFlightPrefSyncPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        com.fensaro.awakened.client.ExoClientState.setDefaultJet(payload.jet())));
        // Passive-toggle states snapshot.
        registrar.playToClient(PassiveToggleSyncPayload.TYPE, PassiveToggleSyncPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        com.fensaro.awakened.client.PassiveToggleClient.apply(payload.states())));
        // Team state.
        registrar.playToClient(SyncTeamPayload.TYPE, SyncTeamPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        com.fensaro.awakened.client.ClientTeamState.apply(payload)));
        // Force-stop our spider swing.
        registrar.playToClient(SpiderForceStopPayload.TYPE, SpiderForceStopPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        com.fensaro.awakened.client.SpiderSwingController.forceStop()));
        // Spider-sense tingle: bearing, intensity, directional flag, kind and mastery level.
        registrar.playToClient(SpiderSenseTinglePayload.TYPE, SpiderSenseTinglePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        com.fensaro.awakened.client.SpiderSenseFx.trigger(payload.bearingDeg(),
                                payload.intensity(), payload.directional(), payload.kind(), payload.masteryLevel())));
        // Spider spin: spin for the given ticks at the given yaw per tick.
        registrar.playToClient(SpiderSpinPayload.TYPE, SpiderSpinPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        com.fensaro.awakened.client.SpiderSpin.start(payload.ticks(), payload.yawPerTick())));
        // Forced camera for the given ticks, orbiting the given entity.
        registrar.playToClient(ForcedCameraPayload.TYPE, ForcedCameraPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        com.fensaro.awakened.client.ForcedCamera.force(payload.ticks(), payload.orbitEntityId())));
        // Mirror the server's root flag onto the local player's BodyPinState.
        registrar.playToClient(HeldRootPayload.TYPE, HeldRootPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    // The Minecraft instance and its player are read inside the queued task, so
                    // the check below sees the player as it is on the client thread, not at decode
                    // time.
                    net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                    // mc.player is null when no local player exists, for example before joining a
                    // world or while leaving one. In that case the rooted flag is dropped rather
                    // than stored for later, so a later packet must resend it.
                    if (mc.player != null) {
                        // The flag is keyed by the local player's entity id in the core
                        // BodyPinState. For example, if the local player has id 42 and the payload
                        // says rooted true, this calls setClient(42, true). The flag always
                        // targets the local player, never another entity.
                        com.fensaro.awakened.core.BodyPinState.setClient(mc.player.getId(), payload.rooted());
                    }
                }));
        // Catalyst spinner: open the spinner screen.
        registrar.playToClient(CatalystSpinPayload.TYPE, CatalystSpinPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        CatalystSpinnerScreen.open(payload)));
        // The payload carries nothing used here, so a method reference to the no-argument
        // CatalystSpinnerScreen.offerClosed is queued directly instead of a lambda.
        registrar.playToClient(CatalystOfferClosedPayload.TYPE, CatalystOfferClosedPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(CatalystSpinnerScreen::offerClosed));
        // Power-trade rule and trade screen updates.
        registrar.playToClient(SyncTradeRulePayload.TYPE, SyncTradeRulePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> TradeRule.setClient(payload.allowed())));
        // Trade screen updates pass the whole payload to the static PowerTradeScreen.apply. The
        // screen class decides how to handle the data, whether or not the screen is currently
        // open.
        registrar.playToClient(TradeScreenPayload.TYPE, TradeScreenPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> PowerTradeScreen.apply(payload)));
        // Open the catalyst select screen.
        registrar.playToClient(OpenCatalystSelectPayload.TYPE, OpenCatalystSelectPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        CatalystSelectScreen.open(payload)));
        // Reaper aura: tier and shown percentage for the given entity.
        registrar.playToClient(ReaperAuraPayload.TYPE, ReaperAuraPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ReaperAuraState.applyLocalAware(
                        payload.entityId(), payload.tier(), payload.shownPct())));
        // Gamma rage for the given entity.
        registrar.playToClient(GammaRagePayload.TYPE, GammaRagePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> GammaRageState.put(
                        payload.entityId(), payload.rage())));
        // Brawler combo state.
        registrar.playToClient(BrawlerComboPayload.TYPE, BrawlerComboPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> BrawlerComboState.apply(payload)));
        // Only remainingTicks is forwarded, so each packet replaces the haunt effect's remaining
        // time rather than adding to it.
        registrar.playToClient(ReaperHauntPayload.TYPE, ReaperHauntPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ReaperHauntFx.setRemaining(payload.remainingTicks())));
        // Fault steering mirrors the server's live flag through FaultSteerState.set; the value
        // from the latest packet wins.
        registrar.playToClient(FaultSteerPayload.TYPE, FaultSteerPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> FaultSteerState.set(payload.live())));
        // Reaper drift mirrors the server's drifting flag through ReaperDriftState.set, in the
        // same way as the fault steer flag above.
        registrar.playToClient(ReaperDriftPayload.TYPE, ReaperDriftPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ReaperDriftState.set(payload.drifting())));
        // Aero flight state: armed, flying, gliding and forced gliding.
        registrar.playToClient(AeroFlightSyncPayload.TYPE, AeroFlightSyncPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> AeroClientState.set(
                        payload.armed(), payload.flying(), payload.gliding(),
                        payload.forcedGliding())));
    }
}
