package com.fensaro.awakened.content.item;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.progression.MasteryScaling;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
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

/**
 * The Iai Blade — hold-to-coil dash-strike. Hold the right-click to coil (a charge beat
 * plays); release to <b>launch forward cutting through enemies in a line</b>, hitting up
 * to {@value MAX_TARGETS}, then a short recovery slowdown and a cooldown before the next draw.
 */
public final class IaiBladeItem extends Item {
    /** Minimum coil ticks before the dash will fire — no instant draw. */
    public static final int MIN_COIL_TICKS = 10;
    /** Effectively never expires while held. */
    private static final int USE_DURATION = 72000;

    /** Straight-line dash length in blocks. */
    private static final double DASH_LENGTH = 8.0;
    /** Velocity set on the dash. */
    private static final double DASH_SPEED = 1.7;
    /** Half-width of the cutting lane around the dash line. */
    private static final double LINE_HALF_WIDTH = 0.6;
    /**
     * Base hit before mastery scaling; the scaled value is worked out once per dash under
     * DASH_BALANCE_KEY.
     */
    private static final float DASH_DAMAGE = 12.0f;
    private static final String DASH_BALANCE_KEY = "IaiBladeDash";
    /** How many enemies one dash can cut through. */
    private static final int MAX_TARGETS = 3;
    /**
     * Knockback strength for each target the dash lands on.
     */
    private static final double KNOCKBACK = 1.1;
    /** The recovery slowdown after the dash. */
    private static final int RECOVERY_TICKS = 15;
    /** Cooldown after a dash fires. */
    private static final int COOLDOWN_TICKS = 160;
    /** Max vertical lift the dash can give. */
    private static final double MAX_RISE = 0.3;

    /** The coil pose, played for the whole hold. */
    private static final String ANIM_COIL = "iai_blade_coil";
    /** The cut, played when the dash fires. */
    private static final String ANIM_CUT = "iai_blade_cut";

    /** Players who have just fired, so onStopUsing doesn't stop the cut animation. */
    private static final Set<UUID> DASHED = ConcurrentHashMap.newKeySet();
    /** Players whose {@code iai_blade_coil} loop is currently live — the safety net's check set. */
    private static final Set<UUID> COILING = ConcurrentHashMap.newKeySet();

    public IaiBladeItem(Properties properties) {
        super(properties);
    }

