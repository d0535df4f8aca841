/*
 * Client-only bootstrap for the awakened mod. NeoForge builds this class once, passing the mod
 * event bus and the mod container, and the constructor does all of the wiring in that one pass. It
 * registers the client config and its settings screen, binds the static registration methods below
 * to the mod bus, and hands the game bus (NeoForge.EVENT_BUS) to many client modules for input,
 * camera, sound, FOV, HUD and render hooks. The mod-bus methods run later, when NeoForge fires
 * each registration event, and add menu screens, GUI layers, entity renderers, model layer
 * definitions, render layers, particle providers and item tints. The lambdas installed here read
 * Minecraft.getInstance().player each time they run, so they always follow the current local
 * player.
 */
package com.fensaro.awakened;

import com.fensaro.awakened.client.AeroFov;
import com.fensaro.awakened.client.AeroSurfRenderer;
import com.fensaro.awakened.client.AeroWindSound;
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
import com.fensaro.awakened.client.ControlsHintCommand;
import com.fensaro.awakened.client.EarthRockInput;
import com.fensaro.awakened.client.EarthUpheaveInput;
import com.fensaro.awakened.client.EventHorizonClient;
import com.fensaro.awakened.client.ExoBeamRenderer;
import com.fensaro.awakened.client.ExoFlightFov;
import com.fensaro.awakened.client.ExoJetSound;
import com.fensaro.awakened.client.ExoSuitHide;
import com.fensaro.awakened.client.ExosavantHud;
import com.fensaro.awakened.client.FirstPersonClipPose;
import com.fensaro.awakened.client.GammaRageHud;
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
import com.fensaro.awakened.client.PowerMeleeInput;
import com.fensaro.awakened.client.PyroBeamRenderer;
import com.fensaro.awakened.client.PyroBeamSound;
import com.fensaro.awakened.client.PyroHeatPose;
import com.fensaro.awakened.client.PyroJetFov;
import com.fensaro.awakened.client.PyroJetSound;
import com.fensaro.awakened.client.PyroNozzleTracker;
import com.fensaro.awakened.client.QuestHud;
import com.fensaro.awakened.client.ReaperHauntFx;
import com.fensaro.awakened.client.RuinGripClient;
import com.fensaro.awakened.client.RuinRushClient;
import com.fensaro.awakened.client.ScalerFov;
import com.fensaro.awakened.client.ScalerWobble;
import com.fensaro.awakened.client.ScreenShakeFx;
import com.fensaro.awakened.client.SentinelArsenalHud;
import com.fensaro.awakened.client.ShadowDarknessHud;
import com.fensaro.awakened.client.ShadowFov;
import com.fensaro.awakened.client.ShadowMeldFx;
import com.fensaro.awakened.client.SoulHud;
import com.fensaro.awakened.client.SpiderAnimationSetup;
import com.fensaro.awakened.client.SpiderCamera;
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
import com.fensaro.awakened.client.VelocityClient;
import com.fensaro.awakened.client.VelocityFov;
import com.fensaro.awakened.client.beam.PyroBeamSim;
import com.fensaro.awakened.client.chrono.ChronoFxClient;
import com.fensaro.awakened.client.chrono.ChronoRenderPass;
import com.fensaro.awakened.client.chrono.ChronoRewindScreen;
import com.fensaro.awakened.client.chrono.ChronoScreen;
import com.fensaro.awakened.client.graviton.move.GravityWellClient;
import com.fensaro.awakened.client.limitless.LimitlessFxClient;
import com.fensaro.awakened.client.particle.NukeFxParticle;
import com.fensaro.awakened.client.render.AeroComposites;
import com.fensaro.awakened.client.render.AfterimageRenderer;
import com.fensaro.awakened.client.render.ArbiterChainRenderer;
import com.fensaro.awakened.client.render.ArbiterModel;
import com.fensaro.awakened.client.render.ArbiterRenderer;
import com.fensaro.awakened.client.render.ArbiterSealModel;
import com.fensaro.awakened.client.render.ArbiterSealRenderer;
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
import com.fensaro.awakened.client.render.KineticComposites;
import com.fensaro.awakened.client.render.KineticMotionComposites;
import com.fensaro.awakened.client.render.KineticProjectileRenderer;
import com.fensaro.awakened.client.render.LeviathanModel;
import com.fensaro.awakened.client.render.LeviathanRenderer;
import com.fensaro.awakened.client.render.LimbGlowFirstPerson;
import com.fensaro.awakened.client.render.LimbGlowLayer;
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
import com.fensaro.awakened.client.screen.CatalystSpinnerScreen;
import com.fensaro.awakened.client.screen.RelicBeltScreen;
import com.fensaro.awakened.client.voidview.VoidOccluderRenderer;
import com.fensaro.awakened.client.voidview.VoidViewClient;
import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.content.AwakenedMenus;
import com.fensaro.awakened.content.command.CommandMastery;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.DevTools;
import com.fensaro.awakened.core.PhaseState;
import com.zigythebird.playeranimcore.easing.EasingType;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/** Client-only entry point: registers the client config, listeners, HUD layers, renderers and particles. */
@Mod(value = "awakened", dist = Dist.CLIENT)
public final class AwakenedClient {

