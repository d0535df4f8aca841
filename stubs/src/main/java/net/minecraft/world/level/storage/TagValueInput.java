package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/** Stand-in for net.minecraft.world.level.storage.TagValueInput, the host's class of that name: reads from a compound tag. */
public class TagValueInput implements ValueInput {
    private final CompoundTag tag;

    private TagValueInput(CompoundTag tag) { this.tag = tag; }

    /**
     * The reporter and registries are ignored here: codecs parse with plain NbtOps, and a failed
     * read just gives empty, while the game reports it.
     */
    public static ValueInput create(ProblemReporter problems, HolderLookup.Provider registries, CompoundTag tag) { return new TagValueInput(tag); }

    @Override public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag t = tag.get(key);
        return t == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, t).result();
    }

    @Override public boolean getBooleanOr(String key, boolean fallback) { return tag.getBooleanOr(key, fallback); }
    @Override public int getIntOr(String key, int fallback) { return tag.getIntOr(key, fallback); }
    @Override public long getLongOr(String key, long fallback) { return tag.getLongOr(key, fallback); }
    @Override public float getFloatOr(String key, float fallback) { return tag.getFloatOr(key, fallback); }
    @Override public double getDoubleOr(String key, double fallback) { return tag.getDoubleOr(key, fallback); }
    @Override public String getStringOr(String key, String fallback) { return tag.getStringOr(key, fallback); }
}
