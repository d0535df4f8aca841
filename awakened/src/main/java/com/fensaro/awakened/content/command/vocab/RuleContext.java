package com.fensaro.awakened.content.command.vocab;

/**
 * Per-rule values passed to a target when it selects: the rule's slot, level and radius.
 */
public record RuleContext(int slot, int level, int radius) {
}
