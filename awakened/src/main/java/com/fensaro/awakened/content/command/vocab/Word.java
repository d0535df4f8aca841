package com.fensaro.awakened.content.command.vocab;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/**
 * A word of the Command: a target, an effect or a trigger, with its translation keys built from its
 * category and id.
 */
public interface Word {
  String id();

  /** The level at which this word becomes available. */
  int unlockLevel();

  /** {@code target}, {@code effect} or {@code trigger}. */
  String category();

  default Component displayName() {
    return Component.translatable(langKey());
  }

  default String langKey() {
    // For category "trigger" and id "always" this gives "awakened.command.trigger.always".
    return "awakened.command." + category() + "." + id();
  }

  default String descriptionKey() {
    // The description key is the name key plus ".desc".
    return langKey() + ".desc";
  }

  default Component description() {
    return Component.translatable(descriptionKey());
  }

  /** A clash this word finds in the given rule, or null if it finds none. */
  @Nullable
  default Clash clash(Target target, Effect effect, Trigger trigger) {
    // The default finds no clash. Clash.of asks the target, then the effect, then the trigger, and
    // keeps the first non-null answer.
    return null;
  }

}
