/*
 * Registers every custom payload of the mod on one versioned registrar and routes each
 * client-to-server payload to the game system that acts on it. Each incoming handler defers its
 * work with enqueueWork and resolves the sender through asServerPlayer. It then either calls the
 * target directly or goes through one of three gates (act, owned, steer), which drop the request
 * for a null player, a spectator or a suppressed player in different combinations.
 * Server-to-client payloads get real handlers only in the client distribution; elsewhere
 * serverToClient registers them with a codec and no handler. register needs the registrar that the
 * payload registration event supplies, so it must run from that event.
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
 * Registers and routes all mod packets. Client-to-server handlers run on the server thread and delegate to the
 * owning systems.
 */
public final class AwakenedNetworking {

    /**
     * Version string for the registrar. NeoForge compares it across both ends of a connection, so
     * a change to any payload layout goes together with a new value here, which keeps peers built
     * against different layouts from connecting.
     */
    private static final String VERSION = "44";

    /**
     * All members are static, and the private constructor stops instances from being made.
     */
    private AwakenedNetworking() {}

    /**
     * @return the server-side payload context player, or {@code null} if it is not a {@link ServerPlayer}
     */
    public static ServerPlayer asServerPlayer(IPayloadContext context) {
        // Pattern-matching instanceof returns the cast player, or null when the context holds no
        // player or a non-server player, so every caller has to allow for null.
        return context.player() instanceof ServerPlayer sp ? sp : null;
    }

