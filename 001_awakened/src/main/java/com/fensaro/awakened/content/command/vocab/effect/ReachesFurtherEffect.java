/*
 * Grants a player extra interaction reach equal to the level, writing one value to both the block
 * and the entity range attributes. A per-player Claim, kept in a concurrent map keyed by UUID,
 * merges all applications by game tick. Overlapping sources therefore take the largest level
 * rather than summing, and a demand lingers one extra tick before the reach can shrink. apply
 * reports fresh only when the stored block modifier changes, and release forgets the claim and
 * zeroes both modifiers.
 */
package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.core.Attrs;
import com.fensaro.awakened.core.AwId;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * {@code reaches_further}: stretch a player's block and entity interaction
 * reach by the level's blocks, as {@code ADD_VALUE} modifiers on the two
 * interaction range attributes.
 *
 * <h3>One claim per tick</h3>
 *
 * Several applications in the same tick do not add up: the first claims
 * the level's blocks, later ones only raise the claim ({@code max}), and
 * the previous tick's claim is carried over, so the reach is the largest
 * level asked for this tick or the tick before.
 *
 * <h3>Players only</h3>
 *
 * Only players are affected.
 *
 * Removed on {@link #release(LivingEntity)}.
 */
public final class ReachesFurtherEffect implements Effect {

    private static final ResourceLocation BLOCK_REACH_ID =
            AwId.of("command_reaches_further_block");
    private static final ResourceLocation ENTITY_REACH_ID =
            AwId.of("command_reaches_further_entity");

    /**
     * One player's reach claim. {@code tick} is the newest tick asked for,
     * {@code now} the largest demand made this tick, {@code last} the
     * demand made one tick ago.
     */
    private static final class Claim {

        /**
         * Starting at the lowest long means the first ask always opens a new tick and finds no
         * previous demand.
         */
        long tick = Long.MIN_VALUE;
        double now;
        double last;

        /**
         * Records blocks as a demand for gameTime and returns the reach to apply.
         */
        double ask(final long gameTime, final double blocks) {
            if (gameTime != this.tick) {
                // The old demand carries over only when it was made exactly one tick earlier, and
                // any gap clears it.
                this.last = this.tick == gameTime - 1L ? this.now : 0.0;
                this.now = 0.0;
                this.tick = gameTime;
            }
            this.now = Math.max(this.now, blocks);
            // Tick 100 asking 3 returns 3, and a second ask of 2 that tick still returns 3. Tick
            // 101 asking 1 returns 3 from last. Tick 103 asking 1 returns 1, because tick 102 was
            // skipped.
            return Math.max(this.now, this.last);
        }
    }

    /** Claims per player; {@link #release} drops the entry. */
    private static final Map<UUID, Claim> CLAIMS = new ConcurrentHashMap<>();

    @Override public String id() { return "reaches_further"; }
    @Override public boolean hostile() { return false; }
    @Override public int unlockLevel() { return 5; }
    @Override public double defaultWeight() { return 20.0; }
    @Override public boolean hasLevel() { return true; }
    @Override public String numberUnit() { return "awakened.command.unit.blocks"; }

    @Override public boolean playersOnly() { return true; }

    @Override
    public boolean apply(final ServerPlayer caster, final LivingEntity target,
                         final int level, final int age) {
        // Non-players get no claim and no modifier, and the application counts as not worked.
        if (!(target instanceof Player)) return false;
        // Levels below one are clamped to one block, and a player's claim is created on their
        // first ask.
        final double blocks = CLAIMS.computeIfAbsent(target.getUUID(), k -> new Claim())
                .ask(target.level().getGameTime(), Math.max(1, level));
        // Checked before writing, so fresh means the reach amount changed, not merely that the
        // effect was applied again.
        final boolean fresh = !carries(target, blocks);
        // ADD_VALUE adds blocks straight onto the range, and both attributes get the same figure
        // under their own ids.
        Attrs.set(target, Attributes.BLOCK_INTERACTION_RANGE, BLOCK_REACH_ID, blocks,
                AttributeModifier.Operation.ADD_VALUE);
        Attrs.set(target, Attributes.ENTITY_INTERACTION_RANGE, ENTITY_REACH_ID, blocks,
                AttributeModifier.Operation.ADD_VALUE);
        return fresh;
    }

    /**
     * Whether the player already carries this reach, read back from the
     * block reach modifier.
     */
    private static boolean carries(final LivingEntity target, final double blocks) {
        final AttributeInstance inst = target.getAttribute(Attributes.BLOCK_INTERACTION_RANGE);
        final AttributeModifier current = inst == null ? null : inst.getModifier(BLOCK_REACH_ID);
        // Only the block modifier is read, since apply always writes both together, and the
        // comparison uses a small tolerance rather than exact equality.
        return current != null && Math.abs(current.amount() - blocks) < 1.0E-6;
    }

    @Override
    public void release(final LivingEntity target) {
        // Dropping the claim makes a later application start fresh instead of inheriting the old
        // tick's demand.
        CLAIMS.remove(target.getUUID());
        Attrs.set(target, Attributes.BLOCK_INTERACTION_RANGE, BLOCK_REACH_ID, 0.0,
                AttributeModifier.Operation.ADD_VALUE);
        Attrs.set(target, Attributes.ENTITY_INTERACTION_RANGE, ENTITY_REACH_ID, 0.0,
                AttributeModifier.Operation.ADD_VALUE);
    }

}
