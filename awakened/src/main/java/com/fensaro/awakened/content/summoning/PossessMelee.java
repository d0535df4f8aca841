package com.fensaro.awakened.content.summoning;

/**
 * Marks a mob that attacks in melee while possessed, even when it is a ranged attacker or has no attack-damage
 * attribute of its own (see {@link PossessControl#action}).
 */
public interface PossessMelee {
}
