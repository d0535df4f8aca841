/*
 * Each attribute here is a direct holder with only a default and no minimum or maximum, while the
 * game's attributes are registered and clamp their values to a range.
 */
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

/** Stand-in for net.minecraft.world.entity.ai.attributes.Attributes, the host's built-in attributes with their default values. */
public final class Attributes {
    public static final Holder<Attribute> ARMOR = of("armor", 0);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = of("armor_toughness", 0);
    public static final Holder<Attribute> ATTACK_DAMAGE = of("attack_damage", 2);
    public static final Holder<Attribute> ATTACK_KNOCKBACK = of("attack_knockback", 0);
    public static final Holder<Attribute> ATTACK_SPEED = of("attack_speed", 4);
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = of("block_interaction_range", 4.5);
    public static final Holder<Attribute> CAMERA_DISTANCE = of("camera_distance", 4);
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = of("entity_interaction_range", 3);
    public static final Holder<Attribute> EXPLOSION_KNOCKBACK_RESISTANCE = of("explosion_knockback_resistance", 0);
    public static final Holder<Attribute> FALL_DAMAGE_MULTIPLIER = of("fall_damage_multiplier", 1);
    public static final Holder<Attribute> FLYING_SPEED = of("flying_speed", 0.4);
    public static final Holder<Attribute> FOLLOW_RANGE = of("follow_range", 32);
    public static final Holder<Attribute> GRAVITY = of("gravity", 0.08);
    public static final Holder<Attribute> JUMP_STRENGTH = of("jump_strength", 0.42);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = of("knockback_resistance", 0);
    public static final Holder<Attribute> MAX_HEALTH = of("max_health", 20);
    public static final Holder<Attribute> MOVEMENT_SPEED = of("movement_speed", 0.7);
    public static final Holder<Attribute> SAFE_FALL_DISTANCE = of("safe_fall_distance", 3);
    public static final Holder<Attribute> SCALE = of("scale", 1);
    public static final Holder<Attribute> SNEAKING_SPEED = of("sneaking_speed", 0.3);
    public static final Holder<Attribute> STEP_HEIGHT = of("step_height", 0.6);
    public static final Holder<Attribute> SUBMERGED_MINING_SPEED = of("submerged_mining_speed", 0.2);
    public static final Holder<Attribute> WATER_MOVEMENT_EFFICIENCY = of("water_movement_efficiency", 0);

    private Attributes() {}

    private static Holder<Attribute> of(String name, double defaultValue) {
        return Holder.direct(new Attribute("attribute.name." + name, defaultValue));
    }
}
