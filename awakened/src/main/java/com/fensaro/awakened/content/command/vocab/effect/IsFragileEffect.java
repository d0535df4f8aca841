package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.content.command.vocab.TargetKind;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Is Fragile — the target takes 20% more incoming damage per level. Cannot be cast on yourself. */
public final class IsFragileEffect implements Effect {
    private static final float EXTRA_PER_LEVEL = 0.2f;

    @Override
    public String id() {
        return "is_fragile";
    }

    @Override
    public int unlockLevel() {
        return 5;
    }

    @Override
    public double defaultWeight() {
        return 15;
    }

    @Override
    public boolean hasLevel() {
        return true;
    }

    @Override
    public boolean supports(TargetKind kind) {
        // The verb is for hurting others.
        return kind != TargetKind.SELF;
    }

    @Override
    public Component numberText(int number) {
        // Level 0 or below shows as level 1. Level 3 gives 0.2 × 100 × 3 = 60; rounding keeps
        // float error such as 60.000004 out of the shown percent.
        int percent = Math.round(EXTRA_PER_LEVEL * 100f * Math.max(1, number));
        return Component.translatable("awakened.command.unit.more_damage", percent);
    }

    @Override
    public boolean apply(ServerPlayer caster, LivingEntity target, int level, int age) {
        // Nothing to do per tick; the effect works through incomingDamageMultiplier.
        return false;
    }

    @Override
    public float incomingDamageMultiplier(int level) {
        // Uses the same level floor of 1 as numberText, so the shown percent matches the
        // multiplier. Level 3 gives 1.6, which is 60% more damage.
        return 1f + EXTRA_PER_LEVEL * Math.max(1, level);
    }
}
