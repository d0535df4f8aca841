/*
 * Adds the level in blocks, at least 1, to a player's block and entity interaction range through
 * two ADD_VALUE attribute modifiers. Asks are pooled per player in a shared concurrent map of
 * Claims keyed by UUID. Each apply records its ask for the current game tick and sets both
 * modifiers to the largest ask of this tick or the one just before, so a smaller ask held
 * alongside cannot shrink a larger one. Release drops the claim and sets both modifiers back to
 * zero.
 */
package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.core.Attrs;
import com.fensaro.awakened.core.AwId;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/** Reaches Further — adds the level in blocks to a player's block and entity interaction range.
 *  When several asks reach the same player, the largest one from this or the previous game tick wins.
 *  Players only. */
public final class ReachesFurtherEffect implements Effect {
    private static final Identifier BLOCK_REACH_ID = AwId.of("command_reaches_further_block");
    private static final Identifier ENTITY_REACH_ID = AwId.of("command_reaches_further_entity");

    /** The reach asked for each player, tracked per game tick. */
    private static final Map<UUID, Claim> CLAIMS = new ConcurrentHashMap<>();

    /**
     * Per-player record: now holds the largest ask within the current tick, and last holds the
     * largest ask of the tick just before it.
     */
    private static final class Claim {
        /**
         * Starts below any game time, so the first ask always resets now and leaves last at 0.
         */
        long tick = Long.MIN_VALUE;
        double now;
        double last;

        double ask(long gameTime, double blocks) {
            if (gameTime != tick) {
                // The old maximum carries into last only when it came from the tick just before; a
                // gap of two or more ticks forgets it. For example, an ask of 3 at tick 100 and
                // then 2 at tick 101 gives max(2, 3) = 3, but a lone ask of 2 at tick 103 gives 2.
                last = tick == gameTime - 1L ? now : 0;
                now = 0;
                tick = gameTime;
            }
            now = Math.max(now, blocks);
            return Math.max(now, last);
        }
    }

    @Override
    public String id() {
        return "reaches_further";
    }

    @Override
    public boolean hostile() {
        return false;
    }

    @Override
    public int unlockLevel() {
        return 5;
    }

    @Override
    public double defaultWeight() {
        return 20;
    }

    @Override
    public boolean hasLevel() {
        return true;
    }

    @Override
    public String numberUnit() {
        return "awakened.command.unit.blocks";
    }

    @Override
    public boolean apply(ServerPlayer caster, LivingEntity target, int level, int age) {
        if (!(target instanceof Player)) {
            return false;
        }
        double blocks = CLAIMS.computeIfAbsent(target.getUUID(), id -> new Claim())
            .ask(target.level().getGameTime(), Math.max(1, level));
        // This is checked before the modifiers are set, so the word counts as fresh only when the
        // block-reach amount actually changes.
        boolean fresh = !carries(target, blocks);
        Attrs.set(target, Attributes.BLOCK_INTERACTION_RANGE, BLOCK_REACH_ID, blocks,
            AttributeModifier.Operation.ADD_VALUE);
        Attrs.set(target, Attributes.ENTITY_INTERACTION_RANGE, ENTITY_REACH_ID, blocks,
            AttributeModifier.Operation.ADD_VALUE);
        return fresh;
    }

    /** Whether the block reach modifier already carries this amount. */
    private static boolean carries(LivingEntity target, double blocks) {
        AttributeInstance inst = target.getAttribute(Attributes.BLOCK_INTERACTION_RANGE);
        AttributeModifier current = inst == null ? null : inst.getModifier(BLOCK_REACH_ID);
        return current != null && Math.abs(current.amount() - blocks) < 1.0e-6;
    }

    // Drop the claim and clear both reach modifiers.
    @Override
    public void release(LivingEntity target) {
        CLAIMS.remove(target.getUUID());
        Attrs.set(target, Attributes.BLOCK_INTERACTION_RANGE, BLOCK_REACH_ID, 0,
            AttributeModifier.Operation.ADD_VALUE);
        Attrs.set(target, Attributes.ENTITY_INTERACTION_RANGE, ENTITY_REACH_ID, 0,
            AttributeModifier.Operation.ADD_VALUE);
    }

    @Override
    public boolean playersOnly() {
        return true;
    }
}
