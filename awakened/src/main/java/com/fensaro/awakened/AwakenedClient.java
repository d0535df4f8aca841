/*
 * Wires up every client-side system of the mod when NeoForge constructs it on the physical client.
 * The constructor registers the client config and its screen. It queues mod-bus listeners for the
 * startup registration events and subscribes each client feature to the game bus, along with one
 * tick listener and a few predicates. The queued listeners run later, as each event fires: menu
 * screens, HUD layers, entity renderers, model layer definitions, render layers, render-state
 * modifiers, particle providers, special model renderers and item tint sources. Layer definitions
 * registered in one listener are baked in another, and the render-state modifiers write keyed
 * render data that the added render layers read back while drawing.
 */
package com.fensaro.awakened;

import com.fensaro.awakened.client.AccessoryVisibility;
import com.fensaro.awakened.client.AeroFlightHint;
import com.fensaro.awakened.client.AeroFov;
import com.fensaro.awakened.client.AeroSurfRenderer;
import com.fensaro.awakened.client.AeroWindSound;
import com.fensaro.awakened.client.ArbiterCourtSound;
import com.fensaro.awakened.client.ArbiterRootWarnFx;
import com.fensaro.awakened.client.AwakenScreenFx;
import com.fensaro.awakened.client.AwakenedAnimations;
import com.fensaro.awakened.client.AwakenedKeybinds;
import com.fensaro.awakened.client.BrawlerArmClient;
import com.fensaro.awakened.client.BrawlerComboHud;
import com.fensaro.awakened.client.BrawlerComboState;
import com.fensaro.awakened.client.BrawlerFov;
import com.fensaro.awakened.client.BreakSpeedClient;
import com.fensaro.awakened.client.ClickClaims;
import com.fensaro.awakened.client.ClientConfig;
import com.fensaro.awakened.client.ClientFreeze;
import com.fensaro.awakened.client.ClientHandsBusy;
import com.fensaro.awakened.client.ClientInputHandler;
import com.fensaro.awakened.client.ClientPowerState;
import com.fensaro.awakened.client.ClipBearers;
import com.fensaro.awakened.client.ClipHeldItem;
import com.fensaro.awakened.client.CommandRulesHint;
import com.fensaro.awakened.client.ControlsHintCommand;
import com.fensaro.awakened.client.EarthRockInput;
import com.fensaro.awakened.client.EarthUpheaveInput;
import com.fensaro.awakened.client.EventHorizonClient;
import com.fensaro.awakened.client.ExoBeamRenderer;
import com.fensaro.awakened.client.ExoFlightFov;
import com.fensaro.awakened.client.ExoFlightHint;
import com.fensaro.awakened.client.ExoJetSound;
import com.fensaro.awakened.client.ExoSuitAnim;
import com.fensaro.awakened.client.ExoSuitAssembly;
import com.fensaro.awakened.client.ExoSuitHide;
import com.fensaro.awakened.client.ExoSuitVisibility;
import com.fensaro.awakened.client.ExosavantHud;
import com.fensaro.awakened.client.FirstPersonClipPose;
import com.fensaro.awakened.client.ForcedCamera;
import com.fensaro.awakened.client.GammaRageHud;
import com.fensaro.awakened.client.GammaRageState;
import com.fensaro.awakened.client.HowitzerChargeClient;
import com.fensaro.awakened.client.HudElements;
import com.fensaro.awakened.client.HydroAnimationSetup;
import com.fensaro.awakened.client.HydroSurfPose;
import com.fensaro.awakened.client.InfusionLie;
import com.fensaro.awakened.client.KineticChargerClient;
import com.fensaro.awakened.client.LoopSoundClient;
import com.fensaro.awakened.client.MeldHidden;
import com.fensaro.awakened.client.NukeChargeShake;
import com.fensaro.awakened.client.PhaseClientFlag;
import com.fensaro.awakened.client.PhaseFog;
import com.fensaro.awakened.client.PlatingBarDecorator;
import com.fensaro.awakened.client.PossessCamera;
import com.fensaro.awakened.client.PossessGuardianBeamFx;
import com.fensaro.awakened.client.PossessJumpBarHud;
import com.fensaro.awakened.client.PossessTetherFx;
import com.fensaro.awakened.client.PowerMeleeInput;
import com.fensaro.awakened.client.ProneFlightCamera;
import com.fensaro.awakened.client.PyroBeamRenderer;
import com.fensaro.awakened.client.PyroBeamSound;
import com.fensaro.awakened.client.PyroHeatHint;
import com.fensaro.awakened.client.PyroHeatPose;
import com.fensaro.awakened.client.PyroJetFov;
import com.fensaro.awakened.client.PyroJetSound;
import com.fensaro.awakened.client.PyroNozzleTracker;
import com.fensaro.awakened.client.QuestHud;
import com.fensaro.awakened.client.ReaperAuraState;
import com.fensaro.awakened.client.ReaperDriftState;
import com.fensaro.awakened.client.ReaperHauntFx;
import com.fensaro.awakened.client.ReaperSelfAura;
import com.fensaro.awakened.client.RevealClient;
import com.fensaro.awakened.client.RuinGripClient;
import com.fensaro.awakened.client.RuinRushClient;
import com.fensaro.awakened.client.ScalerClientHooks;
import com.fensaro.awakened.client.ScalerFov;
import com.fensaro.awakened.client.ScalerWobble;
import com.fensaro.awakened.client.ScreenShakeFx;
import com.fensaro.awakened.client.SentinelArsenalHud;
import com.fensaro.awakened.client.SentinelMusic;
import com.fensaro.awakened.client.ShadowDarknessHud;
import com.fensaro.awakened.client.ShadowFov;
import com.fensaro.awakened.client.ShadowMeldFx;
import com.fensaro.awakened.client.SoulHud;
import com.fensaro.awakened.client.SpiderAnimationSetup;
import com.fensaro.awakened.client.SpiderCamera;
import com.fensaro.awakened.client.SpiderClientState;
import com.fensaro.awakened.client.SpiderDiveInput;
import com.fensaro.awakened.client.SpiderFov;
import com.fensaro.awakened.client.SpiderHangRender;
import com.fensaro.awakened.client.SpiderHud;
import com.fensaro.awakened.client.SpiderSenseFx;
import com.fensaro.awakened.client.SpiderSpin;
import com.fensaro.awakened.client.SpiderSwingController;
import com.fensaro.awakened.client.SpiderSwingPose;
import com.fensaro.awakened.client.SpiderTrickController;
import com.fensaro.awakened.client.SpiderWebRenderer;
import com.fensaro.awakened.client.SpiderWindSound;
import com.fensaro.awakened.client.StaminaHud;
import com.fensaro.awakened.client.StoneMechControlsHud;
import com.fensaro.awakened.client.StoneMechPilot;
import com.fensaro.awakened.client.SunFov;
import com.fensaro.awakened.client.TeamNameplates;
import com.fensaro.awakened.client.TelekinesisInput;
import com.fensaro.awakened.client.TimeStopFx;
import com.fensaro.awakened.client.TimelessColdBodies;
import com.fensaro.awakened.client.VelocityClient;
import com.fensaro.awakened.client.VelocityFov;
import com.fensaro.awakened.client.VelocityGearHint;
import com.fensaro.awakened.client.beam.PyroBeamSim;
import com.fensaro.awakened.client.chrono.ChronoBodies;
import com.fensaro.awakened.client.chrono.ChronoFxClient;
import com.fensaro.awakened.client.chrono.ChronoRenderPass;
import com.fensaro.awakened.client.chrono.ChronoRewindScreen;
import com.fensaro.awakened.client.chrono.ChronoScreen;
import com.fensaro.awakened.client.chrono.ChronoStasis;
import com.fensaro.awakened.client.graviton.dense.DenseWalkPose;
import com.fensaro.awakened.client.graviton.move.GravityWellClient;
import com.fensaro.awakened.client.limitless.LimitlessFxClient;
import com.fensaro.awakened.client.music.BossNoteSequencer;
import com.fensaro.awakened.client.npc.NpcVisuals;
import com.fensaro.awakened.client.npc.PyroNpcVisuals;
import com.fensaro.awakened.client.particle.NukeFxParticle;
import com.fensaro.awakened.client.particle.SunMoteParticle;
import com.fensaro.awakened.client.particle.WarpMistParticle;
import com.fensaro.awakened.client.render.AeroComposites;
import com.fensaro.awakened.client.render.AfterimageRenderer;
import com.fensaro.awakened.client.render.ArbiterChainRenderer;
import com.fensaro.awakened.client.render.ArbiterModel;
import com.fensaro.awakened.client.render.ArbiterRenderer;
import com.fensaro.awakened.client.render.ArbiterSealModel;
import com.fensaro.awakened.client.render.ArbiterSealRenderer;
import com.fensaro.awakened.client.render.ArmStretch;
import com.fensaro.awakened.client.render.BeltModel;
import com.fensaro.awakened.client.render.BeltRenderLayer;
import com.fensaro.awakened.client.render.BlockFxRenderer;
import com.fensaro.awakened.client.render.ChronoBodyLayer;
import com.fensaro.awakened.client.render.EnforcerRenderer;
import com.fensaro.awakened.client.render.EventHorizonRenderer;
import com.fensaro.awakened.client.render.ExoFirstPersonArm;
import com.fensaro.awakened.client.render.ExoMissileModel;
import com.fensaro.awakened.client.render.ExoMissileRenderer;
import com.fensaro.awakened.client.render.ExoThrusterLayer;
import com.fensaro.awakened.client.render.ExosavantChipModel;
import com.fensaro.awakened.client.render.ExosavantSuitLayer;
import com.fensaro.awakened.client.render.ExosavantSuitModel;
import com.fensaro.awakened.client.render.GammaSkinLayer;
import com.fensaro.awakened.client.render.GauntletModel;
import com.fensaro.awakened.client.render.GauntletRenderLayer;
import com.fensaro.awakened.client.render.GlacierRenderer;
import com.fensaro.awakened.client.render.HeadAnchorLayer;
import com.fensaro.awakened.client.render.HoverRockRenderer;
import com.fensaro.awakened.client.render.HydroLanceHeldRenderer;
import com.fensaro.awakened.client.render.HydroLanceRenderer;
import com.fensaro.awakened.client.render.HydroSurfRenderer;
import com.fensaro.awakened.client.render.IceShardRenderer;
import com.fensaro.awakened.client.render.InvisibleProjectileRenderer;
import com.fensaro.awakened.client.render.JarCaptiveRenderer;
import com.fensaro.awakened.client.render.KineticComposites;
import com.fensaro.awakened.client.render.KineticMotionComposites;
import com.fensaro.awakened.client.render.KineticProjectileRenderer;
import com.fensaro.awakened.client.render.LeviathanModel;
import com.fensaro.awakened.client.render.LeviathanRenderer;
import com.fensaro.awakened.client.render.LimbGlowFirstPerson;
import com.fensaro.awakened.client.render.LimbGlowLayer;
import com.fensaro.awakened.client.render.ModRenderTypes;
import com.fensaro.awakened.client.render.NuclearComposites;
import com.fensaro.awakened.client.render.OverheatRenderLayer;
import com.fensaro.awakened.client.render.OverseerModel;
import com.fensaro.awakened.client.render.OverseerRenderer;
import com.fensaro.awakened.client.render.PyroFireballRenderer;
import com.fensaro.awakened.client.render.PyroFlameLayer;
import com.fensaro.awakened.client.render.ReaperFlameLayer;
import com.fensaro.awakened.client.render.RuinComposites;
import com.fensaro.awakened.client.render.RuinGroundComposites;
import com.fensaro.awakened.client.render.RuinHandLayer;
import com.fensaro.awakened.client.render.SentinelModel;
import com.fensaro.awakened.client.render.SentinelRenderer;
import com.fensaro.awakened.client.render.ShadowBoltRenderer;
import com.fensaro.awakened.client.render.ShadowShapeRenderer;
import com.fensaro.awakened.client.render.SpeedEchoRenderer;
import com.fensaro.awakened.client.render.StasisPropRenderer;
import com.fensaro.awakened.client.render.StalkerModel;
import com.fensaro.awakened.client.render.StalkerRenderer;
import com.fensaro.awakened.client.render.StoneConstructRenderer;
import com.fensaro.awakened.client.render.StoneMechModel;
import com.fensaro.awakened.client.render.StoneMechRenderer;
import com.fensaro.awakened.client.render.SunOrbRenderer;
import com.fensaro.awakened.client.render.SuppressorModel;
import com.fensaro.awakened.client.render.SuppressorRenderer;
import com.fensaro.awakened.client.render.TideHookRenderer;
import com.fensaro.awakened.client.render.TimelessColdLayer;
import com.fensaro.awakened.client.render.TsunamiPourRenderer;
import com.fensaro.awakened.client.render.TsunamiWaveComposite;
import com.fensaro.awakened.client.render.VelocityChargeLayer;
import com.fensaro.awakened.client.render.VelocityComposites;
import com.fensaro.awakened.client.render.VelocityPhaseLayer;
import com.fensaro.awakened.client.render.VelocityScreenFx;
import com.fensaro.awakened.client.render.VelocitySlipstreamRenderer;
import com.fensaro.awakened.client.render.VelocityTimeFieldRenderer;
import com.fensaro.awakened.client.render.VerdictChainClient;
import com.fensaro.awakened.client.render.VfxOwnerHide;
import com.fensaro.awakened.client.render.VfxRenderer;
import com.fensaro.awakened.client.render.VoxelSpriteFireDrawer;
import com.fensaro.awakened.client.render.WarhammerThrowRenderer;
import com.fensaro.awakened.client.render.WaterComposites;
import com.fensaro.awakened.client.render.WaterCubeSpray;
import com.fensaro.awakened.client.render.WaterFramePass;
import com.fensaro.awakened.client.render.WaterJetComposites;
import com.fensaro.awakened.client.render.archevoker.ArchEvokerCloneRenderer;
import com.fensaro.awakened.client.render.archevoker.ArchEvokerModel;
import com.fensaro.awakened.client.render.archevoker.ArchEvokerRenderer;
import com.fensaro.awakened.client.render.archevoker.EvogatorModel;
import com.fensaro.awakened.client.render.archevoker.EvogatorRenderer;
import com.fensaro.awakened.client.render.archevoker.VexplodeModel;
import com.fensaro.awakened.client.render.archevoker.VexplodeRenderer;
import com.fensaro.awakened.client.render.duelist.VarkosModel;
import com.fensaro.awakened.client.render.duelist.VarkosRenderer;
import com.fensaro.awakened.client.ruin.RuinCounter;
import com.fensaro.awakened.client.ruin.RuinCrackSheets;
import com.fensaro.awakened.client.ruin.RuinDecayBodies;
import com.fensaro.awakened.client.ruin.RuinDecayLayer;
import com.fensaro.awakened.client.ruin.RuinLook;
import com.fensaro.awakened.client.screen.CatalystSpinnerScreen;
import com.fensaro.awakened.client.screen.RelicBeltScreen;
import com.fensaro.awakened.client.voidview.VoidOccluderRenderer;
import com.fensaro.awakened.client.voidview.VoidViewClient;
import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.content.AwakenedMenus;
import com.fensaro.awakened.content.AwakenedParticles;
import com.fensaro.awakened.content.command.CommandMastery;
import com.fensaro.awakened.content.item.PrismItem;
import com.fensaro.awakened.content.relic.RelicBeltMenu;
import com.fensaro.awakened.content.ruin.RuinArm;
import com.fensaro.awakened.content.velocity.VelocityVisualState;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.DevTools;
import com.fensaro.awakened.core.PhaseState;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.RelicData;
import com.fensaro.awakened.core.data.SpiderVisual;
import com.fensaro.awakened.core.glow.LimbGlow;
import com.fensaro.awakened.core.relic.RelicRegistry;
import com.google.common.reflect.TypeToken;
import com.mojang.serialization.MapCodec;
import com.zigythebird.playeranimcore.easing.EasingType;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.client.entity.ClientMannequin;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-only wiring. Keybind registration happens on the mod bus; input handling subscribes to
 * the game bus.
 */
