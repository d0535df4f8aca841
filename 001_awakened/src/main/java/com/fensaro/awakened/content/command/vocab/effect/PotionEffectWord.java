/*
 * Serves as the base for words that grant a vanilla mob effect. Each apply builds a hidden
 * instance from the subclass's chosen effect, length and amplifier, then routes it through Harm
 * when the level is hostile or adds it directly otherwise. The result reports whether the target
 * lacked the effect beforehand. Subclasses with longer instances have their hidden instance
 * stripped on release, while short instances simply expire.
 */
package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.core.Harm;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * A word that is a presentation of a standard potion effect.
 *
 * Each application adds a short, hidden instance (no ambient flag, no
 * particles, no icon) of the effect, so the effect lasts only as long as
 * the word keeps being applied. Hostile applications go through
 * {@link Harm}.
 *
 * Subclasses with an {@link #instanceTicks()} longer than the refresh
 * period have their hidden instance removed on {@link #release}.
 */
public abstract class PotionEffectWord implements Effect {

    /** The default length of each instance. */
    protected static final int REFRESH_TICKS = 8;

    /**
     * Fixed at construction, these back the final getters below.
     */
    private final String id;
    private final int unlockLevel;
    private final double base;
    private final boolean levelled;

    protected PotionEffectWord(final String id, final int unlockLevel,
                               final double base, final boolean levelled) {
        this.id = id;
        this.unlockLevel = unlockLevel;
        this.base = base;
        this.levelled = levelled;
    }

    /** The effect one level delivers. */
    protected abstract Holder<MobEffect> mobEffect(int level);

    /** How long each instance lasts. */
    protected int instanceTicks() {
        return REFRESH_TICKS;
    }

    /** The effect's own amplifier: levels one-based, amplifiers 0-based,
     *  so level one is the familiar tier I and level three tier III. */
    protected int amplifier(final int level) {
        // Level 3 gives amplifier 2, and level 0 or below clamps to 0, the same as level 1.
        return Math.max(0, level - 1);
    }

    @Override public final String id() { return this.id; }
    @Override public final int unlockLevel() { return this.unlockLevel; }
    @Override public final double defaultWeight() { return this.base; }
    @Override public boolean hasLevel() { return this.levelled; }
    @Override public String numberUnit() { return "awakened.command.unit.tier"; }

    @Override
    public boolean apply(final ServerPlayer caster, final LivingEntity target,
                         final int level, final int age) {
        final Holder<MobEffect> mob = mobEffect(level);
        // This is read before adding, so true means the target had no instance of this effect at
        // all, whatever its amplifier or source.
        final boolean fresh = !target.hasEffect(mob);
        // The arguments after the amplifier are ambient, visible and showIcon, all false, and
        // release relies on this to tell the instance apart.
        final MobEffectInstance test = new MobEffectInstance(
                mob, instanceTicks(), amplifier(level), false, false, false);
        // hostile applications are routed through Harm
        if (hostileAt(level)) {
            // Both must hold, Harm reporting success and the effect having been absent, so
            // refreshing an existing effect never counts.
            return Harm.effect(caster, target, test) && fresh;
        }
        // No gate applies on this path: the result of addEffect is ignored and only freshness is
        // reported.
        target.addEffect(test);
        return fresh;
    }

    /**
     * Whether an application at this level counts as harm. Defaults to
     * {@link #hostile()}; a word can override it to decide per level.
     */
    protected boolean hostileAt(final int level) {
        return hostile();
    }

    // Held exactly when hostile.
    @Override
    public boolean holds() {
        // Holding follows hostile(), not hostileAt, so a word that decides hostility per level
        // still holds by its overall flag.
        return hostile();
    }

    @Override
    public void release(final LivingEntity target) {
        // Short instances run out on their own; longer ones are removed
        // here, but only if the current instance is a hidden one.
        if (instanceTicks() <= REFRESH_TICKS) return;
        // The effect is looked up at level one, whatever level was applied.
        final MobEffectInstance current = target.getEffect(mobEffect(1));
        // A visible or iconed instance was not added by this word, so it is left alone.
        if (current == null || current.isVisible() || current.showIcon()) return;
        target.removeEffect(mobEffect(1));
    }
}
