/*
 * Picks one outcome per cast, in a fixed priority: cook the off-hand food, else strike the aimed
 * living target, else set fire beside the aimed block, else fail with a message. Brand and kindle
 * both draw a fire beam from the main hand with lance and finish with emit, which plays the shot
 * sound, swings the main hand and plays the animation. Cooking draws no beam and swings the
 * off-hand instead. Only the brand path deals damage, adds Scorch stacks through PyroHeat and
 * awards hit mastery.
 */
package com.fensaro.awakened.content.pyrokinetic;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Ignite</b>. A short single strike — a beam of fire from the hand to the aimed point, with three modes:
 * <ul>
 *   <li><b>Smelt</b> — cook the food held in the off-hand.</li>
 *   <li><b>Scorch</b> — brand an aimed target: a little damage, ignition, and Scorch stacks.</li>
 *   <li><b>Kindle</b> — set fire against the face of the aimed block.</li>
 * </ul>
 */
public final class IgniteAbility extends PyroAbility {
    private static final double RANGE = 24;
    private static final float DAMAGE = 3f;
    private static final int SCORCH = 3;
    /** Ignition on any target, in seconds. */
    private static final int IGNITE_SECONDS = 4;

    public IgniteAbility() {
        super("ignite", 9, 0); // available from the start
    }

    @Override public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(DAMAGE).build();
    }

    /**
     * The order matters: while the off-hand holds cookable food, every cast cooks it, and no
     * target or block is reached.
     */
    @Override protected boolean perform(ServerPlayer player) {
        // 1) Smelt the off-hand first.
        if (cookOffhand(player)) return true;
        // 2) Otherwise brand an aimed target.
        LivingEntity target = AimUtil.aimedLivingEntity(player, RANGE, e -> Harm.allowed(player, e));
        if (target != null) return brand(player, target);
        // 3) Otherwise set the aimed ground ablaze.
        HitResult hit = player.pick(RANGE, 1f, false);
        if (hit.getType() == HitResult.Type.BLOCK && hit instanceof BlockHitResult bhr) return igniteGround(player, bhr);
        return fail(player, "awakened.pyrokinetic.ignite_air");
    }

    // ---- Scorch a target ----

    private boolean brand(ServerPlayer player, LivingEntity target) {
        ServerLevel level = player.level();
        // Aims the beam at the middle of the target's bounding box rather than at its feet.
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0);
        lance(level, AimUtil.handPosition(player), to);

        Dmg.hurt(target, level, Dmg.by(player, DamageTypes.ON_FIRE), MasteryScaling.scaledDamage(DAMAGE, player, balanceKey()));
        target.igniteForSeconds(IGNITE_SECONDS);
        // Flags the target so the hit's motion is sent to the client at once.
        target.hurtMarked = true;
        PyroHeat.scorch(player, target, SCORCH);

        Fx.sound(level, target.position(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.8f, 1.5f);
        emit(player);
        // Hit mastery.
        MasterySystem.award(player, MasteryReason.HIT, target);
        return true;
    }

    // ---- Smelt the off-hand ----

    /** Cooks the food held in the off-hand using the smelting recipes. */
    private boolean cookOffhand(ServerPlayer player) {
        ItemStack raw = player.getOffhandItem();
        // Only stacks with a food component qualify, so smeltable non-food such as ore falls
        // through to the other modes.
        if (raw.isEmpty() || !raw.has(DataComponents.FOOD)) return false; // only food
        ServerLevel level = player.level();
        SingleRecipeInput input = new SingleRecipeInput(raw);
        Optional<RecipeHolder<SmeltingRecipe>> recipe =
            level.getServer().getRecipeManager().getRecipeFor(RecipeType.SMELTING, input, level);
        if (recipe.isEmpty()) return false;
        // The recipe is assembled once, for a single input item; an empty result counts as no
        // recipe.
        ItemStack cookedOne = recipe.get().value().assemble(input, level.registryAccess());
        if (cookedOne.isEmpty()) return false;
        ItemStack cooked = cookedOne.copy();
        // The single result is scaled by the raw count: 5 raw items with a one-item recipe give a
        // stack of 5 cooked.
        cooked.setCount(cookedOne.getCount() * raw.getCount()); // keep the whole stack

        // Replaces the entire off-hand stack, so none of the raw items remain.
        player.setItemInHand(InteractionHand.OFF_HAND, cooked);
        // A short flame burst at the off-hand.
        Vec3 hand = AimUtil.handPosition(player, true);
        Fx.burst(level, ParticleTypes.FLAME, hand, 14, 0.22, 0.02);
        Fx.burst(level, ParticleTypes.SMOKE, hand, 6, 0.18, 0.01);
        Fx.sound(level, player.position(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.7f, 1.4f);
        player.swing(InteractionHand.OFF_HAND);
        return true;
    }

    // ---- Kindle the ground ----

    private boolean igniteGround(ServerPlayer player, BlockHitResult bhr) {
        ServerLevel level = player.level();
        Vec3 spot = bhr.getLocation();
        lance(level, AimUtil.handPosition(player), spot);
        // Fire goes in the block next to the struck face: aiming at the top of a block places it
        // above, aiming at a wall places it in front.
        BlockPos firePos = bhr.getBlockPos().relative(bhr.getDirection());
        // A result of 0 means no fire was placed; the beam has already been drawn by then.
        if (placeFire(level, firePos) == 0) return fail(player, "awakened.pyrokinetic.wont_catch");
        Fx.burst(level, ParticleTypes.FLAME, spot, 16, 0.4, 0.05);
        Fx.sound(level, spot, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.9f, 1.2f);
        emit(player);
        return true;
    }

    private static int placeFire(ServerLevel level, BlockPos pos) {
        // Fire needs an air block to sit in and a non-air block beneath it, so a wall face with
        // open space below fails. BaseFireBlock.getState picks the fire variant that suits the
        // block below.
        if (!level.getBlockState(pos).isAir()) return 0;
        if (level.getBlockState(pos.below()).isAir()) return 0;
        level.setBlockAndUpdate(pos, BaseFireBlock.getState(level, pos));
        return 1;
    }

    private static void lance(ServerLevel level, Vec3 from, Vec3 to) {
        PyroFx.lance(level, from, to);
    }

    /**
     * Shared by the brand and kindle paths only.
     */
    private static void emit(ServerPlayer player) {
        Fx.sound(player.level(), player.position(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.6f, 1.6f);
        player.swing(InteractionHand.MAIN_HAND);
        PowerService.playAnimation(player, "ignite");
    }
}