    /**
     * Every playToServer and playToClient call below goes through the single registrar r, so all
     * payloads share VERSION.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar(VERSION);

        // ---- Client -> Server ----
        r.playToServer(ActivateAbilityPayload.TYPE, ActivateAbilityPayload.STREAM_CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> {
                    ServerPlayer sp = asServerPlayer(ctx);
                    // This handler does no null or spectator check: PowerService.activate receives
                    // whatever asServerPlayer returned, null included, together with the slot from
                    // the payload.
                    PowerService.activate(sp, msg.slot());
                }));

        r.playToServer(QuestActionPayload.TYPE, QuestActionPayload.STREAM_CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> {
                    ServerPlayer sp = asServerPlayer(ctx);
                    // The early return means QuestSystem.handle never receives a null player from
                    // this path, unlike most direct enqueueWork handlers here.
                    if (sp == null) return;
                    // The raw action number is mapped to a QuestBoard.Action through byIndex
                    // before dispatch, while slot and questId pass through unchanged.
                    QuestSystem.handle(sp,
                            QuestBoard.Action.byIndex(msg.action()), msg.slot(), msg.questId());
                }));

        // No gate, as with activation: the possibly null player and the slot go straight to
        // PowerService.release.
        r.playToServer(ReleaseAbilityPayload.TYPE, ReleaseAbilityPayload.STREAM_CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> PowerService.release(asServerPlayer(ctx), msg.slot())));

        r.playToServer(SetActiveSlotPayload.TYPE, SetActiveSlotPayload.STREAM_CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> PowerService.setActiveSlot(asServerPlayer(ctx), msg.slot())));

        // The numeric action is turned into an AdminAction with byId, and this handler itself
        // checks no permission or player state before calling AdminService.handle.
        r.playToServer(AdminActionPayload.TYPE, AdminActionPayload.STREAM_CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> AdminService.handle(asServerPlayer(ctx),
                        AdminAction.byId(msg.action()), msg.powerId(), msg.intArg())));

        // The stat id and delta reach SkillSystem.handleAllocate with no gate or range check in
        // this handler.
        r.playToServer(AllocateStatPayload.TYPE, AllocateStatPayload.STREAM_CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> SkillSystem.handleAllocate(asServerPlayer(ctx), msg.statId(), msg.delta())));

        // Goes through act, so spectators and suppressed players never reach
        // PowerService.abilityAction. The activate, release and setActiveSlot handlers call
        // PowerService without that gate.
        r.playToServer(AbilityActionPayload.TYPE, AbilityActionPayload.STREAM_CODEC, (msg, ctx) -> act(ctx, sp ->
                PowerService.abilityAction(sp, msg.slot(), msg.action())));

        r.playToServer(OpenBeltPayload.TYPE, OpenBeltPayload.STREAM_CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> RelicSystem.openBelt(asServerPlayer(ctx))));

        // msg.equip() is forwarded as sent, and as with openBelt above, no player check runs in
        // this handler.
        r.playToServer(EquipBeltPayload.TYPE, EquipBeltPayload.STREAM_CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> RelicSystem.handleBelt(asServerPlayer(ctx), msg.equip())));

        // The block position comes from the client payload as sent; no distance or reach check
        // happens here before InfusionTankBlock.begin.
        r.playToServer(BeginInfusionPayload.TYPE, BeginInfusionPayload.STREAM_CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> InfusionTankBlock.begin(asServerPlayer(ctx), msg.pos())));

        // Uses owned rather than act, so a spectator can still use the soul menu but a suppressed
        // player cannot.
        r.playToServer(SoulMenuPayload.TYPE, SoulMenuPayload.STREAM_CODEC, (msg, ctx) -> owned(ctx,
                sp -> SoulMenu.handle(sp, msg.action(), msg.soulType(), msg.amount())));

        // The slot and rule from the client reach CommandRules.decree unchanged, and the same
        // holds for the rename handler below with its name string.
        r.playToServer(CommandRulePayload.TYPE, CommandRulePayload.STREAM_CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> CommandRules.decree(asServerPlayer(ctx), msg.slot(), msg.rule())));

        r.playToServer(CommandRenamePayload.TYPE, CommandRenamePayload.STREAM_CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> CommandRules.rename(asServerPlayer(ctx), msg.slot(), msg.name())));

        // The method reference ignores every field of the payload: receiving the packet is the
        // whole request, and act supplies the player.
        r.playToServer(PossessTeleportPayload.TYPE, PossessTeleportPayload.STREAM_CODEC, (msg, ctx) -> act(ctx,
                PossessControl::teleportBody));

        // Possession input uses steer, so suppression never blocks it. Only a missing player or a
        // spectator drops the yaw, pitch, movement, jump and sprint values.
        r.playToServer(PossessInputPayload.TYPE, PossessInputPayload.STREAM_CODEC, (msg, ctx) -> steer(ctx, sp ->
                PossessControl.input(sp, msg.yaw(), msg.pitch(), msg.forward(), msg.strafe(),
                        msg.jump(), msg.sprint())));

        r.playToServer(PossessActionPayload.TYPE, PossessActionPayload.STREAM_CODEC, (msg, ctx) -> steer(ctx, sp ->
                PossessControl.action(sp, msg.action())));

        // PowerMelee.swing is called with no gate at this layer, so spectators are not filtered
        // here.
        r.playToServer(MeleeSwingPayload.TYPE, MeleeSwingPayload.STREAM_CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> PowerMelee.swing(asServerPlayer(ctx))));

        // Goes through steer, so a suppressed player can still send struggle input;
        // RayEffects::struggle reads nothing from the payload.
        r.playToServer(StrugglePayload.TYPE, StrugglePayload.STREAM_CODEC, (msg, ctx) -> steer(ctx,
                RayEffects::struggle));

        // Focused-Catalyst confirm with the chosen hand and power ids.
        r.playToServer(FocusedRerollPayload.TYPE, FocusedRerollPayload.STREAM_CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> FocusedCatalystItem.handleConfirm(
                        asServerPlayer(ctx), msg.offHand(), msg.powerIds())));

        // Lets the client skip the catalyst spin delay.
        r.playToServer(SkipCatalystSpinPayload.TYPE, SkipCatalystSpinPayload.STREAM_CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> AwakeningCinematic.skipDelay(asServerPlayer(ctx))));

        r.playToServer(SpiderSwingPayload.TYPE, SpiderSwingPayload.STREAM_CODEC, (msg, ctx) -> steer(ctx, sp -> {
            // Action codes 6 and 7 go to the wings handler and every other code to the swing
            // handler. For example, action 7 calls WebWingsAbility.handleClientWings while action
            // 2 calls WebSwingAbility.handleClientSwing, and each receives the whole payload.
            if (msg.action() == 6 || msg.action() == 7) WebWingsAbility.handleClientWings(sp, msg);
            else WebSwingAbility.handleClientSwing(sp, msg);
        }));
        r.playToServer(SpiderTrickPayload.TYPE, SpiderTrickPayload.STREAM_CODEC, (msg, ctx) -> steer(ctx, sp ->
                WebSwingAbility.handleClientTrick(sp, msg)));
        r.playToServer(SpiderZipPayload.TYPE, SpiderZipPayload.STREAM_CODEC, (msg, ctx) -> steer(ctx, sp ->
                WebZipAbility.handleClientZip(sp, msg)));
        r.playToServer(SpiderStrikePayload.TYPE, SpiderStrikePayload.STREAM_CODEC, (msg, ctx) -> steer(ctx, sp ->
                WebStrikeAbility.handleClientStrike(sp, msg)));

        // Uses owned, so spectators pass and suppressed players are refused before
        // SpiderTypeSync.handleSelect sees the type key.
        r.playToServer(SpiderSelectTypePayload.TYPE, SpiderSelectTypePayload.STREAM_CODEC, (msg, ctx) -> owned(ctx, sp ->
                SpiderTypeSync.handleSelect(sp, msg.typeKey())));

        // The toggle uses act, while the two aura handlers below gate differently: setShown uses
        // owned, and setSelfHidden runs ungated.
        r.playToServer(ReaperToggleAuraPayload.TYPE, ReaperToggleAuraPayload.STREAM_CODEC, (msg, ctx) -> act(ctx,
                ReaperAura::toggle));

        // Slider for the shown aura percentage.
        r.playToServer(ReaperSetAuraPayload.TYPE, ReaperSetAuraPayload.STREAM_CODEC, (msg, ctx) -> owned(ctx, sp ->
                ReaperAura.setShown(sp, msg.shownPct())));

        // Per-player self-hide of the aura.
        r.playToServer(ReaperHideAuraPayload.TYPE, ReaperHideAuraPayload.STREAM_CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> ReaperAura.setSelfHidden(asServerPlayer(ctx), msg.hide())));

        // Seismic Sense toggle.
        r.playToServer(GeoSeismicTogglePayload.TYPE, GeoSeismicTogglePayload.STREAM_CODEC,
                (msg, ctx) -> act(ctx, GeoSeismic::toggle));

        // Shift the Gearbox gear by the given delta.
        r.playToServer(VelocityGearPayload.TYPE, VelocityGearPayload.STREAM_CODEC,
                (msg, ctx) -> act(ctx, sp -> Gearbox.shift(sp, msg.delta())));

        // Exo-Savant suit deploy/stow.
        r.playToServer(ExoDeployPayload.TYPE, ExoDeployPayload.STREAM_CODEC, (msg, ctx) ->
                act(ctx, ExoSuit::toggle));

        // Exo-Savant flight toggle.
        r.playToServer(ExoFlightPayload.TYPE, ExoFlightPayload.STREAM_CODEC, (msg, ctx) ->
                act(ctx, ExoFlight::toggleFlight));

        // Tactical HUD visor toggle.
        r.playToServer(ExoVisorPayload.TYPE, ExoVisorPayload.STREAM_CODEC, (msg, ctx) ->
                owned(ctx, ExoVisor::toggle));

        // Emergency Failsafe toggle.
        r.playToServer(ExoFailsafePayload.TYPE, ExoFailsafePayload.STREAM_CODEC, (msg, ctx) ->
                owned(ctx, Failsafe::toggle));

        // Afterburner ignition.
        r.playToServer(ExoBoostPayload.TYPE, ExoBoostPayload.STREAM_CODEC, (msg, ctx) ->
                act(ctx, ExoFlight::igniteAfterburner));

        // Flip the player's default flight mode.
        r.playToServer(ExoFlightPrefPayload.TYPE, ExoFlightPrefPayload.STREAM_CODEC, (msg, ctx) ->
                owned(ctx, ExoFlight::toggleDefaultFlight));

        // Aero flight controls: arm, flight toggle and surf actions.
        r.playToServer(AeroFlightArmPayload.TYPE, AeroFlightArmPayload.STREAM_CODEC, (msg, ctx) ->
                act(ctx, GaleControl::toggleArmed));
        r.playToServer(AeroFlightTogglePayload.TYPE, AeroFlightTogglePayload.STREAM_CODEC, (msg, ctx) ->
                act(ctx, GaleControl::toggleFlight));
        // All three Aero handlers go through act; surf passes the raw action number from the
        // payload.
        r.playToServer(AeroSurfPayload.TYPE, AeroSurfPayload.STREAM_CODEC, (msg, ctx) ->
                act(ctx, sp -> GaleControl.handleSurf(sp, msg.action())));

        // Both the sneaking and the held flags are forwarded with no gate, and
        // PowerService.secondaryKey gets the player as asServerPlayer returned it.
        r.playToServer(SecondaryKeyPayload.TYPE, SecondaryKeyPayload.STREAM_CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> PowerService.secondaryKey(asServerPlayer(ctx), msg.sneaking(), msg.held())));

        // Passive toggle key.
        r.playToServer(PassiveTogglePayload.TYPE, PassiveTogglePayload.STREAM_CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> PassiveToggleService.toggle(asServerPlayer(ctx), msg.key())));

        // Team manager actions.
        r.playToServer(TeamActionPayload.TYPE, TeamActionPayload.STREAM_CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> TeamSync.handle(asServerPlayer(ctx), msg.action(), msg.arg())));

        // Stone Mechs: pilot input and actions.
        r.playToServer(StoneMechInputPayload.TYPE, StoneMechInputPayload.STREAM_CODEC, (msg, ctx) ->
                steer(ctx, sp -> StoneMechControl.input(sp, msg.yaw(), msg.pitch(), msg.forward(), msg.strafe(),
                        msg.jump(), msg.sprint())));
        // Mech input and mech actions both use steer, like the possession handlers, so suppression
        // does not stop piloting and only a null or spectator player is dropped.
        r.playToServer(StoneMechActionPayload.TYPE, StoneMechActionPayload.STREAM_CODEC, (msg, ctx) ->
                steer(ctx, sp -> StoneMechControl.action(sp, msg.action())));

        // ---- Server -> Client ----
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            // Real client handlers. `ClientPacketHandlers` is only loaded here, so the dedicated server never
            // references client-only classes.
            ClientPacketHandlers.register(r);
        } else {
            // Server side: register the payloads without a handler.
            serverToClient(r, SyncPowerDataPayload.TYPE, SyncPowerDataPayload.STREAM_CODEC);
            // Each line registers one server-to-client type with its codec and no handler. A
            // payload missing from this list has no codec on a dedicated server and cannot be
            // sent, so a new outgoing payload needs a line here as well as client registration.
            // The integrated server in singleplayer runs in the client distribution, so the branch
            // above covers it.
            serverToClient(r, SyncProgressPayload.TYPE, SyncProgressPayload.STREAM_CODEC);
            serverToClient(r, SyncSkillPayload.TYPE, SyncSkillPayload.STREAM_CODEC);
            serverToClient(r, SyncQuestPayload.TYPE, SyncQuestPayload.STREAM_CODEC);
            serverToClient(r, SyncRelicPayload.TYPE, SyncRelicPayload.STREAM_CODEC);
            serverToClient(r, AbilityFeedbackPayload.TYPE, AbilityFeedbackPayload.STREAM_CODEC);
            serverToClient(r, SyncRealisticMovementPayload.TYPE, SyncRealisticMovementPayload.STREAM_CODEC);
            serverToClient(r, PlayAnimationPayload.TYPE, PlayAnimationPayload.STREAM_CODEC);
            serverToClient(r, AwakenScreenFxPayload.TYPE, AwakenScreenFxPayload.STREAM_CODEC);
            serverToClient(r, OpenInfusionScreenPayload.TYPE, OpenInfusionScreenPayload.STREAM_CODEC);
            serverToClient(r, InfusionPosePayload.TYPE, InfusionPosePayload.STREAM_CODEC);
            serverToClient(r, TimeStopFxPayload.TYPE, TimeStopFxPayload.STREAM_CODEC);
            serverToClient(r, TimeFrozenPayload.TYPE, TimeFrozenPayload.STREAM_CODEC);
            serverToClient(r, HandsBusyPayload.TYPE, HandsBusyPayload.STREAM_CODEC);
            serverToClient(r, ThunderfallAimPayload.TYPE, ThunderfallAimPayload.STREAM_CODEC);
            serverToClient(r, StartPossessPayload.TYPE, StartPossessPayload.STREAM_CODEC);
            serverToClient(r, StartMechPilotPayload.TYPE, StartMechPilotPayload.STREAM_CODEC);
            serverToClient(r, StopAnimationPayload.TYPE, StopAnimationPayload.STREAM_CODEC);
            serverToClient(r, MeldHidePayload.TYPE, MeldHidePayload.STREAM_CODEC);
            serverToClient(r, SolarHealthFxPayload.TYPE, SolarHealthFxPayload.STREAM_CODEC);
            serverToClient(r, ScreenShakePayload.TYPE, ScreenShakePayload.STREAM_CODEC);
            serverToClient(r, ScalerStatePayload.TYPE, ScalerStatePayload.STREAM_CODEC);
            serverToClient(r, SpiderStatePayload.TYPE, SpiderStatePayload.STREAM_CODEC);
            serverToClient(r, SpiderTypePayload.TYPE, SpiderTypePayload.STREAM_CODEC);
            serverToClient(r, SpiderForceStopPayload.TYPE, SpiderForceStopPayload.STREAM_CODEC);
            serverToClient(r, SpiderSenseTinglePayload.TYPE, SpiderSenseTinglePayload.STREAM_CODEC);
            serverToClient(r, SpiderSpinPayload.TYPE, SpiderSpinPayload.STREAM_CODEC);
            serverToClient(r, ForcedCameraPayload.TYPE, ForcedCameraPayload.STREAM_CODEC);
            serverToClient(r, CatalystSpinPayload.TYPE, CatalystSpinPayload.STREAM_CODEC);
            serverToClient(r, OpenCatalystSelectPayload.TYPE, OpenCatalystSelectPayload.STREAM_CODEC);
            serverToClient(r, ReaperAuraPayload.TYPE, ReaperAuraPayload.STREAM_CODEC);
            serverToClient(r, GammaRagePayload.TYPE, GammaRagePayload.STREAM_CODEC);
            serverToClient(r, ReaperDriftPayload.TYPE, ReaperDriftPayload.STREAM_CODEC);
            serverToClient(r, ReaperHauntPayload.TYPE, ReaperHauntPayload.STREAM_CODEC);
            serverToClient(r, FaultSteerPayload.TYPE, FaultSteerPayload.STREAM_CODEC);
            serverToClient(r, ExoFlightPrefSyncPayload.TYPE, ExoFlightPrefSyncPayload.STREAM_CODEC);
            serverToClient(r, PassiveToggleSyncPayload.TYPE, PassiveToggleSyncPayload.STREAM_CODEC);
            serverToClient(r, HeldRootPayload.TYPE, HeldRootPayload.STREAM_CODEC);
            serverToClient(r, SyncTeamPayload.TYPE, SyncTeamPayload.STREAM_CODEC);
            serverToClient(r, AeroFlightSyncPayload.TYPE, AeroFlightSyncPayload.STREAM_CODEC);
            serverToClient(r, BrawlerComboPayload.TYPE, BrawlerComboPayload.STREAM_CODEC);
            serverToClient(r, ArbiterRootWarnPayload.TYPE, ArbiterRootWarnPayload.STREAM_CODEC);
            serverToClient(r, VelocityScreenFxPayload.TYPE, VelocityScreenFxPayload.STREAM_CODEC);
            serverToClient(r, LaneTransitPayload.TYPE, LaneTransitPayload.STREAM_CODEC);
            serverToClient(r, LoopSoundPayload.TYPE, LoopSoundPayload.STREAM_CODEC);
        }
    }

    /**
     * The type parameter T ties the payload type to a codec for the same payload, so a mismatched
     * pair fails to compile. The codec may be declared for any supertype of
     * RegistryFriendlyByteBuf.
     */
    public static <T extends CustomPacketPayload> void serverToClient(
            PayloadRegistrar r, CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        // playToClient without a handler records only the type and codec, so this side can encode
        // and send the payload but never handles one.
        r.playToClient(type, codec);
    }