    /**
     * Both nuke clip pairings below pass these as the third and fourth arguments of
     * FirstPersonClipPose.add. Keeping them here makes the plain clip and the throw clip use
     * identical values, equal in size and opposite in sign.
     */
    private static final float NUKE_FP_FOLLOW_DOWN = 0.5f;
    private static final float NUKE_FP_FOLLOW_UP = -0.5f;

    /**
     * Runs once while mods are constructed, before any registration event has fired, so it only
     * attaches listeners and hands values to other modules. A method reference passed to
     * modEventBus.addListener is bound by its single parameter type, so each static method below
     * receives only its own event. Modules registered on NeoForge.EVENT_BUS receive game events
     * such as ticks and rendering instead.
     */
    public AwakenedClient(IEventBus modEventBus, ModContainer container) {
        // The client config.
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        // Clicking "Config" on the mod in the mod list opens NeoForge's settings screen.
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (IConfigScreenFactory) ConfigurationScreen::new);
        // AwakenedKeybinds.register goes to the mod bus, where key mappings are registered; the
        // input modules further down subscribe to the game bus instead.
        modEventBus.addListener(AwakenedKeybinds::register);
        modEventBus.addListener(AwakenedClient::registerMenuScreens);
        modEventBus.addListener(AwakenedClient::registerGuiLayers);
        // PlatingBarDecorator binds its own mod-bus registration handler, next to the static
        // methods of this class.
        modEventBus.addListener(PlatingBarDecorator::register);
        modEventBus.addListener(AwakenedClient::registerRenderers);
        modEventBus.addListener(AwakenedClient::registerLayerDefinitions);
        modEventBus.addListener(AwakenedClient::addEntityLayers);
        modEventBus.addListener(AwakenedClient::registerParticleProviders);
        modEventBus.addListener(AwakenedClient::registerItemColors);
        // From here on, most modules take the game bus and subscribe their own handlers; this
        // class never calls them again after construction.
        ClientInputHandler.register(NeoForge.EVENT_BUS);
        ClickClaims.register(NeoForge.EVENT_BUS);
        PowerMeleeInput.register(NeoForge.EVENT_BUS);
        ControlsHintCommand.register(NeoForge.EVENT_BUS);
        // DevTools gets both buses, as RuinCrackSheets and HydroSurfPose do further down, so each
        // can handle a registration event and also game events.
        DevTools.registerClient(modEventBus, NeoForge.EVENT_BUS);
        BreakSpeedClient.register(NeoForge.EVENT_BUS);
        TeamNameplates.register(NeoForge.EVENT_BUS);
        RuinDecayBodies.register(NeoForge.EVENT_BUS);
        RuinCounter.register(NeoForge.EVENT_BUS);
        RuinCrackSheets.register(modEventBus, NeoForge.EVENT_BUS);
        // The supplied function ignores its id argument and calls ClientPowerState.get() every
        // time it runs. CommandMastery therefore always sees the local player's current mastery
        // level rather than a value captured at startup.
        CommandMastery.clientView(id -> ClientPowerState.get().masteryLevel());

