package com.fensaro.awakened.content.regenerator;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.TickFreeze;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Grapple: lunge at the aimed foe, claw it and pin it in front of the user,
 * then rake it with the claws on a fixed beat. Mobs are tick-frozen; players
 * are held by snaring effects. The target is re-anchored every tick. The pin
 * breaks when the target ends up too far away after the grace window, when
 * the target dies, at the tick cap, or on a manual release. On release the
 * target is unfrozen.
 */
public final class PinAbility extends RegenAbility {
    private static final float COST = 14.0f;
    private static final int UNLOCK = 7;

    /** Lunge range to find the lock-on. */
    private static final double TACKLE_RANGE = 6.0;
    /** Horizontal speed of the lunge into the pin. */
    private static final double TACKLE_SPEED = 1.1;
    /** How far in front of the user the pinned foe is held. */
    private static final double HOLD_AHEAD = 0.8;
    /** Distance beyond which the pin breaks (the foe has fought free). */
    private static final double BREAK_DISTANCE = 3.2;
    /** Grace ticks after the lunge before the break distance is checked. */
    private static final int GRACE_TICKS = 6;
    /** Ticks between claw rakes. */
    private static final int RAKE_INTERVAL = 20;
    private static final float TACKLE_DAMAGE = 5.0f;
    private static final float RAKE_DAMAGE = 2.0f;
    /** Safety valve: the pin never outlives ten seconds. */
    private static final int MAX_TICKS = 200;

    /**
     * One pin per player, keyed by the user's UUID; an entry exists exactly while that user holds
     * a target.
     */
    private final Map<UUID, Pin> pins = activeState();

