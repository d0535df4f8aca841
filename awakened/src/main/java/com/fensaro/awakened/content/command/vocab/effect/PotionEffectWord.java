package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.vocab.Effect;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/** Template for command words that are vanilla status effects.
 *
 *  A short, hidden effect instance is refreshed on every apply, so the effect lasts while the word is
 *  held and runs out on its own shortly after it stops being applied. */
public abstract class PotionEffectWord implements Effect {
    /** Ticks an instance survives without being refreshed. */
    protected static final int REFRESH_TICKS = 8;

    private final String id;
    private final int unlockLevel;
    private final double base;
    private final boolean levelled;

    protected PotionEffectWord(String id, int unlockLevel, double base, boolean levelled) {
        this.id = id;
        this.unlockLevel = unlockLevel;
        this.base = base;
        this.levelled = levelled;
    }

    protected abstract Holder<MobEffect> mobEffect(int level);

    /** Duration of each applied instance. Default: {@link #REFRESH_TICKS}. */
    protected int instanceTicks() {
        // At 20 ticks a second, 8 ticks ends the effect 0.4 s after the last apply.
        return REFRESH_TICKS;
    }

    /** Level N is effect amplifier N-1. */
    protected int amplifier(int level) {
        // Level 0 or below clamps to amplifier 0. Level 3 gives amplifier 2 (tier III).
        return Math.max(0, level - 1);
    }

    @Override
    public final String id() {
        return id;
    }

    @Override
    public final int unlockLevel() {
        return unlockLevel;
    }

    @Override
    public final double defaultWeight() {
        return base;
    }

    @Override
    public boolean hasLevel() {
        return levelled;
    }

    @Override
    public String numberUnit() {
        return "awakened.command.unit.tier";
    }

    @Override
    public boolean apply(ServerPlayer caster, LivingEntity target, int level, int age) {
        // The presence check has to come before addEffect, which always makes the effect present.
        Holder<MobEffect> holder = mobEffect(level);
        // Counts as having done something only when the effect was not already present.
        boolean fresh = !target.hasEffect(holder);
        // No particles and no icon.
        target.addEffect(new MobEffectInstance(holder, instanceTicks(), amplifier(level), false, false, false));
        return fresh;
    }

    /**
     * Short instances simply run out. Longer ones are removed, but only if the current instance is
     * still a hidden one like those this word applies.
     */
    @Override
    public void release(LivingEntity target) {
        // Only instances longer than REFRESH_TICKS outlive the word long enough to need removing.
        if (instanceTicks() <= REFRESH_TICKS) return;
        // mobEffect(1) picks the level-1 effect. For MovesAtEffect that is Speed, even if Slowness
        // was applied.
        MobEffectInstance current = target.getEffect(mobEffect(1));
        // An instance that is visible or shows an icon came from elsewhere and is left alone.
        if (current != null && !current.isVisible() && !current.showIcon()) {
            target.removeEffect(mobEffect(1));
        }
    }
}
