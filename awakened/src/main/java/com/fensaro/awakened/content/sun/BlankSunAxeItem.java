/*
 * Turns a held blank axe into the sun axe once its holder has sun power and Solar.isOne accepts
 * their power data, then plays a sun-mote burst, two sounds and a gold message. The check runs on
 * every server inventory tick, so the swap happens on the first tick that all the conditions hold.
 */
package com.fensaro.awakened.content.sun;

import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.content.AwakenedParticles;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The unforged sun axe: a plain axe until a Sun holder raises it at their zenith
 * ({@link Solar#isOne}). Held in either hand at that power, it is forged into the sun axe.
 */
public final class BlankSunAxeItem extends Item {
    public BlankSunAxeItem(Properties properties) {
        super(properties);
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
        // A null slot (the stack is not in an equipment slot) or any slot other than the two hands
        // returns at once, and the power checks run last, only for a stack in hand.
        if (!(entity instanceof ServerPlayer player) || slot == null
                || (slot != EquipmentSlot.MAINHAND && slot != EquipmentSlot.OFFHAND)
                || !Solar.hasSunPower(player) || !Solar.isOne(PowerService.data(player))) return;
        // Replaces the whole slot instead of shrinking the stack, so a blank stack of any count
        // becomes a single sun axe.
        player.setItemSlot(slot, new ItemStack(AwakenedItems.SUN_AXE.get()));
        Fx.burst(level, AwakenedParticles.SUN_MOTE.get(), player.position().add(0, 1, 0), 50, 0.6, 0.15);
        Fx.sound(level, player.position(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 1f, 0.7f);
        Fx.sound(level, player.position(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1f, 1.5f);
        // The true flag shows the message on the action bar instead of in chat.
        player.displayClientMessage(Component.translatable("item.awakened.blank_sun_axe.forged")
                .withStyle(ChatFormatting.GOLD), true);
    }
}
