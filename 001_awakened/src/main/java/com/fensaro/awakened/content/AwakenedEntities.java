/*
 * Declares every entity type of the mod in one deferred entity-type register and hooks it,
 * together with attribute and spawn-placement listeners, onto the mod event bus. Each public
 * Supplier field stays unresolved until the register has been filled from the bus, so get() is
 * only called from the event handlers and later game code. registerAttributes gives attribute sets
 * to the living types, and registerSpawnPlacements gives four monsters natural-spawn rules. Those
 * rules come from surfaceMonster, which rejects positions below the local surface, and
 * bossSurfaceMonster adds a check that no boss is nearby.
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
import com.fensaro.awakened.core.AwakenedThreat;
import com.fensaro.awakened.core.npc.NpcKits;
import com.fensaro.awakened.core.voidview.VoidOccluderEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Entity types of the mod, with their attributes and spawn placements.
 */
public final class AwakenedEntities {

    /**
     * Backs every Supplier field in the class under the "awakened" namespace. Static fields are
     * initialised in textual order, so this declaration must come before all register calls; every
     * field below depends on it existing.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "awakened");

    /**
     * The type id passed to register and to build must match. KineticProjectile::new backs five
     * types that differ only in id (and update interval for the fireball), so the EntityType
     * object is the only thing that tells these projectiles apart. Size is in blocks, tracking
     * range is in chunks, and update interval is in ticks between position syncs.
     */
    public static final Supplier<EntityType<KineticProjectile>> KINETIC_CHARGE = ENTITIES.register("kinetic_charge",
            () -> EntityType.Builder.<KineticProjectile>of(KineticProjectile::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f).clientTrackingRange(4).updateInterval(10).build("kinetic_charge"));

    public static final Supplier<EntityType<KineticProjectile>> ICE_SHARD = ENTITIES.register("ice_shard",
            () -> EntityType.Builder.<KineticProjectile>of(KineticProjectile::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f).clientTrackingRange(4).updateInterval(10).build("ice_shard"));

    public static final Supplier<EntityType<KineticProjectile>> EXO_MISSILE = ENTITIES.register("exo_missile",
            () -> EntityType.Builder.<KineticProjectile>of(KineticProjectile::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f).clientTrackingRange(4).updateInterval(10).build("exo_missile"));

    public static final Supplier<EntityType<KineticProjectile>> WEB_SHOT = ENTITIES.register("web_shot",
            () -> EntityType.Builder.<KineticProjectile>of(KineticProjectile::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f).clientTrackingRange(4).updateInterval(10).build("web_shot"));

    /**
     * Same shape as the other kinetic charges, but synced every 2 ticks instead of 10, so clients
     * see its position five times as often.
     */
    public static final Supplier<EntityType<KineticProjectile>> PYRO_FIREBALL = ENTITIES.register("pyro_fireball",
            () -> EntityType.Builder.<KineticProjectile>of(KineticProjectile::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f).clientTrackingRange(4).updateInterval(2).build("pyro_fireball"));

    /**
     * A tracking range of 6 chunks means clients up to roughly 96 blocks away are sent this
     * entity.
     */
    public static final Supplier<EntityType<HydroLance>> HYDRO_LANCE = ENTITIES.register("hydro_lance",
            () -> EntityType.Builder.<HydroLance>of(HydroLance::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f).clientTrackingRange(6).updateInterval(2)
                    // Velocity updates are not sent to clients for this entity.
                    .setShouldReceiveVelocityUpdates(false)
                    .build("hydro_lance"));

    /**
     * Larger hitbox than the bolt projectiles, 0.5 by 0.5 blocks, and tracked up to 8 chunks with
     * a sync every 2 ticks.
     */
    public static final Supplier<EntityType<WarhammerThrowEntity>> EXO_WARHAMMER = ENTITIES.register("exo_warhammer",
            () -> EntityType.Builder.<WarhammerThrowEntity>of(WarhammerThrowEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f).clientTrackingRange(8).updateInterval(2).build("exo_warhammer"));

    public static final Supplier<EntityType<ShadowBolt>> SHADOW_BOLT = ENTITIES.register("shadow_bolt",
            () -> EntityType.Builder.<ShadowBolt>of(ShadowBolt::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f).clientTrackingRange(6).updateInterval(10).build("shadow_bolt"));

    /**
     * Synced every tick and tracked at 16 chunks, the widest among the early projectiles, so
     * position changes reach distant clients without delay.
     */
    public static final Supplier<EntityType<ShadowShapeEntity>> SHADOW_SHAPE = ENTITIES.register("shadow_shape",
            () -> EntityType.Builder.<ShadowShapeEntity>of(ShadowShapeEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f).clientTrackingRange(16).updateInterval(1).build("shadow_shape"));