    // ---- Shared action gating ---------------------------------------------------
    // The player is resolved on the server thread. act refuses a null player, spectators and suppressed players;
    // owned refuses a null player and suppressed players; steer refuses a null player and spectators.

    /**
     * Run an intent on the server thread if the acting player is valid, not a spectator, and not suppressed.
     *
     * @param ctx the payload context
     * @param intent the action to run when the player passes every gate
     */
    private static void act(IPayloadContext ctx, Consumer<ServerPlayer> intent) {
        // The gate runs inside the queued task, so the player lookup and the checks happen just
        // before intent runs on the main thread.
        ctx.enqueueWork(() -> {
            ServerPlayer sp = asServerPlayer(ctx);

            // The checks run in order: missing player, spectator mode, then
            // PowerService.refusedBySuppression. The suppression query therefore runs only for a
            // non-null, non-spectator player, and any failing check drops the request without a
            // reply.
            if (sp == null || sp.isSpectator() || PowerService.refusedBySuppression(sp)) return;
            // Reached only with a non-null player that passed all three checks.
            intent.accept(sp);
        });
    }

    /**
     * Run an intent on the server thread if the acting player is valid and not suppressed. Spectators are allowed.
     */
    private static void owned(IPayloadContext ctx, Consumer<ServerPlayer> intent) {
        ctx.enqueueWork(() -> {
            ServerPlayer sp = asServerPlayer(ctx);

            // Same as act without the spectator test: a spectator who is not suppressed reaches
            // intent, and a null player returns before refusedBySuppression is called.
            if (sp == null || PowerService.refusedBySuppression(sp)) return;

            intent.accept(sp);
        });
    }

    /** Only a null player or spectator gates it — no suppression check. */
    private static void steer(IPayloadContext ctx, Consumer<ServerPlayer> intent) {
        ctx.enqueueWork(() -> {
            ServerPlayer sp = asServerPlayer(ctx);

            // Only the null and spectator tests run; PowerService is never consulted, so a
            // suppressed player's input still reaches intent.
            if (sp == null || sp.isSpectator()) return;
            intent.accept(sp);
        });
    }
}
