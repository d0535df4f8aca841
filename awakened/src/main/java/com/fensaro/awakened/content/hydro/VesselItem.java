/*
 * Stores a vessel's water charges as one float under a single key in the stack's custom data, and
 * every write is clamped to the item's capacity. Static helpers read or change those charges
 * across a player's whole inventory: available sums them, drain takes from vessels in slot order,
 * best picks one stack, and passiveRefill tops up one high-tier vessel. Using the item on or next
 * to water, or while standing in water, sets it to full on the server only. The item bar and the
 * tooltip both render that same stored value.
 */
package com.fensaro.awakened.content.hydro;

import com.fensaro.awakened.core.Fx;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A water vessel whose charges feed hydro abilities. Each vessel item has a capacity and a tier; the
 * charges it holds are stored as a float in the stack's custom data.
 */
public final class VesselItem extends Item {

    /**
     * The single custom-data key that charges, setCharges and so every other member read and
     * write.
     */
    private static final String WATER_KEY = "water";
    /** The item bar's blue. */
    private static final int BAR_COLOR = 0x2E8DFF;

    /**
     * Upper bound for setCharges; a vessel item with capacity 0 or less always stores 0 and shows
     * an empty bar.
     */
    private final int capacity;
    /** The vessel's tier; tier 4 and up refill passively. */
    private final int tier;

    public VesselItem(Properties properties, int capacity, int tier) {
        super(properties);
        this.capacity = capacity;
        this.tier = tier;
    }

    public int capacity() {
        return capacity;
    }

    public int tier() {
        return tier;
    }

    public static int capacityOf(ItemStack stack) {
        // A non-vessel stack reports 0, so setCharges on such a stack always clamps the value to
        // 0.
        return stack.getItem() instanceof VesselItem v ? v.capacity : 0;
    }

    public static int tierOf(ItemStack stack) {
        return stack.getItem() instanceof VesselItem v ? v.tier : 0;
    }

    /** The charges a vessel stack holds. */
    public static float charges(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A stack with no custom data, or with data lacking the key, reads as 0 charges, which is
        // how a freshly created vessel starts out.
        return data == null ? 0F : data.copyTag().getFloatOr(WATER_KEY, 0F);
    }