    /**
     * Holds only static registrations, so no instances are made.
     */
    private AwakenedEntities() {
    }

    /** Registers the entity types, NPCs, NPC kits and the attribute and spawn-placement listeners on the mod event bus. */
    public static void register(IEventBus modEventBus) {
        // Attaches the deferred register to the mod bus; until the registry event fires, calling
        // get() on any field throws because the entry is not yet bound.
        ENTITIES.register(modEventBus);
        AwakenedNpcs.registerAll();
        NpcKits.register(modEventBus);
        // Both listeners run on the mod bus after registries are filled, which is why the handlers
        // can call get() on the suppliers.
        modEventBus.addListener(AwakenedEntities::registerAttributes);
        modEventBus.addListener(AwakenedEntities::registerSpawnPlacements);
    }

    /**
     * Every living entity type needs an attribute set before it can be created, and a type missing
     * here fails when one is spawned. ARBITER_SEAL and VEXPLODE are registered with
     * MobCategory.MISC yet receive attributes here, so category alone does not decide whether an
     * entry is needed. A new MONSTER type must get its own line.
     */
    private static void registerAttributes(EntityAttributeCreationEvent event) {
        // Each createAttributes() builder is built once, at event time, and handed to the event
        // for that type.
        event.put(SUPPRESSOR.get(), SuppressorEntity.createAttributes().build());
        event.put(STALKER.get(), StalkerEntity.createAttributes().build());
        event.put(ENFORCER.get(), EnforcerEntity.createAttributes().build());
        event.put(OVERSEER.get(), OverseerEntity.createAttributes().build());
        event.put(ARBITER.get(), ArbiterEntity.createAttributes().build());
        event.put(ARBITER_SEAL.get(), ArbiterSealEntity.createAttributes().build());
        event.put(LEVIATHAN.get(), LeviathanEntity.createAttributes().build());
        event.put(SENTINEL.get(), SentinelEntity.createAttributes().build());
        event.put(VARKOS.get(), VarkosEntity.createAttributes().build());
        event.put(ARCHEVOKER.get(), ArchEvokerEntity.createAttributes().build());
        event.put(ARCHEVOKER_CLONE.get(), ArchEvokerCloneEntity.createAttributes().build());
        event.put(EVOGATOR.get(), EvogatorEntity.createAttributes().build());
        event.put(VEXPLODE.get(), VexplodeEntity.createAttributes().build());
        event.put(STONE_MECH.get(), StoneMechEntity.createAttributes().build());
    }

