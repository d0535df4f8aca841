/*
 * Serves as the mod's entry point: the loader builds this class once and passes in the mod event
 * bus and the mod container. The constructor first hands every config spec to AwakenedConfigs.
 * Only the COMMON one and CatalystConfig get no explicit file name; the rest get their own server
 * file. It then gives the mod bus to each content and attachment registrar, adds three listeners
 * to the mod bus, and gives the game-wide NeoForge bus to the gameplay, command and rule handlers.
 * Power and quest registration wait for common setup, where they run as queued work.
 */
package com.fensaro.awakened;

import com.fensaro.awakened.content.AwakenedBlockEntities;
import com.fensaro.awakened.content.AwakenedBlocks;
import com.fensaro.awakened.content.AwakenedEffects;
import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.content.AwakenedMenus;
import com.fensaro.awakened.content.AwakenedParticles;
import com.fensaro.awakened.content.AwakenedPowers;
import com.fensaro.awakened.content.AwakenedQuests;
import com.fensaro.awakened.content.AwakenedRecipes;
import com.fensaro.awakened.content.AwakenedRelics;
import com.fensaro.awakened.content.AwakenedSounds;
import com.fensaro.awakened.content.CatalystDropScale;
import com.fensaro.awakened.content.adamantium.AdamantiumComponents;
import com.fensaro.awakened.content.brawler.BrawlerEvents;
import com.fensaro.awakened.content.chronokinetic.ChronoEvents;
import com.fensaro.awakened.content.command.CommandAttachments;
import com.fensaro.awakened.content.command.CommandConfig;
import com.fensaro.awakened.content.command.CommandEvents;
import com.fensaro.awakened.content.earth.EarthEvents;
import com.fensaro.awakened.content.exosavant.ExoGearDrops;
import com.fensaro.awakened.content.item.PrismComponents;
import com.fensaro.awakened.content.kineticcharger.KineticChoice;
import com.fensaro.awakened.content.pocket.DomainSight;
import com.fensaro.awakened.content.pocket.DomainSweep;
import com.fensaro.awakened.content.pocket.RiftAttachments;
import com.fensaro.awakened.content.pocket.RiftBorder;
import com.fensaro.awakened.content.pocket.RiftFall;
import com.fensaro.awakened.content.pyrokinetic.PyroBurningGround;
import com.fensaro.awakened.content.reaper.ReaperAttachments;
import com.fensaro.awakened.content.reaper.ReaperEvents;
import com.fensaro.awakened.content.relic.RelicLegacyMigration;
import com.fensaro.awakened.content.ruin.RuinAttachments;
import com.fensaro.awakened.content.ruin.RuinDeathFx;
import com.fensaro.awakened.content.ruin.RuinEvents;
import com.fensaro.awakened.content.summoning.SummonAttachments;
import com.fensaro.awakened.content.summoning.SummonEvents;
import com.fensaro.awakened.content.velocity.VelocityEvents;
import com.fensaro.awakened.core.AwakenedConfigs;
import com.fensaro.awakened.core.CarriedLights;
import com.fensaro.awakened.core.CatalystConfig;
import com.fensaro.awakened.core.DevTools;
import com.fensaro.awakened.core.HandsBusy;
import com.fensaro.awakened.core.PowerLimits;
import com.fensaro.awakened.core.RealisticMovement;
import com.fensaro.awakened.core.UniquePowerRoll;
import com.fensaro.awakened.core.awaken.AwakeningCinematic;
import com.fensaro.awakened.core.awaken.RerollOffers;
import com.fensaro.awakened.core.command.BalanceCommand;
import com.fensaro.awakened.core.command.BankProgressCommand;
import com.fensaro.awakened.core.command.ConfigCommand;
import com.fensaro.awakened.core.command.FailsafeCommand;
import com.fensaro.awakened.core.command.MasteryCommand;
import com.fensaro.awakened.core.command.NearDeathAwakenCommand;
import com.fensaro.awakened.core.command.PowerCommand;
import com.fensaro.awakened.core.command.RealisticMovementCommand;
import com.fensaro.awakened.core.command.SkillCommand;
import com.fensaro.awakened.core.command.TeamAdminCommand;
import com.fensaro.awakened.core.command.TeamCommand;
import com.fensaro.awakened.core.command.TerrainDamageCommand;
import com.fensaro.awakened.core.command.TradeCommand;
import com.fensaro.awakened.core.command.UniquePowersCommand;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.event.AwakenedGameEvents;
import com.fensaro.awakened.core.net.AwakenedNetworking;
import com.fensaro.awakened.core.npc.NpcConfig;
import com.fensaro.awakened.core.progression.AbilityBalanceKeys;
import com.fensaro.awakened.core.progression.BalanceConfig;
import com.fensaro.awakened.core.quest.QuestActivityEvents;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.fensaro.awakened.core.quest.TrialConfig;
import com.fensaro.awakened.core.rules.ServerRuleEvents;
import com.fensaro.awakened.core.rules.ServerRules;
import com.fensaro.awakened.core.skill.ActivityXpEvents;
import com.fensaro.awakened.core.team.TeamEvents;
import com.fensaro.awakened.core.terrain.TempTerrain;
import com.fensaro.awakened.core.trade.PowerTrades;
import com.fensaro.awakened.core.trade.TradeConfig;
import com.fensaro.awakened.core.trade.TradeRule;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * The annotation's value is the id the loader matches this class to, so it has to equal the id the
 * mod is declared under.
 */
