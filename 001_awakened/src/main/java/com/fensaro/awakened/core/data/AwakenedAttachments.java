/*
 * Registers every per-entity data attachment of the mod with NeoForge under one namespace and
 * gives typed accessors for the persistent player records. The suppliers resolve only after
 * register has been given the mod event bus, so nothing may call get() on them before registry
 * setup. Persistent records are serialized through their map codecs and copied on death. The
 * visual and state flags are only synced to clients and start from a default constant whenever an
 * entity has no value. The damage ledger lives in server memory only.
 */
package com.fensaro.awakened.core.data;

import com.fensaro.awakened.content.brawler.MarkState;
import com.fensaro.awakened.content.chronokinetic.ChronoHeld;
import com.fensaro.awakened.content.hydro.HydroVisual;
import com.fensaro.awakened.content.hydro.TideHookVisual;
import com.fensaro.awakened.content.kineticcharger.KineticVisual;
import com.fensaro.awakened.core.SlowState;
import com.fensaro.awakened.core.glow.GlowState;
import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class AwakenedAttachments {
    /**
     * The namespace given here prefixes every attachment id below, so renaming it or any
     * registered name leaves data saved under the old ids unread.
     */
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "awakened");

    /**
     * Saved through PowerData's map codec and carried to the respawned player; this attachment is
     * not synced to clients.
     */
    public static final Supplier<AttachmentType<PowerData>> POWER_DATA = ATTACHMENT_TYPES.register(
            "power_data",
            () -> AttachmentType.builder(PowerData::new)
                    .serialize(PowerData.MAP_CODEC.codec())
                    .copyOnDeath()
                    .build());

    /**
     * Same save-and-copy setup as POWER_DATA, with a fresh ProgressData from its no-arg
     * constructor for each holder.
     */
    public static final Supplier<AttachmentType<ProgressData>> PROGRESS_DATA = ATTACHMENT_TYPES.register(
            "progress_data",
            () -> AttachmentType.builder(ProgressData::new)
                    .serialize(ProgressData.MAP_CODEC.codec())
                    .copyOnDeath()
                    .build());

    /**
     * Saved and copied on death in the same way as POWER_DATA.
     */
    public static final Supplier<AttachmentType<SkillData>> SKILL_DATA = ATTACHMENT_TYPES.register(
            "skill_data",
            () -> AttachmentType.builder(SkillData::new)
                    .serialize(SkillData.MAP_CODEC.codec())
                    .copyOnDeath()
                    .build());

    /**
     * Quest records follow the same lifecycle, with a default from QuestData's no-arg constructor.
     */
    public static final Supplier<AttachmentType<QuestData>> QUEST_DATA = ATTACHMENT_TYPES.register(
            "quest_data",
            () -> AttachmentType.builder(QuestData::new)
                    .serialize(QuestData.MAP_CODEC.codec())
                    .copyOnDeath()
                    .build());

    /**
     * The only persistent record that is also synced: clients receive RelicData through its stream
     * codec, and it is still saved and copied on death.
     */
    public static final Supplier<AttachmentType<RelicData>> RELIC_DATA = ATTACHMENT_TYPES.register(
            "relic_data",
            () -> AttachmentType.builder(RelicData::new)
                    .serialize(RelicData.MAP_CODEC.codec())
                    .sync(RelicData.STREAM_CODEC)
                    .copyOnDeath()
                    .build());

    /** Synced visual states below are neither saved nor copied on death. */
    public static final Supplier<AttachmentType<SpiderVisual>> SPIDER_VISUAL = ATTACHMENT_TYPES.register(
            "spider_visual",
            () -> AttachmentType.builder(() -> SpiderVisual.NONE)
                    .sync(SpiderVisual.STREAM_CODEC)
                    .build());

    /**
     * The default is the STOWED constant rather than a NONE value, so an entity with nothing set
     * reads as STOWED.
     */
    public static final Supplier<AttachmentType<ExoVisual>> EXO_VISUAL = ATTACHMENT_TYPES.register(
            "exo_visual",
            () -> AttachmentType.builder(() -> ExoVisual.STOWED)
                    .sync(ExoVisual.STREAM_CODEC)
                    .build());

    public static final Supplier<AttachmentType<AeroVisual>> AERO_VISUAL = ATTACHMENT_TYPES.register(
            "aero_visual",
            () -> AttachmentType.builder(() -> AeroVisual.NONE)
                    .sync(AeroVisual.STREAM_CODEC)
                    .build());

    public static final Supplier<AttachmentType<VelocityVisual>> VELOCITY_VISUAL = ATTACHMENT_TYPES.register(
            "velocity_visual",
            () -> AttachmentType.builder(() -> VelocityVisual.NONE)
                    .sync(VelocityVisual.STREAM_CODEC)
                    .build());

    /**
     * Starts at COLD for any entity that has never had a value set.
     */
    public static final Supplier<AttachmentType<PyroVisual>> PYRO_VISUAL = ATTACHMENT_TYPES.register(
            "pyro_visual",
            () -> AttachmentType.builder(() -> PyroVisual.COLD)
                    .sync(PyroVisual.STREAM_CODEC)
                    .build());

    /** Saved and copied on death. */
    public static final Supplier<AttachmentType<ExoGear>> EXO_GEAR = ATTACHMENT_TYPES.register(
            "exo_gear",
            () -> AttachmentType.builder(ExoGear::new)
                    .serialize(ExoGear.MAP_CODEC.codec())
                    .copyOnDeath()
                    .build());

    /** Saved timestamp, not synced and not copied on death. */
    public static final Supplier<AttachmentType<Long>> DISCORD_LAST_SHOWN = ATTACHMENT_TYPES.register(
            "discord_last_shown",
            () -> AttachmentType.builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("at").codec())
                    .build());

    /**
     * Synced like the visuals, so the mark goes back to NONE after a reload or a respawn because
     * it is neither serialized nor copied.
     */
    public static final Supplier<AttachmentType<MarkState>> BRAWLER_MARK = ATTACHMENT_TYPES.register(
            "brawler_mark",
            () -> AttachmentType.builder(() -> MarkState.NONE)
                    .sync(MarkState.STREAM_CODEC)
                    .build());

    public static final Supplier<AttachmentType<BrawlerVisual>> BRAWLER_VISUAL = ATTACHMENT_TYPES.register(
            "brawler_visual",
            () -> AttachmentType.builder(() -> BrawlerVisual.IDLE)
                    .sync(BrawlerVisual.STREAM_CODEC)
                    .build());

    public static final Supplier<AttachmentType<GlowState>> LIMB_GLOW = ATTACHMENT_TYPES.register(
            "limb_glow",
            () -> AttachmentType.builder(() -> GlowState.NONE)
                    .sync(GlowState.STREAM_CODEC)
                    .build());

    public static final Supplier<AttachmentType<KineticVisual>> KINETIC_VISUAL = ATTACHMENT_TYPES.register(
            "kinetic_visual",
            () -> AttachmentType.builder(() -> KineticVisual.NONE)
                    .sync(KineticVisual.STREAM_CODEC)
                    .build());

    public static final Supplier<AttachmentType<HydroVisual>> HYDRO_VISUAL = ATTACHMENT_TYPES.register(
            "hydro_visual",
            () -> AttachmentType.builder(() -> HydroVisual.NONE)
                    .sync(HydroVisual.STREAM_CODEC)
                    .build());

    public static final Supplier<AttachmentType<TideHookVisual>> TIDE_HOOK_VISUAL = ATTACHMENT_TYPES.register(
            "tide_hook_visual",
            () -> AttachmentType.builder(() -> TideHookVisual.NONE)
                    .sync(TideHookVisual.STREAM_CODEC)
                    .build());

    public static final Supplier<AttachmentType<SlowState>> SLOW_STATE = ATTACHMENT_TYPES.register(
            "slow_state",
            () -> AttachmentType.builder(() -> SlowState.NONE)
                    .sync(SlowState.STREAM_CODEC)
                    .build());

    /**
     * Like the other sync-only states, ChronoHeld reads as NONE again after a reload or a respawn.
     */
    public static final Supplier<AttachmentType<ChronoHeld>> CHRONO_HELD = ATTACHMENT_TYPES.register(
            "chrono_held",
            () -> AttachmentType.builder(() -> ChronoHeld.NONE)
                    .sync(ChronoHeld.STREAM_CODEC)
                    .build());

    /**
     * A plain boolean synced with the vanilla BOOL stream codec; it defaults to FALSE and is lost
     * on reload or death because nothing serializes it.
     */
    public static final Supplier<AttachmentType<Boolean>> FLUID_FOOTING = ATTACHMENT_TYPES.register(
            "fluid_footing",
            () -> AttachmentType.builder(() -> Boolean.FALSE)
                    .sync(ByteBufCodecs.BOOL)
                    .build());

    /**
     * Same boolean setup as FLUID_FOOTING: a suppression set on the server reaches the client but
     * does not outlast a reload.
     */
    public static final Supplier<AttachmentType<Boolean>> POWER_SUPPRESSED = ATTACHMENT_TYPES.register(
            "power_suppressed",
            () -> AttachmentType.builder(() -> Boolean.FALSE)
                    .sync(ByteBufCodecs.BOOL)
                    .build());

    /** Damage amounts keyed by UUID; neither saved nor synced. */
    public static final Supplier<AttachmentType<Map<UUID, Float>>> DAMAGE_LEDGER = ATTACHMENT_TYPES.register(
            "damage_ledger",
            () -> AttachmentType.<Map<UUID, Float>>builder(() -> new HashMap<>())
                    .build());

    private AwakenedAttachments() {
    }

    public static void register(IEventBus modEventBus) {
        // Must run on the mod bus during mod construction; until then none of the suppliers above
        // resolve.
        ATTACHMENT_TYPES.register(modEventBus);
    }

    /**
     * getData attaches and returns a fresh default PowerData when the player has none yet, so this
     * never returns null.
     */
    public static PowerData get(Player player) {
        return player.getData(POWER_DATA);
    }

    public static ProgressData progress(Player player) {
        return player.getData(PROGRESS_DATA);
    }

    public static SkillData skill(Player player) {
        return player.getData(SKILL_DATA);
    }

    public static QuestData quests(Player player) {
        return player.getData(QUEST_DATA);
    }

    /**
     * Same lazy-default behaviour as get, here for the synced relic record.
     */
    public static RelicData relics(Player player) {
        return player.getData(RELIC_DATA);
    }
}
