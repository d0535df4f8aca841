package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Stand-in for net.minecraft.world.effect.MobEffects, the host's class of that name: the vanilla effects the mod names. */
public final class MobEffects {
    public static final Holder<MobEffect> ABSORPTION = reg("absorption", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> BLINDNESS = reg("blindness", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> DARKNESS = reg("darkness", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> DOLPHINS_GRACE = reg("dolphins_grace", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> FIRE_RESISTANCE = reg("fire_resistance", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> GLOWING = reg("glowing", MobEffectCategory.NEUTRAL);
    public static final Holder<MobEffect> HASTE = reg("haste", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> INVISIBILITY = reg("invisibility", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> JUMP_BOOST = reg("jump_boost", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> LEVITATION = reg("levitation", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> MINING_FATIGUE = reg("mining_fatigue", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> NAUSEA = reg("nausea", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> NIGHT_VISION = reg("night_vision", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> POISON = reg("poison", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> REGENERATION = reg("regeneration", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> RESISTANCE = reg("resistance", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> SLOWNESS = reg("slowness", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> SLOW_FALLING = reg("slow_falling", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> SPEED = reg("speed", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> STRENGTH = reg("strength", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> WATER_BREATHING = reg("water_breathing", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> WEAKNESS = reg("weakness", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> WITHER = reg("wither", MobEffectCategory.HARMFUL);

    /**
     * Each effect here is a bare holder with only a category and a name key. Every effect gets the
     * same colour value, which MobEffect discards, and none carries the attribute modifiers or
     * per-tick behaviour, such as poison damage or regeneration healing, that the game's effects
     * have.
     */
    private static Holder<MobEffect> reg(String name, MobEffectCategory category) {
        MobEffect effect = new MobEffect(category, 0xFFFFFF);
        effect.descriptionId = "effect.minecraft." + name;
        return new Holder.Reference<>(ResourceKey.create(Registries.MOB_EFFECT, Identifier.withDefaultNamespace(name)), effect);
    }
}
