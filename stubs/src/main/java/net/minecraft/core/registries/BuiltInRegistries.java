package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;

/** Stand-in for net.minecraft.core.registries.BuiltInRegistries: the built-in registries the mod reads. */
public final class BuiltInRegistries {
    /**
     * These registries start empty apart from the three recipe serializers below, whereas the game
     * fills its built-in registries with every vanilla entry at bootstrap.
     */
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(Registries.SOUND_EVENT);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = new Registry<>(Registries.RECIPE_SERIALIZER);

    static {
        // The game's own recipe types; the mods' serializers join them through their RegisterEvent.
        Registry.register(RECIPE_SERIALIZER, Identifier.withDefaultNamespace("crafting_shaped"), RecipeSerializer.SHAPED_RECIPE);
        Registry.register(RECIPE_SERIALIZER, Identifier.withDefaultNamespace("crafting_shapeless"), RecipeSerializer.SHAPELESS_RECIPE);
        Registry.register(RECIPE_SERIALIZER, Identifier.withDefaultNamespace("smelting"), RecipeSerializer.SMELTING_RECIPE);
    }

    private BuiltInRegistries() {}
}
