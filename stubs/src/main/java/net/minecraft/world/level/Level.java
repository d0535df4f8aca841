/*
 * Makes a chunk the first time one is asked for, posting ChunkEvent.Load, and works out block and
 * sky light from the placed blocks on each query instead of storing it; removed entities stay
 * listed until forgetGone runs.
 */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Stand-in for net.minecraft.world.level.Level, the host's class of that name: a map of block states
 * (air elsewhere), a plain list of entities, the clock, the weather and the dimension key.
 */
public class Level implements BlockAndTintGetter {
    public static final ResourceKey<Level> OVERWORLD = key("overworld"), NETHER = key("the_nether"), END = key("the_end");
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {};
    public final RandomSource random = RandomSource.create();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    /** The light-emitting blocks placed, with their emission. */
    private final Map<BlockPos, Integer> lights = new HashMap<>();
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources = new DamageSources();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    protected long gameTime, dayTime;
    protected boolean raining, thundering;
    protected Difficulty difficulty = Difficulty.NORMAL;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    protected Level() { this(OVERWORLD, false); }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public DimensionType dimensionType() { return new DimensionType(dimension == NETHER || dimension == END, dimension == OVERWORLD); }
    public boolean isClientSide() { return clientSide; }
    public RandomSource getRandom() { return random; }
    public MinecraftServer getServer() { return null; }
    public HolderLookup.Provider registryAccess() { return REGISTRIES; }
    public DamageSources damageSources() { return damageSources; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public Difficulty getDifficulty() { return difficulty; }
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(difficulty, dayTime, 0, 0); }
    public Holder<Biome> getBiome(BlockPos pos) { return Holder.direct(new Biome()); }

    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long time) { dayTime = time; }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }
    public boolean isRainingAt(BlockPos pos) { return raining && canSeeSky(pos); }

    /**
     * Build limits are the same in every dimension, unlike the game, where the dimension type sets
     * them (the Nether's start at 0).
     */
    public int getMinY() { return -64; }
    public int getHeight() { return 384; }
    public int getMaxY() { return getMinY() + getHeight() - 1; }
    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinY() || pos.getY() > getMaxY(); }
    /**
     * Every position counts as loaded, even one whose chunk was never made.
     */
    public boolean isLoaded(BlockPos pos) { return true; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Reading a block makes its chunk, so the first read in the server's overworld lays down
        // the flat ground before the lookup.
        getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        BlockState s = blocks.get(pos);
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    /**
     * Flags are ignored and no neighbours are updated; unlike the game, which returns false when
     * the state is unchanged, this returns true.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (state.isAir()) blocks.remove(key); else blocks.put(key, state);
        if (state.getLightEmission() > 0) lights.put(key, state.getLightEmission()); else lights.remove(key);
        if (old.equals(state)) return true;
        BlockEntity gone = blockEntities.remove(key);
        if (gone != null) gone.setRemoved();
        if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntity be = eb.newBlockEntity(key, state);
            if (be != null) { be.setLevel(this); blockEntities.put(key, be); }
        }
        BlockBehaviour.placed(state, this, key, old);
        return true;
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /** Runs the ticker its block gives each block entity (the host calls this once a tick). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        for (BlockEntity be : List.copyOf(blockEntities.values())) {
            BlockState state = getBlockState(be.getBlockPos());
            if (blockEntities.get(be.getBlockPos()) != be || !(state.getBlock() instanceof EntityBlock eb)) continue;
            BlockEntityTicker ticker = eb.getTicker(this, state, (BlockEntityType) be.getType());
            if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
        }
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }
    public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }
    /**
     * The drop flag is ignored: nothing drops, unlike the game.
     */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) { return !getBlockState(pos).isAir() && removeBlock(pos, false); }
    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /**
     * The heightmap type is ignored: any non-air block counts, so a block that does not block
     * motion still raises the height, unlike the game's motion-blocking map.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxY(); y >= getMinY(); y--) if (!getBlockState(new BlockPos(x, y, z)).isAir()) return y + 1;
        return getMinY();
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ()); }
    public boolean canSeeSky(BlockPos pos) { return getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) <= pos.getY(); }
    public int getBrightness(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY ? skyLight(pos) : blockLight(pos); }
    /** The light at a block as the sky (darkened by the time of day) and the light-emitting blocks give it. */
    public int getMaxLocalRawBrightness(BlockPos pos) { return Math.max(skyLight(pos) - getSkyDarken(), blockLight(pos)); }

    /** Light from the emitting blocks: each one's emission, less one per block of distance (x + y + z steps). */
    private int blockLight(BlockPos pos) {
        int best = 0;
        // Distance passes through solid blocks too, unlike the game's light, which opaque blocks
        // stop; an emission of 14 two blocks away across a wall still gives 12.
        for (Map.Entry<BlockPos, Integer> l : lights.entrySet()) best = Math.max(best, l.getValue() - Math.abs(l.getKey().getX() - pos.getX()) - Math.abs(l.getKey().getY() - pos.getY()) - Math.abs(l.getKey().getZ() - pos.getZ()));
        return best;
    }

    /** Sky light: 15 under open sky; under cover, 15 less the steps through blocks light passes (not occluding) to the nearest one that sees the sky. */
    private int skyLight(BlockPos pos) {
        if (!dimensionType().hasSkyLight()) return 0;
        Map<Long, Integer> heights = new HashMap<>();
        Set<BlockPos> seen = new HashSet<>(List.of(pos));
        List<BlockPos> ring = List.of(pos);
        for (int r = 0; r < 15 && !ring.isEmpty(); r++) {
            List<BlockPos> next = new ArrayList<>();
            for (BlockPos p : ring) {
                if (heights.computeIfAbsent(ChunkPos.asLong(p.getX(), p.getZ()), k -> getHeight(Heightmap.Types.MOTION_BLOCKING, p.getX(), p.getZ())) <= p.getY()) return 15 - r;
                for (Direction d : Direction.values()) {
                    BlockPos n = p.relative(d);
                    if (!getBlockState(n).canOcclude() && seen.add(n)) next.add(n);
                }
            }
            ring = next;
        }
        return 0;
    }

    /** How far the sky's light is dimmed at this time of day: 0 while the sun is up, 11 once it is 30 degrees below the horizon, between at dusk and dawn. */
    public int getSkyDarken() {
        // Rain and thunder are not counted, unlike the game, which darkens the sky further in bad
        // weather; the time of day used here moves evenly with day time and ignores the partial
        // tick, unlike the game's uneven curve.
        double sun = Math.cos(2 * Math.PI * getTimeOfDay(1f));
        return (int) Math.round(11 * Math.max(0, Math.min(1, -2 * sun)));
    }
    /** The sun's place in its day, 0 at noon and 0.5 at midnight (day time 6000 and 18000). */
    public float getTimeOfDay(float pt) { return (float) (((dayTime / 24000.0 - 0.25) % 1 + 1) % 1); }

    public LevelChunk getChunk(int x, int z) { LevelChunk c = chunks.get(ChunkPos.asLong(x, z)); return c != null ? c : made(x, z, true, this::ground); }
    /** A chunk read back from the save: made without ground, filled by the reader, then loaded. */
    public LevelChunk loadChunk(int x, int z, Consumer<LevelChunk> read) { return made(x, z, false, read); }
    /** A chunk first made and filled (a new one with the ground), then ChunkEvent.Load. */
    private LevelChunk made(int x, int z, boolean fresh, Consumer<LevelChunk> fill) {
        LevelChunk c = new LevelChunk(new ChunkPos(x, z));
        chunks.put(ChunkPos.asLong(x, z), c);
        fill.accept(c);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(c, this, fresh));
        return c;
    }

    /** A new chunk of the server's overworld gets flat ground: bedrock, two dirt and grass on top (y = 60 to 63). */
    private void ground(LevelChunk chunk) {
        if (clientSide || dimension != OVERWORLD) return;
        Block[] layers = {Blocks.BEDROCK, Blocks.DIRT, Blocks.DIRT, Blocks.GRASS_BLOCK};
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++)
                for (int y = 0; y < layers.length; y++) blocks.put(new BlockPos((chunk.getPos().x << 4) + x, 60 + y, (chunk.getPos().z << 4) + z), layers[y].defaultBlockState());
    }

    /** The collision boxes of the solid blocks the box touches. */
    public List<AABB> blockBoxes(AABB box) {
        List<AABB> out = new ArrayList<>();
        for (int x = (int) Math.floor(box.minX); x <= (int) Math.floor(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y <= (int) Math.floor(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z <= (int) Math.floor(box.maxZ); z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    VoxelShape shape = getBlockState(p).getCollisionShape(this, p);
                    if (!shape.isEmpty()) out.add(shape.bounds().move(p));
                }
        return out;
    }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /**
     * Samples the ray eight times per block (a ray of length 2 takes 16 steps) and tests collision
     * shapes whatever the block mode, unlike the game, which visits every block crossed and uses
     * outline shapes for OUTLINE; the hit point lies on the full cube, not the shape.
     */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 d = ctx.to.subtract(ctx.from);
        int steps = Math.max(1, (int) Math.ceil(d.length() * 8));
        BlockPos prev = BlockPos.containing(ctx.from);
        for (int i = 0; i <= steps; i++) {
            Vec3 p = ctx.from.add(d.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(p);
            BlockState st = getBlockState(pos);
            FluidState fl = st.getFluidState();
            boolean solid = !st.isAir() && !st.getCollisionShape(this, pos).isEmpty();
            boolean fluid = ctx.fluid == ClipContext.Fluid.ANY ? !fl.isEmpty() : ctx.fluid == ClipContext.Fluid.SOURCE_ONLY && fl.isSource();
            if (solid || fluid) return new BlockHitResult(new AABB(pos).clip(ctx.from, ctx.to).orElse(p), face(prev, pos, d), pos, false);
            prev = pos;
        }
        return BlockHitResult.miss(ctx.to, nearest(d), BlockPos.containing(ctx.to));
    }

    private static Direction face(BlockPos from, BlockPos to, Vec3 d) {
        if (from.getY() != to.getY()) return to.getY() < from.getY() ? Direction.UP : Direction.DOWN;
        if (from.getX() != to.getX()) return to.getX() < from.getX() ? Direction.EAST : Direction.WEST;
        if (from.getZ() != to.getZ()) return to.getZ() < from.getZ() ? Direction.SOUTH : Direction.NORTH;
        return nearest(d.reverse());
    }

    private static Direction nearest(Vec3 d) {
        Direction best = Direction.NORTH;
        double max = -Double.MAX_VALUE;
        for (Direction dir : Direction.values()) {
            double dot = d.x * dir.getStepX() + d.y * dir.getStepY() + d.z * dir.getStepZ();
            if (dot > max) { max = dot; best = dir; }
        }
        return best;
    }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }

    /** An explosion of that radius, set off by the source; on the server it blasts (a mob's breaks blocks only where mob griefing is allowed). */
    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        Explosion e = new Explosion(source, new Vec3(x, y, z), radius);
        if (this instanceof ServerLevel l) e.explode(l, switch (interaction) {
            case BLOCK, TNT -> true;
            case MOB -> EventHooks.canEntityGrief(l, source);
            default -> false;
        });
        return e;
    }

    /** Adds the entity unless EntityJoinLevelEvent is cancelled. */
    public boolean addFreshEntity(Entity entity) {
        return !entities.contains(entity) && !NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled() && entities.add(entity);
    }
    /** An entity of this level is removed (dropped at the next tick) or moved to another level (dropped now): EntityLeaveLevelEvent. */
    public void leave(Entity entity, boolean moved) {
        if (!entities.contains(entity)) return;
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        if (moved) entities.remove(entity);
    }
    /** Drops the entities removed or moved to another level since (the subclass's tick calls this first). */
    protected void forgetGone() { entities.removeIf(e -> e.isRemoved() || e.level() != this); }
    public Iterable<Entity> getAllEntities() { return entities; }
    public List<? extends Player> players() { return getEntitiesOfClass(Player.class, null); }

    public Entity getEntity(int id) {
        for (Entity e : getAllEntities()) if (e.getId() == id) return e;
        return null;
    }

    public Player getPlayerByUUID(java.util.UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    private static boolean inBox(Entity e, AABB box) { return box == null || e.getBoundingBox().intersects(box); }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e != except && inBox(e, box) && filter.test(e)) out.add(e);
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            T t = test.tryCast(e);
            if (t != null && inBox(e, box) && filter.test(t)) out.add(t);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return getEntities(EntityTypeTest.forClass(type), box, filter);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    /**
     * Only block shapes are checked and the entity argument is ignored, unlike the game, which
     * also counts colliding entities and the world border.
     */
    public boolean noCollision(Entity entity, AABB box) {
        for (int x = (int) Math.floor(box.minX); x < box.maxX; x++)
            for (int y = (int) Math.floor(box.minY); y < box.maxY; y++)
                for (int z = (int) Math.floor(box.minZ); z < box.maxZ; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (!getBlockState(p).getCollisionShape(this, p).isEmpty()) return false;
                }
        return true;
    }

    public boolean noBlockCollision(Entity entity, AABB box) { return noCollision(entity, box); }
    public boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }
    /**
     * Scheduled fluid ticks, sounds and particles are dropped, unlike the game.
     */
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {}
    public boolean mayInteract(Entity entity, BlockPos pos) { return true; }

    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    /** What the level saves (the host's world storage reads and writes these): its block states by position, its chunks, its clock. */
    public Map<BlockPos, BlockState> blockStates() { return blocks; }
    public Iterable<LevelChunk> chunks() { return chunks.values(); }
    public void setGameTime(long time) { gameTime = time; }
}
