/*
 * Wires up the mod's custom network payloads and decides how each incoming client request reaches
 * game logic. Every client-to-server handler moves its work onto the server thread with
 * enqueueWork, finds the sending ServerPlayer there, and passes the decoded payload fields to a
 * content or core service. Most handlers call the service directly; the rest go through one of
 * three gates: act (no spectators, not suppressed), owned (not suppressed only) or steer (no
 * spectators only). Server-to-client payloads are registered either with real handlers through
 * ClientPacketHandlers or with empty handlers, so both physical sides declare the same payload set
 * under the same version string.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.client.net.ClientPacketHandlers;
import com.fensaro.awakened.content.FocusedCatalystItem;
import com.fensaro.awakened.content.aero.GaleControl;
import com.fensaro.awakened.content.block.InfusionTankBlock;
import com.fensaro.awakened.content.command.CommandRules;
import com.fensaro.awakened.content.earth.GeoSeismic;
import com.fensaro.awakened.content.earth.StoneMechControl;
import com.fensaro.awakened.content.exosavant.ExoFlight;
import com.fensaro.awakened.content.exosavant.ExoSuit;
import com.fensaro.awakened.content.exosavant.ExoVisor;
import com.fensaro.awakened.content.exosavant.Failsafe;
import com.fensaro.awakened.content.reaper.ReaperAura;
import com.fensaro.awakened.content.scaler.RayEffects;
import com.fensaro.awakened.content.spider.SpiderTypeSync;
import com.fensaro.awakened.content.spider.WebStrikeAbility;
import com.fensaro.awakened.content.spider.WebSwingAbility;
import com.fensaro.awakened.content.spider.WebWingsAbility;
import com.fensaro.awakened.content.spider.WebZipAbility;
import com.fensaro.awakened.content.summoning.PossessControl;
import com.fensaro.awakened.content.summoning.SoulMenu;
import com.fensaro.awakened.content.velocity.Gearbox;
import com.fensaro.awakened.core.MoveKeys;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.admin.AdminAction;
import com.fensaro.awakened.core.admin.AdminService;
import com.fensaro.awakened.core.awaken.AwakeningCinematic;
import com.fensaro.awakened.core.power.PassiveToggleService;
import com.fensaro.awakened.core.power.PowerMelee;
import com.fensaro.awakened.core.quest.QuestBoard;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.fensaro.awakened.core.relic.RelicSystem;
import com.fensaro.awakened.core.skill.SkillSystem;
import com.fensaro.awakened.core.team.TeamSync;
import com.fensaro.awakened.core.trade.PowerTrades;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers the mod's payloads: the client→server payloads with their server-side handlers and
 * gates, and the server→client payloads (real handlers via {@code ClientPacketHandlers} on the
 * physical client, no-op registrations otherwise).
 *
 * <p><b>Protocol versioning:</b> {@link #VERSION} must be bumped whenever a payload's wire format
 * changes.
 */
public final class AwakenedNetworking {
  /** Checked on connect; bump on ANY wire-format change to any payload. */
  private static final String VERSION = "50";

  /**
   * Static-only holder, so it is never instantiated.
   */
  private AwakenedNetworking() {}

