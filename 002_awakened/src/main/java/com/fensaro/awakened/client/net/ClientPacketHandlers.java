/*
 * Registers every server-to-client payload the client understands, pairing each payload type with
 * its stream codec and a handler lambda. Each handler does no work itself: it wraps a call in
 * context.enqueueWork so the body runs later on the main client thread, then hands the decoded
 * fields (or the whole payload) to a static client-side state holder, effect, camera controller or
 * screen. No state is kept here; the receiving classes own everything. register must run once
 * against the registrar supplied during payload registration, since only types registered there
 * can be decoded and dispatched.
 */
package com.fensaro.awakened.client.net;

import com.fensaro.awakened.client.AeroClientState;
import com.fensaro.awakened.client.ArbiterRootWarnFx;
import com.fensaro.awakened.client.AwakenScreenFx;
import com.fensaro.awakened.client.AwakenedAnimations;
import com.fensaro.awakened.client.BrawlerComboState;
import com.fensaro.awakened.client.ClientFreeze;
import com.fensaro.awakened.client.ClientHandsBusy;
import com.fensaro.awakened.client.ClientPowerState;
import com.fensaro.awakened.client.ClientTeamState;
import com.fensaro.awakened.client.ExoClientState;
import com.fensaro.awakened.client.FaultSteerState;
import com.fensaro.awakened.client.ForcedCamera;
import com.fensaro.awakened.client.InfusionLie;
import com.fensaro.awakened.client.LoopSoundClient;
import com.fensaro.awakened.client.MeldHidden;
import com.fensaro.awakened.client.PassiveToggleClient;
import com.fensaro.awakened.client.PossessCamera;
import com.fensaro.awakened.client.ReaperDriftState;
import com.fensaro.awakened.client.ScalerClientState;
import com.fensaro.awakened.client.ScreenShakeFx;
import com.fensaro.awakened.client.SolarHealthState;
import com.fensaro.awakened.client.SpiderClientState;
import com.fensaro.awakened.client.SpiderSenseFx;
import com.fensaro.awakened.client.SpiderSpin;
import com.fensaro.awakened.client.SpiderSwingController;
import com.fensaro.awakened.client.StoneMechPilot;
import com.fensaro.awakened.client.TimeStopFx;
import com.fensaro.awakened.client.VelocityLaneTransitClient;
import com.fensaro.awakened.client.render.VelocityScreenFx;
import com.fensaro.awakened.client.screen.InfusionScreen;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.BodyPinState;
import com.fensaro.awakened.core.RealisticMovement;
import com.fensaro.awakened.core.net.AbilityFeedbackPayload;
import com.fensaro.awakened.core.net.AeroFlightSyncPayload;
import com.fensaro.awakened.core.net.ArbiterRootWarnPayload;
import com.fensaro.awakened.core.net.AwakenScreenFxPayload;
import com.fensaro.awakened.core.net.BrawlerComboPayload;
import com.fensaro.awakened.core.net.CatalystSpinPayload;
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
import com.fensaro.awakened.core.net.ThunderfallAimPayload;
import com.fensaro.awakened.core.net.TimeFrozenPayload;
import com.fensaro.awakened.core.net.TimeStopFxPayload;
import com.fensaro.awakened.core.net.VelocityScreenFxPayload;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Centralizes client-side network packet handler registrations. */
public final class ClientPacketHandlers {
    /**
     * Private constructor blocks instantiation because the class only exposes the static register
     * method.
     */
    private ClientPacketHandlers() {}

