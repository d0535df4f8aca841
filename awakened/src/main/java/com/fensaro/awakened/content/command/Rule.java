package com.fensaro.awakened.content.command;

import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.content.command.vocab.Target;
import com.fensaro.awakened.content.command.vocab.Trigger;
import com.fensaro.awakened.content.command.vocab.Vocabulary;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * One command slot's rule: a target, an effect, a level, a radius, a duration, and the trigger that trips it.
 *
 * <p>The words live in the {@link com.fensaro.awakened.content.command.vocab.Vocabulary Vocabulary}, and
 * rules refer to them by id.
 *
 * @param radius   how far a group target reaches; 0 where the target does not use a radius
 * @param seconds  duration in seconds; {@link #INFINITE} means no end
 */
public record Rule(String targetId, String effectId, int level, int radius, int seconds, String triggerId) {

    /**
     * durationTicks maps this to -1. Any other negative number of seconds gives 0 ticks.
     */
    public static final int INFINITE = -1;
    /** The duration an instant effect's rule is given. */
    public static final int INSTANT_SECONDS = 1;
    /** The radius a radius-using target gets by default. */
    public static final int DEFAULT_RADIUS = 4;

    /** Nothing chosen. */
    public static final Rule EMPTY = new Rule("", "", 1, 0, 0, "always");

    /**
     * The group order must match fromSave's parameters, with radius last. This differs from the
     * record's own order, where radius comes before seconds. Encoding always writes a radius.
     */
    public static final MapCodec<Rule> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.optionalFieldOf("target", "").forGetter(Rule::targetId),
            Codec.STRING.optionalFieldOf("effect", "").forGetter(Rule::effectId),
            Codec.INT.optionalFieldOf("level", 1).forGetter(Rule::level),
            Codec.INT.optionalFieldOf("seconds", 0).forGetter(Rule::seconds),
            Codec.STRING.optionalFieldOf("trigger", "always").forGetter(Rule::triggerId),
            // optional: saves without a "radius" field are converted in fromSave
            Codec.INT.optionalFieldOf("radius").forGetter(rule -> Optional.of(rule.radius()))
    ).apply(instance, Rule::fromSave));

    /**
     * The radius comes from the target. A radius-using target gets DEFAULT_RADIUS (4), and any
     * other target gets 0.
     */
    public Rule(String targetId, String effectId, int level, int seconds, String triggerId) {
        this(targetId, effectId, level, radiusTarget(targetId) ? DEFAULT_RADIUS : 0, seconds, triggerId);
    }

    static
    Rule fromSave(String targetId, String effectId, int level, int oldSeconds, String triggerId, Optional<Integer> radius) {
        if (radius.isPresent()) {
            return new Rule(targetId, effectId, level, radius.get(), oldSeconds, triggerId);
        }
        // no saved radius: for a radius-using target the saved level becomes the radius and the level resets
        // to 1; any other target gets radius 0
        boolean grouped = radiusTarget(targetId);
        // For example, a radius target saved with level 3 and no radius loads as level 1, radius
        // 3.
        return grouped
                ? new Rule(targetId, effectId, 1, level, oldSeconds, triggerId)
                : new Rule(targetId, effectId, level, 0, oldSeconds, triggerId);
    }

    private static boolean radiusTarget(String targetId) {
        // A null or empty id counts as not using a radius, and no lookup is made.
        Target target = targetId == null || targetId.isEmpty() ? null : Vocabulary.target(targetId);
        return target != null && target.usesRadius();
    }

    // An instant effect, unless its target repeats instant words, always gets INSTANT_SECONDS.
    public Rule {
        Effect effect = effectId == null || effectId.isEmpty() ? null : Vocabulary.effect(effectId);
        Target target = targetId == null || targetId.isEmpty() ? null : Vocabulary.target(targetId);
        // This runs on every construction, including codecs, the with methods and written(). An
        // instant rule given 30 seconds is therefore stored with 1.
        if (effect != null && effect.instant() && (target == null || !target.repeatsInstantWords())) {
            seconds = INSTANT_SECONDS;
        }
    }

    /**
     * The rule as written: the level is at least 1 where it matters and 1 otherwise, the radius at least 1
     * where it matters and 0 otherwise.
     */
    public Rule written() {
        // For example, level 0 on a levelled rule becomes 1, and radius 5 on a rule that is not
        // radial becomes 0.
        return new Rule(targetId, effectId, levelled() ? Math.max(1, level) : 1,
                radial() ? Math.max(1, radius) : 0, seconds, triggerId);
    }

    /**
     * The radius is kept as it was, not recomputed for the new target.
     */
    public Rule withTarget(String targetId) {
        return new Rule(targetId, effectId, level, radius, seconds, triggerId);
    }

    public Rule withEffect(String effectId) {
        return new Rule(targetId, effectId, level, radius, seconds, triggerId);
    }

    public Rule withTrigger(String triggerId) {
        return new Rule(targetId, effectId, level, radius, seconds, triggerId);
    }

    public Rule withLevel(int level) {
        return new Rule(targetId, effectId, level, radius, seconds, triggerId);
    }

    public Rule withRadius(int radius) {
        return new Rule(targetId, effectId, level, radius, seconds, triggerId);
    }

    /**
     * On an instant rule the compact constructor still replaces these seconds with
     * INSTANT_SECONDS.
     */
    public Rule withSeconds(int seconds) {
        return new Rule(targetId, effectId, level, radius, seconds, triggerId);
    }

    /**
     * Whether the effect is instant and the target does not repeat instant words.
     */
    public boolean instant() {
        Effect effect = effect();
        if (effect != null && effect.instant()) {
            Target target = target();
            return target == null || !target.repeatsInstantWords();
        }
        return false;
    }

    /**
     * Whether this rule takes any number at all: a level or a radius.
     */
    public boolean numbered() {
        return levelled() || radial();
    }

    /**
     * Whether this rule takes a level: the target resolves and the effect has levels.
     */
    public boolean levelled() {
        Effect effect = effect();
        // A level counts only once the target resolves too, even though the level belongs to the
        // effect.
        return target() != null && effect != null && effect.hasLevel();
    }

    /**
     * Whether this rule takes a radius: both words resolve and the target uses a radius.
     */
    public boolean radial() {
        Target target = target();
        return target != null && effect() != null && target.usesRadius();
    }

    public boolean allowsInfinite() {
        Target target = target();
        // An unresolved target does not forbid infinite; only an instant rule does.
        return !instant() && (target == null || target.allowsInfinite());
    }

    public boolean isEmpty() {
        // Only the target and effect decide emptiness. The trigger id is not checked.
        return targetId.isEmpty() || effectId.isEmpty();
    }

    public boolean infinite() {
        return seconds == INFINITE;
    }

    /**
     * The duration in ticks, or -1 for an infinite rule.
     */
    public int durationTicks() {
        // For example, 3 seconds gives 60 ticks, and -5 gives 0.
        return infinite() ? -1 : Math.max(0, seconds) * 20;
    }

    public @Nullable Target target() {
        return Vocabulary.target(targetId);
    }

    public @Nullable Effect effect() {
        return Vocabulary.effect(effectId);
    }

    public @Nullable Trigger trigger() {
        return Vocabulary.trigger(triggerId);
    }

    /** True when every word points at something that still exists. */
    public boolean resolves() {
        return !isEmpty() && target() != null && effect() != null && trigger() != null;
    }

    /** The whole rule in one line, with its configured duration. */
    public Component describe() {
        return describe(-1);
    }

    /**
     * The sentence, optionally with a countdown standing where the duration goes. Caller passes -1 to show the
     * configured length instead.
     */
    public Component describe(int secondsLeft) {
        Target target = target();
        Effect effect = effect();
        Trigger trigger = trigger();
        // If any word fails to resolve, the whole sentence becomes the empty-rule text.
        if (target == null || effect == null || trigger == null) {
            return Component.translatable("awakened.command.rule.empty");
        }

        MutableComponent line = Component.empty()
                .append(target.displayName()).append(" ")
                .append(effect.displayName());
        if (effect.hasLevel()) {
            line.append(" ").append(effect.numberText(level));
        }
        if (target.usesRadius()) {
            line.append(" ").append(Component.translatable("awakened.command.rule.within", radius));
        }
        // Instant rules show no duration at all.
        if (!instant()) {
            line.append(" ")
                    .append(infinite()
                            ? Component.translatable(target.kind().lands()
                            ? "awakened.command.rule.forever_one" : "awakened.command.rule.forever")
                            : Component.translatable("awakened.command.rule.for", secondsLeft >= 0 ? secondsLeft : seconds));
        }
        // The "always" trigger is left out of the sentence.
        if (!"always".equals(trigger.id())) {
            line.append(" ").append(trigger.displayName());
        }
        return line;
    }

    /**
     * composite calls the six-argument canonical constructor, so this field order must match it.
     * Decoding also runs the instant override.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Rule> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, Rule::targetId,
            ByteBufCodecs.STRING_UTF8, Rule::effectId,
            ByteBufCodecs.INT, Rule::level,
            ByteBufCodecs.INT, Rule::radius,
            ByteBufCodecs.INT, Rule::seconds,
            ByteBufCodecs.STRING_UTF8, Rule::triggerId,
            Rule::new
    );
}
