package com.fensaro.awakened.content.command.vocab.effect;

/** Is Pushed — driven away from the caster. */
public final class IsPushedEffect extends DragEffect {
    public IsPushedEffect() {
        // -1.0 reverses the pull of IsPulledEffect, driving the target away.
        super("is_pushed", -1.0);
    }
}