    // -- The coil (hold to draw) ------------------------------------

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Riding blocks the coil from starting; release checks again, because the player can mount
        // mid-coil.
        if (player.isPassenger()) {
            return InteractionResult.FAIL;
        }
        // Begins the hold; the result then arrives through releaseUsing (let go) or onStopUsing
        // (any end, aborts included).
        player.startUsingItem(hand);
        startCoil(player);
        return InteractionResult.CONSUME;
    }

    /** Clears any stale cut state and starts the coil loop. */
    private static void startCoil(Player player) {
        if (player instanceof ServerPlayer sp) {
            // Drop any leftover DASHED mark first, or the next onStopUsing would take this coil
            // for a dash and leave the coil loop running.
            DASHED.remove(sp.getUUID());
            COILING.add(sp.getUUID());
            PowerService.playAnimation(sp, ANIM_COIL);
        }
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity livingEntity) {
        return USE_DURATION;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.NONE;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
        if (!(level instanceof ServerLevel sl) || !(entity instanceof ServerPlayer sp)) {
            return;
        }
        // The draw-back beat — fires once at the threshold so the player feels when the dash is ready.
        if (USE_DURATION - remainingUseDuration == MIN_COIL_TICKS) {
            Fx.sound(sl, sp.position(), SoundEvents.CROSSBOW_LOADING_END.value(), SoundSource.PLAYERS, 0.8f, 1.3f);
        }
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        release(stack, level, entity, timeLeft);
        return true;
    }

    private static void release(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(level instanceof ServerLevel sl) || !(entity instanceof ServerPlayer player)) {
            return;
        }
        // Ticks held so far: timeLeft 71975 gives coiled 25, which clears MIN_COIL_TICKS.
        int coiled = USE_DURATION - timeLeft;
        if (coiled < MIN_COIL_TICKS || player.isPassenger()) {
            // Too short a draw, or riding — let go, no dash. The coil loop stops via onStopUsing.
            Fx.sound(sl, player.position(), SoundEvents.CROSSBOW_LOADING_END.value(), SoundSource.PLAYERS, 0.6f, 0.8f);
            return;
        }
        dashStrike(sl, player, stack);
    }

    @Override
    public void onStopUsing(ItemStack stack, LivingEntity entity, int count) {
        if (entity instanceof ServerPlayer player) {
            // DASHED is removed here, so each dash shields the cut animation from one stop only.
            boolean justDashed = DASHED.remove(player.getUUID());
            COILING.remove(player.getUUID());
            if (!justDashed) {
                // A real abort — stop the coil loop. The dash path already replaced it with the cut,
                // so don't stop it there.
                PowerService.stopAnimation(player);
            }
        }
    }

    /** Server backstop: stops the coil loop if the coil ended without {@code onStopUsing}. */
    private static void coilSafetyNet(Entity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        // Still marked as coiling, but no longer using an Iai Blade, e.g. the player switched item
        // mid-coil.
        if (COILING.contains(player.getUUID())
                && (!player.isUsingItem() || !(player.getUseItem().getItem() instanceof IaiBladeItem))) {
            COILING.remove(player.getUUID());
            PowerService.stopAnimation(player);
        }
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
        // Runs only while some Iai Blade sits in this entity's inventory; that is what keeps the
        // backstop alive.
        coilSafetyNet(entity);
    }

    // -- The dash strike --------------------------------------------

    private static void dashStrike(ServerLevel server, ServerPlayer player, ItemStack stack) {
        // Must be set before onStopUsing runs for this release, or that hook would stop the cut
        // animation just started.
        DASHED.add(player.getUUID());
        COILING.remove(player.getUUID());
        // Cut the coil loop and fire the cut in its place.
        PowerService.stopAnimation(player);
        PowerService.playAnimation(player, ANIM_CUT);

        // Horizontal aim — look direction flattened to XZ so you never dash into the ground, with a
        // small upward lift proportional to how high you're looking.
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        // Squared length under 1.0E-4 means a horizontal part under 0.01: the look is nearly
        // vertical.
        if (flat.lengthSqr() < 1.0E-4) {
            flat = Vec3.directionFromRotation(0.0f, player.getYRot());   // looking straight down — use body yaw
        } else {
            flat = flat.normalize();
        }
        // Half the look's y, clamped to 0..MAX_RISE: look.y 0.4 gives 0.2, 0.8 gives 0.3, looking
        // down gives 0.
        double lift = Math.max(0.0, Math.min(MAX_RISE, look.y * 0.5));
        Vec3 dir = new Vec3(flat.x, lift, flat.z).normalize();

        // The dash line runs through mid-body height, not the feet.
        Vec3 start = player.position().add(0.0, player.getBbHeight() * 0.5, 0.0);
        Vec3 end = start.add(dir.scale(DASH_LENGTH));

        // Sweep the lane and cut, in order, up to MAX_TARGETS.
        AABB lane = new AABB(start, end).inflate(LINE_HALF_WIDTH, 1.0, LINE_HALF_WIDTH);
        List<LivingEntity> struck = new ArrayList<>();
        for (LivingEntity e : server.getEntitiesOfClass(LivingEntity.class, lane,
                e -> e != player && e.isAlive() && e.attackable()
                        && !e.isAlliedTo(player) && Harm.allowed(player, e))) {
            // Precise test: keep only targets whose widened box the start-to-end segment actually
            // crosses.
            AABB box = e.getBoundingBox().inflate(LINE_HALF_WIDTH);
            if (box.contains(start) || box.clip(start, end).isPresent()) {
                struck.add(e);
            }
        }
        // Sort before the cap so the nearest targets are the ones cut.
        struck.sort(Comparator.comparingDouble(e -> e.distanceToSqr(start)));   // strike near to far

        int cut = 0;
        float dashDamage = MasteryScaling.scaledDamage(DASH_DAMAGE, player, DASH_BALANCE_KEY);
        for (LivingEntity e : struck) {
            // Only landed hits use up a slot; a target that refuses the damage lets the next one
            // through.
            if (cut >= MAX_TARGETS) {
                break;
            }
            boolean landed = e.hurtServer(server, server.damageSources().playerAttack(player), dashDamage);
            if (landed) {
                // knockback pushes opposite its given vector, so -dir sends the target along the
                // dash direction.
                e.knockback(KNOCKBACK, -dir.x, -dir.z);
                Fx.burst(server, ParticleTypes.CRIT,
                        e.position().add(0.0, e.getBbHeight() * 0.5, 0.0), 10, 0.4, 0.1);
                cut++;
            }
        }

        // The dash itself — give the player the velocity, then the short recovery slowdown and the cooldown.
        player.setDeltaMovement(dir.scale(DASH_SPEED).add(0.0, 0.08, 0.0));
        player.hurtMarked = true;
        player.resetFallDistance();   // a dash into the air shouldn't read as a fall
        player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, RECOVERY_TICKS, 1, false, false));
        // The cooldown always starts once a dash fires, whether anything was hit or not.
        player.getCooldowns().addCooldown(stack, COOLDOWN_TICKS);

        Fx.sound(server, player.position(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.4f, 0.5f);
        Fx.sound(server, player.position(), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.0f,
                cut > 0 ? 0.9f : 0.6f);
        // The streak along the line — a few sweep particles marking the path covered.
        for (int i = 1; i <= 4; i++) {
            // Four streak points at 2, 4, 6 and 8 blocks along the dash.
            Fx.burst(server, ParticleTypes.SWEEP_ATTACK, start.add(dir.scale(i * DASH_LENGTH / 4.0)), 1, 0.2, 0.0);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.awakened.iai_blade.tooltip")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        tooltip.accept(Component.translatable("item.awakened.iai_blade.tooltip.hint")
                .withStyle(ChatFormatting.GRAY));
    }
}
