package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Unit;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.UseEffects;
import net.minecraft.world.item.equipment.Equippable;

/** Stand-in for net.minecraft.core.component.DataComponents: the vanilla item components the mod names. */
public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = type();
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = type();
    public static final DataComponentType<Component> CUSTOM_NAME = type();
    public static final DataComponentType<Component> ITEM_NAME = type();
    public static final DataComponentType<ItemLore> LORE = type();
    public static final DataComponentType<DyedItemColor> DYED_COLOR = type();
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = type();
    public static final DataComponentType<Equippable> EQUIPPABLE = type();
    public static final DataComponentType<FoodProperties> FOOD = type();
    public static final DataComponentType<Unit> UNBREAKABLE = type();
    public static final DataComponentType<UseEffects> USE_EFFECTS = type();

    private DataComponents() {}

    /**
     * Every type here carries null codecs and no id, unlike the game's components, which have real
     * codecs and are registered.
     */
    private static <T> DataComponentType<T> type() { return DataComponentType.<T>builder().build(); }
}
