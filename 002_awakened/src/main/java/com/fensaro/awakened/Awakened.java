/*
 * Wires the mod into NeoForge at load time. The constructor, which NeoForge calls with the mod's
 * own event bus and container, first registers the config specs. It then hands the mod bus to the
 * attachment, registry and content holders, and the game-wide NeoForge.EVENT_BUS to gameplay,
 * command and effect handlers. Power and quest registration, plus the balance-key log, are
 * deferred to the common-setup event through commonSetup. The class holds no state beyond its two
 * constants, and the order of calls in the constructor is the only sequencing it controls.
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
import com.fensaro.awakened.content.adamantium.AdamantiumComponents;
import com.fensaro.awakened.content.brawler.BrawlerEvents;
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
import com.fensaro.awakened.core.CarriedLights;
import com.fensaro.awakened.core.CatalystConfig;
import com.fensaro.awakened.core.DevTools;
import com.fensaro.awakened.core.HandsBusy;
import com.fensaro.awakened.core.awaken.AwakeningCinematic;
import com.fensaro.awakened.core.command.BankProgressCommand;
import com.fensaro.awakened.core.command.FailsafeCommand;
import com.fensaro.awakened.core.command.MasteryCommand;
import com.fensaro.awakened.core.command.NearDeathAwakenCommand;
import com.fensaro.awakened.core.command.PowerCommand;
import com.fensaro.awakened.core.command.RealisticMovementCommand;
import com.fensaro.awakened.core.command.SkillCommand;
import com.fensaro.awakened.core.command.TeamAdminCommand;
import com.fensaro.awakened.core.command.TeamCommand;
import com.fensaro.awakened.core.command.TerrainDamageCommand;
import com.fensaro.awakened.core.command.UniquePowersCommand;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.event.AwakenedGameEvents;
import com.fensaro.awakened.core.net.AwakenedNetworking;
import com.fensaro.awakened.core.npc.NpcConfig;
import com.fensaro.awakened.core.progression.AbilityBalanceKeys;
import com.fensaro.awakened.core.quest.QuestActivityEvents;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.fensaro.awakened.core.quest.TrialConfig;
import com.fensaro.awakened.core.skill.ActivityXpEvents;
import com.fensaro.awakened.core.team.TeamEvents;
import com.fensaro.awakened.core.terrain.TempTerrain;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/** Mod entry point: registers configs, registries and event handlers. */
@Mod(Awakened.MOD_ID)
public final class Awakened {
    public static final String MOD_ID = "awakened";

    /**
     * Created once through LogUtils, which names the logger after the calling class; it is public
     * and static, so any class in the mod can log through it.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    public Awakened(IEventBus modEventBus, ModContainer modContainer) {
        // A COMMON spec registered without a file name gets the loader's default name for this mod
        // and type, and loads at startup. The SERVER specs below load per world when a server
        // starts.
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        modContainer.registerConfig(ModConfig.Type.SERVER, CatalystConfig.SPEC);
        // Only one spec of a type can use the default file name, and CatalystConfig takes it
        // above. Each further SERVER spec therefore gets its own file name, which keeps the files
        // apart.
        modContainer.registerConfig(
                ModConfig.Type.SERVER, NpcConfig.SPEC, "awakened-npcs-server.toml");
        modContainer.registerConfig(ModConfig.Type.SERVER, CommandConfig.SPEC, "awakened-command-server.toml");
        modContainer.registerConfig(ModConfig.Type.SERVER, TrialConfig.SPEC, "awakened-trials-server.toml");

        // Holders given the mod bus hook into mod lifecycle and registry events. They run in the
        // order written, with all attachment holders first.
        AwakenedAttachments.register(modEventBus);
        RiftAttachments.register(modEventBus);
        SummonAttachments.register(modEventBus);
        ReaperAttachments.register(modEventBus);
        RuinAttachments.register(modEventBus);
        CommandAttachments.register(modEventBus);
        AwakenedEntities.register(modEventBus);
        AwakenedBlocks.register(modEventBus);
        AwakenedBlockEntities.register(modEventBus);
        // Takes no bus and runs directly during construction, just ahead of item registration.
        // Powers and quests, by contrast, wait for common setup.
        AwakenedRelics.registerAll();
        AwakenedItems.register(modEventBus);
        AdamantiumComponents.register(modEventBus);
        PrismComponents.register(modEventBus);
        AwakenedEffects.register(modEventBus);
        AwakenedParticles.register(modEventBus);
        AwakenedSounds.register(modEventBus);
        AwakenedRecipes.register(modEventBus);
        AwakenedMenus.register(modEventBus);

        // addListener takes the event type from each method reference's parameter, so these three
        // subscribe to whatever mod-bus event those methods accept.
        modEventBus.addListener(AwakenedNetworking::register);
        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(QuestSystem::onConfigReloaded);

        // From here on, most handlers get the game-wide NeoForge.EVENT_BUS rather than the mod
        // bus. TempTerrain and DevTools receive both buses, so they can listen to lifecycle and
        // game events alike.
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
        KineticChoice.register(NeoForge.EVENT_BUS);
        CommandEvents.register(NeoForge.EVENT_BUS);
        PyroBurningGround.register(NeoForge.EVENT_BUS);
        DevTools.register(modEventBus, NeoForge.EVENT_BUS);
        QuestActivityEvents.register(NeoForge.EVENT_BUS);
        ActivityXpEvents.register(NeoForge.EVENT_BUS);
        AwakeningCinematic.register(NeoForge.EVENT_BUS);

        // Logged only after every registration call above has returned without throwing.
        LOGGER.info("Loading {}", MOD_ID);
    }

    /**
     * enqueueWork defers the lambda until after the parallel setup phase and runs it on the main
     * thread, so the three calls inside run one after another and not alongside other mods' setup
     * code.
     */
    private void commonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            AwakenedPowers.registerAll();
            AwakenedQuests.registerAll();
            // Every balance-override key, so an operator can see the full set in the log.
            AbilityBalanceKeys.logAll();
        });
    }
}
