package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Stand-in for net.minecraft.world.item.crafting.Ingredient, the host's class of that name: the items one place of a recipe takes (an item id or a list of them; no tags). */
public record Ingredient(List<Item> items) implements Predicate<ItemStack> {
    private static final Codec<Item> ITEM = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Item value) { return DataResult.success(ops.createString(BuiltInRegistries.ITEM.getKey(value).toString())); }
        public <T> DataResult<Item> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).flatMap(id -> {
                // Tag ids starting with # fail here as unknown items, where the game's ingredient
                // accepts a tag.
                Item item = id.startsWith("#") ? null : BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
                return item == null ? DataResult.error(() -> "Unknown item " + id) : DataResult.success(item);
            });
        }
    };
    public static final Codec<Ingredient> CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Ingredient value) { return ITEM.listOf().encodeStart(ops, value.items); }
        public <T> DataResult<Ingredient> parse(DynamicOps<T> ops, T input) {
            DataResult<Item> one = ITEM.parse(ops, input);
            // An empty list still parses here, which the game's codec refuses.
            return (one.isError() ? ITEM.listOf().parse(ops, input) : one.map(List::of)).map(l -> new Ingredient(new ArrayList<>(l)));
        }
    };

    @Override public boolean test(ItemStack stack) { return items.contains(stack.getItem()); }
}
