package net.neoforged.fml.startup;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.attachment.AttachmentHolder;

/**
 * Stand-in for the game's world storage (level storage, chunk storage, player data): what the server writes under the
 * game folder's world/ when it saves (on stop, and every 6000 ticks) and reads back when it starts. level.dat holds the
 * clock; each level's folder (the overworld's is world/ itself, another's world/dimensions/&lt;namespace&gt;/&lt;path&gt;)
 * holds data/ (its saved data, see DimensionDataStorage) and chunks.dat (each chunk's block states and attachments);
 * playerdata/&lt;uuid&gt;.dat holds a player's attachments and advancement progress.
 */
final class Saves {
    private static final String ATTACHMENTS = AttachmentHolder.ATTACHMENTS_NBT_KEY, ADVANCEMENTS = "advancements";

    private Saves() {}

    private static Path world(MinecraftServer server) { return server.getWorldPath(new LevelResource("")); }

    private static Path folder(MinecraftServer server, ServerLevel level) {
        var id = level.dimension().identifier();
        return level.dimension().equals(Level.OVERWORLD) ? world(server) : world(server).resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath());
    }

    /** Before the levels load: the clock, then per level its saved data folder and its chunks (blocks, then attachments). */
    static void load(MinecraftServer server) {
        try {
            CompoundTag levelDat = NbtIo.read(world(server).resolve("level.dat"));
            for (ServerLevel level : server.getAllLevels()) {
                if (levelDat != null) {
                    level.setGameTime(levelDat.getLongOr("Time", 0));
                    level.setDayTime(levelDat.getLongOr("DayTime", 0));
                }
                Path dir = folder(server, level);
                level.getDataStorage().open(dir.resolve("data"));
                CompoundTag chunks = NbtIo.read(dir.resolve("chunks.dat"));
                for (Tag t : chunks == null ? List.<Tag>of() : chunks.getListOrEmpty("chunks")) {
                    if (t instanceof CompoundTag c) readChunk(level, c);
                }
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("[host] the world in " + world(server) + " fails to load: " + e);
        }
    }

    /** A saved chunk comes back as it was saved (no new ground), its blocks and attachments read before it loads. */
    private static void readChunk(ServerLevel level, CompoundTag c) {
        level.loadChunk(c.getIntOr("x", 0), c.getIntOr("z", 0), chunk -> {
            List<BlockState> palette = new ArrayList<>();
            for (Tag t : c.getListOrEmpty("palette")) palette.add(BlockState.CODEC.parse(NbtOps.INSTANCE, t).result().orElse(null));
            ListTag pos = c.getListOrEmpty("pos"), state = c.getListOrEmpty("state");
            for (int i = 0; i < Math.min(pos.size(), state.size()); i++) {
                BlockState s = palette.get(((NumericTag) state.get(i)).value().intValue());
                if (s != null) level.setBlock(BlockPos.of(((NumericTag) pos.get(i)).value().longValue()), s, 2);
            }
            c.getCompound(ATTACHMENTS).ifPresent(a -> AttachmentHolder.deserializeAttachments(chunk, a));
        });
    }

    /** Writes each player on the server, the clock, then per level its chunks and its dirty saved data. */
    static void save(MinecraftServer server) {
        server.getPlayerList().getPlayers().forEach(Saves::savePlayer);
        try {
            CompoundTag levelDat = new CompoundTag();
            levelDat.putLong("Time", server.overworld().getGameTime());
            levelDat.putLong("DayTime", server.overworld().getDayTime());
            NbtIo.write(levelDat, world(server).resolve("level.dat"));
            for (ServerLevel level : server.getAllLevels()) {
                CompoundTag chunks = new CompoundTag();
                chunks.put("chunks", writeChunks(level));
                NbtIo.write(chunks, folder(server, level).resolve("chunks.dat"));
                level.getDataStorage().save();
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("[host] the world fails to save in " + world(server) + ": " + e);
        }
    }

    /** Each chunk that has blocks or serializable attachments: its blocks as positions and indices into a palette of states. */
    private static ListTag writeChunks(ServerLevel level) {
        Map<Long, CompoundTag> byChunk = new LinkedHashMap<>();
        Map<Long, Map<BlockState, Integer>> palettes = new HashMap<>();
        level.blockStates().forEach((p, s) -> {
            long key = ChunkPos.asLong(p.getX() >> 4, p.getZ() >> 4);
            CompoundTag c = byChunk.computeIfAbsent(key, k -> chunkTag(new ChunkPos(k)));
            Map<BlockState, Integer> palette = palettes.computeIfAbsent(key, k -> new HashMap<>());
            Integer index = palette.get(s);
            if (index == null) {
                Tag encoded = BlockState.CODEC.encodeStart(NbtOps.INSTANCE, s).result().orElse(null);
                if (encoded == null) return;
                palette.put(s, index = palette.size());
                ((ListTag) c.get("palette")).add(encoded);
            }
            ((ListTag) c.get("pos")).add(new NumericTag(p.asLong()));
            ((ListTag) c.get("state")).add(new NumericTag(index));
        });
        for (LevelChunk chunk : level.chunks()) {
            CompoundTag a = AttachmentHolder.serializeAttachments(chunk);
            if (a != null) byChunk.computeIfAbsent(chunk.getPos().toLong(), k -> chunkTag(chunk.getPos())).put(ATTACHMENTS, a);
        }
        ListTag out = new ListTag();
        out.addAll(byChunk.values());
        return out;
    }

    private static CompoundTag chunkTag(ChunkPos pos) {
        CompoundTag c = new CompoundTag();
        c.putInt("x", pos.x);
        c.putInt("z", pos.z);
        for (String k : List.of("palette", "pos", "state")) c.put(k, new ListTag());
        return c;
    }

    private static Path playerFile(ServerPlayer p) {
        return p.level().getServer().getWorldPath(new LevelResource("playerdata")).resolve(p.getUUID() + ".dat");
    }

    /** A player logging in gets what was saved for its UUID (attachments, advancement progress), before the login events. */
    static void loadPlayer(ServerPlayer p) {
        try {
            CompoundTag tag = NbtIo.read(playerFile(p));
            if (tag == null) return;
            tag.getCompound(ATTACHMENTS).ifPresent(a -> AttachmentHolder.deserializeAttachments(p, a));
            tag.getCompound(ADVANCEMENTS).ifPresent(p.getAdvancements()::load);
        } catch (IOException | RuntimeException e) {
            System.out.println("[host] the data of " + p.getGameProfile().name() + " fails to load: " + e);
        }
    }

    /** A player leaving (or the server saving) writes its serializable attachments and advancement progress under its UUID. */
    static void savePlayer(ServerPlayer p) {
        try {
            CompoundTag tag = new CompoundTag();
            CompoundTag a = AttachmentHolder.serializeAttachments(p);
            if (a != null) tag.put(ATTACHMENTS, a);
            tag.put(ADVANCEMENTS, p.getAdvancements().save());
            NbtIo.write(tag, playerFile(p));
        } catch (IOException | RuntimeException e) {
            System.out.println("[host] the data of " + p.getGameProfile().name() + " fails to save: " + e);
        }
    }
}
