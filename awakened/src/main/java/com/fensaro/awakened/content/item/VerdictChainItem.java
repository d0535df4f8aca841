/*
 * A chain weapon item. Holding use starts a whirl that hits living entities around the player
 * every WHIRL_INTERVAL ticks. Releasing after at least MIN_WHIRL_TICKS throws a VerdictHookEntity,
 * which may home on an entity in a narrow aim cone. A shorter release fizzles and sets a short
 * cooldown instead. Two server-side UUID sets keep the animations in step: WHIRLING marks players
 * whose whirl animation may still be playing, and THREW tells onStopUsing that a throw just
 * happened so it leaves the throw animation running. inventoryTick acts as a fallback that stops a
 * whirl animation once the chain is no longer in use.
 */
package com.fensaro.awakened.content.item;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.content.entity.VerdictHookEntity;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class VerdictChainItem extends Item {

    /**
     * Hold length in ticks that separates a throw from a fizzle. onUseTick also plays a chain
     * sound on exactly this tick, as a cue that releasing now will throw.
     */
    public static final int MIN_WHIRL_TICKS = 8;

    /**
     * The use duration is long enough that holding never runs out on its own. Elapsed hold time is
     * always derived as USE_DURATION minus the remaining ticks.
     */
    private static final int USE_DURATION = 72000;
    public static final double REACH = 4.0;

    public static final double WHIRL_RADIUS = 2.5;
    public static final float  WHIRL_DAMAGE = 2f;

    public static final int WHIRL_INTERVAL = 10;

    public static final int WHIRL_SPEED_PCT = 70;
    private static final double WHIRL_KNOCKBACK = 0.35;
    private static final int THROW_COOLDOWN = 100;
    private static final int FIZZLE_COOLDOWN = 20;

    private static final double HOMING_CONE_DEG = 8.0;

    private static final String ANIM_WHIRL = "verdict_whirl";

    private static final String ANIM_THROW = "verdict_throw";

    /**
     * Set by throwHook, cleared by startWhirl, and read-and-cleared by onStopUsing. It is a
     * concurrent set because it is static and shared by every player.
     */
    private static final Set<UUID> THREW = ConcurrentHashMap.newKeySet();

    /**
     * Players whose whirl animation may still be running. It is cleared on a throw, on stop-using,
     * or by whirlSafetyNet.
     */
    private static final Set<UUID> WHIRLING = ConcurrentHashMap.newKeySet();

    public VerdictChainItem(Properties props) { super(props); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Riding players cannot start a whirl; release checks this again in case the player mounts
        // while holding.
        if (player.isPassenger()) return InteractionResult.FAIL;
        // Use starts on both sides, but startWhirl returns early unless the player is a
        // ServerPlayer, so the sets and animations are server-only.
        player.startUsingItem(hand);
        startWhirl(player);
        return InteractionResult.CONSUME;
    }

    private static void startWhirl(Player player) {
        if (!(player instanceof ServerPlayer sp)) return;
        // A stale THREW flag left by an earlier throw would otherwise make onStopUsing skip
        // stopping this whirl's animation.
        THREW.remove(sp.getUUID());
        WHIRLING.add(sp.getUUID());
        PowerService.playAnimation(sp, ANIM_WHIRL, true);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) { return USE_DURATION; }
    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.NONE; }

    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remainingTicks) {
        if (!(level instanceof ServerLevel sl) || !(user instanceof ServerPlayer sp)) return;
        // Example: with 71990 ticks remaining, elapsed is 10, which triggers the first whirl pass.
        // Later passes follow at 20, 30 and so on. The elapsed > 0 guard below excludes the very
        // first tick.
        int elapsed = USE_DURATION - remainingTicks;

        if (elapsed == MIN_WHIRL_TICKS) {
            Fx.sound(sl, sp.position(), SoundEvents.CHAIN_STEP, SoundSource.PLAYERS, 0.9f, 1.4f);
        }
        if (elapsed > 0 && elapsed % WHIRL_INTERVAL == 0) {
            whirlPass(sl, sp, stack);
        }
    }

    private static void whirlPass(ServerLevel level, ServerPlayer player, ItemStack stack) {
        // The sweep is centred at 60% of the player's height, so it covers body height rather than
        // the player's feet.
        Vec3 center = player.position().add(0, player.getBbHeight() * 0.6, 0);
        AABB box = new AABB(center, center).inflate(WHIRL_RADIUS);
        boolean struck = false;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != player && e.isAlive() && e.attackable() && !e.isSpectator()
                        && Harm.allowed(player, e))) {
            // The query box is a cube, so this test keeps only entities inside the 2.5-block
            // sphere (squared distance 6.25 or less).
            if (e.distanceToSqr(center) > WHIRL_RADIUS * WHIRL_RADIUS) continue;
            float dmg = Dmg.weaponBonus(level, stack, e, level.damageSources().playerAttack(player),
                    WHIRL_DAMAGE);
            // Knockback, particles and the struck flag are applied only when the damage actually
            // lands, so immune or cancelled targets are left untouched.
            if (Dmg.hurt(e, level, level.damageSources().playerAttack(player), dmg)) {
                Vec3 d = e.position().subtract(player.position());
                Harm.knockback(player, e, WHIRL_KNOCKBACK, -d.x, -d.z);
                Fx.burst(level, ParticleTypes.CRIT, e.position().add(0, e.getBbHeight() * 0.5, 0),
                        6, 0.3, 0.05);
                struck = true;
            }
        }
        // One sound plays per pass: a louder, lower CHAIN_HIT if anything was struck, otherwise a
        // quiet CHAIN_STEP.
        Fx.sound(level, player.position(),
                struck ? SoundEvents.CHAIN_HIT : SoundEvents.CHAIN_STEP, SoundSource.PLAYERS,
                struck ? 0.9f : 0.5f, struck ? 0.8f : 1.0f);
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int timeLeft) {
        release(stack, level, user, timeLeft);
        return true;
    }

    private static void release(ItemStack stack, Level level, LivingEntity user, int timeLeft) {
        if (!(level instanceof ServerLevel sl) || !(user instanceof ServerPlayer sp)) return;
        int duration = USE_DURATION - timeLeft;
        // A release before 8 ticks, or while riding, throws nothing and applies only the 20-tick
        // fizzle cooldown.
        if (duration < MIN_WHIRL_TICKS || sp.isPassenger()) {
            Fx.sound(sl, sp.position(), SoundEvents.CHAIN_STEP, SoundSource.PLAYERS, 0.6f, 0.7f);
            cooldown(sp, stack, FIZZLE_COOLDOWN);
            return;
        }
        throwHook(sl, sp, stack);
    }

    private static void throwHook(ServerLevel level, ServerPlayer player, ItemStack stack) {
        // Setting THREW here means that when onStopUsing runs for this same use, it finds the flag
        // and does not cancel ANIM_THROW.
        THREW.add(player.getUUID());
        WHIRLING.remove(player.getUUID());
        PowerService.stopAnimation(player);
        PowerService.playAnimation(player, ANIM_THROW);

        Vec3 origin = AimUtil.shoulderHand(player, false, 0.31, 0.25, 0.7);
        Vec3 dir = AimUtil.throwDirection(player, origin, 16.0);
        // homing may be null; the hook is launched along dir regardless. Candidates must lie
        // within 16 blocks and an 8-degree cone.
        LivingEntity homing = AimUtil.aimedLivingCone(player, 16.0, HOMING_CONE_DEG,
                e -> e.isAlive() && e.attackable() && !e.isSpectator() && Harm.allowed(player, e));

        VerdictHookEntity hook = new VerdictHookEntity(AwakenedEntities.VERDICT_HOOK.get(), level);
        hook.launch(player, origin, dir, homing, stack);
        level.addFreshEntity(hook);

        cooldown(player, stack, THROW_COOLDOWN);
        Fx.sound(level, player.position(), SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 1.1f, 0.6f);
        Fx.sound(level, player.position(), SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.0f, 0.7f);
    }

    private static void cooldown(ServerPlayer player, ItemStack stack, int ticks) {
        player.getCooldowns().addCooldown(stack, ticks);
    }

    @Override
    public void onStopUsing(ItemStack stack, LivingEntity user, int timeCharged) {
        if (user instanceof ServerPlayer sp) {

            // Set.remove returns whether the UUID was present, so this line reads and clears the
            // throw flag in a single step.
            boolean threw = THREW.remove(sp.getUUID());
            WHIRLING.remove(sp.getUUID());
            if (!threw) PowerService.stopAnimation(sp);
        }
    }

    // Ends a whirl animation left running once the player is no longer using the chain.
    private static void whirlSafetyNet(Entity entity) {
        // Players not marked as whirling exit immediately, so this per-tick check does almost no
        // work.
        if (!(entity instanceof ServerPlayer sp) || !WHIRLING.contains(sp.getUUID())) return;

        // The whirl counts as ongoing while any VerdictChainItem stack is in use, not necessarily
        // the stack being ticked.
        boolean whirling = sp.isUsingItem() && sp.getUseItem().getItem() instanceof VerdictChainItem;
        if (whirling) return;
        WHIRLING.remove(sp.getUUID());
        PowerService.stopAnimation(sp);
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
        whirlSafetyNet(entity);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.awakened.verdict_chain.tooltip")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        tooltip.accept(Component.translatable("item.awakened.verdict_chain.tooltip.hint")
                .withStyle(ChatFormatting.GRAY));
    }
}
