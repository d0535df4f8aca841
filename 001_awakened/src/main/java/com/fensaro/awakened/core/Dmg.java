/*
 * Routes damage through hurt or weaponHurt into apply. apply refuses harm between teammates, lets
 * an installed Watcher see the hit before and learn its outcome after, then calls Entity.hurt. Two
 * static fields carry per-hit state. Every wrapper saves hitKind and restores it in a finally
 * block, so nested hits unwind correctly. suppressKnockbackFor names the target of a
 * hurtNoKnockback call so that onKnockBack can cancel its knockback event. onEnchantmentLevel
 * reads hitKind to zero looting during ability hits on the server thread.
 */
package com.fensaro.awakened.core;

import com.fensaro.awakened.core.team.Teams;
import com.fensaro.awakened.mixin.LivingHurtCooldownAccessor;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Shared helpers for dealing damage from abilities and weapons: team checks, tracking what kind of hit
 * is being dealt, knockback suppression, and an optional watcher notified around each hit.
 */
@EventBusSubscriber(modid = "awakened")
public final class Dmg {
	private Dmg() {}

	/** What kind of hit is being dealt right now. */
	private enum HitKind {
		/** Nothing dealing damage right now. */
		NONE,
		/** An ability hit. */
		ABILITY,
		/** A weapon hit. */
		WEAPON
	}

	/** The kind of hit being dealt right now. */
	private static HitKind hitKind = HitKind.NONE;

	/** Entity id whose knockback is cancelled for the current hit, or -1 for none. */
	private static int suppressKnockbackFor = -1;

	/**
	 * Called before each hit; the consumer it returns, if any, is told whether the hit landed.
	 */
	@FunctionalInterface
	public interface Watcher {
		/**
		 * Return null to skip the after-hit callback; the Boolean passed to the consumer is the
		 * value Entity.hurt returned.
		 */
		Consumer<Boolean> before(Entity target, DamageSource src, float amount);
	}

	/**
	 * apply reads this once into a local, so a watcher swapped in mid-hit does not change which
	 * consumer receives the result.
	 */
	private static volatile Watcher watcher;
	/** Vanilla's post-hit invulnerability window, in ticks. */
	private static final int VANILLA_HURT_WINDOW = 20;

	/**
	 * Build a {@link DamageSource} of the given damage type credited to {@code source}.
	 */
	public static DamageSource by(ServerPlayer source, ResourceKey<DamageType> type) {
		return by((Entity) source, type);
	}

	/**
	 * Entity variant of {@link #by(ServerPlayer, ResourceKey)}.
	 */
	public static DamageSource by(Entity source, ResourceKey<DamageType> type) {
		// Throws if the damage type is not in the level's registry. The null direct entity makes
		// source the causing entity, which is what getEntity() returns for the team check.
		var holder = source.level().registryAccess()
				.lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(type);
		return new DamageSource(holder, null, source);
	}

	/** Deal a hit; a player-sourced hit outside any other hit counts as an ability hit. */
	public static boolean hurt(Entity target, ServerLevel level, DamageSource src, float amount) {
		// Keep an outer hit's kind; otherwise a hit from a player is an ability hit.
		var prev = hitKind;
		// Examples: a player source with no outer hit gives ABILITY. The same call inside
		// weaponHurt stays WEAPON. A mob source with no outer hit stays NONE.
		hitKind = prev == HitKind.NONE && src.getEntity() instanceof Player ? HitKind.ABILITY : prev;
		try {
			return apply(target, level, src, amount);
		} finally {
			hitKind = prev;
		}
	}

	/** Deal a hit as a weapon hit. */
	public static boolean weaponHurt(Entity target, ServerLevel level, DamageSource src, float amount) {
		var prev = hitKind;
		hitKind = HitKind.WEAPON;
		try {
			return apply(target, level, src, amount);
		} finally {
			hitKind = prev;
		}
	}

	/**
	 * Runs {@code rider} as a weapon hit, unless a hit kind is already set, which it keeps.
	 */
	public static void ridingHit(Runnable rider) {
		var prev = hitKind;
		// Unlike weaponHurt, this only sets WEAPON when no kind is active, so a rider inside an
		// ability hit still counts as an ability hit.
		hitKind = prev == HitKind.NONE ? HitKind.WEAPON : prev;
		try {
			rider.run();
		} finally {
			hitKind = prev;
		}
	}

	/** True while an ability is dealing a hit. */
	public static boolean inAbilityHit() {
		return hitKind == HitKind.ABILITY;
	}

	/** Runs {@code drop} as an ability hit for the duration. */
	public static void asAbilityHit(Runnable drop) {
		var prev = hitKind;
		// Forces ABILITY even inside a weapon hit, so looting is stripped for whatever drop runs.
		hitKind = HitKind.ABILITY;
		try {
			drop.run();
		} finally {
			hitKind = prev;
		}
	}

	/** Installs the hit watcher. */
	public static void watch(Watcher installed) {
		watcher = installed;
	}

	private static boolean apply(Entity target, ServerLevel level, DamageSource src, float amount) {
		// The team check comes first, so the watcher is never told about a refused hit.
		if (Teams.harmForbidden(src.getEntity(), target)) return false;
		var reacts = watcher;
		var after = reacts == null ? null : reacts.before(target, src, amount);

		boolean landed = hurtVanilla(target, level, src, amount);

		// If Entity.hurt throws, the after consumer is skipped.
		if (after != null) after.accept(landed);
		return landed;
	}

