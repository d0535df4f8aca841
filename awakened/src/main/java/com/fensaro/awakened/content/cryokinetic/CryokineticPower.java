/*
 * Registers the ice power: its five abilities in slot order, theme colour, signature slot, a
 * passive tick and an awakening effect. signatureSlot indexes the ability list, so slot 2 is
 * FrozenSolidAbility. Each passive tick advances Frostbite for the whole server after the base
 * tick. Awakening plays a 3.2-radius freeze wave and a heavy crystal burst around the player.
 */
package com.fensaro.awakened.content.cryokinetic;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Power;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Cryokinetic — an ice power.
 *
 * <ul>
 *   <li>{@link FrostBreathAbility}: sustained freezing breath cone
 *   <li>{@link ColdSnapAbility}: thrown ice shard
 *   <li>{@link FrozenSolidAbility} <b>SIGNATURE</b>
 *   <li>{@link GlacialSlideAbility}
 *   <li>{@link GlacialRampartAbility}: wall of ice
 * </ul>
 */
public final class CryokineticPower extends Power {
	public CryokineticPower() {
		// List order defines the slot numbers that signatureSlot refers to.
		super("cryokinetic", List.of(new FrostBreathAbility(), new ColdSnapAbility(), new FrozenSolidAbility(), new GlacialSlideAbility(), new GlacialRampartAbility()));
	}

	@Override
	public int themeColor() {
		return 0xFF66E0FF; // same as frost
	}

	@Override
	public int signatureSlot() {
		return 2; // Frozen Solid
	}

	@Override
	public void passiveTick(ServerPlayer player, PowerData data) {
		super.passiveTick(player, data);
		MinecraftServer server = player.level().getServer();
		// Frostbite is advanced server-wide through this hook; a null server skips it.
		if (server != null) Frostbite.tickAll(server);
	}

	@Override
	public void onAwaken(ServerPlayer player) {
		ServerLevel level = player.level();
		Vec3 c = player.position().add(0, 1, 0);
		// Wave centred one block up; the ring is placed 0.1 above the feet.
		CryoFx.frostBurst(level, c, 3.2, player.position().add(0, 0.1, 0));
		CryoFx.crystals(level, c, 60, 1.3);
		Fx.sound(level, player.position(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.2F, 0.5F);
	}

	@Override
	public List<String> extraBalanceKeys() {
		// Balance key not named after any single ability.
		return List.of("CryokineticFrostbite");
	}
}
