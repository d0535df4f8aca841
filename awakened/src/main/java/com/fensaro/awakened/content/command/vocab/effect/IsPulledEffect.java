package com.fensaro.awakened.content.command.vocab.effect;

/** Is Pulled — drawn toward the caster. */
public final class IsPulledEffect extends DragEffect {
    public IsPulledEffect() {
        // 1.0 draws the target toward the caster. IsPushedEffect uses -1.0.
        super("is_pulled", 1.0);
    }
}
