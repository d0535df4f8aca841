package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Stand-in for NeoForge's AttachmentHolder, the part that saves: a holder's serializable attachments (those whose type
 * has a codec and whose value its shouldSerialize accepts) as a compound tag keyed by the types' registry
 * ids, written and read by the types' own codecs.
 */
public final class AttachmentHolder {
    /** The key the holder's attachments are saved under. */
    public static final String ATTACHMENTS_NBT_KEY = "neoforge:attachments";

    private AttachmentHolder() {}

    /** The holder's serializable attachments, or null when it has none. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static CompoundTag serializeAttachments(IAttachmentHolder holder) {
        CompoundTag out = new CompoundTag();
        Map<AttachmentType<?>, Object> map;
        synchronized (holder.attachmentMap()) { map = new LinkedHashMap<>(holder.attachmentMap()); }
        map.forEach((type, value) -> {
            Identifier id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (id == null || type.codec == null || !((Predicate) type.shouldSerialize).test(value)) return;
            try {
                DataResult<Tag> r = ((Codec) type.codec).encodeStart(NbtOps.INSTANCE, value);
                r.resultOrPartial(e -> System.out.println("[host] attachment " + id + " fails to save: " + e)).ifPresent(t -> out.put(id.toString(), t));
            } catch (RuntimeException e) {
                System.out.println("[host] attachment " + id + " fails to save: " + e);
            }
        });
        return out.isEmpty() ? null : out;
    }

    /** Sets each attachment saved in the tag (read by its type's codec) on the holder; unknown or unreadable ones are skipped. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void deserializeAttachments(IAttachmentHolder holder, CompoundTag tag) {
        for (String key : List.copyOf(tag.keySet())) {
            AttachmentType type = NeoForgeRegistries.ATTACHMENT_TYPES.getValue(Identifier.parse(key));
            if (type == null || type.codec == null) {
                System.out.println("[host] unknown attachment " + key + " is not read");
                continue;
            }
            try {
                DataResult<?> r = type.codec.parse(NbtOps.INSTANCE, tag.get(key));
                r.resultOrPartial(e -> System.out.println("[host] attachment " + key + " fails to read: " + e)).ifPresent(v -> holder.setData(type, v));
            } catch (RuntimeException e) {
                System.out.println("[host] attachment " + key + " fails to read: " + e);
            }
        }
    }
}