@Mod(value = "awakened", dist = Dist.CLIENT)
public final class AwakenedClient {
    /** Nuke item first-person pose only (carry + swing-throw). */
    private static final float NUKE_FP_FOLLOW_DOWN = 0.5f, NUKE_FP_FOLLOW_UP = -0.5f;

    /**
     * NeoForge passes in the mod event bus and this mod's container, and because the annotation
     * limits the mod to Dist.CLIENT this constructor only runs on the client. Each
     * modBus.addListener call only queues a handler for a later registration event, so none of
     * those handlers run here. The NeoForge.EVENT_BUS registrations, by contrast, subscribe
     * handlers for events fired during play as soon as they are called.
     */
    public AwakenedClient(IEventBus modBus, ModContainer container) {
        // The spec is registered as a CLIENT config, which NeoForge keeps on the client side and
        // does not take from a server.
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        // Registering ConfigurationScreen::new as the config screen factory lets NeoForge build a
        // config screen for this mod from its registered config specs.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        // addListener picks the mod-bus event from the parameter type of the method reference, so
        // each handler below receives only the event it declares.
        modBus.addListener(AwakenedKeybinds::register);
        modBus.addListener(AwakenedClient::registerMenuScreens);
        modBus.addListener(AwakenedClient::registerGuiLayers);
        modBus.addListener(PlatingBarDecorator::register);
        modBus.addListener(AwakenedClient::registerRenderers);
        modBus.addListener(AwakenedClient::registerLayerDefinitions);
        modBus.addListener(AwakenedClient::addEntityLayers);
        modBus.addListener(AwakenedClient::registerRenderStateModifiers);
        modBus.addListener(AwakenedClient::registerParticleProviders);
        modBus.addListener(AwakenedClient::registerSpecialModelRenderers);
        modBus.addListener(AwakenedClient::registerItemTintSources);
        modBus.addListener(ModRenderTypes::registerPipelines);
        // Game-bus subscriptions begin here; every class in this run takes NeoForge.EVENT_BUS and
        // subscribes its own handlers.
        ClientInputHandler.register(NeoForge.EVENT_BUS);
        ClickClaims.register(NeoForge.EVENT_BUS);
        PowerMeleeInput.register(NeoForge.EVENT_BUS);
        ControlsHintCommand.register(NeoForge.EVENT_BUS);
        // DevTools receives both buses, so it can take part in startup registration as well as in
        // events during play.
        DevTools.registerClient(modBus, NeoForge.EVENT_BUS);
        BreakSpeedClient.register(NeoForge.EVENT_BUS);
        TeamNameplates.register(NeoForge.EVENT_BUS);
        RuinDecayBodies.register(NeoForge.EVENT_BUS);
        RuinCounter.register(NeoForge.EVENT_BUS);
        // RuinCrackSheets also receives both buses, like DevTools.
        RuinCrackSheets.register(modBus, NeoForge.EVENT_BUS);
        // The lambda ignores its viewer argument and returns the local ClientPowerState mastery
        // level, so on this client every viewer resolves to the local player's mastery.
        CommandMastery.clientView(viewer -> ClientPowerState.get().masteryLevel());
        PossessCamera.register(NeoForge.EVENT_BUS);
        StoneMechPilot.register(NeoForge.EVENT_BUS);
        AwakenScreenFx.register(NeoForge.EVENT_BUS);
        SpiderSenseFx.register(NeoForge.EVENT_BUS);
        ScreenShakeFx.register(NeoForge.EVENT_BUS);
        BrawlerComboState.register(NeoForge.EVENT_BUS);
        BrawlerFov.register(NeoForge.EVENT_BUS);
        RuinRushClient.register(NeoForge.EVENT_BUS);
        RuinGripClient.register(NeoForge.EVENT_BUS);
        // BrawlerArmClient.register takes no bus argument, as do KineticChargerClient,
        // HowitzerChargeClient and WaterJetComposites further down.
        BrawlerArmClient.register();
        TimeStopFx.register(NeoForge.EVENT_BUS);
        ChronoFxClient.register(NeoForge.EVENT_BUS);
        ChronoRenderPass.register(NeoForge.EVENT_BUS);
        ClientFreeze.register(NeoForge.EVENT_BUS);
        ClientHandsBusy.register(NeoForge.EVENT_BUS);
        ArbiterRootWarnFx.register(NeoForge.EVENT_BUS);
        ShadowFov.register(NeoForge.EVENT_BUS);
        SunFov.register(NeoForge.EVENT_BUS);
        ScalerFov.register(NeoForge.EVENT_BUS);
        VelocityFov.register(NeoForge.EVENT_BUS);
        ExoFlightFov.register(NeoForge.EVENT_BUS);
        ExoJetSound.register(NeoForge.EVENT_BUS);
        AeroWindSound.register(NeoForge.EVENT_BUS);
        CatalystSpinnerScreen.register(NeoForge.EVENT_BUS);

        AeroSurfRenderer.register(NeoForge.EVENT_BUS);
        // The aero_glide clip is held in a loop for any player whose AERO_VISUAL attachment
        // reports gliding. The predicate reads the attachment of whichever player it is given, so
        // remote players follow their synced state too.
        AwakenedAnimations.holdLoop(AwId.of("aero_glide"),
                p -> p.getData(AwakenedAttachments.AERO_VISUAL).gliding());
        AeroFov.register(NeoForge.EVENT_BUS);
        ExoBeamRenderer.register(NeoForge.EVENT_BUS);
        // WaterFramePass and WaterCubeSpray are hooked in through install rather than register,
        // but they receive the same game bus.
        WaterFramePass.install(NeoForge.EVENT_BUS);
        WaterCubeSpray.install(NeoForge.EVENT_BUS);
        HydroLanceHeldRenderer.register(NeoForge.EVENT_BUS);
        WaterJetComposites.register();
        TideHookRenderer.register(NeoForge.EVENT_BUS);
        HydroSurfRenderer.register(NeoForge.EVENT_BUS);
        TsunamiPourRenderer.register(NeoForge.EVENT_BUS);
        VelocityClient.register(NeoForge.EVENT_BUS);
        KineticChargerClient.register();
        HowitzerChargeClient.register();
        // The supplier defers AwakenedItems.NUKE_CHARGE.get() until ClipHeldItem invokes it, so
        // the item registry entry is not read during construction, and each invocation yields a
        // new ItemStack.
        ClipHeldItem.register(AwId.of("nuke"), () -> new ItemStack(AwakenedItems.NUKE_CHARGE.get()));
        // nuke_throw goes through registerFor, with an extra argument of 3, and uses the same kind
        // of supplier as nuke, so both clips hold the nuke charge item.
        ClipHeldItem.registerFor(AwId.of("nuke_throw"), 3, () -> new ItemStack(AwakenedItems.NUKE_CHARGE.get()));
        // FirstPersonClipPose.register is called before the add calls that pair each third-person
        // clip with its first-person clip.
        FirstPersonClipPose.register();
        // nuke maps to nuke_fp and nuke_throw to nuke_throw_fp. Both pairs reuse the two
        // NUKE_FP_FOLLOW constants, so carrying and throwing share the same follow values of 0.5
        // and -0.5.
        FirstPersonClipPose.add(AwId.of("nuke"), AwId.of("nuke_fp"), NUKE_FP_FOLLOW_DOWN, NUKE_FP_FOLLOW_UP);
        FirstPersonClipPose.add(AwId.of("nuke_throw"), AwId.of("nuke_throw_fp"),
                NUKE_FP_FOLLOW_DOWN, NUKE_FP_FOLLOW_UP);
        NukeChargeShake.register(NeoForge.EVENT_BUS);
        SpiderAnimationSetup.register();
        HydroAnimationSetup.register();
        // HydroSurfPose, like DevTools, takes both buses.
        HydroSurfPose.register(modBus, NeoForge.EVENT_BUS);
        VelocityScreenFx.register(NeoForge.EVENT_BUS);
        VelocitySlipstreamRenderer.register(NeoForge.EVENT_BUS);
        VelocityTimeFieldRenderer.register(NeoForge.EVENT_BUS);
        ClipBearers.register(NeoForge.EVENT_BUS);
        PyroBeamSim.register(NeoForge.EVENT_BUS);
        PyroBeamRenderer.register(NeoForge.EVENT_BUS);
        PyroNozzleTracker.register(NeoForge.EVENT_BUS);
        PyroBeamSound.register(NeoForge.EVENT_BUS);
        PyroJetSound.register(NeoForge.EVENT_BUS);
        PyroJetFov.register(NeoForge.EVENT_BUS);
        PossessGuardianBeamFx.register(NeoForge.EVENT_BUS);
        SpiderFov.register(NeoForge.EVENT_BUS);
        SpiderCamera.register(NeoForge.EVENT_BUS);
        SpiderWebRenderer.register(NeoForge.EVENT_BUS);
        ArbiterChainRenderer.register(NeoForge.EVENT_BUS);
        EventHorizonRenderer.register(NeoForge.EVENT_BUS);
        EventHorizonClient.register(NeoForge.EVENT_BUS);
        LimitlessFxClient.register(NeoForge.EVENT_BUS);
        GravityWellClient.declareClips();
        DenseWalkPose.register();
        VerdictChainClient.register(NeoForge.EVENT_BUS);
        SpiderSwingController.register(NeoForge.EVENT_BUS);
        SpiderTrickController.register(NeoForge.EVENT_BUS);
        SpiderSwingPose.register(NeoForge.EVENT_BUS);
        SpiderDiveInput.register(NeoForge.EVENT_BUS);
        SpiderHangRender.register(NeoForge.EVENT_BUS);
        MeldHidden.register(NeoForge.EVENT_BUS);
        ExoSuitHide.register(NeoForge.EVENT_BUS);
        ExoFirstPersonArm.register(NeoForge.EVENT_BUS);
        LimbGlowFirstPerson.register(NeoForge.EVENT_BUS);
        LimbGlowLayer.register(NeoForge.EVENT_BUS);
        RuinHandLayer.register(NeoForge.EVENT_BUS);
        PhaseClientFlag.register(NeoForge.EVENT_BUS);
        LoopSoundClient.register(NeoForge.EVENT_BUS);
        // The first client phase source marks any player whose entity id MeldHidden reports as
        // hidden. Both sources pass the same 327690 argument.
        PhaseState.registerClientSource(
                p -> MeldHidden.isHidden(p.getId()), 327690);
        // The second source matches only the local player, and only while ReaperDriftState reports
        // drifting. A remote player fails the identity check first, so drift never phases a remote
        // player through this source.
        PhaseState.registerClientSource(
                p -> p == Minecraft.getInstance().player && ReaperDriftState.drifting(),
                327690);
        PhaseFog.register(NeoForge.EVENT_BUS);
        VoidViewClient.register(NeoForge.EVENT_BUS);

        // Per-tick client state and hint polling; aura and rage state hold still while paused.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            // Only these two ticks are gated on pause. ReaperSelfAura, RevealClient and the five
            // hint ticks below run on every post-tick, even while the game is paused.
            if (!Minecraft.getInstance().isPaused()) { ReaperAuraState.tick(); GammaRageState.tick(); }
            ReaperSelfAura.tick();
            RevealClient.refresh();
            ExoFlightHint.tick(); AeroFlightHint.tick(); VelocityGearHint.tick(); PyroHeatHint.tick();
            CommandRulesHint.tick();
        });
        // The local player's own VFX are hidden while their reaper aura is hidden.
        VfxOwnerHide.set(ownerId -> {
            // With no local player, for example before a world is joined, the predicate returns
            // false and no VFX owner is hidden.
            LocalPlayer p = Minecraft.getInstance().player;
            // Only VFX whose owner id equals the local player's id can be hidden; VFX with any
            // other owner always get false.
            return p != null && ownerId == p.getId() && ReaperSelfAura.hidden();
        });
        ReaperHauntFx.register(NeoForge.EVENT_BUS);
        InfusionLie.register(NeoForge.EVENT_BUS);
        TelekinesisInput.register(NeoForge.EVENT_BUS);
        EarthRockInput.register();
        EarthUpheaveInput.register(NeoForge.EVENT_BUS);
        SentinelMusic.register(NeoForge.EVENT_BUS);
        ArbiterCourtSound.register(NeoForge.EVENT_BUS);
        BossNoteSequencer.register(NeoForge.EVENT_BUS);
        ScalerClientHooks.register(NeoForge.EVENT_BUS);
        ForcedCamera.register(NeoForge.EVENT_BUS);
        ProneFlightCamera.register(NeoForge.EVENT_BUS);
        SpiderSpin.register(NeoForge.EVENT_BUS);
        SpiderWindSound.register(NeoForge.EVENT_BUS);
        ScalerWobble.register(NeoForge.EVENT_BUS);
        // AwakenedAnimations.register runs after the aero_glide holdLoop declared above and before
        // the clip transitions set below.
        AwakenedAnimations.register();
        PyroHeatPose.register();
        // Each transitions call gives one clip two count-and-easing pairs, the first with
        // EASE_OUT_QUAD and the second with EASE_IN_OUT_SINE; flame_beam passes 4 and 5.
        AwakenedAnimations.transitions(
                AwId.of("flame_beam"), 4, EasingType.EASE_OUT_QUAD,
                5, EasingType.EASE_IN_OUT_SINE);
        // fire_jets uses the same easings as flame_beam, but with 2 and 6 as its counts.
        AwakenedAnimations.transitions(
                AwId.of("fire_jets"), 2, EasingType.EASE_OUT_QUAD,
                6, EasingType.EASE_IN_OUT_SINE);
        // pyro_barrage uses the same easings with 2 and 4 as its counts.
        AwakenedAnimations.transitions(
                AwId.of("pyro_barrage"), 2, EasingType.EASE_OUT_QUAD,
                4, EasingType.EASE_IN_OUT_SINE);
        // time_shift uses the same timings and easings as flame_beam.
        AwakenedAnimations.transitions(
                AwId.of("time_shift"), 4, EasingType.EASE_OUT_QUAD,
                5, EasingType.EASE_IN_OUT_SINE);
    }

    /**
     * The lambda's explicit parameter types tie the relic belt menu type to RelicBeltMenu, so
     * whenever that menu is opened the client builds a RelicBeltScreen from the menu, the player
     * inventory and the title.
     */
    private static void registerMenuScreens(RegisterMenuScreensEvent event) {
        event.register(AwakenedMenus.RELIC_BELT.get(),
                (RelicBeltMenu menu, Inventory inv, Component title) ->
                        new RelicBeltScreen(menu, inv, title));
    }

    /** HUD layers and their customizable elements. */
    private static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // StaminaHud is drawn as one layer above the hotbar. Its four elements are registered with
        // HudElements on their own rather than as separate layers.
        event.registerAbove(VanillaGuiLayers.HOTBAR, AwId.of("stamina_bar"), new StaminaHud());
        HudElements.register(StaminaHud.STAMINA_BAR);
        HudElements.register(StaminaHud.ABILITY_BAR);
        HudElements.register(StaminaHud.ABILITY_ICON);
        HudElements.register(StaminaHud.RESOURCE_GAUGE);
        // The fail-reason print shows only while the ability bar is on screen.
        ClientPowerState.failReasonShownBy(StaminaHud.ABILITY_BAR::showsFailReason);
        // HudElements.register returns a value that is accepted here as the layer, so a single
        // call both records the element as customizable and supplies the layer that draws it.
        event.registerAbove(VanillaGuiLayers.HOTBAR, AwId.of("quest_tracker"), HudElements.register(QuestHud.TRACKER));
        event.registerAbove(VanillaGuiLayers.HOTBAR, AwId.of("shadow_darkness"),
                HudElements.register(ShadowDarknessHud.GAUGE));
        event.registerAbove(VanillaGuiLayers.HOTBAR, AwId.of("gamma_rage_bar"),
                HudElements.register(GammaRageHud.METER));
        event.registerAbove(VanillaGuiLayers.HOTBAR, AwId.of("brawler_combo"),
                HudElements.register(BrawlerComboHud.COUNTER));
        // registerAboveAll places each of these screen overlays above all other layers, including
        // the hotbar layers registered before them.
        event.registerAboveAll(AwId.of("awaken_screen_fx"), new AwakenScreenFx.Overlay());
        event.registerAboveAll(AwId.of("spider_sense_fx"), new SpiderSenseFx.Overlay());
        event.registerAboveAll(AwId.of("time_stop_fx"), new TimeStopFx.Overlay());
        event.registerAboveAll(AwId.of("chrono_screen"), new ChronoScreen.Overlay());
        event.registerAboveAll(AwId.of("chrono_rewind_screen"), new ChronoRewindScreen.Overlay());
        event.registerAboveAll(AwId.of("event_horizon_fx"), new EventHorizonClient.Overlay());
        event.registerAboveAll(AwId.of("velocity_screen_fx"), new VelocityScreenFx.Overlay());
        event.registerAboveAll(AwId.of("shadow_meld_fx"), new ShadowMeldFx.Overlay());
        event.registerAboveAll(AwId.of("reaper_haunt_fx"), new ReaperHauntFx.Overlay());
        // The sentinel arsenal is anchored above the boss overlay rather than the hotbar. Its
        // HudElements registration is a separate call further down.
        event.registerAbove(VanillaGuiLayers.BOSS_OVERLAY,
                AwId.of("sentinel_arsenal"), SentinelArsenalHud.ARSENAL);
        // Like StaminaHud, SoulHud is a single layer whose chip and roster elements are registered
        // with HudElements separately.
        event.registerAbove(VanillaGuiLayers.HOTBAR, AwId.of("soul_hud"), new SoulHud());
        HudElements.register(SoulHud.CHIP);
        HudElements.register(SoulHud.ROSTER);
        event.registerAbove(VanillaGuiLayers.HOTBAR, AwId.of("possess_jump_bar"),
                HudElements.register(PossessJumpBarHud.BAR));
        // The tether and root-warning effects are also above-all overlays, registered after the
        // HOTBAR-anchored jump bar.
        event.registerAboveAll(AwId.of("possess_tether_fx"), new PossessTetherFx.Overlay());
        event.registerAboveAll(AwId.of("arbiter_root_warn_fx"), new ArbiterRootWarnFx.Overlay());
        event.registerAbove(VanillaGuiLayers.HOTBAR, AwId.of("spider_loaded"),
                HudElements.register(SpiderHud.CHIP));
        event.registerAbove(VanillaGuiLayers.HOTBAR, AwId.of("stone_mech_controls"),
                HudElements.register(StoneMechControlsHud.CONTROLS));
        // The exosavant visor is an above-all layer; its status cluster, target dossier and flight
        // elements are registered with HudElements below.
        event.registerAboveAll(AwId.of("exosavant_visor"), new ExosavantHud());
        HudElements.register(SentinelArsenalHud.ARSENAL);
        HudElements.register(ExosavantHud.STATUS_CLUSTER);
        HudElements.register(ExosavantHud.TARGET_DOSSIER);
        HudElements.register(ExosavantHud.FLIGHT);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The pyrokinetic NPC visuals are registered under their key first, before the call that
        // hands the event to NpcVisuals.
        NpcVisuals.register("pyrokinetic_npc", new PyroNpcVisuals());
        NpcVisuals.registerRenderers(event);
        // Each registerEntityRenderer call binds one entity type, read from its registry holder,
        // to a renderer constructor reference that the game calls when it builds renderers.
        event.registerEntityRenderer(AwakenedEntities.KINETIC_CHARGE.get(), KineticProjectileRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.ICE_SHARD.get(), IceShardRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.EXO_MISSILE.get(), ExoMissileRenderer::new);
        // Web shots are bound to InvisibleProjectileRenderer rather than to a renderer class of
        // their own.
        event.registerEntityRenderer(AwakenedEntities.WEB_SHOT.get(), InvisibleProjectileRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.PYRO_FIREBALL.get(), PyroFireballRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.HYDRO_LANCE.get(), HydroLanceRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.EXO_WARHAMMER.get(), WarhammerThrowRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.VFX.get(), VfxRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.VOID_OCCLUDER.get(), VoidOccluderRenderer::new);
        // The composite registrations run inside this event but take no argument from it.
        NuclearComposites.register();
        AeroComposites.register();
        VelocityComposites.register();
        VoxelSpriteFireDrawer.register();
        KineticComposites.register();
        KineticMotionComposites.register();
        RuinComposites.register();
        RuinGroundComposites.register();
        WaterComposites.register();
        TsunamiWaveComposite.register();
        event.registerEntityRenderer(AwakenedEntities.BLOCK_FX.get(), BlockFxRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.STONE_CONSTRUCT.get(), StoneConstructRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.GLACIER.get(), GlacierRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.HOVER_ROCK.get(), HoverRockRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.STONE_MECH.get(), StoneMechRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.SUN_ORB.get(), SunOrbRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.SHADOW_BOLT.get(), ShadowBoltRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.SHADOW_SHAPE.get(), ShadowShapeRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.AFTERIMAGE.get(), AfterimageRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.SPEED_ECHO.get(), SpeedEchoRenderer::new);
        // These entities draw no body of their own.
        event.registerEntityRenderer(AwakenedEntities.SOUL_ORB.get(), NoopRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.SOUL_BOLT.get(), NoopRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.GRIP_ANCHOR.get(), NoopRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.ARBITER_WHIP.get(), NoopRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.EVENT_HORIZON.get(), NoopRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.VERDICT_HOOK.get(), NoopRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.AERO_CRESCENT.get(), NoopRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.LIMITLESS_BLUE_ORB.get(), NoopRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.LIMITLESS_RED_BLAST.get(), NoopRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.LIMITLESS_PURPLE_SPHERE.get(), NoopRenderer::new);
        // Most of the mob types from here on have a model layer of matching name registered in
        // registerLayerDefinitions.
        event.registerEntityRenderer(AwakenedEntities.SUPPRESSOR.get(), SuppressorRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.STALKER.get(), StalkerRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.ENFORCER.get(), EnforcerRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.OVERSEER.get(), OverseerRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.ARBITER.get(), ArbiterRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.ARBITER_SEAL.get(), ArbiterSealRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.SENTINEL.get(), SentinelRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.LEVIATHAN.get(), LeviathanRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.VARKOS.get(), VarkosRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.ARCHEVOKER.get(), ArchEvokerRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.ARCHEVOKER_CLONE.get(), ArchEvokerCloneRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.EVOGATOR.get(), EvogatorRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.VEXPLODE.get(), VexplodeRenderer::new);
    }

    /** Special model renderer for the jar's captive. */
    private static void registerSpecialModelRenderers(RegisterSpecialModelRendererEvent event) {
        // The jar captive renderer is registered under its id with its unbaked MAP_CODEC, so item
        // model definitions can name it by that id.
        event.register(AwId.of("jar_captive"), JarCaptiveRenderer.Unbaked.MAP_CODEC);
    }

    /** Tint source for the prism, registered by id with its codec, so its item model can refer to it. */
    private static void registerItemTintSources(RegisterColorHandlersEvent.ItemTintSources event) {
        event.register(AwId.of("prism"), PrismTint.MAP_CODEC);
    }

    /** Tint index 0 of the prism takes the stack's own tint. */
    private record PrismTint() implements ItemTintSource {
        /**
         * PrismTint has no components, so MapCodec.unit decodes every entry to this one shared
         * instance and encodes no fields.
         */
        static final MapCodec<PrismTint> MAP_CODEC = MapCodec.unit(new PrismTint());

        @Override
        public int calculate(ItemStack stack, ClientLevel level, LivingEntity entity) {
            // The level and entity arguments are ignored; the tint depends only on the stack,
            // through PrismItem.tint.
            return PrismItem.tint(stack);
        }

        @Override
        public MapCodec<PrismTint> type() {
            // type returns the same codec that is registered under the prism id, so the tint
            // source encodes back out under that type.
            return MAP_CODEC;
        }
    }

    private static void registerParticleProviders(RegisterParticleProvidersEvent event) {
        // The nuke's VFX draw from these sprite pools.
        event.registerSpriteSet(AwakenedParticles.FLARE.get(),
                s -> new NukeFxParticle.Provider(s, NukeFxParticle.FLARE));
        // Each nuke particle type gets a provider built from its sprite set plus a NukeFxParticle
        // kind constant. All eight types therefore share one particle class and differ only in the
        // kind passed in.
        event.registerSpriteSet(AwakenedParticles.BURST.get(),
                s -> new NukeFxParticle.Provider(s, NukeFxParticle.BURST));
        event.registerSpriteSet(AwakenedParticles.BEAM.get(),
                s -> new NukeFxParticle.Provider(s, NukeFxParticle.BEAM));
        event.registerSpriteSet(AwakenedParticles.SHOCK.get(),
                s -> new NukeFxParticle.Provider(s, NukeFxParticle.SHOCK));
        event.registerSpriteSet(AwakenedParticles.EMBER.get(),
                s -> new NukeFxParticle.Provider(s, NukeFxParticle.EMBER));
        event.registerSpriteSet(AwakenedParticles.SMOKE.get(),
                s -> new NukeFxParticle.Provider(s, NukeFxParticle.SMOKE));
        event.registerSpriteSet(AwakenedParticles.SPARK.get(),
                s -> new NukeFxParticle.Provider(s, NukeFxParticle.SPARK));
        event.registerSpriteSet(AwakenedParticles.FALLOUT.get(),
                s -> new NukeFxParticle.Provider(s, NukeFxParticle.FALLOUT));

        // Warp mist and sun mote take their own provider classes directly, through constructor
        // references.
        event.registerSpriteSet(AwakenedParticles.WARP_MIST.get(), WarpMistParticle.Provider::new);
        event.registerSpriteSet(AwakenedParticles.SUN_MOTE.get(), SunMoteParticle.Provider::new);
    }

    /**
     * The belt, gauntlet, exosavant suit and chip definitions registered here are baked in
     * addEntityLayers, which can bake only layers defined in this event.
     */
    private static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(SuppressorModel.LAYER, SuppressorModel::createBodyLayer);
        event.registerLayerDefinition(StalkerModel.LAYER, StalkerModel::createBodyLayer);
        event.registerLayerDefinition(OverseerModel.LAYER, OverseerModel::createBodyLayer);
        event.registerLayerDefinition(ArbiterModel.LAYER, ArbiterModel::createBodyLayer);
        event.registerLayerDefinition(ArbiterSealModel.LAYER, ArbiterSealModel::createBodyLayer);
        event.registerLayerDefinition(BeltModel.LAYER, BeltModel::createBodyLayer);
        event.registerLayerDefinition(GauntletModel.LAYER, GauntletModel::createBodyLayer);
        // The exosavant suit and its chip.
        event.registerLayerDefinition(ExosavantSuitModel.LAYER, ExosavantSuitModel::createBodyLayer);
        event.registerLayerDefinition(ExosavantChipModel.LAYER, ExosavantChipModel::createBodyLayer);
        event.registerLayerDefinition(ExoMissileModel.LAYER, ExoMissileModel::createBodyLayer);
        event.registerLayerDefinition(SentinelModel.LAYER, SentinelModel::createBodyLayer);
        event.registerLayerDefinition(StoneMechModel.LAYER, StoneMechModel::createBodyLayer);
        event.registerLayerDefinition(LeviathanModel.LAYER, LeviathanModel::createBodyLayer);
        event.registerLayerDefinition(VarkosModel.LAYER, VarkosModel::createBodyLayer);
        event.registerLayerDefinition(ArchEvokerModel.LAYER, ArchEvokerModel::createBodyLayer);
        event.registerLayerDefinition(EvogatorModel.LAYER, EvogatorModel::createBodyLayer);
        event.registerLayerDefinition(VexplodeModel.LAYER, VexplodeModel::createBodyLayer);
    }

    /** Power layers go on every player skin renderer; other living renderers get the cold and
     *  ruin layers. */
    private static void addEntityLayers(EntityRenderersEvent.AddLayers event) {
        // The loop runs once per player model type, so each skin's player renderer receives the
        // same set of layers.
        for (PlayerModelType skin : event.getSkins()) {
            // getPlayerRenderer can return null for a skin. Such a skin gets no power layers but
            // still reaches the mannequin check below.
            AvatarRenderer<AbstractClientPlayer> renderer = event.getPlayerRenderer(skin);
            if (renderer != null) {
                // The belt, gauntlet, suit and chip layers are baked inside the loop, once per
                // skin renderer that is present.
                ModelPart belt = event.getEntityModels().bakeLayer(BeltModel.LAYER);
                renderer.addLayer(new BeltRenderLayer(renderer, belt));
                ModelPart gauntlets = event.getEntityModels().bakeLayer(GauntletModel.LAYER);
                renderer.addLayer(new GauntletRenderLayer(renderer, gauntlets));
                ModelPart exoSuit = event.getEntityModels().bakeLayer(ExosavantSuitModel.LAYER);
                ModelPart exoChip = event.getEntityModels().bakeLayer(ExosavantChipModel.LAYER);
                renderer.addLayer(new ExosavantSuitLayer(renderer, exoSuit, exoChip));
                // Render layers run in the order they are added, so this sequence sets the order
                // in which the power visuals are drawn on a player.
                renderer.addLayer(new OverheatRenderLayer(renderer));
                renderer.addLayer(new ReaperFlameLayer(renderer));
                renderer.addLayer(new ExoThrusterLayer(renderer));
                renderer.addLayer(new GammaSkinLayer(renderer));
                renderer.addLayer(new VelocityPhaseLayer(renderer));
                renderer.addLayer(new VelocityChargeLayer(renderer));
                // The same three attach helpers are used below for mannequins and for other living
                // renderers, which is how the cold, chrono and decay visuals reach bodies that are
                // not players.
                TimelessColdLayer.attach(renderer);
                ChronoBodyLayer.attach(renderer);
                RuinDecayLayer.attach(renderer);
                // The Pyrokinetic hand flame.
                renderer.addLayer(new PyroFlameLayer<>(renderer));
                renderer.addLayer(new LimbGlowLayer(renderer));
                renderer.addLayer(new HeadAnchorLayer(renderer));
                renderer.addLayer(new RuinHandLayer(renderer));
            }
            // Mannequins get only the ruin decay layer.
            AvatarRenderer<ClientMannequin> mannequin = event.getMannequinRenderer(skin);
            if (mannequin != null) {
                RuinDecayLayer.attach(mannequin);
            }
        }
        // The second loop walks every entity type in the event so that living renderers outside
        // the skin loop also receive the cold, chrono and ruin layers.
        for (EntityType<?> type : event.getEntityTypes()) {
            if (type != EntityType.PLAYER) { // players were handled above
                attachColdLayer(event, type);
            }
        }
    }

    /** Adds the cold and ruin layers to living renderers that are not avatar renderers. */
    private static <T extends Entity> void attachColdLayer(EntityRenderersEvent.AddLayers event, EntityType<T> type) {
        // Renderers that are not living renderers, such as the NoopRenderer and projectile
        // bindings, fail the instanceof test below and are left unchanged.
        EntityRenderer<T, ?> renderer = event.getRenderer(type);
        // Avatar renderers are excluded because players and mannequins already received these
        // layers in the skin loop of addEntityLayers.
        if (renderer instanceof LivingEntityRenderer<?, ?, ?> living
                && !(renderer instanceof AvatarRenderer)) {
            TimelessColdLayer.attach(living);
            ChronoBodyLayer.attach(living);
            RuinDecayLayer.attach(living);
        }
    }

    private static void registerRenderStateModifiers(RegisterRenderStateModifiersEvent event) {
        // Each modifier runs when a matching renderer fills an entity's render state, and it
        // stamps values that layers and renderers read back while drawing. The anonymous TypeToken
        // subclass keeps the generic renderer type available at runtime, which is how these five
        // modifiers attach to LivingEntityRenderer and its subclasses.
        event.registerEntityModifier(
                new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {},
                (entity, state) -> state.scale *= ScalerWobble.observe(entity));
        // TimelessColdBodies.of is written under the COLD key on every living state;
        // TimelessColdLayer reads that key.
        event.registerEntityModifier(
                new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {},
                (entity, state) -> state.setRenderData(TimelessColdLayer.COLD, TimelessColdBodies.of(entity)));
        // Chrono: the second body's look and the stasis prop, read back by their layer and renderer.
        event.registerEntityModifier(
                new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {},
                (entity, state) -> {
                    // ChronoBodyLayer reads LOOK for the second body, and StasisPropRenderer reads
                    // PROP for the frozen prop.
                    state.setRenderData(ChronoBodyLayer.LOOK, ChronoBodies.look(entity));
                    state.setRenderData(StasisPropRenderer.PROP, ChronoStasis.frame(entity));
                });
        // Ruin decay: crumbling bodies drop the death tilt, hit flash, and worn or held items.
        event.registerEntityModifier(
                new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {},
                (entity, state) -> {
                    // RuinDecayBodies.of may return null. LOOK is written either way, so the layer
                    // sees null for a body that is not decaying, and the null check below leaves
                    // such a state untouched.
                    RuinLook.Look look = RuinDecayBodies.of(entity);
                    state.setRenderData(RuinDecayLayer.LOOK, look);
                    if (look != null && look.crumbling()) {
                        // A crumbling body gets a death time of 0 and no red hurt overlay, so
                        // neither the death tilt nor the hit flash is drawn over the crumble.
                        state.deathTime = 0;
                        state.hasRedOverlay = false;
                        // The head item, worn head type and worn head profile are fields of every
                        // living state, so even a mob that is not humanoid loses its worn head
                        // item while crumbling.
                        state.headItem.clear();
                        state.wornHeadType = null;
                        state.wornHeadProfile = null;
                        // Armor slots exist only on humanoid states, so the four equipment stacks
                        // are replaced with ItemStack.EMPTY only after this pattern match.
                        if (state instanceof HumanoidRenderState humanoid) {
                            humanoid.headEquipment = ItemStack.EMPTY;
                            humanoid.chestEquipment = ItemStack.EMPTY;
                            humanoid.legsEquipment = ItemStack.EMPTY;
                            humanoid.feetEquipment = ItemStack.EMPTY;
                        }
                        // Hand item states exist only on armed states; both hands are cleared so
                        // no held item floats in front of the crumbling body.
                        if (state instanceof ArmedEntityRenderState armed) {
                            armed.rightHandItemState.clear();
                            armed.leftHandItemState.clear();
                        }
                    }
                });
        // VerdictChainClient.chainOut is stamped for every living entity under CHAIN_OUT.
        event.registerEntityModifier(
                new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {},
                (entity, state) -> state.setRenderData(VerdictChainClient.CHAIN_OUT, VerdictChainClient.chainOut(entity)));
        // Clip-held items drawn in the hands.
        event.registerEntityModifier(
                new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {},
                (entity, state) -> {
                    // Only ArmedEntityRenderState has hand item slots, so every other state is
                    // skipped, and ClipHeldItem.stamp can write straight into the armed fields.
                    if (state instanceof ArmedEntityRenderState armed) {
                        ClipHeldItem.stamp(entity, armed);
                    }
                });
        // AvatarRenderer.class has a raw Class type, so it is cast through Class<?> to reach the
        // bounded wildcard type that registerEntityModifier expects. The warning is suppressed
        // because that cast is unchecked.
        @SuppressWarnings("unchecked")
        Class<? extends EntityRenderer<? extends Avatar, ? extends AvatarRenderState>> playerRenderer =
                (Class<? extends EntityRenderer<? extends Avatar, ? extends AvatarRenderState>>) (Class<?>) AvatarRenderer.class;
        // This modifier runs for avatar renderers and gathers every per-player power visual in one
        // pass, stamping each value under the key its layer reads.
        event.registerEntityModifier(playerRenderer,
                (player, state) -> {
                    // The local player reads ClientPowerState; everyone else reads the synced attachment.
                    AccessoryVisibility visibility = AccessoryVisibility.of(player);
                    boolean belt; List<String> attuned;
                    // Comparing with the Minecraft instance's player by identity selects the local
                    // player; every other avatar takes the attachment branch.
                    if (player == Minecraft.getInstance().player) {
                        belt = ClientPowerState.get().hasRelicBelt();
                        attuned = ClientPowerState.get().attunedRelics();
                    } else {
                        RelicData data = player.getData(AwakenedAttachments.RELIC_DATA);
                        belt = data.hasBelt(); attuned = data.attuned();
                    }
                    // The belt draws only when the player has it and the wardrobe setting shows
                    // it. A player who owns the belt but has hidden it gets false.
                    belt = belt && visibility.shows("belt", AwakenedItems.RELIC_BELT.get());
                    state.setRenderData(BeltRenderLayer.BELT, belt);
                    // Attuned relics show as gem colors on the belt.
                    state.setRenderData(BeltRenderLayer.RELIC_COLORS, beltGemColors(attuned));
                    // Nuclear overheat glow follows the local resource fraction.
                    float heat = 0f;
                    // Only the local player's heat is stamped with a live value. Every other
                    // player keeps 0, so this modifier never gives a remote player the overheat
                    // glow.
                    if (player == Minecraft.getInstance().player) {
                        ClientPowerState ps = ClientPowerState.get();
                        // Calling equals on the literal makes a null powerId yield false and
                        // leaves heat at 0. Under the nuclear power, a resource fraction of 0.75
                        // gives a heat of 0.75.
                        if ("nuclear".equals(ps.powerId())) heat = ps.resourceFraction();
                    }
                    state.setRenderData(OverheatRenderLayer.HEAT, heat);
                    // PyroFlameLayer.stamp is called for every player, local or remote, with no
                    // branch around it.
                    PyroFlameLayer.stamp(player, state); // the lit hand for every player silhouette
                    // Reaper flame: live state for the local player, tracked state for others.
                    float flameTier; float flameShown;
                    if (player == Minecraft.getInstance().player) {
                        flameTier = ReaperFlameLayer.localTier();
                        // While the self aura is hidden the local shown value drops to 0, but the
                        // tier is still stamped.
                        flameShown = ReaperSelfAura.hidden() ? 0f : ReaperFlameLayer.localShown();
                    } else {
                        // Remote players are looked up by entity id in the tracked aura state.
                        flameTier = ReaperAuraState.trackedTier(player.getId());
                        flameShown = ReaperAuraState.trackedShown(player.getId());
                    }
                    state.setRenderData(ReaperFlameLayer.REAPER_FLAME_TIER, flameTier);
                    state.setRenderData(ReaperFlameLayer.REAPER_FLAME_SHOWN, flameShown);
                    // Gamma rage: live state for the local player, tracked state for others.
                    float gammaRage = player == Minecraft.getInstance().player
                            ? GammaRageState.localRage()
                            : GammaRageState.trackedRage(player.getId());
                    // The rage value is written under GAMMA_RAGE, where GammaSkinLayer reads it.
                    state.setRenderData(GammaSkinLayer.GAMMA_RAGE, gammaRage);
                    // The velocity visual, limb glow, ruin arm and meld-hide flag are worked out
                    // the same way for every player, with no local or remote split.
                    state.setRenderData(VelocityPhaseLayer.VISUAL, VelocityVisualState.of(player));
                    state.setRenderData(LimbGlowLayer.GLOW, LimbGlow.of(player));
                    state.setRenderData(RuinHandLayer.HAND, RuinArm.of(player));
                    state.setRenderData(MeldHidden.HIDDEN_KEY, MeldHidden.shouldHide(player));
                    // Spider hang and glide: the local player reads live state; others read
                    // their spider visual attachment.
                    boolean spiderLocal = player == Minecraft.getInstance().player;
                    // spiderVis stays null for the local player. Each later use of it sits on the
                    // non-local side of a ternary, so the null is never dereferenced.
                    SpiderVisual spiderVis = spiderLocal ? null
                            : player.getData(AwakenedAttachments.SPIDER_VISUAL);
                    // A remote player counts as hanging only when the synced tether value equals 1
                    // and the hanging flag is also set.
                    boolean spiderHang = spiderLocal ? SpiderClientState.hanging()
                            : spiderVis.tether() == 1 && spiderVis.hanging();
                    boolean spiderGlide = spiderLocal ? SpiderSwingController.gliding()
                            : spiderVis.gliding();
                    state.setRenderData(SpiderHangRender.HANG_KEY, spiderHang);
                    state.setRenderData(SpiderHangRender.GLIDE_KEY, spiderGlide);
                    // BODY_YAW and GLIDE_ANGLE are written only inside this branch. When the
                    // player neither hangs nor glides, those keys are not stamped for this state.
                    if (spiderHang || spiderGlide) {
                        // One partial tick is taken and used for both the body yaw and the view
                        // pitch, so both sample the same moment between ticks.
                        float spiderPt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
                        // Mth.rotLerp interpolates along the shorter arc: from 350 to 10 degrees
                        // at a partial tick of 0.5 it gives 350 + 0.5 × 20 = 360, not the 180 a
                        // plain lerp would give. The result is then converted to radians, about
                        // 6.283.
                        float bodyYaw = (float) Math.toRadians(Mth.rotLerp(spiderPt,
                                player.yBodyRotO, player.yBodyRot)); // body yaw, not head yaw
                        state.setRenderData(SpiderHangRender.BODY_YAW, bodyYaw);
                        if (spiderGlide) {
                            // The glide angle is derived from the interpolated view pitch only
                            // while gliding; hanging alone skips it.
                            float lookPitch = player.getViewXRot(spiderPt);
                            float angle = (float) (SpiderSwingController.glidePitchRadians(lookPitch));
                            state.setRenderData(SpiderHangRender.GLIDE_ANGLE, angle);
                        }
                    }
                    // The trick air spin applies to the local player only.
                    state.setRenderData(SpiderSpin.SPIN_KEY,
                            spiderLocal && SpiderSpin.active());
                    // Gauntlets need the spider power and gauntlets (or the synced flag for
                    // others), and the wardrobe setting must show them.
                    boolean showGauntlets = spiderLocal
                            ? "spider".equals(ClientPowerState.get().powerId())
                                    && SpiderClientState.hasGauntlets()
                            : spiderVis.gauntlets();
                    // The wardrobe check applies to both local and remote players after the
                    // power-specific test, so a hidden gauntlet setting always wins.
                    showGauntlets = showGauntlets && visibility.shows("gauntlets",
                            AwakenedItems.WEB_GAUNTLETS.get());
                    state.setRenderData(GauntletRenderLayer.GAUNTLETS, showGauntlets);
                    // The exosavant suit, mirrored per entity.
                    var exoVis = player.getData(AwakenedAttachments.EXO_VISUAL);
                    // Unlike the spider and reaper visuals, the exosavant values are read from the
                    // EXO_VISUAL attachment for every player, the local one included.
                    boolean exoSuited = exoVis.suited();
                    // ExoSuitAssembly is keyed by entity id and given the suited flag, so each
                    // player's assembly progress is kept apart from the others.
                    float exoAssembly = ExoSuitAssembly
                            .progress(player.getId(), exoSuited);
                    // The attachment's built mask is first narrowed by
                    // ExoSuitVisibility.visibleMask for this player, and the result is passed to
                    // ExoSuitAssembly with the id and suited flag to get the mask to draw.
                    int exoMask = ExoSuitAssembly
                            .mask(player.getId(), exoSuited,
                                    ExoSuitVisibility
                                            .visibleMask(player, exoVis.builtMask()));
                    state.setRenderData(ExosavantSuitLayer.SUITED, exoSuited);
                    state.setRenderData(ExosavantSuitLayer.ASSEMBLY, exoAssembly);
                    state.setRenderData(ExosavantSuitLayer.BUILT_MASK, exoMask);
                    // CHIP records whether the chip is installed, whatever the visibility.
                    // CHIP_SHOWN also requires the visibility settings to show the chip.
                    state.setRenderData(ExosavantSuitLayer.CHIP, exoVis.chipInstalled());
                    state.setRenderData(ExosavantSuitLayer.CHIP_SHOWN,
                            exoVis.chipInstalled()
                                    && ExoSuitVisibility.showsChip(visibility));
                    // The entity id is stamped as well, giving the suit layer the same key the
                    // assembly and animation state are stored under.
                    state.setRenderData(ExosavantSuitLayer.ENTITY_ID, player.getId());
                    // ExoSuitAnim.update is keyed by entity id and given the flying, barrage, hand
                    // cannon and visor flags. Its returned phase supplies the four open values
                    // stamped below.
                    var exoPhase = ExoSuitAnim.update(player.getId(),
                            exoVis.flying(), exoVis.barrageActive(),
                            exoVis.handCannonDeploy(), exoVis.visorOpen());
                    state.setRenderData(ExosavantSuitLayer.THRUSTERS_OPEN, exoPhase.thruster());
                    state.setRenderData(ExosavantSuitLayer.BARRAGE_OPEN, exoPhase.barrage());
                    state.setRenderData(ExosavantSuitLayer.HAND_CANNON_OPEN, exoPhase.handCannon());
                    state.setRenderData(ExosavantSuitLayer.HELMET_OPEN, exoPhase.visor());
                    // The thruster layer gets the raw flight flags from the attachment;
                    // flightSpeed is narrowed to float for SPEED.
                    state.setRenderData(ExoThrusterLayer.FLYING, exoVis.flying());
                    state.setRenderData(ExoThrusterLayer.JET, exoVis.jet());
                    state.setRenderData(ExoThrusterLayer.AFTERBURNER, exoVis.afterburner());
                    state.setRenderData(ExoThrusterLayer.SPEED, (float) exoVis.flightSpeed());
                    state.setRenderData(ExoThrusterLayer.SPUTTERING, exoVis.sputtering());
                    // ArmStretch.stamp is the last step in this modifier, after every other key
                    // has been written.
                    ArmStretch.stamp(player, state);
                });
    }

    /** Theme color of each known attuned relic, in attunement order — the belt's gem colors. */
    private static int[] beltGemColors(List<String> attuned) {
        // The array is sized for every attuned id, while n counts only the ids that RelicRegistry
        // knows.
        int[] colors = new int[attuned.size()];
        int n = 0;
        for (String id : attuned) {
            var relic = RelicRegistry.get(id);
            // An unknown id is skipped without leaving a gap, so the known colors stay packed at
            // the front in attunement order.
            if (relic != null) colors[n++] = relic.themeColor();
        }
        // The copy trims the unused tail. For ids a, x and b where x is unknown, colors holds a's
        // color, b's color and a trailing 0, n is 2, and the result has two entries; an empty list
        // yields an empty array.
        return Arrays.copyOf(colors, n);
    }
}
