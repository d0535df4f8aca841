/*
 * Registers the mod's entity types through a deferred entity-type registry under the "awakened"
 * namespace, then hooks attribute and spawn-placement setup onto the mod event bus. Each public
 * field is a supplier that yields its built EntityType only once the registry has run, so get()
 * belongs in code that runs after registration. register(IEventBus) ties it together: it attaches
 * the registry, runs the NPC and kit setup, and adds two listeners. Those listeners later give
 * attributes to fourteen types and surface spawn rules to four monsters, with the Overseer's rule
 * adding a no-nearby-boss check.
 */
package com.fensaro.awakened.content;

import com.fensaro.awakened.content.aero.AeroCrescentEntity;
import com.fensaro.awakened.content.cryokinetic.GlacierEntity;
import com.fensaro.awakened.content.earth.HoverRockEntity;
import com.fensaro.awakened.content.earth.StoneConstructEntity;
import com.fensaro.awakened.content.earth.StoneMechEntity;
import com.fensaro.awakened.content.entity.ArbiterEntity;
import com.fensaro.awakened.content.entity.ArbiterSealEntity;
import com.fensaro.awakened.content.entity.ArbiterWhipEntity;
import com.fensaro.awakened.content.entity.EnforcerEntity;
import com.fensaro.awakened.content.entity.LeviathanEntity;
import com.fensaro.awakened.content.entity.OverseerEntity;
import com.fensaro.awakened.content.entity.StalkerEntity;
import com.fensaro.awakened.content.entity.SuppressorEntity;
import com.fensaro.awakened.content.entity.VerdictHookEntity;
import com.fensaro.awakened.content.entity.archevoker.ArchEvokerCloneEntity;
import com.fensaro.awakened.content.entity.archevoker.ArchEvokerEntity;
import com.fensaro.awakened.content.entity.archevoker.EvogatorEntity;
import com.fensaro.awakened.content.entity.archevoker.VexplodeEntity;
import com.fensaro.awakened.content.entity.duelist.VarkosEntity;
import com.fensaro.awakened.content.entity.projectile.KineticProjectile;
import com.fensaro.awakened.content.entity.sentinel.SentinelEntity;
import com.fensaro.awakened.content.exosavant.WarhammerThrowEntity;
import com.fensaro.awakened.content.graviton.EventHorizonEntity;
import com.fensaro.awakened.content.hydro.HydroLance;
import com.fensaro.awakened.content.limitless.blue.BlueOrbEntity;
import com.fensaro.awakened.content.limitless.domain.VoidAnchorEntity;
import com.fensaro.awakened.content.limitless.purple.PurpleSphereEntity;
import com.fensaro.awakened.content.limitless.red.RedBlastEntity;
import com.fensaro.awakened.content.reaper.SoulBoltEntity;
import com.fensaro.awakened.content.scaler.GripAnchorEntity;
import com.fensaro.awakened.content.shadow.ShadowBolt;
import com.fensaro.awakened.content.shadow.ShadowShapeEntity;
import com.fensaro.awakened.content.summoning.SoulOrbEntity;
import com.fensaro.awakened.content.sun.SunOrbEntity;
import com.fensaro.awakened.content.teleporter.AfterimageEntity;
import com.fensaro.awakened.content.velocity.SpeedEchoEntity;
import com.fensaro.awakened.content.vfx.BlockFxEntity;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.AwakenedThreat;
import com.fensaro.awakened.core.npc.NpcKits;
import com.fensaro.awakened.core.voidview.VoidOccluderEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** All mod entity types. */
public final class AwakenedEntities {

    /**
     * Every entry below passes the same name string both to ENTITIES.register and to AwId.of
     * inside build, so a rename has to change both literals together.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "awakened");

    /**
     * The first of five types built with KineticProjectile::new: a 0.25-block cube hitbox, sent to
     * clients within 4 chunks (about 64 blocks), with a position sync every 10 ticks (twice a
     * second).
     */
    public static final Supplier<EntityType<KineticProjectile>> KINETIC_CHARGE = ENTITIES.register(
            "kinetic_charge",
            () -> EntityType.Builder.<KineticProjectile>of(KineticProjectile::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(4)
                    .updateInterval(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("kinetic_charge"))));