  /**
   * Registers everything in one pass and must be called with the payload registration event. A
   * payload type that is left out here cannot be sent or received in either direction.
   */
  public static void register(RegisterPayloadHandlersEvent event) {
    // All payloads below are registered through this registrar and tagged with VERSION, so a
    // client and server whose strings differ will not agree on the channel.
    final PayloadRegistrar registrar = event.registrar(VERSION);

    // ---- client → server ----
    registrar.playToServer(
        QuestActionPayload.TYPE,
        QuestActionPayload.STREAM_CODEC,
        (payload, ctx) ->
            ctx.enqueueWork(
                () -> {
                  // The sender is looked up inside the queued task, which runs on the server
                  // thread, not on the network thread that decoded the payload.
                  ServerPlayer sender = asServerPlayer(ctx);
                  // Only this handler and the three gate methods skip the call when there is no
                  // ServerPlayer. The raw action int is turned into a QuestBoard.Action by byIndex
                  // before dispatch.
                  if (sender == null) return;
                  QuestSystem.handle(
                      sender,
                      QuestBoard.Action.byIndex(payload.action()),
                      payload.slot(),
                      payload.questId());
                }));

    // Called directly instead of through act, owned or steer, so this registration makes no
    // spectator, suppression or null check. The asServerPlayer result, which may be null, goes
    // straight to PowerService.activate.
    registrar.playToServer(
        ActivateAbilityPayload.TYPE,
        ActivateAbilityPayload.STREAM_CODEC,
        (payload, ctx) ->
            ctx.enqueueWork(() -> PowerService.activate(asServerPlayer(ctx), payload.slot())));

    // The release counterpart of ActivateAbilityPayload for the same slot index. It is also
    // ungated and forwards the sender unchecked.
    registrar.playToServer(
        ReleaseAbilityPayload.TYPE,
        ReleaseAbilityPayload.STREAM_CODEC,
        (payload, ctx) ->
            ctx.enqueueWork(() -> PowerService.release(asServerPlayer(ctx), payload.slot())));

    // Changes which slot the other slot-based payloads act on. The slot int is passed through as
    // received, with no range check here.
    registrar.playToServer(
        SetActiveSlotPayload.TYPE,
        SetActiveSlotPayload.STREAM_CODEC,
        (payload, ctx) ->
            ctx.enqueueWork(
                () -> PowerService.setActiveSlot(asServerPlayer(ctx), payload.slot())));

    // Admin action; the action id is resolved server-side.
    registrar.playToServer(
        AdminActionPayload.TYPE,
        AdminActionPayload.STREAM_CODEC,
        (payload, ctx) ->
            ctx.enqueueWork(
                () ->
                    AdminService.handle(
                        asServerPlayer(ctx),
                        AdminAction.byId(payload.action()),
                        payload.powerId(),
                        payload.intArg())));

    // Stat allocation.
    registrar.playToServer(
        AllocateStatPayload.TYPE,
        AllocateStatPayload.STREAM_CODEC,
        (payload, ctx) ->
            ctx.enqueueWork(
                () ->
                    SkillSystem.handleAllocate(
                        asServerPlayer(ctx), payload.statId(), payload.delta())));

    // Continued ability input for a slot; suppression-gated.
    registrar.playToServer(
        AbilityActionPayload.TYPE,
        AbilityActionPayload.STREAM_CODEC,
        (payload, ctx) ->
            act(
                ctx,
                sender ->
                    PowerService.abilityAction(
                        sender, payload.slot(), payload.action())));

    // Relic belt: open, and equip / unequip.
    registrar.playToServer(
        OpenBeltPayload.TYPE,
        OpenBeltPayload.STREAM_CODEC,
        (payload, ctx) -> ctx.enqueueWork(() -> RelicSystem.openBelt(asServerPlayer(ctx))));
    // The payload's equip value is handed to RelicSystem.handleBelt unchanged. The belt opened by
    // OpenBeltPayload above and this equip path are separate requests, and neither handler depends
    // on the other having run.
    registrar.playToServer(
        EquipBeltPayload.TYPE,
        EquipBeltPayload.STREAM_CODEC,
        (payload, ctx) ->
            ctx.enqueueWork(
                () -> RelicSystem.handleBelt(asServerPlayer(ctx), payload.equip())));

    // Infusion tank: begin an infusion at the given position.
    registrar.playToServer(
        BeginInfusionPayload.TYPE,
        BeginInfusionPayload.STREAM_CODEC,
        (payload, ctx) ->
            ctx.enqueueWork(
                () -> InfusionTankBlock.begin(asServerPlayer(ctx), payload.pos())));

    // Soul Menu actions.
    registrar.playToServer(
        SoulMenuPayload.TYPE,
        SoulMenuPayload.STREAM_CODEC,
        (payload, ctx) ->
            owned(
                ctx,
                sender ->
                    SoulMenu.handle(
                        sender, payload.action(), payload.soulType(), payload.amount())));

    // Bound soul commands: set a rule on, or rename, the soul in `slot`.
    registrar.playToServer(
        CommandRulePayload.TYPE,
        CommandRulePayload.STREAM_CODEC,
        (payload, ctx) ->
            ctx.enqueueWork(
                () ->
                    CommandRules.decree(
                        asServerPlayer(ctx), payload.slot(), payload.rule())));
    // The name string from the client is forwarded as received. This handler applies no length or
    // content check before CommandRules.rename.
    registrar.playToServer(
        CommandRenamePayload.TYPE,
        CommandRenamePayload.STREAM_CODEC,
        (payload, ctx) ->
            ctx.enqueueWork(
                () -> CommandRules.rename(asServerPlayer(ctx), payload.slot(), payload.name())));
    // Teleporting the possessed body goes through act, so it is blocked for spectators and
    // suppressed players. The streamed input and discrete actions below use steer and are not
    // blocked by suppression. The payload carries no fields that are used; only the sender is
    // passed on.
    registrar.playToServer(
        PossessTeleportPayload.TYPE,
        PossessTeleportPayload.STREAM_CODEC,
        (payload, ctx) -> act(ctx, PossessControl::teleportBody));
    // Possession controls: streamed input and discrete actions. Not suppression-gated.
    registrar.playToServer(
        PossessInputPayload.TYPE,
        PossessInputPayload.STREAM_CODEC,
        (payload, ctx) ->
            steer(
                ctx,
                sender ->
                    PossessControl.input(
                        sender,
                        payload.yaw(),
                        payload.pitch(),
                        payload.forward(),
                        payload.strafe(),
                        payload.jump(),
                        payload.sprint())));
    // Same steer gate as PossessInputPayload, so a suppressed player can still act through the
    // possessed body while not spectating.
    registrar.playToServer(
        PossessActionPayload.TYPE,
        PossessActionPayload.STREAM_CODEC,
        (payload, ctx) -> steer(ctx, sender -> PossessControl.action(sender, payload.action())));

    // Melee swing.
    registrar.playToServer(
        MeleeSwingPayload.TYPE,
        MeleeSwingPayload.STREAM_CODEC,
        (payload, ctx) -> ctx.enqueueWork(() -> PowerMelee.swing(asServerPlayer(ctx))));

    // Struggle: a steering intent, not suppression-gated.
    registrar.playToServer(
        StrugglePayload.TYPE,
        StrugglePayload.STREAM_CODEC,
        (payload, ctx) -> steer(ctx, RayEffects::struggle));

    // Focused catalyst: confirm the chosen powers.
    registrar.playToServer(
        FocusedRerollPayload.TYPE,
        FocusedRerollPayload.STREAM_CODEC,
        (payload, ctx) ->
            ctx.enqueueWork(
                () ->
                    FocusedCatalystItem.handleConfirm(
                        asServerPlayer(ctx), payload.offHand(), payload.powerIds())));

    // Awakening catalyst: the player's answer to the offer.
    registrar.playToServer(
        CatalystChoicePayload.TYPE,
        CatalystChoicePayload.STREAM_CODEC,
        (payload, ctx) ->
            ctx.enqueueWork(
                () -> PowerService.answerOffer(asServerPlayer(ctx), payload.take())));

    // Power trade actions.
    registrar.playToServer(
        TradeActionPayload.TYPE,
        TradeActionPayload.STREAM_CODEC,
        (payload, ctx) ->
            ctx.enqueueWork(
                () ->
                    PowerTrades.handle(
                        asServerPlayer(ctx),
                        payload.action(),
                        payload.partner())));

    // Skip the awakening ceremony's delay.
    registrar.playToServer(
        SkipCatalystSpinPayload.TYPE,
        SkipCatalystSpinPayload.STREAM_CODEC,
        (payload, ctx) ->
            ctx.enqueueWork(() -> AwakeningCinematic.skipDelay(asServerPlayer(ctx))));

    // Web-swing input.
    registrar.playToServer(
        SpiderSwingPayload.TYPE,
        SpiderSwingPayload.STREAM_CODEC,
        (payload, ctx) ->
            // Not suppression-gated.
            steer(
                ctx,
                s -> {
                  // Actions 6 and 7 belong to the web wings.
                  if (payload.action() == 6 || payload.action() == 7) {
                    // Action values 6 and 7 go to the wings handler with the whole payload. For
                    // example, action 6 reaches WebWingsAbility.handleClientWings, while action 3
                    // reaches WebSwingAbility.handleClientSwing.
                    WebWingsAbility.handleClientWings(s, payload);
                  } else {
                    // Every other action value, including any unexpected one, falls through to the
                    // swing handler, which must cope with values it does not know.
                    WebSwingAbility.handleClientSwing(s, payload);
                  }
                }));

    // Web swing in-air trick.
    registrar.playToServer(
        SpiderTrickPayload.TYPE,
        SpiderTrickPayload.STREAM_CODEC,
        (payload, ctx) -> steer(ctx, s -> WebSwingAbility.handleClientTrick(s, payload)));

    // Web Zip.
    registrar.playToServer(
        SpiderZipPayload.TYPE,
        SpiderZipPayload.STREAM_CODEC,
        (payload, ctx) -> steer(ctx, s -> WebZipAbility.handleClientZip(s, payload)));

    // Web Strike.
    registrar.playToServer(
        SpiderStrikePayload.TYPE,
        SpiderStrikePayload.STREAM_CODEC,
        (payload, ctx) -> steer(ctx, s -> WebStrikeAbility.handleClientStrike(s, payload)));

    // Spider type chosen from the selection wheel.
    registrar.playToServer(
        SpiderSelectTypePayload.TYPE,
        SpiderSelectTypePayload.STREAM_CODEC,
        (payload, ctx) ->
            owned(ctx, sender -> SpiderTypeSync.handleSelect(sender, payload.typeKey())));

    // Reaper Aura toggle — suppression-gated.
    registrar.playToServer(
        ReaperToggleAuraPayload.TYPE,
        ReaperToggleAuraPayload.STREAM_CODEC,
        (payload, ctx) -> act(ctx, ReaperAura::toggle));

    // Reaper aura visibility.
    registrar.playToServer(
        ReaperSetAuraPayload.TYPE,
        ReaperSetAuraPayload.STREAM_CODEC,
        (payload, ctx) -> owned(ctx, sender -> ReaperAura.setShown(sender, payload.shownPct())));
    // Unlike setShown above, which uses owned, hiding the aura from one's own view is queued
    // directly with no suppression or spectator gate and no null check on the sender.
    registrar.playToServer(
        ReaperHideAuraPayload.TYPE,
        ReaperHideAuraPayload.STREAM_CODEC,
        (payload, ctx) ->
            ctx.enqueueWork(
                () -> ReaperAura.setSelfHidden(asServerPlayer(ctx), payload.hide())));

    // Seismic toggle — suppression-gated.
    registrar.playToServer(
        GeoSeismicTogglePayload.TYPE,
        GeoSeismicTogglePayload.STREAM_CODEC,
        (payload, ctx) -> act(ctx, GeoSeismic::toggle));

    // Velocity: explicit gear shift. Suppression-gated.
    registrar.playToServer(
        VelocityGearPayload.TYPE,
        VelocityGearPayload.STREAM_CODEC,
        (payload, ctx) -> act(ctx, sender -> Gearbox.shift(sender, payload.delta())));

    // Exo suit: deploy, flight and boost are suppression-gated; visor, failsafe and the
    // default-flight preference are not spectator-gated.
    registrar.playToServer(
        ExoDeployPayload.TYPE,
        ExoDeployPayload.STREAM_CODEC,
        (payload, ctx) -> act(ctx, ExoSuit::toggle));
    // Flight toggle for the exo suit, gated the same way as deploy (no spectators, not
    // suppressed).
    registrar.playToServer(
        ExoFlightPayload.TYPE,
        ExoFlightPayload.STREAM_CODEC,
        (payload, ctx) -> act(ctx, ExoFlight::toggleFlight));
    // Visor toggle uses owned, so spectators can use it but suppressed players cannot.
    registrar.playToServer(
        ExoVisorPayload.TYPE,
        ExoVisorPayload.STREAM_CODEC,
        (payload, ctx) -> owned(ctx, ExoVisor::toggle));
    // Failsafe toggle, gated like the visor: suppression applies, spectator status does not.
    registrar.playToServer(
        ExoFailsafePayload.TYPE,
        ExoFailsafePayload.STREAM_CODEC,
        (payload, ctx) -> owned(ctx, Failsafe::toggle));
    // The afterburner boost is an active effect, so it uses the stricter act gate.
    registrar.playToServer(
        ExoBoostPayload.TYPE,
        ExoBoostPayload.STREAM_CODEC,
        (payload, ctx) -> act(ctx, ExoFlight::igniteAfterburner));
    // Toggles the stored default-flight preference through owned rather than act, so spectators
    // can change it. Suppression still blocks it.
    registrar.playToServer(
        ExoFlightPrefPayload.TYPE,
        ExoFlightPrefPayload.STREAM_CODEC,
        (payload, ctx) -> owned(ctx, ExoFlight::toggleDefaultFlight));

    // Aero flight: arm and fly toggles, both suppression-gated.
    registrar.playToServer(
        AeroFlightArmPayload.TYPE,
        AeroFlightArmPayload.STREAM_CODEC,
        (payload, ctx) -> act(ctx, GaleControl::toggleArmed));
    // Second aero toggle; the arm toggle registered just above uses the same act gate.
    registrar.playToServer(
        AeroFlightTogglePayload.TYPE,
        AeroFlightTogglePayload.STREAM_CODEC,
        (payload, ctx) -> act(ctx, GaleControl::toggleFlight));
    // Aero surf actions → `act`-gated.
    registrar.playToServer(
        AeroSurfPayload.TYPE,
        AeroSurfPayload.STREAM_CODEC,
        (payload, ctx) -> act(ctx, sp -> GaleControl.handleSurf(sp, payload.action())));

    // Secondary key, with sneaking and held state.
    registrar.playToServer(
        SecondaryKeyPayload.TYPE,
        SecondaryKeyPayload.STREAM_CODEC,
        (payload, ctx) ->
            ctx.enqueueWork(
                () ->
                    PowerService.secondaryKey(
                        asServerPlayer(ctx), payload.sneaking(), payload.held())));

    // Passive toggle — not suppression-gated.
    registrar.playToServer(
        PassiveTogglePayload.TYPE,
        PassiveTogglePayload.STREAM_CODEC,
        (payload, ctx) ->
            ctx.enqueueWork(() -> PassiveToggleService.toggle(asServerPlayer(ctx), payload.key())));

    // Team panel actions — not suppression-gated.
    registrar.playToServer(
        TeamActionPayload.TYPE,
        TeamActionPayload.STREAM_CODEC,
        (payload, ctx) ->
            ctx.enqueueWork(
                () ->
                    TeamSync.handle(
                        asServerPlayer(ctx),
                        payload.action(),
                        payload.arg())));

    // Movement keys relay.
    registrar.playToServer(
        MoveKeysPayload.TYPE,
        MoveKeysPayload.STREAM_CODEC,
        (payload, ctx) -> ctx.enqueueWork(() -> MoveKeys.relay(asServerPlayer(ctx), payload.keys())));

    // Stone Mech steering — NOT suppression-gated (like possession).
    registrar.playToServer(
        StoneMechInputPayload.TYPE,
        StoneMechInputPayload.STREAM_CODEC,
        (payload, ctx) ->
            steer(
                ctx,
                sender ->
                    StoneMechControl.input(
                        sender,
                        payload.yaw(),
                        payload.pitch(),
                        payload.forward(),
                        payload.strafe(),
                        payload.jump(),
                        payload.sprint())));
    // Discrete mech actions use the same steer gate as the streamed mech input above, so
    // suppression never stops a pilot from operating the mech.
    registrar.playToServer(
        StoneMechActionPayload.TYPE,
        StoneMechActionPayload.STREAM_CODEC,
        (payload, ctx) ->
            steer(ctx, sender -> StoneMechControl.action(sender, payload.action())));

    // ---- server → client ----
    // The physical client registers the real handlers; elsewhere the payloads are registered
    // with no-op handlers so the sets match.
    if (FMLEnvironment.getDist() == Dist.CLIENT) {
      // On the physical client, ClientPacketHandlers registers the server-to-client payloads with
      // real handlers. Its set of payloads has to match the list in the else branch, or the two
      // sides will not agree.
      ClientPacketHandlers.register(registrar);
    } else {
      // On any other side each server-to-client payload is registered with an empty handler, so
      // its type and codec are known for encoding when the server sends it. A new server-to-client
      // payload needs a line here as well as a registration in ClientPacketHandlers.
      serverToClient(registrar, SyncPowerDataPayload.TYPE, SyncPowerDataPayload.STREAM_CODEC);
      serverToClient(registrar, SyncProgressPayload.TYPE, SyncProgressPayload.STREAM_CODEC);
      serverToClient(registrar, SyncSkillPayload.TYPE, SyncSkillPayload.STREAM_CODEC);
      serverToClient(registrar, SyncQuestPayload.TYPE, SyncQuestPayload.STREAM_CODEC);
      serverToClient(registrar, SyncRelicPayload.TYPE, SyncRelicPayload.STREAM_CODEC);
      serverToClient(registrar, AbilityFeedbackPayload.TYPE, AbilityFeedbackPayload.STREAM_CODEC);
      // Long names are wrapped across lines here; the call is the same as on the single-line
      // entries.
      serverToClient(
          registrar,
          SyncRealisticMovementPayload.TYPE,
          SyncRealisticMovementPayload.STREAM_CODEC);
      serverToClient(registrar, PlayAnimationPayload.TYPE, PlayAnimationPayload.STREAM_CODEC);
      serverToClient(registrar, AwakenScreenFxPayload.TYPE, AwakenScreenFxPayload.STREAM_CODEC);
      serverToClient(
          registrar, OpenInfusionScreenPayload.TYPE, OpenInfusionScreenPayload.STREAM_CODEC);
      serverToClient(registrar, InfusionPosePayload.TYPE, InfusionPosePayload.STREAM_CODEC);
      serverToClient(registrar, ChronoFxPayload.TYPE, ChronoFxPayload.STREAM_CODEC);
      serverToClient(registrar, TimeStopFxPayload.TYPE, TimeStopFxPayload.STREAM_CODEC);
      serverToClient(registrar, TimeFrozenPayload.TYPE, TimeFrozenPayload.STREAM_CODEC);
      serverToClient(registrar, HandsBusyPayload.TYPE, HandsBusyPayload.STREAM_CODEC);
      serverToClient(registrar, ThunderfallAimPayload.TYPE, ThunderfallAimPayload.STREAM_CODEC);
      serverToClient(registrar, StartPossessPayload.TYPE, StartPossessPayload.STREAM_CODEC);
      serverToClient(registrar, StartMechPilotPayload.TYPE, StartMechPilotPayload.STREAM_CODEC);
      serverToClient(registrar, StopAnimationPayload.TYPE, StopAnimationPayload.STREAM_CODEC);
      serverToClient(registrar, MeldHidePayload.TYPE, MeldHidePayload.STREAM_CODEC);
      serverToClient(registrar, SolarHealthFxPayload.TYPE, SolarHealthFxPayload.STREAM_CODEC);
      serverToClient(registrar, ScreenShakePayload.TYPE, ScreenShakePayload.STREAM_CODEC);
      serverToClient(registrar, ScalerStatePayload.TYPE, ScalerStatePayload.STREAM_CODEC);
      serverToClient(registrar, SpiderStatePayload.TYPE, SpiderStatePayload.STREAM_CODEC);
      serverToClient(registrar, SpiderTypePayload.TYPE, SpiderTypePayload.STREAM_CODEC);
      serverToClient(registrar, SpiderForceStopPayload.TYPE, SpiderForceStopPayload.STREAM_CODEC);
      serverToClient(
          registrar, SpiderSenseTinglePayload.TYPE, SpiderSenseTinglePayload.STREAM_CODEC);
      serverToClient(registrar, SpiderSpinPayload.TYPE, SpiderSpinPayload.STREAM_CODEC);
      serverToClient(registrar, ForcedCameraPayload.TYPE, ForcedCameraPayload.STREAM_CODEC);
      serverToClient(registrar, CatalystSpinPayload.TYPE, CatalystSpinPayload.STREAM_CODEC);
      serverToClient(
          registrar, OpenCatalystSelectPayload.TYPE, OpenCatalystSelectPayload.STREAM_CODEC);
      serverToClient(registrar, TradeScreenPayload.TYPE, TradeScreenPayload.STREAM_CODEC);
      serverToClient(
          registrar, CatalystOfferClosedPayload.TYPE, CatalystOfferClosedPayload.STREAM_CODEC);
      serverToClient(registrar, SyncTradeRulePayload.TYPE, SyncTradeRulePayload.STREAM_CODEC);
      serverToClient(registrar, ReaperAuraPayload.TYPE, ReaperAuraPayload.STREAM_CODEC);
      serverToClient(registrar, GammaRagePayload.TYPE, GammaRagePayload.STREAM_CODEC);
      serverToClient(registrar, ReaperDriftPayload.TYPE, ReaperDriftPayload.STREAM_CODEC);
      serverToClient(registrar, ReaperHauntPayload.TYPE, ReaperHauntPayload.STREAM_CODEC);
      serverToClient(registrar, FaultSteerPayload.TYPE, FaultSteerPayload.STREAM_CODEC);
      serverToClient(registrar, ExoFlightPrefSyncPayload.TYPE, ExoFlightPrefSyncPayload.STREAM_CODEC);
      serverToClient(registrar, PassiveToggleSyncPayload.TYPE, PassiveToggleSyncPayload.STREAM_CODEC);
      serverToClient(registrar, HeldRootPayload.TYPE, HeldRootPayload.STREAM_CODEC);
      serverToClient(registrar, SyncTeamPayload.TYPE, SyncTeamPayload.STREAM_CODEC);
      serverToClient(registrar, AeroFlightSyncPayload.TYPE, AeroFlightSyncPayload.STREAM_CODEC);
      serverToClient(registrar, BrawlerComboPayload.TYPE, BrawlerComboPayload.STREAM_CODEC);
      serverToClient(registrar, ArbiterRootWarnPayload.TYPE, ArbiterRootWarnPayload.STREAM_CODEC);
      serverToClient(
          registrar, VelocityScreenFxPayload.TYPE, VelocityScreenFxPayload.STREAM_CODEC);
      serverToClient(registrar, LaneTransitPayload.TYPE, LaneTransitPayload.STREAM_CODEC);
      // Last entry of the mirror list. Order does not matter to the registrar, but every payload
      // the client registers must appear somewhere in this branch.
      serverToClient(registrar, LoopSoundPayload.TYPE, LoopSoundPayload.STREAM_CODEC);
    }
  }