    public PinAbility() {
        super("pin", COST, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        // Reports only the tackle's base damage; the smaller rake damage is not listed.
        return AbilityScaling.of().damage(5.0)
                .build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // A second activation while a pin is active is refused rather than moving the pin to a new
        // target.
        if (pins.containsKey(player.getUUID())) {
            return fail(player, "awakened.regenerator.pin_busy");
        }
        final LivingEntity target = AimUtil.aimedLivingEntity(player, TACKLE_RANGE, e -> Harm.allowed(player, e));
        if (target == null) {
            return fail(player, "awakened.regenerator.pin_no_target");
        }
        final ServerLevel level = player.level();

        // The lunge: spring at the foe and claw it as the pin takes.
        final Vec3 dir = horizontalToward(player, target.position());
        player.setDeltaMovement(dir.x * TACKLE_SPEED, 0.1, dir.z * TACKLE_SPEED);
        // Marked so the lunge velocity set above reaches the client this tick.
        player.hurtMarked = true;
        player.swing(InteractionHand.MAIN_HAND);
        clawHit(player, target, MasteryScaling.scaledDamage(TACKLE_DAMAGE, player, balanceKey()));

        // Freeze only mobs; players are held by the effects in holdDown.
        if (!(target instanceof Player)) {
            // letGo releases the freeze under the same non-player test, so the two checks must
            // stay in step.
            TickFreeze.freeze(target);
        }
        // The pin is stored even if the tackle killed the target; the next serverTick sees the
        // death and unfreezes it.
        pins.put(player.getUUID(), new Pin(target));
        PowerService.playAnimation(player, "pin");
        // Anchors the target on the activation tick itself, before the first serverTick.
        holdDown(player, target);

        Fx.burst(level, ParticleTypes.CRIT,
                target.position().add(0, target.getBbHeight() * 0.5, 0), 16, 0.4, 0.1);
        Fx.sound(level, player.position(), SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 0.9f, 1.5f);
        Fx.sound(level, player.position(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 1.0f, 0.8f);
        player.displayClientMessage(
                Component.translatable("awakened.regenerator.pinned").withStyle(ChatFormatting.RED), true);
        MasterySystem.award(player, MasteryReason.HIT, target);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        final Pin pin = pins.get(player.getUUID());
        if (pin == null) {
            return;
        }
        final LivingEntity target = pin.target;
        // A dead or removed target ends the pin with no message. The kill feat is credited only
        // when Foes attributes the defeat to this user.
        if (!target.isAlive() || target.isRemoved()) {
            if (Foes.defeatedBy(target, player)) QuestSystem.feat(player, "regen_pin_kill");
            pins.remove(player.getUUID());
            letGo(target);
            PowerService.stopAnimation(player);
            return;
        }

        // Fought free: an impulse has carried the target outside the hold.
        if (pin.ticks >= GRACE_TICKS && player.distanceTo(target) > BREAK_DISTANCE) {
            release(player, "awakened.regenerator.pin_broken");
            return;
        }

        // Hold the pin every tick so the target stays where it was put.
        holdDown(player, target);

        // Claws, on a beat.
        if (pin.ticks > 0 && pin.ticks % RAKE_INTERVAL == 0) {
            clawHit(player, target,
                    MasteryScaling.scaledDamage(RAKE_DAMAGE, player, balanceKey()));
            Fx.sound(player.level(), target.position(),
                    SoundEvents.PLAYER_ATTACK_WEAK, SoundSource.PLAYERS, 0.7f, 0.8f);
            MasterySystem.award(player, MasteryReason.HIT, target);
        }

        // The increment comes after the rake check. The pin ends on the call where ticks goes from
        // 199 to 200, so tick 200 never rakes.
        if (++pin.ticks >= MAX_TICKS) {
            release(player, "awakened.regenerator.pin_released");
        }
    }

    @Override
    public void onRelease(ServerPlayer player) {
        // Manual release ends the pin and frees the target.
        if (pins.containsKey(player.getUUID())) {
            // Without an active pin this does nothing, so there is no release sound or animation
            // stop.
            release(player, "awakened.regenerator.pin_released");
        }
    }

    /**
     * Re-anchors the pinned foe a stride in front of the user, clears its
     * motion and, for players, re-applies short snaring effects. The user
     * is slowed while holding the pin.
     */
    private void holdDown(ServerPlayer player, LivingEntity target) {
        final ServerLevel level = player.level();
        // The direction is recomputed from the target's current position, so the hold follows the
        // user's movement. The target is also put at the user's feet height.
        final Vec3 ahead = horizontalToward(player, target.position());
        final double hx = player.getX() + ahead.x * HOLD_AHEAD;
        final double hz = player.getZ() + ahead.z * HOLD_AHEAD;
        target.setPos(hx, player.getY(), hz);
        target.setDeltaMovement(Vec3.ZERO);
        target.hurtMarked = true;
        // Fully rooted: no sprinting, no fall damage build-up.
        target.resetFallDistance();
        target.setSprinting(false);
        if (target instanceof Player) {
            // Players can't be tick-frozen — keep them shackled instead.
            // 8 ticks of snare, re-applied every tick.
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 8, 6, false, false));
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 8, 2, false, false));
            target.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 8, 2, false, false));
        }
        // Slowness III on the user, refreshed the same way while the pin lasts.
        player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 8, 2, false, false));
        Fx.burst(level, ParticleTypes.CRIT,
                target.position().add(0, target.getBbHeight() * 0.6, 0), 1, 0.15, 0.0);
        Fx.burst(level, ParticleTypes.DAMAGE_INDICATOR,
                target.position().add(0, target.getBbHeight() * 0.6, 0), 1, 0.1, 0.0);
    }

    private void release(ServerPlayer player, String messageKey) {
        // The entry is removed first so later ticks see no pin. The sound and animation stop still
        // run when there was none; the message does not.
        final Pin pin = pins.remove(player.getUUID());
        PowerService.stopAnimation(player);
        Fx.sound(player.level(), player.position(),
                SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 0.6f, 1.1f);
        if (pin != null) {
            letGo(pin.target);
            player.displayClientMessage(
                    Component.translatable(messageKey).withStyle(ChatFormatting.RED), true);
        }
    }

    private static void letGo(LivingEntity target) {
        if (!(target instanceof Player)) {
            // Players were never frozen, so nothing to thaw.
            TickFreeze.release(target);
        }
    }

    /** Dimension travel takes the pinned foe out of reach — cancel, free victim. */
    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // Ends the pin silently, with no message or sound, but still unfreezes the target before
        // the base class clears its own state.
        final Pin pin = pins.remove(player.getUUID());
        if (pin != null) {
            letGo(pin.target);
            PowerService.stopAnimation(player);
        }
        super.clearPlayer(player);
    }

    private static Vec3 horizontalToward(ServerPlayer player, Vec3 to) {
        Vec3 flat = new Vec3(to.x - player.getX(), 0, to.z - player.getZ());
        // Below 0.01 blocks of horizontal separation, the direction falls back to the look vector.
        // If the user looks straight up or down, it falls back to +Z. The result is always a
        // horizontal unit vector.
        if (flat.lengthSqr() < 1.0e-4) {
            Vec3 look = player.getLookAngle();
            flat = new Vec3(look.x, 0, look.z);
        }
        return flat.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : flat.normalize();
    }

    private static final class Pin {
        private final LivingEntity target;
        /**
         * Counts serverTick calls since the pin took, starting at 0.
         */
        private int ticks;

        private Pin(LivingEntity target) {
            this.target = target;
        }
    }
}
