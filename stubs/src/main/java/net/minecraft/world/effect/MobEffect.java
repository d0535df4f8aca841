package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

/** Stand-in for net.minecraft.world.effect.MobEffect, the host's class of that name: a category, a colour and a name. */
public class MobEffect {
    private final MobEffectCategory category;
    String descriptionId = "effect.unregistered";

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
    }

    public MobEffectCategory getCategory() { return category; }
    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }
    public Component getDisplayName() { return Component.translatable(descriptionId); }
}
