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

/**
 * Registry of the mod's entity attachment types and shorthand readers for the player ones.
 */
public final class AwakenedAttachments {
    private AwakenedAttachments() {}

    /**
     * Types with serialize are saved with the entity under their id here, so renaming an id leaves
     * saved data under the old one unread. Types with only sync live in memory and start from
     * their default after a reload. Only copyOnDeath types carry over to the respawned player; the
     * rest reset to their default. DAMAGE_LEDGER is neither saved nor synced, so it exists only on
     * the side that writes it. Factories like PowerData::new build a fresh instance per entity,
     * while the visual types share one immutable default such as GlowState.NONE.
     */
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
        DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "awakened");

    /** Persists across death (copyOnDeath). */
    public static final Supplier<AttachmentType<PowerData>> POWER_DATA =
        ATTACHMENT_TYPES.register("power_data",
            () -> AttachmentType.builder(PowerData::new)
                .serialize(PowerData.MAP_CODEC)
                .copyOnDeath()
                .build());

    /** Persists across death (copyOnDeath). */
    public static final Supplier<AttachmentType<ProgressData>> PROGRESS_DATA =
        ATTACHMENT_TYPES.register("progress_data",
            () -> AttachmentType.builder(ProgressData::new)
                .serialize(ProgressData.MAP_CODEC)
                .copyOnDeath()
                .build());

    /** Skill state, kept separate from {@link #PROGRESS_DATA}; persists across death (copyOnDeath). */
    public static final Supplier<AttachmentType<SkillData>> SKILL_DATA =
        ATTACHMENT_TYPES.register("skill_data",
            () -> AttachmentType.builder(SkillData::new)
                .serialize(SkillData.MAP_CODEC)
                .copyOnDeath()
                .build());

    /** Quest state; persists across death (copyOnDeath). */
    public static final Supplier<AttachmentType<QuestData>> QUEST_DATA =
        ATTACHMENT_TYPES.register("quest_data",
            () -> AttachmentType.builder(QuestData::new)
                .serialize(QuestData.MAP_CODEC)
                .copyOnDeath()
                .build());

    /** Relic state. Synced to the client; copyOnDeath so relics survive death. */
    public static final Supplier<AttachmentType<RelicData>> RELIC_DATA =
        ATTACHMENT_TYPES.register("relic_data",
            () -> AttachmentType.builder(RelicData::new)
                .serialize(RelicData.MAP_CODEC)
                .sync(RelicData.STREAM_CODEC)
                .copyOnDeath()
                .build());

    /** Per-limb glow state, synced. See {@link GlowState}. */
    public static final Supplier<AttachmentType<GlowState>> LIMB_GLOW =
        ATTACHMENT_TYPES.register("limb_glow",
            () -> AttachmentType.builder(() -> GlowState.NONE)
                .sync(GlowState.STREAM_CODEC)
                .build());

    /** Kinetic Charger visuals, synced. See {@link KineticVisual}. */
    public static final Supplier<AttachmentType<KineticVisual>> KINETIC_VISUAL =
        ATTACHMENT_TYPES.register("kinetic_visual",
            () -> AttachmentType.builder(() -> KineticVisual.NONE)
                .sync(KineticVisual.STREAM_CODEC)
                .build());

    /** Hydrokinetic visuals, synced. See {@link HydroVisual}. */
    public static final Supplier<AttachmentType<HydroVisual>> HYDRO_VISUAL =
        ATTACHMENT_TYPES.register("hydro_visual",
            () -> AttachmentType.builder(() -> HydroVisual.NONE)
                .sync(HydroVisual.STREAM_CODEC)
                .build());

    /** Tide Hook visuals, synced. See {@link TideHookVisual}. */
    public static final Supplier<AttachmentType<TideHookVisual>> TIDE_HOOK_VISUAL =
        ATTACHMENT_TYPES.register("tide_hook_visual",
            () -> AttachmentType.builder(() -> TideHookVisual.NONE)
                .sync(TideHookVisual.STREAM_CODEC)
                .build());

    /** Whether a body is held by a chronokinetic effect, synced; reads NONE after reload or respawn. */
    public static final Supplier<AttachmentType<ChronoHeld>> CHRONO_HELD =
        ATTACHMENT_TYPES.register("chrono_held",
            () -> AttachmentType.builder(() -> ChronoHeld.NONE)
                .sync(ChronoHeld.STREAM_CODEC)
                .build());

    /** Slowdown state, synced. See {@link SlowState}. */
    public static final Supplier<AttachmentType<SlowState>> SLOW_STATE =
        ATTACHMENT_TYPES.register("slow_state",
            () -> AttachmentType.builder(() -> SlowState.NONE)
                .sync(SlowState.STREAM_CODEC)
                .build());

    /** Synced flag: the entity is standing on fluid footing. */
    public static final Supplier<AttachmentType<Boolean>> FLUID_FOOTING =
        ATTACHMENT_TYPES.register("fluid_footing",
            () -> AttachmentType.builder(() -> Boolean.FALSE)
                .sync(ByteBufCodecs.BOOL)
                .build());

    /** Synced flag: the player's powers are suppressed. */
    public static final Supplier<AttachmentType<Boolean>> POWER_SUPPRESSED =
        ATTACHMENT_TYPES.register("power_suppressed",
            () -> AttachmentType.builder(() -> Boolean.FALSE)
                .sync(ByteBufCodecs.BOOL)
                .build());

    /** Damage taken by this entity, keyed by attacker UUID. Neither serialized nor synced. */
    public static final Supplier<AttachmentType<Map<UUID, Float>>> DAMAGE_LEDGER =
        ATTACHMENT_TYPES.register("damage_ledger",
            () -> AttachmentType.<Map<UUID, Float>>builder(HashMap::new).build());

    /** Pyro visual state, synced. */
    public static final Supplier<AttachmentType<PyroVisual>> PYRO_VISUAL =
        ATTACHMENT_TYPES.register("pyro_visual",
            () -> AttachmentType.builder(() -> PyroVisual.COLD)
                .sync(PyroVisual.STREAM_CODEC)
                .build());

    /** Spider visual state, synced. */
    public static final Supplier<AttachmentType<SpiderVisual>> SPIDER_VISUAL =
        ATTACHMENT_TYPES.register("spider_visual",
            () -> AttachmentType.builder(() -> SpiderVisual.NONE)
                .sync(SpiderVisual.STREAM_CODEC)
                .build());

    /** Exo Suit visual state, synced. See {@link ExoVisual}. */
    public static final Supplier<AttachmentType<ExoVisual>> EXO_VISUAL =
        ATTACHMENT_TYPES.register("exo_visual",
            () -> AttachmentType.builder(() -> ExoVisual.STOWED)
                .sync(ExoVisual.STREAM_CODEC)
                .build());

    /** Gliding flag, synced. See {@link AeroVisual}. */
    public static final Supplier<AttachmentType<AeroVisual>> AERO_VISUAL =
        ATTACHMENT_TYPES.register("aero_visual",
            () -> AttachmentType.builder(() -> AeroVisual.NONE)
                .sync(AeroVisual.STREAM_CODEC)
                .build());

    /** Velocity visual state, synced. */
    public static final Supplier<AttachmentType<VelocityVisual>> VELOCITY_VISUAL =
        ATTACHMENT_TYPES.register("velocity_visual",
            () -> AttachmentType.builder(() -> VelocityVisual.NONE)
                .sync(VelocityVisual.STREAM_CODEC)
                .build());

    /** The Exo Suit's gear slots. Persists across death (copyOnDeath). */
    public static final Supplier<AttachmentType<ExoGear>> EXO_GEAR =
        ATTACHMENT_TYPES.register("exo_gear",
            () -> AttachmentType.builder(ExoGear::new)
                .serialize(ExoGear.MAP_CODEC)
                .copyOnDeath()
                .build());

    /** When the Discord message was last shown to the player. */
    public static final Supplier<AttachmentType<Long>> DISCORD_LAST_SHOWN =
        ATTACHMENT_TYPES.register("discord_last_shown",
            () -> AttachmentType.builder(() -> 0L)
                .serialize(Codec.LONG.fieldOf("at"))
                .build());

    /** The Brawler's mark on an entity, synced. */
    public static final Supplier<AttachmentType<MarkState>> BRAWLER_MARK =
        ATTACHMENT_TYPES.register("brawler_mark",
            () -> AttachmentType.builder(() -> MarkState.NONE)
                .sync(MarkState.STREAM_CODEC)
                .build());

    /** The Brawler's fist visual, synced so every client can render any player's arms. */
    public static final Supplier<AttachmentType<BrawlerVisual>> BRAWLER_VISUAL =
        ATTACHMENT_TYPES.register("brawler_visual",
            () -> AttachmentType.builder(() -> BrawlerVisual.IDLE)
                .sync(BrawlerVisual.STREAM_CODEC)
                .build());

    /**
     * Must run with the mod event bus during mod construction; none of the suppliers above resolve
     * until the registry event has fired.
     */
    public static void register(IEventBus modEventBus) {
        ATTACHMENT_TYPES.register(modEventBus);
    }

    /** Shorthand for reading the attachment from a player. Creates lazily if absent. */
    public static PowerData get(Player player) {
        // getData attaches and returns a default instance on first read, so this never returns
        // null.
        return player.getData(POWER_DATA);
    }

    /** Shorthand for reading a player's progress attachment. Creates lazily if absent. */
    public static ProgressData progress(Player player) {
        return player.getData(PROGRESS_DATA);
    }

    /** Shorthand for reading a player's skill attachment. Lazy if absent. */
    public static SkillData skill(Player player) {
        return player.getData(SKILL_DATA);
    }

    /** Shorthand for reading a player's quest state. Lazy if absent. */
    public static QuestData quests(Player player) {
        return player.getData(QUEST_DATA);
    }

    /** Shorthand for reading a player's relic state. Lazy if absent. */
    public static RelicData relics(Player player) {
        // Relic state is the only one of these player readers whose type is also synced to the
        // client.
        return player.getData(RELIC_DATA);
    }
}
