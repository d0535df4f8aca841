package net.minecraft.world.level.entity;

/** Stand-in for net.minecraft.world.level.entity.EntityTypeTest, the host's interface of that name: a checked cast. */
public interface EntityTypeTest<B, T extends B> {
    T tryCast(B value);

    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return v -> type.isInstance(v) ? type.cast(v) : null;
    }
}
