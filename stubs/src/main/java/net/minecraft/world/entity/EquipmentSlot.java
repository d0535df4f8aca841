package net.minecraft.world.entity;

import java.util.Locale;

/** Stand-in for net.minecraft.world.entity.EquipmentSlot, the host's equipment slot. */
public enum EquipmentSlot {
    MAINHAND(Type.HAND), OFFHAND(Type.HAND), FEET(Type.HUMANOID_ARMOR), LEGS(Type.HUMANOID_ARMOR), CHEST(Type.HUMANOID_ARMOR),
    HEAD(Type.HUMANOID_ARMOR), BODY(Type.ANIMAL_ARMOR), SADDLE(Type.SADDLE);

    private final Type type;
    EquipmentSlot(Type type) { this.type = type; }
    public Type getType() { return type; }
    public String getName() { return name().toLowerCase(Locale.ROOT); }

    public enum Type { HAND, HUMANOID_ARMOR, ANIMAL_ARMOR, SADDLE }
}