        PossessCamera.register(NeoForge.EVENT_BUS);
        StoneMechPilot.register(NeoForge.EVENT_BUS);
        // Awaken transformation screen effect.
        AwakenScreenFx.register(NeoForge.EVENT_BUS);
        SpiderSenseFx.register(NeoForge.EVENT_BUS);
        ScreenShakeFx.register(NeoForge.EVENT_BUS);
        BrawlerComboState.register(NeoForge.EVENT_BUS);
        BrawlerFov.register(NeoForge.EVENT_BUS);
        RuinRushClient.register(NeoForge.EVENT_BUS);
        RuinGripClient.register(NeoForge.EVENT_BUS);
        BrawlerArmClient.register();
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
        // Loops the aero glide clip while the player's aero visual reports gliding.
        AwakenedAnimations.holdLoop(AwId.of("aero_glide"), p ->
                p.getData(com.fensaro.awakened.core.data.AwakenedAttachments.AERO_VISUAL).gliding());
        AeroFov.register(NeoForge.EVENT_BUS);
        ExoBeamRenderer.register(NeoForge.EVENT_BUS);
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
        // The nuke charge held in hand during the nuke clips.
        ClipHeldItem.register(AwId.of("nuke"),
                () -> new net.minecraft.world.item.ItemStack(com.fensaro.awakened.content.AwakenedItems.NUKE_CHARGE.get()));
        // Holds the same item as the plain nuke clip, registered through registerFor with an extra
        // argument of 3. Each supplier builds a new ItemStack on every call and looks up
        // NUKE_CHARGE only at that moment. The item registry is therefore read only when a clip
        // needs the stack, not during construction, and no two callers share one stack instance.
        ClipHeldItem.registerFor(AwId.of("nuke_throw"), 3,
                () -> new net.minecraft.world.item.ItemStack(com.fensaro.awakened.content.AwakenedItems.NUKE_CHARGE.get()));
        // First-person variants of the nuke clips.
        FirstPersonClipPose.register();
        // Pairs the third-person clip nuke with its first-person counterpart nuke_fp. The throw
        // clip gets the same kind of pairing on the next call, with the same two constants.
        FirstPersonClipPose.add(AwId.of("nuke"), AwId.of("nuke_fp"), NUKE_FP_FOLLOW_DOWN,
                NUKE_FP_FOLLOW_UP);
        FirstPersonClipPose.add(AwId.of("nuke_throw"), AwId.of("nuke_throw_fp"), NUKE_FP_FOLLOW_DOWN,
                NUKE_FP_FOLLOW_UP);
        NukeChargeShake.register(NeoForge.EVENT_BUS);
        SpiderAnimationSetup.register();
        HydroAnimationSetup.register();
        // HydroSurfPose, like DevTools, takes both buses.
        HydroSurfPose.register(modEventBus, NeoForge.EVENT_BUS);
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
        com.fensaro.awakened.client.graviton.dense.DenseWalkPose.register();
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
        // LimbGlowLayer subscribes to the game bus here and is also added to every player renderer
        // in addEntityLayers. RuinHandLayer on the next line works the same way.
        LimbGlowLayer.register(NeoForge.EVENT_BUS);
        RuinHandLayer.register(NeoForge.EVENT_BUS);
        PhaseClientFlag.register(NeoForge.EVENT_BUS);
        LoopSoundClient.register(NeoForge.EVENT_BUS);
        // Melded entities and the local player while drifting count as phased on the client.
        PhaseState.registerClientSource(e -> MeldHidden.isHidden(e.getId()), 327690);
        // ReaperDriftState.drifting() takes no entity, so the reference comparison is what
        // restricts this source to the local player object. Without it, every entity would count
        // as phased while the local player drifts. Before a world is joined the player is null, so
        // no entity matches.
        PhaseState.registerClientSource(e -> e == net.minecraft.client.Minecraft.getInstance().player
                && com.fensaro.awakened.client.ReaperDriftState.drifting(), 327690);
        PhaseFog.register(NeoForge.EVENT_BUS);
        VoidViewClient.register(NeoForge.EVENT_BUS);
        // Per-tick client state; the reaper aura and gamma rage only advance while the game is not paused.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.ClientTickEvent.Post tick) -> {
            // While the game is paused, ReaperAuraState and GammaRageState hold still; every call
            // after this block still runs on each client tick, whether paused or not.
            if (!net.minecraft.client.Minecraft.getInstance().isPaused()) {
                com.fensaro.awakened.client.ReaperAuraState.tick();
                com.fensaro.awakened.client.GammaRageState.tick();
            }
            // ReaperSelfAura ticks even while paused. Its hidden() result feeds the VfxOwnerHide
            // predicate installed just below, so hiding stays correct while the pause menu is
            // open.
            com.fensaro.awakened.client.ReaperSelfAura.tick();
            // The refresh and the hint ticks run in this fixed order on every tick. The listener
            // is bound to ClientTickEvent.Post, so they run after the client's own tick work.
            com.fensaro.awakened.client.RevealClient.refresh();
            com.fensaro.awakened.client.ExoFlightHint.tick();
            com.fensaro.awakened.client.AeroFlightHint.tick();
            com.fensaro.awakened.client.VelocityGearHint.tick();
            com.fensaro.awakened.client.PyroHeatHint.tick();
            com.fensaro.awakened.client.CommandRulesHint.tick();
        });
        // Hide VFX owned by the local player while the reaper self-aura is hidden.
        com.fensaro.awakened.client.render.VfxOwnerHide.set(ownerId -> {
            // The null check covers the title and loading screens, where there is no local player;
            // the predicate then answers false and no VFX is hidden. Example: an effect with owner
            // id 57, while the local player's id is 57, is hidden only while
            // ReaperSelfAura.hidden() is true. An effect with owner id 58 is never hidden by this
            // rule.
            var me = net.minecraft.client.Minecraft.getInstance().player;
            return me != null && ownerId == me.getId()
                    && com.fensaro.awakened.client.ReaperSelfAura.hidden();
        });
        com.fensaro.awakened.client.ReaperHauntFx.register(NeoForge.EVENT_BUS);
        InfusionLie.register(NeoForge.EVENT_BUS);
        TelekinesisInput.register(NeoForge.EVENT_BUS);
        EarthRockInput.register();
        EarthUpheaveInput.register(NeoForge.EVENT_BUS);
        com.fensaro.awakened.client.SentinelMusic.register(NeoForge.EVENT_BUS);
        com.fensaro.awakened.client.ArbiterCourtSound.register(NeoForge.EVENT_BUS);
        com.fensaro.awakened.client.music.BossNoteSequencer.register(NeoForge.EVENT_BUS);
        com.fensaro.awakened.client.ScalerClientHooks.register(NeoForge.EVENT_BUS);
        com.fensaro.awakened.client.ForcedCamera.register(NeoForge.EVENT_BUS);
        com.fensaro.awakened.client.ProneFlightCamera.register(NeoForge.EVENT_BUS);
        SpiderSpin.register(NeoForge.EVENT_BUS);
        SpiderWindSound.register(NeoForge.EVENT_BUS);
        ScalerWobble.register(NeoForge.EVENT_BUS);
        AwakenedAnimations.register();
        PyroHeatPose.register();
        // Blend-in and blend-out periods (ticks) and easings for these cast clips.
        AwakenedAnimations.transitions(AwId.of("flame_beam"), 4,
                EasingType.EASE_OUT_QUAD, 5, EasingType.EASE_IN_OUT_SINE);
        // Example: fire_jets blends in over 2 ticks with a quadratic ease-out and blends out over
        // 6 ticks with a sine ease-in-out. At 20 ticks per second it fades in within a tenth of a
        // second and fades out over three tenths.
        AwakenedAnimations.transitions(AwId.of("fire_jets"), 2,
                EasingType.EASE_OUT_QUAD, 6, EasingType.EASE_IN_OUT_SINE);
        AwakenedAnimations.transitions(AwId.of("pyro_barrage"), 2,
                EasingType.EASE_OUT_QUAD, 4, EasingType.EASE_IN_OUT_SINE);
        // time_shift uses the same timings and easings as flame_beam: 4 ticks in and 5 ticks out.
        AwakenedAnimations.transitions(AwId.of("time_shift"), 4,
                EasingType.EASE_OUT_QUAD, 5, EasingType.EASE_IN_OUT_SINE);
    }

    /**
     * Binds the RELIC_BELT menu type to RelicBeltScreen's constructor, so the client builds this
     * screen when the server opens that menu. Without this binding the client has no screen to
     * show for the menu.
     */
    private static void registerMenuScreens(final RegisterMenuScreensEvent event) {
        event.register(AwakenedMenus.RELIC_BELT.get(), RelicBeltScreen::new);
    }

    /**
     * registerAbove places a layer relative to a vanilla anchor, either the hotbar or the boss
     * overlay. registerAboveAll puts full-screen overlays above everything registered so far.
     * Where HudElements.register appears inline, its return value is used as the layer.
     */
    private static void registerGuiLayers(final RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.HOTBAR,
                AwId.of("stamina_bar"), new StaminaHud());
        // The four StaminaHud parts are static fields registered only with HudElements, right
        // after the single StaminaHud layer instance above. None of them gets a GUI layer of its
        // own.
        HudElements.register(StaminaHud.STAMINA_BAR);
        HudElements.register(StaminaHud.ABILITY_BAR);
        HudElements.register(StaminaHud.ABILITY_ICON);
        HudElements.register(StaminaHud.RESOURCE_GAUGE);
        // Lets ClientPowerState ask the ability bar whether it shows a fail reason.
        ClientPowerState.failReasonShownBy(StaminaHud.ABILITY_BAR::showsFailReason);
        event.registerAbove(VanillaGuiLayers.HOTBAR,
                AwId.of("quest_tracker"), HudElements.register(QuestHud.TRACKER));
        event.registerAbove(VanillaGuiLayers.HOTBAR,
                AwId.of("shadow_darkness"), HudElements.register(ShadowDarknessHud.GAUGE));
        event.registerAbove(VanillaGuiLayers.HOTBAR,
                AwId.of("gamma_rage_bar"), HudElements.register(GammaRageHud.METER));
        event.registerAbove(VanillaGuiLayers.HOTBAR,
                AwId.of("brawler_combo"), HudElements.register(BrawlerComboHud.COUNTER));
        // The screen effects go through registerAboveAll, so they draw over the HUD layers placed
        // above the hotbar.
        event.registerAboveAll(AwId.of("awaken_screen_fx"), new AwakenScreenFx.Overlay());
        event.registerAboveAll(AwId.of("spider_sense_fx"), new SpiderSenseFx.Overlay());
        event.registerAboveAll(AwId.of("chrono_screen"), new ChronoScreen.Overlay());
        event.registerAboveAll(AwId.of("chrono_rewind_screen"), new ChronoRewindScreen.Overlay());
        event.registerAboveAll(AwId.of("event_horizon_fx"), new EventHorizonClient.Overlay());
        event.registerAboveAll(AwId.of("velocity_screen_fx"), new VelocityScreenFx.Overlay());
        event.registerAboveAll(AwId.of("shadow_meld_fx"), new ShadowMeldFx.Overlay());
        event.registerAboveAll(AwId.of("reaper_haunt_fx"), new ReaperHauntFx.Overlay());
        // The Sentinel's arsenal, above the boss bar.
        event.registerAbove(VanillaGuiLayers.BOSS_OVERLAY,
                AwId.of("sentinel_arsenal"), SentinelArsenalHud.ARSENAL);
        // SoulHud follows the StaminaHud pattern: one layer instance above the hotbar, plus static
        // parts that are registered only with HudElements.
        event.registerAbove(VanillaGuiLayers.HOTBAR, AwId.of("soul_hud"), new SoulHud());
        HudElements.register(SoulHud.CHIP);
        HudElements.register(SoulHud.ROSTER);
        event.registerAbove(VanillaGuiLayers.HOTBAR, AwId.of("possess_jump_bar"),
                HudElements.register(PossessJumpBarHud.BAR));
        event.registerAboveAll(AwId.of("possess_tether_fx"),
                new com.fensaro.awakened.client.PossessTetherFx.Overlay());
        event.registerAboveAll(AwId.of("arbiter_root_warn_fx"),
                new com.fensaro.awakened.client.ArbiterRootWarnFx.Overlay());
        event.registerAbove(VanillaGuiLayers.HOTBAR, AwId.of("spider_loaded"), HudElements.register(SpiderHud.CHIP));
        event.registerAbove(VanillaGuiLayers.HOTBAR, AwId.of("stone_mech_controls"),
                HudElements.register(StoneMechControlsHud.CONTROLS));
        event.registerAboveAll(AwId.of("exosavant_visor"), new ExosavantHud());
        // SentinelArsenalHud.ARSENAL is already the layer above the boss overlay; here it is also
        // handed to HudElements. The same happens to the three ExosavantHud parts, while the
        // ExosavantHud instance itself is the visor overlay registered just above.
        com.fensaro.awakened.client.HudElements.register(SentinelArsenalHud.ARSENAL);
        com.fensaro.awakened.client.HudElements.register(ExosavantHud.STATUS_CLUSTER);
        com.fensaro.awakened.client.HudElements.register(ExosavantHud.TARGET_DOSSIER);
        com.fensaro.awakened.client.HudElements.register(ExosavantHud.FLIGHT);
    }

    /**
     * Runs once while the client builds its renderer tables. Each registerEntityRenderer call
     * pairs an entity type from AwakenedEntities with a renderer constructor, which the client
     * calls later with a renderer context. The pyrokinetic visuals are added to NpcVisuals before
     * NpcVisuals.registerRenderers receives the event.
     */
    private static void registerRenderers(final EntityRenderersEvent.RegisterRenderers event) {
        com.fensaro.awakened.client.npc.NpcVisuals.register("pyrokinetic_npc",
                new com.fensaro.awakened.client.npc.PyroNpcVisuals());
        com.fensaro.awakened.client.npc.NpcVisuals.registerRenderers(event);
        // Renderers are passed as constructor references, so no renderer object exists until the
        // client builds its renderer set from this table.
        event.registerEntityRenderer(AwakenedEntities.KINETIC_CHARGE.get(), KineticProjectileRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.ICE_SHARD.get(), IceShardRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.EXO_MISSILE.get(), ExoMissileRenderer::new);
        // Web shots use InvisibleProjectileRenderer rather than a renderer that draws the
        // projectile.
        event.registerEntityRenderer(AwakenedEntities.WEB_SHOT.get(), InvisibleProjectileRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.PYRO_FIREBALL.get(), PyroFireballRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.HYDRO_LANCE.get(), HydroLanceRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.EXO_WARHAMMER.get(), WarhammerThrowRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.VFX.get(), VfxRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.VOID_OCCLUDER.get(), VoidOccluderRenderer::new);
        // The composite registrations take no event argument. They run inside this listener, so
        // they happen when renderers are registered rather than at mod construction.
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
        // Entities with no renderer of their own.
        event.registerEntityRenderer(AwakenedEntities.SOUL_ORB.get(), NoopRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.SOUL_BOLT.get(), NoopRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.GRIP_ANCHOR.get(), NoopRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.ARBITER_WHIP.get(), NoopRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.EVENT_HORIZON.get(), NoopRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.LIMITLESS_BLUE_ORB.get(), NoopRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.LIMITLESS_RED_BLAST.get(), NoopRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.LIMITLESS_PURPLE_SPHERE.get(), NoopRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.VERDICT_HOOK.get(), NoopRenderer::new);
        event.registerEntityRenderer(AwakenedEntities.AERO_CRESCENT.get(), NoopRenderer::new);
        // Most of these types have a same-named model class whose LAYER is registered in
        // registerLayerDefinitions. Enforcer and ArchEvokerClone have no model layer there.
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

    /**
     * Item color handlers are queried per tint index of the item model. Index 0 takes
     * PrismItem.tint(stack), and every other index returns -1, which leaves that part untinted.
     * Example: a prism model with tint indices 0 and 1 colors index 0 from the stack and draws
     * index 1 in its texture colors.
     */
    private static void registerItemColors(final net.neoforged.neoforge.client.event.RegisterColorHandlersEvent.Item event) {
        // Tint index 0 of the prism takes the stack's own tint.
        event.register((stack, tintIndex) -> tintIndex == 0
                        ? com.fensaro.awakened.content.item.PrismItem.tint(stack) : -1,
                com.fensaro.awakened.content.AwakenedItems.PRISM.get());
    }

    /**
     * Each provider factory receives the sprite set the client loaded for that particle type. The
     * eight nuke kinds share NukeFxParticle and differ only in the kind constant passed to its
     * Provider. WarpMist and SunMote have providers of their own.
     */
    private static void registerParticleProviders(final RegisterParticleProvidersEvent event) {
        // One particle class, a provider per kind.
        event.registerSpriteSet(com.fensaro.awakened.content.AwakenedParticles.FLARE.get(),
                ss -> new NukeFxParticle.Provider(ss, NukeFxParticle.FLARE));
        event.registerSpriteSet(com.fensaro.awakened.content.AwakenedParticles.BURST.get(),
                ss -> new NukeFxParticle.Provider(ss, NukeFxParticle.BURST));
        event.registerSpriteSet(com.fensaro.awakened.content.AwakenedParticles.BEAM.get(),
                ss -> new NukeFxParticle.Provider(ss, NukeFxParticle.BEAM));
        event.registerSpriteSet(com.fensaro.awakened.content.AwakenedParticles.SHOCK.get(),
                ss -> new NukeFxParticle.Provider(ss, NukeFxParticle.SHOCK));
        event.registerSpriteSet(com.fensaro.awakened.content.AwakenedParticles.EMBER.get(),
                ss -> new NukeFxParticle.Provider(ss, NukeFxParticle.EMBER));
        event.registerSpriteSet(com.fensaro.awakened.content.AwakenedParticles.SMOKE.get(),
                ss -> new NukeFxParticle.Provider(ss, NukeFxParticle.SMOKE));
        event.registerSpriteSet(com.fensaro.awakened.content.AwakenedParticles.SPARK.get(),
                ss -> new NukeFxParticle.Provider(ss, NukeFxParticle.SPARK));
        event.registerSpriteSet(com.fensaro.awakened.content.AwakenedParticles.FALLOUT.get(),
                ss -> new NukeFxParticle.Provider(ss, NukeFxParticle.FALLOUT));
        event.registerSpriteSet(com.fensaro.awakened.content.AwakenedParticles.WARP_MIST.get(),
                com.fensaro.awakened.client.particle.WarpMistParticle.Provider::new);
        event.registerSpriteSet((net.minecraft.core.particles.ParticleType<?>)
                        com.fensaro.awakened.content.AwakenedParticles.SUN_MOTE.get(),
                com.fensaro.awakened.client.particle.SunMoteParticle.Provider::new);
    }

    /**
     * Gives each model LAYER location the factory that builds its mesh. Renderer constructors and
     * addEntityLayers can only bake locations registered here; bakeLayer fails for a location with
     * no definition.
     */
    private static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(SuppressorModel.LAYER, SuppressorModel::createBodyLayer);
        event.registerLayerDefinition(StalkerModel.LAYER, StalkerModel::createBodyLayer);
        event.registerLayerDefinition(OverseerModel.LAYER, OverseerModel::createBodyLayer);
        event.registerLayerDefinition(ArbiterModel.LAYER, ArbiterModel::createBodyLayer);
        event.registerLayerDefinition(ArbiterSealModel.LAYER, ArbiterSealModel::createBodyLayer);
        // Belt, Gauntlet and the two Exosavant layers belong to no mob renderer. addEntityLayers
        // bakes them for player renderers, so these four entries must stay registered as long as
        // that method uses them.
        event.registerLayerDefinition(BeltModel.LAYER, BeltModel::createBodyLayer);
        event.registerLayerDefinition(GauntletModel.LAYER, GauntletModel::createBodyLayer);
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

    /**
     * Adds the mod's render layers once the vanilla renderers exist. Player renderers are reached
     * through getSkins, one for each skin model, and every other entity type through
     * getEntityTypes.
     */
    private static void addEntityLayers(EntityRenderersEvent.AddLayers event) {
        // The mod's layers on every player skin renderer.
        for (var skin : event.getSkins()) {
            // getSkin can return null for a skin name that has no renderer; such skins are
            // skipped.
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                // Models are baked inside the loop, so each skin's renderer gets its own model
                // parts instead of sharing one set across skins.
                var beltModel = event.getEntityModels().bakeLayer(BeltModel.LAYER);
                renderer.addLayer(new BeltRenderLayer(renderer, beltModel));
                var gauntletModel = event.getEntityModels().bakeLayer(GauntletModel.LAYER);
                renderer.addLayer(new GauntletRenderLayer(renderer, gauntletModel));
                var suitModel = event.getEntityModels().bakeLayer(ExosavantSuitModel.LAYER);
                var chipModel = event.getEntityModels().bakeLayer(ExosavantChipModel.LAYER);
                renderer.addLayer(new ExosavantSuitLayer(renderer, suitModel, chipModel));
                // addLayer appends, and a renderer draws its layers in the order they were added.
                // The belt, gauntlet and suit therefore draw before the overheat, flame and glow
                // layers, and RuinHandLayer draws last.
                renderer.addLayer(new OverheatRenderLayer(renderer));
                renderer.addLayer(new ReaperFlameLayer(renderer));
                renderer.addLayer(new ExoThrusterLayer(renderer));
                renderer.addLayer(new com.fensaro.awakened.client.render.GammaSkinLayer(renderer));
                renderer.addLayer(new VelocityPhaseLayer(renderer));
                renderer.addLayer(new VelocityChargeLayer(renderer));
                // These three use static attach helpers instead of addLayer. attachColdLayer makes
                // the same three calls for every other living renderer.
                TimelessColdLayer.attach(renderer);
                ChronoBodyLayer.attach(renderer);
                RuinDecayLayer.attach(renderer);
                // PyroFlameLayer is generic, and the diamond lets its type arguments follow the
                // player renderer's.
                renderer.addLayer(new PyroFlameLayer<>(renderer));
                renderer.addLayer(new LimbGlowLayer(renderer));
                renderer.addLayer(new HeadAnchorLayer(renderer));
                renderer.addLayer(new RuinHandLayer(renderer));
            }
        }
        // Every other entity type gets the cold, chrono and ruin-decay layers if its renderer is a living one.
        event.getEntityTypes().forEach(type -> {
            // The player type is skipped because its skin renderers already received these layers
            // in the loop above.
            if (type != net.minecraft.world.entity.EntityType.PLAYER) {
                attachColdLayer(event, type);
            }
        });
    }

    // Generic so the entity type and its renderer share one type argument.
    private static <T extends net.minecraft.world.entity.Entity>
    void attachColdLayer(EntityRenderersEvent.AddLayers event, net.minecraft.world.entity.EntityType<T> type) {
        // A missing renderer, or one that is not a LivingEntityRenderer (such as NoopRenderer or a
        // projectile renderer), fails the instanceof check and is left alone.
        var raw = event.getRenderer(type);
        if (raw instanceof LivingEntityRenderer<?, ?> living) {
            TimelessColdLayer.attach(living);
            ChronoBodyLayer.attach(living);
            RuinDecayLayer.attach(living);
        }
    }
}