    /**
     * Same class, hitbox, tracking range and sync rate as kinetic_charge; only the registry name
     * differs.
     */
    public static final Supplier<EntityType<KineticProjectile>> ICE_SHARD = ENTITIES.register(
            "ice_shard",
            () -> EntityType.Builder.<KineticProjectile>of(KineticProjectile::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(4)
                    .updateInterval(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("ice_shard"))));

    /**
     * Identical setup to kinetic_charge under its own name.
     */
    public static final Supplier<EntityType<KineticProjectile>> EXO_MISSILE = ENTITIES.register(
            "exo_missile",
            () -> EntityType.Builder.<KineticProjectile>of(KineticProjectile::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(4)
                    .updateInterval(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("exo_missile"))));

    /**
     * Identical setup to kinetic_charge under its own name.
     */
    public static final Supplier<EntityType<KineticProjectile>> WEB_SHOT = ENTITIES.register(
            "web_shot",
            () -> EntityType.Builder.<KineticProjectile>of(KineticProjectile::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(4)
                    .updateInterval(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("web_shot"))));

    /**
     * The one KineticProjectile variant with a 2-tick sync interval, so clients get position
     * updates five times as often as the other four.
     */
    public static final Supplier<EntityType<KineticProjectile>> PYRO_FIREBALL = ENTITIES.register(
            "pyro_fireball",
            () -> EntityType.Builder.<KineticProjectile>of(KineticProjectile::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(4)
                    .updateInterval(2)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("pyro_fireball"))));

    /**
     * A tracking range of 6 chunks means clients up to roughly 96 blocks away are sent this
     * entity.
     */
    public static final Supplier<EntityType<HydroLance>> HYDRO_LANCE = ENTITIES.register(
            "hydro_lance",
            () -> EntityType.Builder.<HydroLance>of(HydroLance::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(6)
                    .updateInterval(2)
                    // Velocity updates are not sent to clients for this entity.
                    .setShouldReceiveVelocityUpdates(false)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("hydro_lance"))));

    /**
     * Twice the projectile hitbox (0.5 blocks), tracked out to 8 chunks (about 128 blocks) and
     * synced every 2 ticks.
     */
    public static final Supplier<EntityType<WarhammerThrowEntity>> EXO_WARHAMMER = ENTITIES.register(
            "exo_warhammer",
            () -> EntityType.Builder.<WarhammerThrowEntity>of(WarhammerThrowEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("exo_warhammer"))));

    /**
     * Same small hitbox and 10-tick sync as the kinetic projectiles, but tracked to 6 chunks
     * instead of 4.
     */
    public static final Supplier<EntityType<ShadowBolt>> SHADOW_BOLT = ENTITIES.register(
            "shadow_bolt",
            () -> EntityType.Builder.<ShadowBolt>of(ShadowBolt::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(6)
                    .updateInterval(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("shadow_bolt"))));

    /**
     * Synced every tick and tracked 16 chunks (about 256 blocks) out, so clients see each move of
     * this entity with no gap between updates.
     */
    public static final Supplier<EntityType<ShadowShapeEntity>> SHADOW_SHAPE = ENTITIES.register(
            "shadow_shape",
            () -> EntityType.Builder.<ShadowShapeEntity>of(ShadowShapeEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("shadow_shape"))));

    /**
     * MONSTER category with no updateInterval call, so the builder's default sync rate applies.
     * notInPeaceful keeps it from existing on Peaceful difficulty. Like every MONSTER type in this
     * class, it has a matching entry in registerAttributes, which a living entity needs before it
     * can be created.
     */
    public static final Supplier<EntityType<SuppressorEntity>> SUPPRESSOR = ENTITIES.register(
            "suppressor",
            () -> EntityType.Builder.of(SuppressorEntity::new, MobCategory.MONSTER)
                    .sized(0.9F, 1.2F)
                    .clientTrackingRange(8)
                    .notInPeaceful()
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("suppressor"))));

    /**
     * Wider than tall (1.0 by 0.9), with the same tracking range and Peaceful rule as the
     * suppressor.
     */
    public static final Supplier<EntityType<StalkerEntity>> STALKER = ENTITIES.register(
            "stalker",
            () -> EntityType.Builder.of(StalkerEntity::new, MobCategory.MONSTER)
                    .sized(1.0F, 0.9F)
                    .clientTrackingRange(8)
                    .notInPeaceful()
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("stalker"))));

    /**
     * Roughly player-width but 2 blocks tall, tracked one chunk farther than the suppressor and
     * stalker.
     */
    public static final Supplier<EntityType<EnforcerEntity>> ENFORCER = ENTITIES.register(
            "enforcer",
            () -> EntityType.Builder.of(EnforcerEntity::new, MobCategory.MONSTER)
                    .sized(0.9F, 2.0F)
                    .clientTrackingRange(9)
                    .notInPeaceful()
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("enforcer"))));

    /**
     * The Overseer is the one type whose spawn rule in registerSpawnPlacements adds the
     * boss-distance check, on top of the plain surface rule the other three spawning monsters use.
     */
    public static final Supplier<EntityType<OverseerEntity>> OVERSEER = ENTITIES.register(
            "overseer",
            () -> EntityType.Builder.of(OverseerEntity::new, MobCategory.MONSTER)
                    .sized(1.6F, 3.7F)
                    .clientTrackingRange(10)
                    .notInPeaceful()
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("overseer"))));

    /**
     * Large 1.8 by 4.4 hitbox, tracked 12 chunks out; it gets attributes but no spawn placement
     * rule here.
     */
    public static final Supplier<EntityType<ArbiterEntity>> ARBITER = ENTITIES.register(
            "arbiter",
            () -> EntityType.Builder.of(ArbiterEntity::new, MobCategory.MONSTER)
                    .sized(1.8F, 4.4F)
                    .clientTrackingRange(12)
                    .notInPeaceful()
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("arbiter"))));

    /**
     * Although it is in the MISC category, this type gets an attribute set in registerAttributes.
     * It is fire immune and synced every 2 ticks.
     */
    public static final Supplier<EntityType<ArbiterSealEntity>> ARBITER_SEAL = ENTITIES.register(
            "arbiter_seal",
            () -> EntityType.Builder.<ArbiterSealEntity>of(ArbiterSealEntity::new, MobCategory.MISC)
                    .sized(0.7F, 0.7F)
                    .clientTrackingRange(12)
                    .updateInterval(2)
                    .fireImmune()
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("arbiter_seal"))));

    /**
     * Synced every tick at 12 chunks and fire immune; verdict_hook below uses the same settings.
     */
    public static final Supplier<EntityType<ArbiterWhipEntity>> ARBITER_WHIP = ENTITIES.register(
            "arbiter_whip",
            () -> EntityType.Builder.<ArbiterWhipEntity>of(ArbiterWhipEntity::new, MobCategory.MISC)
                    .sized(0.4F, 0.4F)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .fireImmune()
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("arbiter_whip"))));

    /**
     * Same size, range, per-tick sync and fire immunity as arbiter_whip.
     */
    public static final Supplier<EntityType<VerdictHookEntity>> VERDICT_HOOK = ENTITIES.register(
            "verdict_hook",
            () -> EntityType.Builder.<VerdictHookEntity>of(VerdictHookEntity::new, MobCategory.MISC)
                    .sized(0.4F, 0.4F)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .fireImmune()
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("verdict_hook"))));

    /**
     * The largest hitbox in this class (4.8 wide, 9 tall), fire immune, tracked 16 chunks out.
     */
    public static final Supplier<EntityType<LeviathanEntity>> LEVIATHAN = ENTITIES.register(
            "leviathan",
            () -> EntityType.Builder.of(LeviathanEntity::new, MobCategory.MONSTER)
                    .sized(4.8F, 9.0F)
                    .clientTrackingRange(16)
                    .fireImmune()
                    .notInPeaceful()
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("leviathan"))));

    /**
     * A tall 2.4 by 7.2 hitbox with the same 16-chunk range and fire immunity as the leviathan.
     */
    public static final Supplier<EntityType<SentinelEntity>> SENTINEL = ENTITIES.register(
            "sentinel",
            () -> EntityType.Builder.of(SentinelEntity::new, MobCategory.MONSTER)
                    .sized(2.4F, 7.2F)
                    .clientTrackingRange(16)
                    .fireImmune()
                    .notInPeaceful()
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("sentinel"))));

    /**
     * Fire immune with an odd-sized 1.08 by 3.31 hitbox, tracked 10 chunks out.
     */
    public static final Supplier<EntityType<VarkosEntity>> VARKOS = ENTITIES.register(
            "varkos",
            () -> EntityType.Builder.of(VarkosEntity::new, MobCategory.MONSTER)
                    .sized(1.08F, 3.31F)
                    .clientTrackingRange(10)
                    .fireImmune()
                    .notInPeaceful()
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("varkos"))));

    /**
     * The clone registered next uses the same hitbox and tracking range, so the two look alike in
     * size and reach on the client.
     */
    public static final Supplier<EntityType<ArchEvokerEntity>> ARCHEVOKER = ENTITIES.register(
            "archevoker",
            () -> EntityType.Builder.of(ArchEvokerEntity::new, MobCategory.MONSTER)
                    .sized(0.9F, 2.5F)
                    .clientTrackingRange(12)
                    .notInPeaceful()
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("archevoker"))));

    /**
     * A separate type with its own attribute entry, but otherwise built exactly like archevoker.
     */
    public static final Supplier<EntityType<ArchEvokerCloneEntity>> ARCHEVOKER_CLONE = ENTITIES.register(
            "archevoker_clone",
            () -> EntityType.Builder.of(ArchEvokerCloneEntity::new, MobCategory.MONSTER)
                    .sized(0.9F, 2.5F)
                    .clientTrackingRange(12)
                    .notInPeaceful()
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("archevoker_clone"))));

    /**
     * Low and long (1.2 wide, 0.85 tall), tracked 10 chunks out.
     */
    public static final Supplier<EntityType<EvogatorEntity>> EVOGATOR = ENTITIES.register(
            "evogator",
            () -> EntityType.Builder.of(EvogatorEntity::new, MobCategory.MONSTER)
                    .sized(1.2F, 0.85F)
                    .clientTrackingRange(10)
                    .notInPeaceful()
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("evogator"))));

    /**
     * MISC category, yet it gets attributes in registerAttributes like arbiter_seal; synced every
     * 2 ticks.
     */
    public static final Supplier<EntityType<VexplodeEntity>> VEXPLODE = ENTITIES.register(
            "vexplode",
            () -> EntityType.Builder.<VexplodeEntity>of(VexplodeEntity::new, MobCategory.MISC)
                    .sized(0.6F, 0.6F)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("vexplode"))));

    /**
     * Synced every 4 ticks with an 8-chunk range and a 0.3-block hitbox.
     */
    public static final Supplier<EntityType<SoulOrbEntity>> SOUL_ORB = ENTITIES.register(
            "soul_orb",
            () -> EntityType.Builder.<SoulOrbEntity>of(SoulOrbEntity::new, MobCategory.MISC)
                    .sized(0.3F, 0.3F)
                    .clientTrackingRange(8)
                    .updateInterval(4)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("soul_orb"))));

    /**
     * Same hitbox and 2-tick sync as aero_crescent below, tracked 6 chunks out.
     */
    public static final Supplier<EntityType<SoulBoltEntity>> SOUL_BOLT = ENTITIES.register(
            "soul_bolt",
            () -> EntityType.Builder.<SoulBoltEntity>of(SoulBoltEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(6)
                    .updateInterval(2)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("soul_bolt"))));

    /**
     * Built exactly like soul_bolt apart from its class and name.
     */
    public static final Supplier<EntityType<AeroCrescentEntity>> AERO_CRESCENT = ENTITIES.register(
            "aero_crescent",
            () -> EntityType.Builder.<AeroCrescentEntity>of(AeroCrescentEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(6)
                    .updateInterval(2)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("aero_crescent"))));

    /**
     * An update interval of Integer.MAX_VALUE means the periodic position sync practically never
     * repeats, so clients keep the state they got when the entity was sent to them. The 16-chunk
     * range still delivers it widely.
     */
    public static final Supplier<EntityType<VfxEntity>> VFX = ENTITIES.register(
            "vfx",
            () -> EntityType.Builder.<VfxEntity>of(VfxEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(16)
                    .updateInterval(Integer.MAX_VALUE)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("vfx"))));

    /**
     * Tracked 16 chunks out, like vfx, but synced every 4 ticks instead of almost never.
     */
    public static final Supplier<EntityType<EventHorizonEntity>> EVENT_HORIZON = ENTITIES.register(
            "event_horizon",
            () -> EntityType.Builder.<EventHorizonEntity>of(EventHorizonEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(16)
                    .updateInterval(4)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("event_horizon"))));

    /**
     * The void occluder is never saved, never summoned and never resynced (tracking range 0), which
     * leaves it with the smallest possible client presence.
     */
    public static final Supplier<EntityType<VoidOccluderEntity>> VOID_OCCLUDER = ENTITIES.register(
            "void_occluder",
            () -> EntityType.Builder.<VoidOccluderEntity>of(VoidOccluderEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .noSummon()
                    .noSave()
                    .clientTrackingRange(0)
                    .updateInterval(Integer.MAX_VALUE)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("void_occluder"))));

    /**
     * Also unsaved and not summonable, but tracked 10 chunks out with a sync once a second (every
     * 20 ticks).
     */
    public static final Supplier<EntityType<VoidAnchorEntity>> LIMITLESS_VOID_ANCHOR = ENTITIES.register(
            "limitless_void_anchor",
            () -> EntityType.Builder.<VoidAnchorEntity>of(VoidAnchorEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .noSummon()
                    .noSave()
                    .clientTrackingRange(10)
                    .updateInterval(20)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("limitless_void_anchor"))));

    /**
     * The blue orb and red blast share this setup: not summonable, 8-chunk tracking and a sync
     * every 20 ticks. Unlike the void anchor, both are written to chunk saves.
     */
    public static final Supplier<EntityType<BlueOrbEntity>> LIMITLESS_BLUE_ORB = ENTITIES.register(
            "limitless_blue_orb",
            () -> EntityType.Builder.<BlueOrbEntity>of(BlueOrbEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .noSummon()
                    .clientTrackingRange(8)
                    .updateInterval(20)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("limitless_blue_orb"))));

    /**
     * Built the same way as the blue orb, as the note above describes.
     */
    public static final Supplier<EntityType<RedBlastEntity>> LIMITLESS_RED_BLAST = ENTITIES.register(
            "limitless_red_blast",
            () -> EntityType.Builder.<RedBlastEntity>of(RedBlastEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .noSummon()
                    .clientTrackingRange(8)
                    .updateInterval(20)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("limitless_red_blast"))));

    /**
     * Not summonable but still saved, like the blue orb and red blast, yet tracked 10 chunks out
     * and synced twice as often (every 10 ticks).
     */
    public static final Supplier<EntityType<PurpleSphereEntity>> LIMITLESS_PURPLE_SPHERE = ENTITIES.register(
            "limitless_purple_sphere",
            () -> EntityType.Builder.<PurpleSphereEntity>of(PurpleSphereEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .noSummon()
                    .clientTrackingRange(10)
                    .updateInterval(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("limitless_purple_sphere"))));

    /**
     * Synced every tick to clients up to 16 chunks away.
     */
    public static final Supplier<EntityType<BlockFxEntity>> BLOCK_FX = ENTITIES.register(
            "block_fx",
            () -> EntityType.Builder.<BlockFxEntity>of(BlockFxEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("block_fx"))));

    /**
     * A 1-block cube with an Integer.MAX_VALUE update interval, so after it is sent, clients get
     * no further periodic position syncs; glacier below is set up the same way.
     */
    public static final Supplier<EntityType<StoneConstructEntity>> STONE_CONSTRUCT = ENTITIES.register(
            "stone_construct",
            () -> EntityType.Builder.<StoneConstructEntity>of(StoneConstructEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .clientTrackingRange(10)
                    .updateInterval(Integer.MAX_VALUE)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("stone_construct"))));

    /**
     * Same size, range and near-zero sync as stone_construct.
     */
    public static final Supplier<EntityType<GlacierEntity>> GLACIER = ENTITIES.register(
            "glacier",
            () -> EntityType.Builder.<GlacierEntity>of(GlacierEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .clientTrackingRange(10)
                    .updateInterval(Integer.MAX_VALUE)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("glacier"))));

    /**
     * Also a 1-block cube, but synced every tick and tracked 12 chunks out, unlike the static
     * stone_construct and glacier.
     */
    public static final Supplier<EntityType<HoverRockEntity>> HOVER_ROCK = ENTITIES.register(
            "hover_rock",
            () -> EntityType.Builder.<HoverRockEntity>of(HoverRockEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("hover_rock"))));

    /**
     * The only MONSTER type here built with an explicit generic on of(); it gets attributes but no
     * spawn placement.
     */
    public static final Supplier<EntityType<StoneMechEntity>> STONE_MECH = ENTITIES.register(
            "stone_mech",
            () -> EntityType.Builder.<StoneMechEntity>of(StoneMechEntity::new, MobCategory.MONSTER)
                    .sized(1.8F, 3.2F)
                    .clientTrackingRange(12)
                    .notInPeaceful()
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("stone_mech"))));

    /**
     * Player-sized (0.6 by 1.8) with the widest tracking range in this class, 24 chunks, and
     * practically no periodic syncs after it is sent.
     */
    public static final Supplier<EntityType<AfterimageEntity>> AFTERIMAGE = ENTITIES.register(
            "afterimage",
            () -> EntityType.Builder.<AfterimageEntity>of(AfterimageEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(24)
                    .updateInterval(Integer.MAX_VALUE)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("afterimage"))));

    /**
     * Same player-sized hitbox and near-zero sync as afterimage, but tracked only 6 chunks out.
     */
    public static final Supplier<EntityType<SpeedEchoEntity>> SPEED_ECHO = ENTITIES.register(
            "speed_echo",
            () -> EntityType.Builder.<SpeedEchoEntity>of(SpeedEchoEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(6)
                    .updateInterval(Integer.MAX_VALUE)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("speed_echo"))));

    /**
     * Tracked 20 chunks out and synced every tick, the widest range among the per-tick types here.
     */
    public static final Supplier<EntityType<SunOrbEntity>> SUN_ORB = ENTITIES.register(
            "sun_orb",
            () -> EntityType.Builder.<SunOrbEntity>of(SunOrbEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(20)
                    .updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("sun_orb"))));

    /**
     * The smallest hitbox in this class (0.2 blocks), synced every tick within 10 chunks.
     */
    public static final Supplier<EntityType<GripAnchorEntity>> GRIP_ANCHOR = ENTITIES.register(
            "grip_anchor",
            () -> EntityType.Builder.<GripAnchorEntity>of(GripAnchorEntity::new, MobCategory.MISC)
                    .sized(0.2F, 0.2F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of("grip_anchor"))));

    /**
     * Private and empty, so the class is never instantiated and is used only through its static
     * members.
     */
    private AwakenedEntities() {
    }

    /**
     * Call this once from mod construction, before the registry and setup events fire. The
     * listeners it adds do nothing until the mod bus posts those events.
     */
    public static void register(IEventBus modEventBus) {
        // Attaching the deferred register is what makes every supplier above resolve later; until
        // then, none of them are bound.
        ENTITIES.register(modEventBus);
        // Runs in between the entity registry and the kit registration, so it comes after the
        // entity types are queued for registration.
        AwakenedNpcs.registerAll();
        NpcKits.register(modEventBus);
        // Attribute maps are supplied through this event rather than stored on the builders above.
        modEventBus.addListener(AwakenedEntities::registerAttributes);
        // Spawn rules are registered in their own event, separate from the type definitions.
        modEventBus.addListener(AwakenedEntities::registerSpawnPlacements);
    }

    /**
     * The event fires after entity types are registered, so each get() here returns a bound type.
     * It covers fourteen types: every MONSTER-category type above plus arbiter_seal and vexplode.
     * A living entity type left out of this list has no attribute map when an instance is created.
     */
    private static void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(SUPPRESSOR.get(), SuppressorEntity.createAttributes().build());
        event.put(STALKER.get(), StalkerEntity.createAttributes().build());
        event.put(ENFORCER.get(), EnforcerEntity.createAttributes().build());
        event.put(OVERSEER.get(), OverseerEntity.createAttributes().build());
        event.put(ARBITER.get(), ArbiterEntity.createAttributes().build());
        // A MISC-category type that still needs attributes.
        event.put(ARBITER_SEAL.get(), ArbiterSealEntity.createAttributes().build());
        event.put(LEVIATHAN.get(), LeviathanEntity.createAttributes().build());
        event.put(SENTINEL.get(), SentinelEntity.createAttributes().build());
        event.put(VARKOS.get(), VarkosEntity.createAttributes().build());
        event.put(ARCHEVOKER.get(), ArchEvokerEntity.createAttributes().build());
        event.put(ARCHEVOKER_CLONE.get(), ArchEvokerCloneEntity.createAttributes().build());
        event.put(EVOGATOR.get(), EvogatorEntity.createAttributes().build());
        // A MISC-category type that also gets an attribute map here.
        event.put(VEXPLODE.get(), VexplodeEntity.createAttributes().build());
        event.put(STONE_MECH.get(), StoneMechEntity.createAttributes().build());
    }

    // Surface ground spawning. The Overseer (boss) additionally needs no other boss within this horizontal radius.
    private static final int BOSS_CAP_RADIUS = 128;

    /**
     * Only these four types get placement rules. Each one uses ON_GROUND placement, measures
     * height with MOTION_BLOCKING_NO_LEAVES, and uses REPLACE, so any placement already registered
     * for the type is overwritten. The other MONSTER types above get no natural spawn rule from
     * this method.
     */
    private static void registerSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        event.register(SUPPRESSOR.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, AwakenedEntities::surfaceMonster,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(STALKER.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, AwakenedEntities::surfaceMonster,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(ENFORCER.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, AwakenedEntities::surfaceMonster,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // The only registration that uses bossSurfaceMonster, so it is the only one that is
        // refused when a boss is nearby.
        event.register(OVERSEER.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, AwakenedEntities::bossSurfaceMonster,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /**
     * The cheap surface and monster checks run first, and the entity search only runs for
     * positions that pass them. The position is then rejected if the level has any Mob in the
     * search box that implements AwakenedThreat and reports isBoss. For example, a candidate at
     * (1000, 70, -200) searches x 872 to 1128, y 6 to 134 and z -328 to -72. A boss standing at
     * (1100, 80, -150) falls inside that box, so the spawn is refused.
     */
    private static <T extends Monster> boolean bossSurfaceMonster(EntityType<T> type, ServerLevelAccessor level,
                                                                  EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        if (!surfaceMonster(type, level, reason, pos, random)) {
            return false;
        }
        // The box reaches BOSS_CAP_RADIUS (128) each way horizontally but only 64 blocks up and
        // down, so a boss far above or below the candidate does not block it.
        AABB area = new AABB(pos.getX() - BOSS_CAP_RADIUS, pos.getY() - 64, pos.getZ() - BOSS_CAP_RADIUS,
                pos.getX() + BOSS_CAP_RADIUS, pos.getY() + 64, pos.getZ() + BOSS_CAP_RADIUS);
        // The search uses the Mob class and then the predicate, so only mobs that implement
        // AwakenedThreat and return true from isBoss count. Other nearby mobs, including non-boss
        // threats, do not block the spawn.
        return level.getEntitiesOfClass(Mob.class, area,
                mob -> mob instanceof AwakenedThreat threat && threat.isBoss()).isEmpty();
    }

    /**
     * The vanilla monster spawn rules, covering difficulty and darkness among other checks, must
     * pass first. After that, the position has to be at or just below the surface column's height.
     * With leaves ignored, a tree canopy does not count as the surface, so ground under a tree
     * still passes.
     */
    private static <T extends Monster> boolean surfaceMonster(EntityType<T> type, ServerLevelAccessor level,
                                                              EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        if (!Monster.checkMonsterSpawnRules(type, level, reason, pos, random)) {
            return false;
        }
        // The heightmap gives the first free y above the highest motion-blocking, non-leaf block
        // in this column. For example, with solid ground topping out at y 63, it returns 64.
        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
        // Continuing that example, surface - 1 is 63. A spawn at y 64 or y 63 passes, while a cave
        // position at y 30 under the same column fails, which keeps these monsters out of
        // underground spaces.
        return pos.getY() >= surface - 1;
    }
}
