package com.fensaro.awakened.content.velocity;

import com.fensaro.awakened.content.AwakenedEffects;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.level.Level;

/**
 * An energy bar you eat. A player with the Velocity power gets
 * {@link AwakenedEffects#ENERGIZED Energized} on top of the normal food effect; any
 * other player gets Nausea and Poison instead and the bar is used up without feeding.
 */
public class EnergyBarItem extends Item {
    static final int NUTRITION = 10;
    static final float SATURATION_MODIFIER = 1.0F;
    static final float EAT_SECONDS = 0.8F;
    /**
     * At 20 ticks per second this is 60 s of Energized. Nausea lasts 10 s and Poison lasts 5 s.
     */
    static final int ENERGIZED_TICKS = 1200;
    static final int NAUSEA_TICKS = 200;
    static final int POISON_TICKS = 100;

    public EnergyBarItem(Item.Properties properties) {
        super(properties);
    }

    public static Item.Properties food(Item.Properties properties) {
        // Eating takes 0.8 s, half the vanilla default of 1.6 s.
        return properties.food(new FoodProperties.Builder()
                .nutrition(NUTRITION)
                .saturationModifier(SATURATION_MODIFIER)
                .build(),
                Consumables.defaultFood().consumeSeconds(EAT_SECONDS).build());
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Non-speedsters get sick and the stack shrinks by hand, skipping the food effect.
        if (entity instanceof ServerPlayer player && !isSpeedster(player)) {
            player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, NAUSEA_TICKS));
            player.addEffect(new MobEffectInstance(MobEffects.POISON, POISON_TICKS));
            stack.consume(1, player);
            return stack;
        }
        // Energized is added before super applies the normal food. A living entity that is not a
        // player gets only the food.
        if (entity instanceof ServerPlayer player) {
            player.addEffect(new MobEffectInstance(AwakenedEffects.ENERGIZED, ENERGIZED_TICKS));
        }
        return super.finishUsingItem(stack, level, entity);
    }

    private static boolean isSpeedster(ServerPlayer player) {
        PowerData data = PowerService.data(player);
        // Putting the constant first means a null powerId counts as not a speedster.
        return data.hasPower() && "velocity".equals(data.powerId());
    }
}
