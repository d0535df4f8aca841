/*
 * Sets up the hydrokinetic power: five abilities, a chain of water-vessel recipes, and per-tick
 * passives. passiveTick runs every tick after the base class. It refills air, keeps dolphin's
 * grace up in water, syncs the wet visual every WET_CHECK_INTERVAL ticks, and refills the best
 * vessel every REFILL_INTERVAL ticks. The resource bar reads the single vessel chosen by
 * VesselItem.best, showing its charges over capacity and its tier. The wet state stored by
 * HydroVisual switches the bar colour and badge. Suppression and replacement both remove dolphin's
 * grace so it does not outlast the power.
 */
package com.fensaro.awakened.content.hydro;

import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.QuietEffect;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.CraftRecipe;
import com.fensaro.awakened.core.power.Power;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

public final class HydrokineticPower extends Power {
    /** Dolphin's grace kept up while the player is in water. */
    private static final QuietEffect DOLPHINS_GRACE =
            new QuietEffect(MobEffects.DOLPHINS_GRACE, 40, 20);

    /** Passive vessel refill: half a charge every REFILL_INTERVAL ticks while free. */
    private static final int REFILL_INTERVAL = 30;
    private static final float REFILL_AMOUNT = 0.5f;

    public HydrokineticPower() {
        // The order of this list is the ability order handed to the base Power.
        super("hydrokinetic", List.of(
                new WaterLanceAbility(), new GeyserAbility(), new WaveRiderAbility(),
                new TideHookAbility(), new TsunamiAbility()));
    }

    @Override public int themeColor() { return 0xFF2E8DFF; }
    @Override public int signatureSlot() { return 0; }

    /* ───── water gear recipes ───── */

    @Override
    public List<CraftRecipe> recipes() {
        // Each tier feeds the next: the water reservoir is an ingredient of the tidal vessel,
        // which is in turn an ingredient of the reservoir core, so they can only be crafted in
        // that order.
        return List.of(
                CraftRecipe.shaped(AwakenedItems.WATER_FLASK.get(),
                        List.of("L L", "L L", " L "), Map.of('L', Items.LEATHER)),
                CraftRecipe.shaped(AwakenedItems.WATER_CANTEEN.get(),
                        List.of(" I ", "I I", " I "), Map.of('I', Items.IRON_INGOT)),
                CraftRecipe.shaped(AwakenedItems.WATER_RESERVOIR.get(),
                        List.of("GDG", "G G", " G "),
                        Map.of('G', Items.GOLD_INGOT, 'D', Items.DIAMOND)),
                CraftRecipe.shaped(AwakenedItems.TIDAL_VESSEL.get(),
                        List.of(" N ", "PRP", " P "),
                        Map.of('N', Items.NETHERITE_INGOT,
                                'R', AwakenedItems.WATER_RESERVOIR.get(),
                                'P', Items.PRISMARINE_SHARD)),
                CraftRecipe.shaped(AwakenedItems.RESERVOIR_CORE.get(),
                        List.of(" N ", " V ", " P "),
                        Map.of('N', Items.NETHERITE_BLOCK,
                                'V', AwakenedItems.TIDAL_VESSEL.get(),
                                'P', Items.PRISMARINE)));
    }

    /* ───── passives ───── */

    @Override
    public void passiveTick(ServerPlayer player, PowerData data) {
        // The base passive runs before the hydro-specific steps below.
        super.passiveTick(player, data);

        // Air never runs out; dolphin's grace while in water
        if (player.getAirSupply() < player.getMaxAirSupply()) {
            // Air is topped up on any tick it dips, so the player never starts drowning, in or out
            // of water.
            player.setAirSupply(player.getMaxAirSupply());
        }
        if (player.isInWater()) {
            DOLPHINS_GRACE.keep(player);
        }

        // Both interval checks use the player's tickCount, so at tickCount 60 the wet sync (60 %
        // 4) and the refill (60 % 30) fire on the same tick, each calling Hydro.resolve on its
        // own.
        if (player.tickCount % WET_CHECK_INTERVAL == 0) {
            HydroVisual.setWet(player, Hydro.resolve(player).wet());
        }

        // The refill only runs when Hydro.resolve reports free. With REFILL_AMOUNT 0.5, two
        // refills 60 ticks apart add one charge.
        if (player.tickCount % REFILL_INTERVAL == 0 && Hydro.resolve(player).free()) {
            VesselItem.passiveRefill(player, REFILL_AMOUNT);
        }
    }