    /**
     * Every entry uses playToClient, so these payloads are only accepted travelling from server to
     * client. Each handler defers its body through enqueueWork, so the client state below is
     * changed on the main client thread rather than at whatever moment the packet is handled. This
     * keeps updates in step with ticking and rendering. A new client-bound payload needs its own
     * entry here, or it can never be decoded.
     */
    public static void register(PayloadRegistrar registrar) {
        // The power, progress, skill, quest and relic syncs and ability feedback all end up in
        // ClientPowerState, each through its own apply or onFeedback method, so the power HUD and
        // screens read from one holder.
        registrar.playToClient(SyncPowerDataPayload.TYPE, SyncPowerDataPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientPowerState.apply(payload)));
        registrar.playToClient(SyncProgressPayload.TYPE, SyncProgressPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientPowerState.applyProgress(payload)));
        registrar.playToClient(SyncSkillPayload.TYPE, SyncSkillPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientPowerState.applySkill(payload)));
        registrar.playToClient(SyncQuestPayload.TYPE, SyncQuestPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientPowerState.applyQuests(payload)));
        registrar.playToClient(SyncRelicPayload.TYPE, SyncRelicPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientPowerState.applyRelics(payload)));
        registrar.playToClient(AbilityFeedbackPayload.TYPE, AbilityFeedbackPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientPowerState.onFeedback(payload)));
        // Only the enabled flag is read from this payload; it switches RealisticMovement's
        // client-side setting.
        registrar.playToClient(SyncRealisticMovementPayload.TYPE,
                SyncRealisticMovementPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> RealisticMovement.setClient(payload.enabled())));
        // The animation value is converted with AwId.of before AwakenedAnimations.play receives
        // it, so the animation code gets an AwId rather than the raw payload field; the entity id
        // picks which entity plays it.
        registrar.playToClient(PlayAnimationPayload.TYPE, PlayAnimationPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        AwakenedAnimations.play(payload.entityId(), AwId.of(payload.animation()))));
        // Passes colour, duration and the shakeOnly flag straight through; interpreting shakeOnly
        // is left to AwakenScreenFx.trigger.
        registrar.playToClient(AwakenScreenFxPayload.TYPE, AwakenScreenFxPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        AwakenScreenFx.trigger(payload.color(), payload.duration(), payload.shakeOnly())));
        // Each packet builds a fresh InfusionScreen from position, charge fraction, tier and ready
        // flag, and setScreen replaces whatever screen is currently open.
        registrar.playToClient(OpenInfusionScreenPayload.TYPE, OpenInfusionScreenPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> Minecraft.getInstance()
                        .setScreen(new InfusionScreen(payload.pos(), payload.chargeFraction(), payload.tier(),
                                payload.ready()))));
        // The time-stop, velocity-screen, frozen and hands-busy handlers each forward one flag
        // (plus a kind for the velocity effect) to a static toggle, so the latest packet always
        // wins.
        registrar.playToClient(TimeStopFxPayload.TYPE, TimeStopFxPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> TimeStopFx.setActive(payload.active())));
        registrar.playToClient(VelocityScreenFxPayload.TYPE, VelocityScreenFxPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> VelocityScreenFx.set(payload.kind(), payload.on())));
        // Lane transit hands over the whole payload rather than picking fields, so
        // VelocityLaneTransitClient decides which fields it reads.
        registrar.playToClient(LaneTransitPayload.TYPE, LaneTransitPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> VelocityLaneTransitClient.set(payload)));
        registrar.playToClient(TimeFrozenPayload.TYPE, TimeFrozenPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientFreeze.setFrozen(payload.frozen())));
        registrar.playToClient(HandsBusyPayload.TYPE, HandsBusyPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientHandsBusy.setBusy(payload.busy())));
        // Forwards whether the player is inside the zone and the ticks left before the burst,
        // giving ArbiterRootWarnFx what it needs for the warning.
        registrar.playToClient(ArbiterRootWarnPayload.TYPE, ArbiterRootWarnPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        ArbiterRootWarnFx.set(payload.inside(), payload.ticksToBurst())));
        // Thunderfall aiming is a single boolean stored on ClientPowerState alongside the synced
        // power data.
        registrar.playToClient(ThunderfallAimPayload.TYPE, ThunderfallAimPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        ClientPowerState.setThunderfallAiming(payload.aiming())));
        // Sends the active flag together with a body yaw, so InfusionLie receives the facing
        // direction along with the on/off state.
        registrar.playToClient(InfusionPosePayload.TYPE, InfusionPosePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        InfusionLie.set(payload.active(), payload.bodyYaw())));
        // Possession and mech piloting both receive only an entity id; finding the entity and
        // taking the camera is left to PossessCamera.start and StoneMechPilot.start.
        registrar.playToClient(StartPossessPayload.TYPE, StartPossessPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> PossessCamera.start(payload.entityId())));
        registrar.playToClient(StartMechPilotPayload.TYPE, StartMechPilotPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> StoneMechPilot.start(payload.entityId())));
        // Stops whatever animation AwakenedAnimations holds for this entity id; it pairs with the
        // play handler above.
        registrar.playToClient(StopAnimationPayload.TYPE, StopAnimationPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> AwakenedAnimations.stop(payload.entityId())));
        // Stores a hidden flag per entity id, so several entities can be hidden at once.
        registrar.playToClient(MeldHidePayload.TYPE, MeldHidePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        MeldHidden.set(payload.entityId(), payload.hidden())));
        // The payload's contents are ignored; receiving it is the whole signal, so a method
        // reference to markBenign is enqueued directly.
        registrar.playToClient(SolarHealthFxPayload.TYPE, SolarHealthFxPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(SolarHealthState::markBenign));
        // Loop sounds and screen shakes pass the full payload on; LoopSoundClient.accept and
        // ScreenShakeFx.add read the fields they need.
        registrar.playToClient(LoopSoundPayload.TYPE, LoopSoundPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> LoopSoundClient.accept(payload)));
        registrar.playToClient(ScreenShakePayload.TYPE, ScreenShakePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ScreenShakeFx.add(payload)));
        // Three independent flags (ray shifted, seized, seizing) are set together in one call, so
        // ScalerClientState gets all three from the same packet.
        registrar.playToClient(ScalerStatePayload.TYPE, ScalerStatePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        ScalerClientState.set(payload.rayShifted(), payload.seized(), payload.seizing())));
        // Swing state carries both flags, the anchor coordinates split into x, y and z, and which
        // arm is used; all six are set in one call so they never come from different packets.
        registrar.playToClient(SpiderStatePayload.TYPE, SpiderStatePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        SpiderClientState.set(payload.swinging(), payload.hanging(), payload.anchorX(),
                                payload.anchorY(), payload.anchorZ(), payload.leftArm())));
        // The loaded spider type key and whether gauntlets are present go to a separate setter
        // from the swing state, so each payload updates only its own part of SpiderClientState.
        registrar.playToClient(SpiderTypePayload.TYPE, SpiderTypePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        SpiderClientState.setLoadedType(payload.typeKey(), payload.hasGauntlets())));
        // Only the jet preference is synced; ExoClientState stores it as the default.
        registrar.playToClient(ExoFlightPrefSyncPayload.TYPE, ExoFlightPrefSyncPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        ExoClientState.setDefaultJet(payload.jet())));
        // The whole collection of passive toggle states is handed over in one call rather than one
        // toggle per packet.
        registrar.playToClient(PassiveToggleSyncPayload.TYPE, PassiveToggleSyncPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        PassiveToggleClient.apply(payload.states())));
        registrar.playToClient(SyncTeamPayload.TYPE, SyncTeamPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientTeamState.apply(payload)));
        // Like the solar health packet, the payload body is unused; arrival alone ends the swing
        // through forceStop.
        registrar.playToClient(SpiderForceStopPayload.TYPE, SpiderForceStopPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(SpiderSwingController::forceStop));
        // Five fields are forwarded for the sense cue: bearing in degrees, intensity, whether it
        // is directional, its kind and the mastery level.
        registrar.playToClient(SpiderSenseTinglePayload.TYPE, SpiderSenseTinglePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        SpiderSenseFx.trigger(payload.bearingDeg(), payload.intensity(),
                                payload.directional(), payload.kind(), payload.masteryLevel())));
        // The spin is given as a tick count and a yaw step per tick, so the total turn is their
        // product; for example 20 ticks at 18 degrees per tick adds up to 360 degrees.
        registrar.playToClient(SpiderSpinPayload.TYPE, SpiderSpinPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        SpiderSpin.start(payload.ticks(), payload.yawPerTick())));
        // Forces the camera for a tick count, with the id of the entity to orbit.
        registrar.playToClient(ForcedCameraPayload.TYPE, ForcedCameraPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        ForcedCamera.force(payload.ticks(), payload.orbitEntityId())));
        // The held-root payload names no entity; the handler applies it to the local player.
        registrar.playToClient(HeldRootPayload.TYPE, HeldRootPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // The Minecraft instance is read inside the enqueued body, after the work
                    // reaches the main thread, rather than when the packet is handled.
                    Minecraft mc = Minecraft.getInstance();
                    // With no local player there is no id to key on, so the packet is dropped
                    // without any effect.
                    if (mc.player != null) {
                        // BodyPinState lives in core and is keyed by entity id; setClient records
                        // the rooted flag under the local player's id.
                        BodyPinState.setClient(mc.player.getId(), payload.rooted());
                    }
                }));
        // The catalyst spinner and select screens are reached by fully qualified name and receive
        // the whole payload to open from.
        registrar.playToClient(CatalystSpinPayload.TYPE, CatalystSpinPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        com.fensaro.awakened.client.screen.CatalystSpinnerScreen.open(payload)));
        registrar.playToClient(OpenCatalystSelectPayload.TYPE, OpenCatalystSelectPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        com.fensaro.awakened.client.screen.CatalystSelectScreen.open(payload)));
        // Aura updates carry an entity id, a tier and a shown percentage; applyLocalAware receives
        // all three for that entity.
        registrar.playToClient(ReaperAuraPayload.TYPE, ReaperAuraPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        com.fensaro.awakened.client.ReaperAuraState.applyLocalAware(
                                payload.entityId(), payload.tier(), payload.shownPct())));
        // Rage values are stored with put under the entity id, so one entry is kept per entity.
        registrar.playToClient(GammaRagePayload.TYPE, GammaRagePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        com.fensaro.awakened.client.GammaRageState.put(
                                payload.entityId(), payload.rage())));
        // Brawler combo state is taken as a whole payload, matching the other apply-style
        // handlers.
        registrar.playToClient(BrawlerComboPayload.TYPE, BrawlerComboPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        BrawlerComboState.apply(payload)));
        // Only the remaining tick count is passed; ReaperHauntFx.setRemaining receives that count
        // as its only input.
        registrar.playToClient(ReaperHauntPayload.TYPE, ReaperHauntPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        com.fensaro.awakened.client.ReaperHauntFx.setRemaining(payload.remainingTicks())));
        // The fault steer and reaper drift handlers each forward a single boolean to their state
        // holder.
        registrar.playToClient(FaultSteerPayload.TYPE, FaultSteerPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        FaultSteerState.set(payload.live())));
        registrar.playToClient(ReaperDriftPayload.TYPE, ReaperDriftPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        ReaperDriftState.set(payload.drifting())));
        // The last handler sets armed, flying, gliding and forced-gliding together, so
        // AeroClientState gets all four flight flags from the same packet.
        registrar.playToClient(AeroFlightSyncPayload.TYPE, AeroFlightSyncPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        AeroClientState.set(payload.armed(), payload.flying(),
                                payload.gliding(), payload.forcedGliding())));
    }
}
