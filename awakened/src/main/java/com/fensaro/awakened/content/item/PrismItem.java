package com.fensaro.awakened.content.item;

import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.content.velocity.VelocityColor;
import com.fensaro.awakened.content.velocity.VelocityPalette;
import com.fensaro.awakened.content.velocity.VelocityPower;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.power.AbilityFeedback;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * The Prism. It carries a lightning colour; a right-click by a Velocity wielder spends it to
 * set their Velocity colour to that dye.
 */
public final class PrismItem extends Item {
    public PrismItem(Properties properties) {
        super(properties);
    }

    /** A Prism carrying {@code dye}'s lightning. */
    public static ItemStack of(DyeColor dye) {
        ItemStack stack = new ItemStack(AwakenedItems.PRISM.get());
        // Stores the dye's numeric id; dyeOf reads it back.
        stack.set(PrismComponents.LIGHTNING_COLOR.get(), dye.getId());
        // Dye the item to its Velocity body colour.
        stack.set(DataComponents.DYED_COLOR, new DyedItemColor(VelocityPalette.of(dye).body()));
        return stack;
    }

    /** The lightning colour this Prism carries, or {@code null} if it has none. */
    public static DyeColor dyeOf(ItemStack stack) {
        Integer id = stack.get(PrismComponents.LIGHTNING_COLOR.get());
        // Missing or out-of-range ids count as no colour, not as an error.
        return id != null && id >= 0 && id < DyeColor.values().length ? DyeColor.byId(id) : null;
    }

    /** The lightning colour as a packed ARGB tint — opaque white if it has none. */
    public static int tint(ItemStack stack) {
        DyeColor dye = dyeOf(stack);
        // Opaque white, so an uncoloured Prism keeps its base look.
        return dye == null ? 0xFFFFFFFF : VelocityPalette.of(dye).bodyArgb();
    }

    /**
     * Spend this Prism to set {@code player}'s Velocity colour to its dye. Costs one from the
     * stack unless in creative. Fails with feedback (no cost) if it carries no colour or the
     * player has no Velocity.
     */
    private static boolean spend(ServerPlayer player, ItemStack held) {
        DyeColor dye = dyeOf(held);
        // A Prism needs a colour and a Velocity wielder. No cost when refused.
        if (dye == null || !VelocityPower.owns(player)) {
            AbilityFeedback.fail(player, "awakened.feedback.prism_no_velocity");
            return false;
        }
        VelocityColor.set(player, dye);
        // Creative players keep the Prism.
        if (!player.getAbilities().instabuild) {
            held.shrink(1);
        }
        // true sends the message to the action bar, not chat.
        player.displayClientMessage(VelocityColor.recoloured(dye), true);
        Fx.sound(player.level(), player.position(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8f, 1.4f);
        return true;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client always reports success; only the server sets the colour and takes the item.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.SUCCESS;
        }
        // FAIL when refused, so no use is counted.
        return spend(serverPlayer, player.getItemInHand(hand)) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> tooltip, TooltipFlag flag) {
        addTooltip(stack, tooltip::accept);
    }

    private static void addTooltip(ItemStack stack, Consumer<Component> add) {
        DyeColor dye = dyeOf(stack);
        if (dye != null) {
            add.accept(Component.translatable("item.awakened.prism.color",
                            Component.translatable("color.minecraft." + dye.getSerializedName()))
                    .withStyle(ChatFormatting.GRAY));
        }
        add.accept(Component.translatable("item.awakened.prism.tooltip").withStyle(ChatFormatting.DARK_GRAY));
    }
}
