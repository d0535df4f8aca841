/*
 * A global loot modifier. It leaves loot untouched when the configured multiplier is exactly 1,
 * and otherwise it rewrites catalyst and focused catalyst stacks to a scaled count. Its codec is
 * registered under catalyst_drop_scale when the class initializes, and register attaches that
 * deferred register to the mod bus.
 */
package com.fensaro.awakened.content;

import com.fensaro.awakened.core.CatalystConfig;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Scales catalyst stacks in any loot by the configured drop multiplier, rounding the fractional part at random.
 */
public final class CatalystDropScale extends LootModifier {

	private static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> SERIALIZERS = DeferredRegister.create(
			NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "awakened"
	);
	/**
	 * Reads only the standard loot conditions through codecStart, so the modifier has no settings
	 * of its own; the multiplier is read from CatalystConfig each time loot is generated.
	 */
	public static final MapCodec<CatalystDropScale> CODEC = RecordCodecBuilder.mapCodec(inst -> codecStart(inst).apply(inst, CatalystDropScale::new));

	static {
		SERIALIZERS.register("catalyst_drop_scale", () -> CODEC);
	}

	public CatalystDropScale(LootItemCondition[] conditions) {
		super(conditions);
	}

	public static void register(IEventBus modBus) {
		SERIALIZERS.register(modBus);
	}

	@Override
	protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
		double multiplier = CatalystConfig.dropMultiplier();
		// An exact comparison, so any other value, even one a hair away from 1, goes through the
		// rewrite below.
		if (multiplier == 1) {
			return loot;
		}

		var random = context.getRandom();
		// A new list keeps the other stacks in their original order. A catalyst stack whose scaled
		// count is 0 adds nothing, so it drops out of the loot entirely.
		ObjectArrayList<ItemStack> out = new ObjectArrayList<>(loot.size());
		for (var stack : loot) {
			if (!(stack.getItem() instanceof CatalystItem) && !(stack.getItem() instanceof FocusedCatalystItem)) {
				out.add(stack);
				continue;
			}

			// Split the scaled count into stacks no larger than the item allows.
			int stacks = scaled(stack.getCount(), multiplier, random);
			while (stacks > 0) {
				// For example, 130 catalysts with a max stack size of 64 become stacks of 64, 64
				// and 2.
				int take = Math.min(stacks, stack.getMaxStackSize());
				out.add(stack.copyWithCount(take));
				stacks -= take;
			}
		}
		return out;
	}

	private static int scaled(int count, double multiplier, RandomSource random) {
		// For example, 3 items at 1.5 give 4.5, which yields 4 plus a 50% chance of a fifth. A
		// single item at 0.2 yields 0 four times in five. On average the result equals the exact
		// product.
		var exact = count * multiplier;
		int whole = (int) exact;
		return whole + (random.nextDouble() < exact - whole ? 1 : 0);
	}

	@Override
	public MapCodec<? extends IGlobalLootModifier> codec() {
		return CODEC;
	}
}
