package com.fensaro.awakened.content.regenerator;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Frenzy: a short trance granting Regeneration II, Strength I, Resistance I and Speed I.
 *
 * <p>The trance window is tracked per player so that ending it early can strip the effects it
 * granted.
 */
public final class FrenzyAbility extends Ability {
    private static final float COST = 32f;
    private static final int UNLOCK = 9;
    /**
     * 160 ticks is 8 seconds.
     */
    private static final int DURATION = 160;

    /** Trance effects and their amplifiers. */
    private static final List<Map.Entry<Holder<MobEffect>, Integer>> TRANCE = List.of(
            Map.entry(MobEffects.REGENERATION, 1),
            Map.entry(MobEffects.STRENGTH, 0),
            Map.entry(MobEffects.RESISTANCE, 0),
            Map.entry(MobEffects.SPEED, 0));

    /** Active trance window per player (game time it ends at), for end-of-trance cleanup. */
    private static final Map<UUID, Long> UNTIL = new ConcurrentHashMap<>();

    public FrenzyAbility() {
        super("frenzy", COST, UNLOCK);
    }

    @Override
    public boolean activate(ServerPlayer player) {
        for (Map.Entry<Holder<MobEffect>, Integer> effect : TRANCE) {
            // Amplifier 1 is level II and the others are level I. The effects are not ambient and
            // do show particles.
            player.addEffect(new MobEffectInstance(effect.getKey(), DURATION, effect.getValue(), false, true));
        }
        // A recast overwrites the window. Entries leave the map only through endTrance.
        UNTIL.put(player.getUUID(), player.level().getGameTime() + DURATION);

        ServerLevel world = player.level();
        Fx.burst(world, ParticleTypes.CRIT, player.position().add(0, 1, 0), 50, 0.7, 0.3);
        Fx.burst(world, ParticleTypes.ANGRY_VILLAGER, player.getEyePosition(), 8, 0.5, 0.1);
        Fx.sound(world, player.position(), SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 1f, 0.8f);
        player.swing(InteractionHand.MAIN_HAND);
        PowerService.playAnimation(player, "frenzy");
        player.displayClientMessage(Component.translatable("awakened.regenerator.frenzy"), true);
        MasterySystem.award(player, MasteryReason.SURVIVAL);
        return true;
    }

    /**
     * Ends the trance early: removes each trance effect still running at the trance's level
     * with no more than the window's remaining time.
     */
    static void endTrance(ServerPlayer player) {
        // Removed before the check, so a second call does nothing.
        Long until = UNTIL.remove(player.getUUID());
        // E.g. a window ending at 1160 with game time at 1100 leaves 60.
        long remaining = until == null ? 0L : until - player.level().getGameTime();
        if (remaining <= 0L) {
            // no trance, or it has already run out
            return;
        }
        for (Map.Entry<Holder<MobEffect>, Integer> effect : TRANCE) {
            MobEffectInstance running = player.getEffect(effect.getKey());
            // Requiring a matching amplifier and no more than the window's time leaves effects
            // from other sources, such as a longer potion, in place. The +1 allows a one-tick
            // offset.
            if (running != null && running.getAmplifier() == effect.getValue()
                    && running.getDuration() <= remaining + 1L) {
                player.removeEffect(effect.getKey());
            }
        }
    }
}
