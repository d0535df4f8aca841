package com.fensaro.awakened.content.command;

import com.fensaro.awakened.content.command.vocab.effect.ReturnsHereEffect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Command's game-bus listeners: log-in recovery, damage shields and damage multipliers, bound targets leaving a level,
 * and cleanup when the server stops.
 *
 * <p>Shields listen to {@code LivingIncomingDamageEvent} at high priority and cancel the hit when
 * {@link RuleEngine#shieldsFrom} says one of the player's rules protects against it.
 */
public final class CommandEvents {
	private CommandEvents() {}

	public static void register(final IEventBus gameBus) {
		gameBus.addListener(CommandEvents::onTargetLeave);
		// High priority lets a shield cancel the hit first. onHeldBodyDamage, at normal priority
		// and not receiving cancelled events, then never runs.
		gameBus.addListener(EventPriority.HIGH, CommandEvents::onIncomingDamage);
		gameBus.addListener(CommandEvents::onHeldBodyDamage);
		gameBus.addListener(CommandEvents::onLogin);
		gameBus.addListener(ReturnsHereEffect::onFall);
		gameBus.addListener(CommandEvents::onServerStopped);
	}

	private static void onLogin(final PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && CommandPower.owns(player)) {
			// Only players who own the power are recovered on log-in.
			RuleEngine.restoreAfterCrash(player);
		}
	}

	private static void onIncomingDamage(final LivingIncomingDamageEvent event) {
		if (event.getEntity() instanceof final ServerPlayer player
				&& CommandPower.owns(player)
				&& RuleEngine.shieldsFrom(player, event.getSource())) {
			event.setCanceled(true);
		}
	}

	private static void onHeldBodyDamage(final LivingIncomingDamageEvent event) {
		// The multiplier applies to any living entity, not only players, and only on the server.
		if (event.getEntity().level().isClientSide()) {
			return;
		}
		final float factor = RuleEngine.incomingDamageMultiplier(event.getEntity());
		// A factor of exactly 1 leaves the amount untouched.
		if (factor != 1.0F) {
			event.setAmount(event.getAmount() * factor);
		}
	}

	/**
	 * A bound target left its level: report it as destroyed or merely gone, depending on its removal reason.
	 */
	private static void onTargetLeave(final EntityLeaveLevelEvent event) {
		final Entity body = event.getEntity();
		if (!Landings.isBoundTarget(body.getUUID())) {
			return;
		}
		// Only server levels report, since the handlers need the server.
		if (event.getLevel() instanceof final ServerLevel level) {
			final Entity.RemovalReason reason = body.getRemovalReason();
			// A missing removal reason is treated as gone, not destroyed.
			if (reason != null && reason.shouldDestroy()) {
				RuleEngine.onTargetDestroyed(level.getServer(), body.getUUID());
			} else {
				RuleEngine.onTargetGone(level.getServer(), body.getUUID());
			}
		}
	}

	/** Clears all rule state once the server has stopped. */
	private static void onServerStopped(final ServerStoppedEvent event) {
		// Runs after the server has stopped, so no rule ticks can race this clear.
		RuleEngine.clearAll(event.getServer());
	}

}
