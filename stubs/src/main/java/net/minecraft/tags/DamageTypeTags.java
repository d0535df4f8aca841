package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageType;

/** Stand-in for net.minecraft.tags.DamageTypeTags: the DamageType tags the mod names. */
public final class DamageTypeTags {
    public static final TagKey<DamageType> BYPASSES_ARMOR = create(Identifier.withDefaultNamespace("bypasses_armor"));
    public static final TagKey<DamageType> BYPASSES_COOLDOWN = create(Identifier.withDefaultNamespace("bypasses_cooldown"));
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = create(Identifier.withDefaultNamespace("bypasses_invulnerability"));
    public static final TagKey<DamageType> BYPASSES_RESISTANCE = create(Identifier.withDefaultNamespace("bypasses_resistance"));
    public static final TagKey<DamageType> IS_EXPLOSION = create(Identifier.withDefaultNamespace("is_explosion"));
    public static final TagKey<DamageType> IS_FIRE = create(Identifier.withDefaultNamespace("is_fire"));
    public static final TagKey<DamageType> IS_PROJECTILE = create(Identifier.withDefaultNamespace("is_projectile"));
    public static final TagKey<DamageType> NO_KNOCKBACK = create(Identifier.withDefaultNamespace("no_knockback"));

    private DamageTypeTags() {}

    private static TagKey<DamageType> create(Identifier id) { return TagKey.create(Registries.DAMAGE_TYPE, id); }
}
