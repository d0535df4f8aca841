/*
 * Copies the item's component map from its properties and keeps an item and a count; unlike the
 * game's class, tag checks, enchantment checks and item abilities always answer false here.
 */
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.ItemAbility;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;

/** Stand-in for net.minecraft.world.item.ItemStack, the host's class of that name: an item, a count and its data components. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((ItemLike) null, 0);
    /**
     * Only id and count are read and written here, without the components the game's codec also
     * carries; OPTIONAL_CODEC is the same codec, where the game's accepts the empty stacks its
     * CODEC refuses.
     */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString()),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount)
    ).apply(i, (id, count) -> new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)), count)));
    public static final Codec<ItemStack> OPTIONAL_CODEC = CODEC;
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = this.item == null ? new HashMap<>() : new HashMap<>(this.item.properties.components);
    }

    public boolean isEmpty() { return item == null || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int n) { count += n; }
    public void shrink(int n) { count -= n; }
    /**
     * The entity is ignored, so the count always drops by n; the game leaves the stack alone for
     * an entity with infinite materials, such as a creative player.
     */
    public void consume(int n, LivingEntity entity) { shrink(n); }
    public int getMaxStackSize() { return item == null ? 64 : item.properties.maxStackSize; }
    public boolean isEnchanted() { return false; }
    public ItemUseAnimation getUseAnimation() { return item == null ? ItemUseAnimation.NONE : item.getUseAnimation(this); }
    public EquipmentSlot getEquipmentSlot() { return item == null ? null : item.properties.equipSlot; }
    /** The item's attribute modifiers as ItemAttributeModifierEvent leaves them (NeoForge's reading of them). */
    public ItemAttributeModifiers getAttributeModifiers() {
        return isEmpty() ? ItemAttributeModifiers.EMPTY : NeoForge.EVENT_BUS.post(new ItemAttributeModifierEvent(this, item.properties.attributes)).build();
    }
    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return false; }
    public boolean canPerformAction(ItemAbility ability) { return false; }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) { return isSameItem(a, b) && a.components.equals(b.components); }

    public ItemStack copy() { return copyWithCount(count); }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, n);
        c.components.clear();
        c.components.putAll(components);
        return c;
    }

    public ItemStack split(int n) {
        ItemStack c = copyWithCount(Math.min(n, count));
        shrink(c.getCount());
        return c;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T v = get(type); return v == null ? fallback : v; }
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }

    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> fn) {
        T v = fn.apply(getOrDefault(type, fallback));
        set(type, v);
        return v;
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name == null) name = get(DataComponents.ITEM_NAME);
        return name != null ? name : item == null ? Component.translatable("block.minecraft.air") : item.getName(this);
    }

    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        List<Component> out = new ArrayList<>();
        out.add(getHoverName());
        if (item != null) item.appendHoverText(this, context, null, out::add, flag);
        return out;
    }

    @Override public String toString() { return getCount() + " " + (isEmpty() ? "air" : item); }
}