  /** Registers a server→client payload with a no-op handler, for a side that only sends it. */
  public static <T extends CustomPacketPayload> void serverToClient(
      PayloadRegistrar registrar,
      CustomPacketPayload.Type<T> type,
      StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
    // The handler does nothing because this side only sends playToClient payloads and never
    // handles them. The codec is what gets used, to encode outgoing payloads.
    registrar.playToClient(type, codec, (payload, context) -> {});
  }

  /** The sending {@link ServerPlayer}, or {@code null} if the sender isn't a server player. */
  public static ServerPlayer asServerPlayer(IPayloadContext context) {
    // Pattern-matching instanceof is false for a null player as well as for a non-server player,
    // so both cases return null instead of throwing.
    return context.player() instanceof ServerPlayer sp ? sp : null;
  }

  /**
   * Server-side trigger gate: runs the intent for a non-spectator sender unless suppression
   * refuses it.
   */
  private static void act(IPayloadContext ctx, Consumer<ServerPlayer> intent) {
    // All three gates share this shape: queue onto the server thread, resolve the sender there,
    // check, then run the intent. The intent never runs on the network thread.
    ctx.enqueueWork(
        () -> {
          ServerPlayer sp = asServerPlayer(ctx);
          // Short-circuit order matters: the null check comes first so isSpectator and
          // refusedBySuppression are never called on a null player. Suppression is checked last,
          // only for non-spectator senders.
          if (sp == null || sp.isSpectator() || PowerService.refusedBySuppression(sp)) return;
          // The intent gets a non-null, non-spectator, non-suppressed player; method references
          // such as ReaperAura::toggle rely on this.
          intent.accept(sp);
        });
  }

