/*
 * Using the tracker on the server first starts an item cooldown. It then scans a box around the
 * player for living monsters that implement AwakenedThreat and keeps the one with the smallest
 * squared distance. The target's name, rounded distance and a compass direction go to the action
 * bar, along with a beacon sound whose pitch rises as the target gets closer. When nothing is
 * found, it shows a gray message and plays a lower deactivate sound instead.
 */
package com.fensaro.awakened.content;

import com.fensaro.awakened.core.AwakenedThreat;
import com.fensaro.awakened.core.Fx;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** Reports the distance and direction of the nearest awakened threat. */
public final class TrackerItem extends Item {

	/** Search radius in blocks. */
	private static final double SCAN_RADIUS = 256.0;
	/** Cooldown after each use, in ticks. */
	private static final int COOLDOWN_TICKS = 30;
	/** Compass points, derived from the position delta rather than the player's facing. */
	private static final String[] CARDINALS = {"e", "se", "s", "sw", "w", "nw", "n", "ne"};

	public TrackerItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// The client call returns success with no cooldown, scan or message; only the server
		// instance acts.
		if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel server))
			return InteractionResultHolder.success(stack);

		// The cooldown applies whether or not anything is found.
		sp.getCooldowns().addCooldown(stack.getItem(), COOLDOWN_TICKS);
		var nearest = findNearestThreat(server, sp);
		if (nearest == null) {
			sp.displayClientMessage(Component.translatable("awakened.tracker.none").withStyle(ChatFormatting.GRAY), true);
			Fx.sound(server, sp.position(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.7f, 0.7f);
			return InteractionResultHolder.success(stack);
		}

		// The square root is taken once, for the one target shown, while the search itself
		// compares squared distances.
		double dist = Math.sqrt(sp.distanceToSqr(nearest));
		var dir = Component.translatable("awakened.tracker.dir."
				+ cardinal(nearest.getX() - sp.getX(), nearest.getZ() - sp.getZ()));
		sp.displayClientMessage(
				Component.translatable("awakened.tracker.found", nearest.getDisplayName(), (int) Math.round(dist), dir)
						.withStyle(ChatFormatting.RED), true);
		// Pitch rises as the target gets closer.
		float pitch = (float) (0.7 + (1.0 - Math.min(1.0, dist / SCAN_RADIUS)) * 0.9);
		Fx.sound(server, sp.position(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.9f, pitch);
		return InteractionResultHolder.success(stack);
	}

	/**
	 * The closest living monster within the scan radius that is an {@link AwakenedThreat},
	 * or null if there is none.
	 */
	private static LivingEntity findNearestThreat(ServerLevel level, Player player) {
		// The inflated box is a cube, vertical included, so diagonal targets up to about 443
		// blocks away can be found.
		AABB area = player.getBoundingBox().inflate(SCAN_RADIUS);
		List<Monster> exiles = level.getEntitiesOfClass(Monster.class, area,
				e -> e instanceof AwakenedThreat && e.isAlive());
		LivingEntity nearest = null;
		double closest = Double.MAX_VALUE;
		for (var exile : exiles) {
			double d = player.distanceToSqr(exile);
			// The strict comparison keeps the first entity found when two are equally close.
			if (d < closest) {
				closest = d;
				nearest = exile;
			}
		}
		return nearest;
	}

	private static String cardinal(double dx, double dz) {
		// Angle from +X (east) toward +Z (south), rounded to the nearest eighth of a circle.
		double deg = Math.toDegrees(Math.atan2(dz, dx));
		// Java's % keeps the sign, so adding 8 folds negative indices back into range. Example: dx
		// -10, dz -10 gives -135°, which rounds to -3, then -3 % 8 = -3, +8 = 5, and 5 % 8 = 5,
		// which is "nw".
		int i = ((int) Math.round(deg / 45.0) % 8 + 8) % 8;
		return CARDINALS[i];
	}
}
