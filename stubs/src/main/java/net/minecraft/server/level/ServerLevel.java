package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ModifyCustomSpawnersEvent;

/** Stand-in for net.minecraft.server.level.ServerLevel, the host's server world: its entities and players, minus the removed ones, and its custom spawners. */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final List<CustomSpawner> customSpawners = new ArrayList<>();
    private DimensionType type;
    private RespawnData respawnData = new RespawnData(OVERWORLD, BlockPos.ZERO, 0, 0);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }
    public ServerLevel(MinecraftServer server) { this(server, OVERWORLD); }
    /** A level of a dimension whose type the data declares (null: the game's own type for that key). */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type) { this(server, dimension); this.type = type; }
    @Override public DimensionType dimensionType() { return type != null ? type : super.dimensionType(); }
    private final StructureManager structureManager = new StructureManager();
    public StructureManager structureManager() { return structureManager; }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    public ServerChunkCache getChunkSource() { return chunkSource; }

    /** Forgets the entities gone since, advances the clock one tick and ticks every live entity that rides nothing, then its passengers, then the block entities. */
    public void tick(BooleanSupplier hasTimeLeft) {
        forgetGone();
        gameTime++;
        dayTime++;
        for (Entity e : getEntities((Entity) null, null)) if (!e.isPassenger() && !e.isRemoved()) { tickEntity(e); tickPassengers(e); }
        tickBlockEntities();
        for (CustomSpawner s : customSpawners) s.tick(this, getDifficulty() != Difficulty.PEACEFUL);
    }

    /** At server start the level gathers its custom spawners (ModifyCustomSpawnersEvent); its tick runs them. */
    public void gatherCustomSpawners() { NeoForge.EVENT_BUS.post(new ModifyCustomSpawnersEvent(this, customSpawners)); }

    /** Ticks one entity (the host's world posts the tick events around it). */
    protected void tickEntity(Entity e) { if (e.isPassenger()) e.rideTick(); else e.tick(); }
    /** After its vehicle, each passenger ticks as a rider (its rideTick, through tickEntity), then its own passengers. */
    private void tickPassengers(Entity vehicle) {
        for (Entity p : vehicle.getPassengers()) {
            if (p.isRemoved() || p.getVehicle() != vehicle) continue;
            tickEntity(p);
            tickPassengers(p);
        }
    }

    @Override public boolean addFreshEntity(Entity e) {
        if (e == null || e.isRemoved()) return false;
        e.setLevel(this);
        return super.addFreshEntity(e);
    }
    public boolean addFreshEntityWithPassengers(Entity e) {
        boolean added = addFreshEntity(e);
        for (Entity p : e.getIndirectPassengers()) addFreshEntity(p);
        return added;
    }
    @Override public Entity getEntity(int id) { Entity e = super.getEntity(id); return e == null || e.isRemoved() ? null : e; }
    public Entity getEntity(UUID id) {
        List<Entity> hit = getEntities((Entity) null, null, e -> e.getUUID().equals(id));
        return hit.isEmpty() ? null : hit.get(0);
    }
    @Override public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        return super.getEntities(except, box, e -> !e.isRemoved() && e.level() == this && filter.test(e));
    }
    @Override public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        return super.getEntities(test, box, e -> !e.isRemoved() && e.level() == this && filter.test(e));
    }
    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) { return getEntities(test, null, filter); }
    @Override public List<ServerPlayer> players() { return getPlayers(p -> true); }
    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) { return getEntitiesOfClass(ServerPlayer.class, null, filter); }
    @Override public ServerPlayer getPlayerByUUID(UUID id) { return getEntity(id) instanceof ServerPlayer p ? p : null; }

    /**
     * No particles reach anyone in this stub: these overloads return 0 or false at once, where the
     * game sends particle packets to the players in range and reports how many it reached.
     */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }
    public <T extends ParticleOptions> int sendParticles(T type, boolean force, boolean always, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer to, T type, boolean force, boolean always, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return false; }
    public RespawnData getRespawnData() { return respawnData; }
    public void setRespawnData(RespawnData data) { respawnData = data; }
    /**
     * The chunk is not forced, and the result is always true, where the game returns whether the
     * forced state actually changed.
     */
    public boolean setChunkForced(int x, int z, boolean forced) { return true; }
    /**
     * These two always answer true here, where the game checks the loading status of the chunk at
     * that position.
     */
    public boolean isPositionEntityTicking(BlockPos pos) { return true; }
    public boolean shouldTickBlocksAt(long chunkPos) { return true; }
    /**
     * This does nothing in this stub, whereas the game sends the breaking progress to nearby
     * players.
     */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {}
    /**
     * No structure is ever searched for: the result is always null, whereas the game looks for the
     * nearest matching structure within the radius.
     */
    public BlockPos findNearestMapStructure(TagKey<Structure> tag, BlockPos from, int radius, boolean skipKnown) { return null; }

    /** A sound goes to each player within its hearing range but the one it came from, as a sound packet (no sound: nothing). */
    @Override public void playSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        if (sound == null || sound.value() == null) return;
        double range = sound.value().getRange(volume);
        for (ServerPlayer p : players()) {
            if (p != except && p.distanceToSqr(x, y, z) < range * range) p.connection.send(new ClientboundSoundPacket(sound, source, x, y, z, volume, pitch, random.nextLong()));
        }
    }
    @Override public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { playSound(except, x, y, z, Holder.direct(sound), source, volume, pitch); }
    @Override public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch); }

    /** The world spawn (the host's LevelData.RespawnData). */
    public record RespawnData(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {}
}