    public static void setCharges(ItemStack stack, float value) {
        // With capacity 8, a value of 10 is stored as 8 and a value of -1 is stored as 0.
        float clamped = Math.max(0F, Math.min(capacityOf(stack), value));
        CustomData existing = stack.get(DataComponents.CUSTOM_DATA);
        // Working on a copy of the existing tag keeps any other custom-data keys; the stack then
        // receives a newly built component instead of having the old one changed in place.
        CompoundTag tag = existing == null ? new CompoundTag() : existing.copyTag();
        tag.putFloat(WATER_KEY, clamped);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** A fresh vessel stack, filled to capacity. */
    public ItemStack filled() {
        ItemStack stack = new ItemStack(this);
        setCharges(stack, capacity);
        return stack;
    }

    /** Total charges across every vessel in the inventory. */
    public static float available(Player player) {
        Inventory inv = player.getInventory();
        float total = 0F;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.getItem() instanceof VesselItem) total += charges(s);
        }
        return total;
    }

    /** Draw charges across vessels; returns how much was delivered. */
    public static float drain(Player player, float want) {
        Inventory inv = player.getInventory();
        float remaining = want, drained = 0F;
        // The loop stops once remaining reaches 0, so earlier slots are emptied first. For
        // example, vessels holding 1.0 and 2.0 with want 1.5 end at 0 and 1.5, and 1.5 is
        // returned. If the vessels hold less than want, the smaller total comes back and nothing
        // signals the shortfall.
        for (int i = 0; i < inv.getContainerSize() && remaining > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (!(s.getItem() instanceof VesselItem)) continue;
            float have = charges(s);
            if (have <= 0) continue;
            float take = Math.min(have, remaining);
            setCharges(s, have - take);
            drained += take;
            remaining -= take;
        }
        return drained;
    }

    /** The vessel with the largest capacity, the most charges as the tiebreak; null if there is none. */
    public static ItemStack best(Player player) {
        Inventory inv = player.getInventory();
        ItemStack best = null;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!(s.getItem() instanceof VesselItem)) continue;
            // The comparisons are strict, so when two vessels tie on both capacity and charges,
            // the earlier slot is kept.
            if (best == null || capacityOf(s) > capacityOf(best)
                    || capacityOf(s) == capacityOf(best) && charges(s) > charges(best)) {
                best = s;
            }
        }
        return best;
    }

    /**
     * Tops up the first vessel of tier 4 or higher that is not full. Charges are clamped to the
     * vessel's capacity.
     */
    public static void passiveRefill(Player player, float amount) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!(s.getItem() instanceof VesselItem) || tierOf(s) < 4) continue;
            float have = charges(s);
            // Only the first qualifying vessel that is not full receives amount. Any part beyond
            // its capacity is cut off by setCharges rather than carried over to the next vessel,
            // and the return limits each call to a single vessel.
            if (have < capacityOf(s)) {
                setCharges(s, have + amount);
                return;
            }
        }
    }

    // ── direct fill ──

    /** Using a vessel on water, or on a block face next to water, fills it. */
    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        // Checks the clicked block and the block beside the clicked face, so clicking the side of
        // a block that borders water also counts.
        boolean water = isWater(level, pos) || isWater(level, pos.relative(ctx.getClickedFace()));
        if (!water) return InteractionResult.PASS;
        // The client also returns SUCCESS but writes nothing; the charges change only on the
        // server.
        if (!level.isClientSide()) fillAndChime(level, ctx.getItemInHand(), Vec3.atCenterOf(pos));
        return InteractionResult.SUCCESS;
    }

    /**
     * Using a vessel while standing in water, or while looking at a water source within reach, fills it.
     * Never consumes the vessel.
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Vec3 at = player.position();
        boolean water = player.isInWater();
        if (!water) {
            // Casts a ray 5 blocks out from the eyes. SOURCE_ONLY lets water source blocks stop
            // it, so flowing water is ignored, and a hit moves the fill sound to that block's
            // center.
            BlockHitResult hit = level.clip(new ClipContext(player.getEyePosition(),
                    player.getEyePosition().add(player.getLookAngle().scale(5)),
                    ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, player));
            if (hit.getType() == HitResult.Type.BLOCK && isWater(level, hit.getBlockPos())) {
                water = true;
                at = Vec3.atCenterOf(hit.getBlockPos());
            }
        }
        if (!water) return InteractionResult.PASS;
        if (!level.isClientSide()) fillAndChime(level, stack, at);
        return InteractionResult.SUCCESS;
    }

    private void fillAndChime(Level level, ItemStack stack, Vec3 at) {
        // A vessel that is already full is neither rewritten nor chimed, yet the use still reports
        // success.
        if (charges(stack) < capacity) {
            setCharges(stack, capacity);
            Fx.sound(level, at, SoundEvents.BUCKET_FILL, SoundSource.PLAYERS, 0.8F, 1.0F);
        }
    }

    private static boolean isWater(Level level, BlockPos pos) {
        return level.getFluidState(pos).is(FluidTags.WATER);
    }

    // ── item bar & tooltip ──

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return true;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        int cap = capacityOf(stack);
        // The bar is 13 units wide: capacity 8 holding 3 charges gives round(13 × 3 / 8) =
        // round(4.875) = 5.
        return cap <= 0 ? 0 : Math.round(13F * charges(stack) / cap);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return BAR_COLOR;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay tooltipDisplay,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.awakened.vessel.water",
                        round(charges(stack)), capacity)
                .withStyle(ChatFormatting.AQUA));
        tooltip.accept(Component.translatable("item.awakened.vessel.fill")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    private static String round(float v) {
        // Whole values print without decimals and all others print with one decimal, so 3.0 shows
        // as "3" and 2.5 shows as "2.5".
        return v == Math.rint(v) ? Integer.toString((int) v) : String.format("%.1f", v);
    }
}