  /** Runs the intent for the sender unless suppression refuses it; spectators are not excluded. */
  private static void owned(IPayloadContext ctx, Consumer<ServerPlayer> intent) {
    // Used for requests about the player's own settings or state, where spectators are let through
    // but suppression still applies.
    ctx.enqueueWork(
        () -> {
          ServerPlayer sp = asServerPlayer(ctx);
          // Null is checked before suppression for the same reason as in act; there is no
          // isSpectator check, so a spectating sender passes.
          if (sp == null || PowerService.refusedBySuppression(sp)) return;
          intent.accept(sp);
        });
  }

  /**
   * Spectator-only guard for steering intents. NOT suppression-gated, so a player can always
   * steer their own body.
   */
  private static void steer(IPayloadContext ctx, Consumer<ServerPlayer> intent) {
    // Used for steering input such as possession, web swinging and mech piloting, where
    // suppression must not lock the player out of control.
    ctx.enqueueWork(
        () -> {
          ServerPlayer sp = asServerPlayer(ctx);
          // Only null and spectator senders are dropped; PowerService.refusedBySuppression is
          // never consulted on this path.
          if (sp == null || sp.isSpectator()) return;
          // The intent runs for any non-spectator sender, including one that is currently
          // suppressed.
          intent.accept(sp);
        });
  }
}