	/** The plain vanilla hurt call. */
	private static boolean hurtVanilla(Entity target, ServerLevel level, DamageSource src, float amount) {
		return target.hurt(src, amount);
	}

	/**
	 * {@code base} modified by the weapon's enchantments.
	 */
	public static float weaponBonus(ServerLevel level, ItemStack weapon, Entity target, DamageSource src, float base) {
		return EnchantmentHelper.modifyDamage(level, weapon, target, src, base);
	}

	/**
	 * Deal a hit with a living target's last-hurt amount cleared, so rapid hits are not swallowed by
	 * vanilla's hit window after the first one. The watcher still sees it.
	 */
	public static boolean hurtRapid(Entity target, ServerLevel level, DamageSource src, float amount) {
		if (Teams.harmForbidden(src.getEntity(), target)) return false;
		// The team check repeats apply's on purpose: a refused hit returns before the target's
		// last-hurt amount is zeroed, leaving its state untouched.
		if (target instanceof LivingEntity living) ((LivingHurtCooldownAccessor) living).awakened$setLastHurt(0f);
		return hurt(target, level, src, amount);
	}

	/**
	 * Deal a hit without knockback, ignoring the target's current invulnerability window. If the hit
	 * does not land, the target keeps at least the window it had.
	 */
	public static boolean hurtThrough(Entity target, ServerLevel level, DamageSource src, float amount) {
		if (Teams.harmForbidden(src.getEntity(), target)) return false;
		int had = target.invulnerableTime;
		target.invulnerableTime = 0;
		boolean dealt = hurtNoKnockback(target, level, src, amount);
		// Example: the target had 15 ticks and the hit misses with the window at 0, so the window
		// goes back to 15; a landed hit keeps whatever window vanilla set.
		if (!dealt) target.invulnerableTime = Math.max(target.invulnerableTime, had);
		return dealt;
	}

	/**
	 * Deal a tick hit without knockback that ignores the target's hurt window, then restore the window
	 * and last-hurt amount the target had, keeping a longer window the hit itself set.
	 */
	public static boolean hurtTick(LivingEntity target, ServerLevel level, DamageSource src, float amount) {
		if (Teams.harmForbidden(src.getEntity(), target)) return false;
		var cooldown = (LivingHurtCooldownAccessor) target;
		int had = target.invulnerableTime;
		float latest = cooldown.awakened$getLastHurt();

		target.invulnerableTime = 0;
		try {
			return hurtNoKnockback(target, level, src, amount);
		} finally {
			// Runs on a miss too: a window longer than vanilla's is kept, otherwise the old one returns.
			int after = target.invulnerableTime;
			// Examples: had 5, and a landed hit sets 20, which is not above 20, so the window
			// returns to 5. A hit that sets 40 keeps max(40, 5) = 40. A miss leaves 0, so the
			// window returns to 5.
			target.invulnerableTime = after > VANILLA_HURT_WINDOW ? Math.max(after, had) : had;
			// Puts back the recorded last-hurt amount, so the tick's amount does not replace the
			// one the target had.
			cooldown.awakened$setLastHurt(latest);
		}
	}

	/** Deal a hit without giving the victim a shove. */
	public static boolean hurtNoKnockback(Entity target, ServerLevel level, DamageSource src, float amount) {
		// The outer value is saved so a nested no-knockback hit on another entity restores the
		// first target's suppression afterwards.
		int outer = suppressKnockbackFor;
		suppressKnockbackFor = target.getId();
		try {
			return hurt(target, level, src, amount);
		} finally {
			suppressKnockbackFor = outer;
		}
	}

	/**
	 * Credit the victim to {@code player} as its last attacker, without dealing a hit.
	 */
	public static void creditTo(LivingEntity victim, Player player) {
		victim.setLastHurtByPlayer(player);
	}

	@SubscribeEvent
	public static void onKnockBack(LivingKnockBackEvent e) {
		// Only the named entity's knockback is cancelled; knockback on any other entity during the
		// hit goes through.
		if (suppressKnockbackFor >= 0 && e.getEntity().getId() == suppressKnockbackFor) {
			e.setCanceled(true);
		}
	}

	/**
	 * Ability hits on the server thread get no looting.
	 */
	@SubscribeEvent
	public static void onEnchantmentLevel(GetEnchantmentLevelEvent e) {
		// This applies to every looting query while an ability hit is active, such as loot rolled
		// when the hit kills. The thread check keeps queries made on other threads from reading
		// this shared static.
		if (hitKind == HitKind.ABILITY && e.isTargetting(Enchantments.LOOTING) && onServerThread()) {
			e.getHolder(Enchantments.LOOTING).ifPresent(looting -> e.getEnchantments().set(looting, 0));
		}
	}

	/**
	 * Whether this runs on the running server's thread.
	 */
	private static boolean onServerThread() {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		return server != null && server.isSameThread();
	}

	/**
	 * Convenience: the server level a player is in.
	 */
	public static ServerLevel serverLevel(ServerPlayer player) {
		return player.serverLevel();
	}
}