    @Override
    protected void onAbilityStateCleared(ServerPlayer player) {
        HydroVisual.clear(player);
    }

    @Override
    public void onSuppressed(ServerPlayer player, PowerData data) {
        // Removes the effect that passiveTick keeps up. onReplaced does the same.
        DOLPHINS_GRACE.clear(player);
    }

    @Override
    public void onReplaced(ServerPlayer player) {
        DOLPHINS_GRACE.clear(player);
    }

    /** In water, undoes the submerged and airborne mining penalties. */
    @Override
    public float modifyBreakSpeed(Player player, float speed) {
        // Out of water the speed is returned unchanged, even when airborne.
        if (!player.isInWater()) return speed;
        float result = speed;
        if (player.isEyeInFluid(FluidTags.WATER)) {
            // Submerged → effectively as on land
            double submerged = player.getAttributeValue(Attributes.SUBMERGED_MINING_SPEED);
            // Dividing by the attribute undoes the submerged multiplier: speed 0.4 with an
            // attribute of 0.2 becomes 2.0. Values at or below 0, or at or above 1, are left
            // alone, which also avoids dividing by zero.
            if (submerged > 0 && submerged < 1) result /= (float) submerged;
        }
        // This runs after the submerged step, so a submerged swimmer off the ground gets both: the
        // 2.0 from above becomes 10.0.
        if (!player.onGround()) {
            result *= 5; // vanilla airborne penalty is a flat 5x
        }
        return result;
    }

    /* ───── resource bar — vessel charges ───── */

    @Override
    public boolean hasResourceBar() { return true; }

    @Override
    public int resourceBarColor() { return 0xFF2E8DFF; }

    /** Wet shifts the bar to a brighter blue. */
    @Override
    public int resourceBarColor(@Nullable Player viewer, float fraction) {
        // A null viewer falls back to the base colour. The fraction argument is not used.
        return viewer != null && HydroVisual.of(viewer).wet()
                ? WET_BAR_COLOR : resourceBarColor();
    }

    @Override
    public net.minecraft.network.chat.Component resourceBarBadge(Player viewer, float fraction) {
        // Returns null whenever the viewer is not wet.
        return HydroVisual.of(viewer).wet()
                ? net.minecraft.network.chat.Component.translatable("awakened.hydrokinetic.wet_badge",
                        Math.round(25.0f))
                : null;
    }

    @Override
    public net.minecraft.network.chat.Component resourceBarLabel() {
        return net.minecraft.network.chat.Component.translatable("awakened.hydrokinetic.water");
    }

    @Override
    public float resourceBarFraction(ServerPlayer player, PowerData data) {
        // Only the vessel picked by VesselItem.best is read, and with none found the bar is empty.
        ItemStack vessel = VesselItem.best(player);
        if (vessel == null) return 0f;
        int capacity = VesselItem.capacityOf(vessel);
        // Zero or negative capacity yields 0 instead of dividing, and the result is clamped so an
        // overfilled vessel shows a full bar.
        return capacity <= 0 ? 0f : Math.min(1f, VesselItem.charges(vessel) / capacity);
    }

    @Override
    public int resourceBarTier(ServerPlayer player, PowerData data) {
        ItemStack vessel = VesselItem.best(player);
        // Tier 0 is returned when no vessel is found.
        return vessel == null ? 0 : VesselItem.tierOf(vessel);
    }

    /* ───── awaken moment ───── */

    @Override
    public void onAwaken(ServerPlayer player) {
        ServerLevel level = player.level();
        // Both particle bursts are centred one block above the player's feet.
        Fx.burst(level, ParticleTypes.SPLASH, player.position().add(0, 1, 0), 60, 0.8, 0.2);
        Fx.burst(level, ParticleTypes.BUBBLE, player.position().add(0, 1, 0), 40, 0.7, 0.15);
        Fx.sound(level, player.position(), SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS, 1.2f, 0.7f);
        // The false flag sends the hint to chat rather than to the action bar.
        player.displayClientMessage(Component.translatable("awakened.hydrokinetic.hint")
                .withStyle(ChatFormatting.AQUA), false);
    }

    /**
     * Bar colour used by resourceBarColor while the viewer is wet.
     */
    private static final int WET_BAR_COLOR = 0xFF6FD0FF;
    /**
     * Ticks between wet-state syncs in passiveTick.
     */
    private static final int WET_CHECK_INTERVAL = 4;
}
