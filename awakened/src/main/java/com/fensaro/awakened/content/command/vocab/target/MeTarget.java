/*
 * Resolves to the caster alone, available from level 0 with weight 1.0 and the SELF kind.
 */
package com.fensaro.awakened.content.command.vocab.target;

import com.fensaro.awakened.content.command.vocab.RuleContext;
import com.fensaro.awakened.content.command.vocab.Target;
import com.fensaro.awakened.content.command.vocab.TargetKind;

import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** The caster. */
public final class MeTarget implements Target {
    @Override public String id() { return "me"; }
    @Override public int unlockLevel() { return 0; }
    @Override public double defaultWeight() { return 1.0; }
    @Override public TargetKind kind() { return TargetKind.SELF; }

    /**
     * The rule context is ignored. The result is an immutable one-element list, so callers cannot
     * add to it or remove from it.
     */
    @Override public Collection<LivingEntity> select(ServerPlayer caster, RuleContext ctx) {
        return List.of(caster);
    }
}
