package net.neoforged.neoforge.attachment;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Stand-in for NeoForge's IAttachmentHolder: data attachments on an object (entity, level, chunk). All methods
 * are defaults over a per-holder map, so a class only needs to implement this interface.
 */
@SuppressWarnings("unchecked")
public interface IAttachmentHolder {
    /** The holder's attachments; by default kept in a weak map keyed by the holder. */
    default Map<AttachmentType<?>, Object> attachmentMap() {
        return AttachmentType.storeOf(this);
    }

    default boolean hasData(AttachmentType<?> type) {
        return attachmentMap().containsKey(type);
    }

    default boolean hasData(Supplier<? extends AttachmentType<?>> type) {
        return hasData(type.get());
    }

    /** The value, created from the type's default (and attached) on first read. */
    default <T> T getData(AttachmentType<T> type) {
        Map<AttachmentType<?>, Object> map = attachmentMap();
        Object v = map.get(type);
        if (v == null) {
            v = type.createDefault();
            map.put(type, v);
        }
        return (T) v;
    }

    default <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    default <T> T getExistingDataOrNull(AttachmentType<T> type) {
        return (T) attachmentMap().get(type);
    }

    default <T> T getExistingDataOrNull(Supplier<AttachmentType<T>> type) {
        return getExistingDataOrNull(type.get());
    }

    /** Sets the value; returns the previous one or null. */
    default <T> T setData(AttachmentType<T> type, T data) {
        return (T) attachmentMap().put(type, data);
    }

    default <T> T setData(Supplier<AttachmentType<T>> type, T data) {
        return setData(type.get(), data);
    }

    default <T> T removeData(AttachmentType<T> type) {
        return (T) attachmentMap().remove(type);
    }

    default <T> T removeData(Supplier<AttachmentType<T>> type) {
        return removeData(type.get());
    }
}
