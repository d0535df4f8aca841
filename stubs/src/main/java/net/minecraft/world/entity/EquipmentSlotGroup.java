package net.minecraft.world.entity;

/** Stand-in for net.minecraft.world.entity.EquipmentSlotGroup, the host's group of slots an attribute modifier applies in. */
public enum EquipmentSlotGroup {
    ANY, MAINHAND, OFFHAND, HAND, FEET, LEGS, CHEST, HEAD, ARMOR, BODY, SADDLE;

    public static EquipmentSlotGroup bySlot(EquipmentSlot slot) { return valueOf(slot.name()); }
    public boolean test(EquipmentSlot slot) {
        return this == ANY || this == valueOf(slot.name()) || this == HAND && slot.getType() == EquipmentSlot.Type.HAND
                || this == ARMOR && slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR;
    }
}