@Mod(Awakened.MOD_ID)
public final class Awakened {
    /**
     * This constant is used in the annotation above, so it must stay a compile-time constant; any
     * other class reading it gets the same id.
     */
    public static final String MOD_ID = "awakened";

    /**
     * One logger shared by the whole mod; LogUtils.getLogger names it after the class that calls
     * it, which is this one.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Runs once during mod loading. Everything here only registers configs, registrars and
     * listeners; nothing reads config values yet, because the files are not loaded until later.
     */
    public Awakened(IEventBus modEventBus, ModContainer modContainer) {
        // The COMMON spec and CatalystConfig pass null where the other specs pass a file name, so
        // AwakenedConfigs decides how those two are stored.
        AwakenedConfigs.register(modContainer, ModConfig.Type.COMMON, Config.SPEC, null);
        AwakenedConfigs.register(modContainer, ModConfig.Type.SERVER, CatalystConfig.SPEC, null);
        AwakenedConfigs.register(modContainer, ModConfig.Type.SERVER, ServerRules.SPEC, "awakened-rules-server.toml");
        AwakenedConfigs.register(modContainer, ModConfig.Type.SERVER, BalanceConfig.SPEC, "awakened-balance-server.toml");
        // Called straight after the balance spec is handed over and before the other specs, with
        // no bus argument.
        BalanceConfig.register();
        AwakenedConfigs.register(modContainer, ModConfig.Type.SERVER, NpcConfig.SPEC, "awakened-npcs-server.toml");
        AwakenedConfigs.register(modContainer, ModConfig.Type.SERVER, CommandConfig.SPEC, "awakened-command-server.toml");
        AwakenedConfigs.register(modContainer, ModConfig.Type.SERVER, TrialConfig.SPEC, "awakened-trials-server.toml");
        AwakenedConfigs.register(modContainer, ModConfig.Type.SERVER, TradeConfig.SPEC, "awakened-trading-server.toml");
        // Each of these gets the mod bus during construction, which is when a registrar can still
        // attach its listeners before the loader fires the registration events. Attachments are
        // given the bus before entities, blocks and items.
        CatalystDropScale.register(modEventBus);
        AwakenedAttachments.register(modEventBus);
        RiftAttachments.register(modEventBus);
        SummonAttachments.register(modEventBus);
        ReaperAttachments.register(modEventBus);
        RuinAttachments.register(modEventBus);
        CommandAttachments.register(modEventBus);
        AwakenedEntities.register(modEventBus);
        AwakenedBlocks.register(modEventBus);
        AwakenedBlockEntities.register(modEventBus);
        // Takes no bus, unlike its neighbours, and runs before AwakenedItems.register.
        AwakenedRelics.registerAll();
        AwakenedItems.register(modEventBus);
        AdamantiumComponents.register(modEventBus);
        PrismComponents.register(modEventBus);
        AwakenedEffects.register(modEventBus);
        AwakenedParticles.register(modEventBus);
        AwakenedSounds.register(modEventBus);
        AwakenedRecipes.register(modEventBus);
        AwakenedMenus.register(modEventBus);

        // A method reference as listener; the bus works out which event to deliver from the
        // parameter type of AwakenedNetworking.register.
        modEventBus.addListener(AwakenedNetworking::register);
        // Common setup is a mod-bus lifecycle event, so it is added here and not on the game bus.
        modEventBus.addListener(this::commonSetup);
        // Config load and reload events fire on the mod bus, which is why the quest reload hook is
        // added here and not on NeoForge.EVENT_BUS.
        modEventBus.addListener(QuestSystem::onConfigReloaded);

        // From here on the handlers attach to NeoForge.EVENT_BUS, the game-wide bus for world,
        // player and command events. TempTerrain and DevTools also take the mod bus because each
        // registers on both.
        AwakenedGameEvents.register(NeoForge.EVENT_BUS);
        HandsBusy.register(NeoForge.EVENT_BUS);
        TempTerrain.register(modEventBus, NeoForge.EVENT_BUS);
        CarriedLights.register(NeoForge.EVENT_BUS);
        TeamEvents.register(NeoForge.EVENT_BUS);
        RelicLegacyMigration.register(NeoForge.EVENT_BUS);
        RealisticMovementCommand.register(NeoForge.EVENT_BUS);
        TerrainDamageCommand.register(NeoForge.EVENT_BUS);
        NearDeathAwakenCommand.register(NeoForge.EVENT_BUS);
        FailsafeCommand.register(NeoForge.EVENT_BUS);
        PowerCommand.register(NeoForge.EVENT_BUS);
        UniquePowersCommand.register(NeoForge.EVENT_BUS);
        BankProgressCommand.register(NeoForge.EVENT_BUS);
        MasteryCommand.register(NeoForge.EVENT_BUS);
        BalanceCommand.register(NeoForge.EVENT_BUS);
        SkillCommand.register(NeoForge.EVENT_BUS);
        TeamCommand.register(NeoForge.EVENT_BUS);
        TeamAdminCommand.register(NeoForge.EVENT_BUS);
        ExoGearDrops.register(NeoForge.EVENT_BUS);
        SummonEvents.register(NeoForge.EVENT_BUS);
        RiftBorder.register(NeoForge.EVENT_BUS);
        RiftFall.register(NeoForge.EVENT_BUS);
        DomainSweep.register(NeoForge.EVENT_BUS);
        DomainSight.register(NeoForge.EVENT_BUS);
        ReaperEvents.register(NeoForge.EVENT_BUS);
        EarthEvents.register(NeoForge.EVENT_BUS);
        BrawlerEvents.register(NeoForge.EVENT_BUS);
        VelocityEvents.register(NeoForge.EVENT_BUS);
        RuinEvents.register(NeoForge.EVENT_BUS);
        RuinDeathFx.register(NeoForge.EVENT_BUS);
        ChronoEvents.register(NeoForge.EVENT_BUS);
        KineticChoice.register(NeoForge.EVENT_BUS);
        CommandEvents.register(NeoForge.EVENT_BUS);
        PyroBurningGround.register(NeoForge.EVENT_BUS);
        DevTools.register(modEventBus, NeoForge.EVENT_BUS);
        QuestActivityEvents.register(NeoForge.EVENT_BUS);
        ActivityXpEvents.register(NeoForge.EVENT_BUS);
        AwakeningCinematic.register(NeoForge.EVENT_BUS);
        RerollOffers.register(NeoForge.EVENT_BUS);
        PowerTrades.register(NeoForge.EVENT_BUS);
        TradeRule.register(NeoForge.EVENT_BUS);
        RealisticMovement.register(NeoForge.EVENT_BUS);
        UniquePowerRoll.register(NeoForge.EVENT_BUS);
        PowerLimits.register(NeoForge.EVENT_BUS);
        TradeCommand.register(NeoForge.EVENT_BUS);
        ConfigCommand.register(NeoForge.EVENT_BUS);
        ServerRuleEvents.register(NeoForge.EVENT_BUS);

        // Logged only after every registration call above has returned without throwing.
        LOGGER.info("Loading {}", MOD_ID);
    }

    /**
     * enqueueWork defers the block until the loader drains its queued work on the main thread, so
     * these registrations run one after another and not in parallel with other mods' setup.
     * AbilityBalanceKeys.logAll runs last, after powers and quests are registered.
     */
    private void commonSetup(final FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            AwakenedPowers.registerAll();
            AwakenedQuests.registerAll();
            AbilityBalanceKeys.logAll();
        });
    }
}
