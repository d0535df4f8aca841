package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.vocab.Effect;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Regenerates — heals the target by half a health point per second per level. */
public final class RegeneratesEffect implements Effect {
    private static final float HEALTH_PER_SECOND_PER_LEVEL = 0.5f;

    @Override
    public String id() {
        return "regenerates";
    }

    @Override
    public boolean hostile() {
        return false;
    }

    @Override
    public int unlockLevel() {
        return 6;
    }

    @Override
    public double defaultWeight() {
        return 10;
    }

    @Override
    public boolean hasLevel() {
        return true;
    }

    @Override
    public Component numberText(int number) {
        // Level 0 or below shows as level 1.
        float perSecond = HEALTH_PER_SECOND_PER_LEVEL * Math.max(1, number);
        // Whole rates print without a decimal: level 2 shows "1", and level 3 shows "1.5".
        String shown = perSecond == Math.rint(perSecond)
            ? String.valueOf((int) perSecond) : String.valueOf(perSecond);
        return Component.translatable("awakened.command.unit.health_per_second", shown);
    }

    /**
     * Level 1 heals 0.5 / 20 = 0.025 health per tick. Level 4 heals 0.1 per tick, which is 2 per
     * second.
     */
    @Override
    public boolean apply(ServerPlayer caster, LivingEntity target, int level, int age) {
        // A body at full health has nothing to heal, so the word does nothing.
        if (target.getHealth() >= target.getMaxHealth()) return false;
        // The per-second rate, spread over the 20 ticks of a second.
        target.heal(HEALTH_PER_SECOND_PER_LEVEL * Math.max(1, level) / 20f);
        // Counts as done whenever the body was below max health, however little was actually
        // healed.
        return true;
    }
}
