/*
 * Declares the mod's three custom crafting recipe serializers in a deferred register and attaches
 * that register to the mod event bus. Each serializer is a CustomRecipe.Serializer, which
 * carries only the crafting book category, so matching and results are decided in the recipe
 * classes themselves.
 */
package com.fensaro.awakened.content;

import com.fensaro.awakened.content.adamantium.ArmorPlatingRecipe;
import com.fensaro.awakened.content.item.PrismRecipe;
import com.fensaro.awakened.content.relic.RelicUpgradeRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AwakenedRecipes {

	/**
	 * Static fields initialize top to bottom, and the holders below call SERIALIZERS.register
	 * during class initialization, so this field has to stay above them or they would find it
	 * null.
	 */
	private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS = DeferredRegister.create(Registries.RECIPE_SERIALIZER, "awakened");

	/**
	 * The registry name relic_upgrade under the awakened namespace is the type that recipe JSON
	 * files refer to.
	 */
	public static final DeferredHolder<RecipeSerializer<?>, CustomRecipe.Serializer<RelicUpgradeRecipe>> RELIC_UPGRADE =
			SERIALIZERS.register("relic_upgrade", () -> new CustomRecipe.Serializer<>(RelicUpgradeRecipe::new));

	public static final DeferredHolder<RecipeSerializer<?>, CustomRecipe.Serializer<ArmorPlatingRecipe>> ARMOR_PLATING =
			SERIALIZERS.register("armor_plating", () -> new CustomRecipe.Serializer<>(ArmorPlatingRecipe::new));

	public static final DeferredHolder<RecipeSerializer<?>, CustomRecipe.Serializer<PrismRecipe>> PRISM =
			SERIALIZERS.register("prism", () -> new CustomRecipe.Serializer<>(PrismRecipe::new));

	private AwakenedRecipes() {
	}

	/**
	 * Until this runs, the holders above are not bound and cannot be resolved to serializers.
	 */
	public static void register(IEventBus modEventBus) {
		SERIALIZERS.register(modEventBus);
	}
}