    /**
     * Only these four types get natural-spawn rules; the other monster types have no placement
     * registered here. Each uses ON_GROUND placement with the no-leaves motion-blocking heightmap,
     * and REPLACE overrides any placement already registered for the type.
     */
    private static void registerSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        // Suppressor, stalker and enforcer share the plain surface rule.
        event.register(SUPPRESSOR.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                AwakenedEntities::surfaceMonster, RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(STALKER.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                AwakenedEntities::surfaceMonster, RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(ENFORCER.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                AwakenedEntities::surfaceMonster, RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // The overseer alone uses the boss rule, which adds a nearby-boss check on top of the
        // surface rule.
        event.register(OVERSEER.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                AwakenedEntities::bossSurfaceMonster, RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /**
     * Horizontal half-width of the boss exclusion box, in blocks; the vertical half-height of 64
     * is a separate literal in bossSurfaceMonster and does not follow this constant.
     */
    private static final int BOSS_CAP_RADIUS = 128;

    /** Surface spawn rules, plus no other boss within 128 blocks horizontally and 64 blocks vertically. */
    private static <T extends Monster> boolean bossSurfaceMonster(EntityType<T> type, ServerLevelAccessor level,
                                                                  MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Runs the cheaper surface check first, so the entity scan below only happens for
        // positions that would otherwise pass.
        if (!surfaceMonster(type, level, reason, pos, random)) return false;
        // Box centred on the spawn position: with pos (100, 70, -20) it spans x -28 to 228, y 6 to
        // 134, z -148 to 108, that is 256 by 128 by 256 blocks.
        AABB area = new AABB(
                pos.getX() - BOSS_CAP_RADIUS, pos.getY() - 64, pos.getZ() - BOSS_CAP_RADIUS,
                pos.getX() + BOSS_CAP_RADIUS, pos.getY() + 64, pos.getZ() + BOSS_CAP_RADIUS);
        // Spawning is refused if any Mob in the box implements AwakenedThreat and reports
        // isBoss(); mobs that do not implement the interface never block it. Only entities the
        // level can currently return are counted, so bosses in unloaded areas do not block a
        // spawn.
        return level.getEntitiesOfClass(Mob.class, area,
                mob -> mob instanceof AwakenedThreat threat && threat.isBoss()).isEmpty();
    }

    /** Monster-hostile surface spawns: vanilla light rules, no underground cave spawns. */
    private static <T extends Monster> boolean surfaceMonster(EntityType<T> type, ServerLevelAccessor level,
                                                              MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Vanilla monster rules go first (difficulty, light level and the type's spawn checks); a
        // failure there ends the check without reading the heightmap.
        if (!Monster.checkMonsterSpawnRules(type, level, reason, pos, random)) return false;
        // Column height at this x and z from the heightmap that ignores leaves, so a tree canopy
        // does not count as the surface.
        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
        // Allows the spawn only at or just below the surface: with surface 64, y 63 and above pass
        // while a cave position at y 30 fails. The minus one leaves one block of slack below the
        // heightmap value.
        return pos.getY() >= surface - 1;
    }

    /**
     * Monster types use the default update interval; the hitbox is 0.9 wide and 1.2 tall.
     */
    public static final Supplier<EntityType<SuppressorEntity>> SUPPRESSOR =
            ENTITIES.register("suppressor", () -> EntityType.Builder.of(SuppressorEntity::new, MobCategory.MONSTER)
                    .sized(0.9f, 1.2f).clientTrackingRange(8).build("suppressor"));

    public static final Supplier<EntityType<StalkerEntity>> STALKER =
            ENTITIES.register("stalker", () -> EntityType.Builder.of(StalkerEntity::new, MobCategory.MONSTER)
                    .sized(1.0f, 0.9f).clientTrackingRange(8).build("stalker"));

    public static final Supplier<EntityType<EnforcerEntity>> ENFORCER =
            ENTITIES.register("enforcer", () -> EntityType.Builder.of(EnforcerEntity::new, MobCategory.MONSTER)
                    .sized(0.9f, 2.0f).clientTrackingRange(9).build("enforcer"));

    /**
     * The overseer's 1.6 by 3.7 box also matters for ON_GROUND placement, since the spawn position
     * must fit the entity.
     */
    public static final Supplier<EntityType<OverseerEntity>> OVERSEER =
            ENTITIES.register("overseer", () -> EntityType.Builder.of(OverseerEntity::new, MobCategory.MONSTER)
                    .sized(1.6f, 3.7f).clientTrackingRange(10).build("overseer"));

    public static final Supplier<EntityType<ArbiterEntity>> ARBITER =
            ENTITIES.register("arbiter", () -> EntityType.Builder.of(ArbiterEntity::new, MobCategory.MONSTER)
                    .sized(1.8f, 4.4f).clientTrackingRange(12).build("arbiter"));

    /**
     * MISC category keeps the seal out of natural monster spawning, while fireImmune() makes it
     * ignore fire and lava damage. It is synced every 2 ticks.
     */
    public static final Supplier<EntityType<ArbiterSealEntity>> ARBITER_SEAL =
            ENTITIES.register("arbiter_seal", () -> EntityType.Builder.of(ArbiterSealEntity::new, MobCategory.MISC)
                    .sized(0.7f, 0.7f).clientTrackingRange(12).updateInterval(2).fireImmune()
                    .build("arbiter_seal"));

    public static final Supplier<EntityType<ArbiterWhipEntity>> ARBITER_WHIP =
            ENTITIES.register("arbiter_whip", () -> EntityType.Builder.of(ArbiterWhipEntity::new, MobCategory.MISC)
                    .sized(0.4f, 0.4f).clientTrackingRange(12).updateInterval(1).fireImmune()
                    .build("arbiter_whip"));

    public static final Supplier<EntityType<VerdictHookEntity>> VERDICT_HOOK =
            ENTITIES.register("verdict_hook", () -> EntityType.Builder.of(VerdictHookEntity::new, MobCategory.MISC)
                    .sized(0.4f, 0.4f).clientTrackingRange(12).updateInterval(1).fireImmune()
                    .build("verdict_hook"));

    /**
     * The largest hitbox here at 4.8 by 9.0 blocks, tracked 16 chunks out and immune to fire.
     */
    public static final Supplier<EntityType<LeviathanEntity>> LEVIATHAN =
            ENTITIES.register("leviathan", () -> EntityType.Builder.of(LeviathanEntity::new, MobCategory.MONSTER)
                    .sized(4.8f, 9.0f).clientTrackingRange(16).fireImmune().build("leviathan"));

    public static final Supplier<EntityType<SentinelEntity>> SENTINEL =
            ENTITIES.register("sentinel", () -> EntityType.Builder.of(SentinelEntity::new, MobCategory.MONSTER)
                    .sized(2.4f, 7.2f).clientTrackingRange(16).fireImmune().build("sentinel"));

    public static final Supplier<EntityType<VarkosEntity>> VARKOS =
            ENTITIES.register("varkos", () -> EntityType.Builder.of(VarkosEntity::new, MobCategory.MONSTER)
                    .sized(1.08f, 3.31f).clientTrackingRange(10).fireImmune().build("varkos"));

    public static final Supplier<EntityType<ArchEvokerEntity>> ARCHEVOKER =
            ENTITIES.register("archevoker", () -> EntityType.Builder.of(ArchEvokerEntity::new, MobCategory.MONSTER)
                    .sized(0.9f, 2.5f).clientTrackingRange(12).build("archevoker"));

    public static final Supplier<EntityType<ArchEvokerCloneEntity>> ARCHEVOKER_CLONE =
            ENTITIES.register("archevoker_clone", () -> EntityType.Builder
                    .of(ArchEvokerCloneEntity::new, MobCategory.MONSTER)
                    .sized(0.9f, 2.5f).clientTrackingRange(12).build("archevoker_clone"));

    public static final Supplier<EntityType<EvogatorEntity>> EVOGATOR =
            ENTITIES.register("evogator", () -> EntityType.Builder.of(EvogatorEntity::new, MobCategory.MONSTER)
                    .sized(1.2f, 0.85f).clientTrackingRange(10).build("evogator"));

    /**
     * The entity is tracked 10 chunks out and synced every 2 ticks; as noted under
     * registerAttributes it still gets an attribute set.
     */
    public static final Supplier<EntityType<VexplodeEntity>> VEXPLODE =
            ENTITIES.register("vexplode", () -> EntityType.Builder.of(VexplodeEntity::new, MobCategory.MISC)
                    .sized(0.6f, 0.6f).clientTrackingRange(10).updateInterval(2).build("vexplode"));

    public static final Supplier<EntityType<SoulOrbEntity>> SOUL_ORB =
            ENTITIES.register("soul_orb", () -> EntityType.Builder.of(SoulOrbEntity::new, MobCategory.MISC)
                    .sized(0.3f, 0.3f).clientTrackingRange(8).updateInterval(4).build("soul_orb"));

    public static final Supplier<EntityType<SoulBoltEntity>> SOUL_BOLT =
            ENTITIES.register("soul_bolt", () -> EntityType.Builder.of(SoulBoltEntity::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f).clientTrackingRange(6).updateInterval(2).build("soul_bolt"));

    public static final Supplier<EntityType<AeroCrescentEntity>> AERO_CRESCENT =
            ENTITIES.register("aero_crescent", () -> EntityType.Builder.of(AeroCrescentEntity::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f).clientTrackingRange(6).updateInterval(2).build("aero_crescent"));

    /**
     * An update interval of Integer.MAX_VALUE means periodic position syncs effectively never
     * happen after the client first receives the entity, so any later movement is not streamed.
     */
    public static final Supplier<EntityType<VfxEntity>> VFX =
            ENTITIES.register("vfx", () -> EntityType.Builder.of(VfxEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f).clientTrackingRange(16).updateInterval(Integer.MAX_VALUE).build("vfx"));

    /**
     * noSummon() keeps it out of the summon command and noSave() keeps it out of chunk saves, so
     * it disappears on unload. A tracking range of 0 combined with the maximum update interval
     * leaves it with the smallest possible client presence.
     */
    public static final Supplier<EntityType<VoidOccluderEntity>> VOID_OCCLUDER =
            ENTITIES.register("void_occluder", () -> EntityType.Builder.of(VoidOccluderEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f).noSummon().noSave().clientTrackingRange(0).updateInterval(Integer.MAX_VALUE).build("void_occluder"));

    /**
     * Also unsaved and not summonable, but tracked 10 chunks out with a sync once a second (every
     * 20 ticks).
     */
    public static final Supplier<EntityType<VoidAnchorEntity>> LIMITLESS_VOID_ANCHOR =
            ENTITIES.register("limitless_void_anchor", () -> EntityType.Builder.of(VoidAnchorEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f).noSummon().noSave().clientTrackingRange(10).updateInterval(20).build("limitless_void_anchor"));

    public static final Supplier<EntityType<EventHorizonEntity>> EVENT_HORIZON =
            ENTITIES.register("event_horizon", () -> EntityType.Builder.of(EventHorizonEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f).clientTrackingRange(16).updateInterval(4).build("event_horizon"));

    /**
     * The blue orb and red blast share this setup: not summonable, 8-chunk tracking and a sync
     * every 20 ticks. Unlike the void anchor, both are written to chunk saves.
     */
    public static final Supplier<EntityType<BlueOrbEntity>> LIMITLESS_BLUE_ORB =
            ENTITIES.register("limitless_blue_orb", () -> EntityType.Builder.of(BlueOrbEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f).noSummon().clientTrackingRange(8).updateInterval(20).build("limitless_blue_orb"));

    public static final Supplier<EntityType<RedBlastEntity>> LIMITLESS_RED_BLAST =
            ENTITIES.register("limitless_red_blast", () -> EntityType.Builder.of(RedBlastEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f).noSummon().clientTrackingRange(8).updateInterval(20).build("limitless_red_blast"));

    public static final Supplier<EntityType<PurpleSphereEntity>> LIMITLESS_PURPLE_SPHERE =
            ENTITIES.register("limitless_purple_sphere", () -> EntityType.Builder.of(PurpleSphereEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f).noSummon().clientTrackingRange(10).updateInterval(10).build("limitless_purple_sphere"));

    public static final Supplier<EntityType<BlockFxEntity>> BLOCK_FX =
            ENTITIES.register("block_fx", () -> EntityType.Builder.<BlockFxEntity>of(BlockFxEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f).clientTrackingRange(16).updateInterval(1).build("block_fx"));

    /**
     * Stone construct and glacier share a 1 by 1 block hitbox and the never-resync update
     * interval, so their client position comes from the initial spawn data.
     */
    public static final Supplier<EntityType<StoneConstructEntity>> STONE_CONSTRUCT =
            ENTITIES.register("stone_construct", () -> EntityType.Builder.of(StoneConstructEntity::new, MobCategory.MISC)
                    .sized(1.0f, 1.0f).clientTrackingRange(10).updateInterval(Integer.MAX_VALUE).build("stone_construct"));

    public static final Supplier<EntityType<GlacierEntity>> GLACIER =
            ENTITIES.register("glacier", () -> EntityType.Builder.of(GlacierEntity::new, MobCategory.MISC)
                    .sized(1.0f, 1.0f).clientTrackingRange(10).updateInterval(Integer.MAX_VALUE).build("glacier"));

    public static final Supplier<EntityType<HoverRockEntity>> HOVER_ROCK =
            ENTITIES.register("hover_rock", () -> EntityType.Builder.of(HoverRockEntity::new, MobCategory.MISC)
                    .sized(1.0f, 1.0f).clientTrackingRange(12).updateInterval(1).build("hover_rock"));

    /**
     * The only earth-content type in MONSTER category; it gets attributes but no spawn placement,
     * so it does not spawn naturally through these rules.
     */
    public static final Supplier<EntityType<StoneMechEntity>> STONE_MECH =
            ENTITIES.register("stone_mech", () -> EntityType.Builder.of(StoneMechEntity::new, MobCategory.MONSTER)
                    .sized(1.8f, 3.2f).clientTrackingRange(12).build("stone_mech"));

    /**
     * Afterimage and speed echo use a player-sized 0.6 by 1.8 box and are never resynced. The
     * afterimage is tracked 24 chunks out, the widest range in the class, while the speed echo is
     * tracked only 6.
     */
    public static final Supplier<EntityType<AfterimageEntity>> AFTERIMAGE =
            ENTITIES.register("afterimage", () -> EntityType.Builder.of(AfterimageEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f).clientTrackingRange(24).updateInterval(Integer.MAX_VALUE).build("afterimage"));

    public static final Supplier<EntityType<SpeedEchoEntity>> SPEED_ECHO =
            ENTITIES.register("speed_echo", () -> EntityType.Builder.of(SpeedEchoEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f).clientTrackingRange(6).updateInterval(Integer.MAX_VALUE).build("speed_echo"));

    public static final Supplier<EntityType<SunOrbEntity>> SUN_ORB =
            ENTITIES.register("sun_orb", () -> EntityType.Builder.of(SunOrbEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f).clientTrackingRange(20).updateInterval(1).build("sun_orb"));

    /**
     * Smallest hitbox in the class at 0.2 blocks, synced every tick so its position stays current
     * on clients within 10 chunks.
     */
    public static final Supplier<EntityType<GripAnchorEntity>> GRIP_ANCHOR =
            ENTITIES.register("grip_anchor", () -> EntityType.Builder.of(GripAnchorEntity::new, MobCategory.MISC)
                    .sized(0.2f, 0.2f).clientTrackingRange(10).updateInterval(1).build("grip_anchor"));
}
