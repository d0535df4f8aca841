package com.fensaro.awakened.client.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.ModList;

/**
 * Optional, reflective bridge to Cosmetic Armor Reworked (cosmeticarmorreworked). When installed, it swaps
 * equipped vanilla armor for cosmetic "skins"; the player's base-armor layer then has to be skipped for those
 * slots. When CAR is absent every query returns "not skinned". All CAR calls are reflective and client-side
 * only, so there is no compile-time dependency and no class load when CAR is missing.
 */
public final class CosmeticArmorCompat {

	private static final String MOD_ID = "cosmeticarmorreworked";

	// Slot indices passed to CAStacksBase#isSkinArmor: FEET=0, LEGS=1, CHEST=2, HEAD=3.
	private static final int SLOT_FEET = 0;
	private static final int SLOT_LEGS = 1;
	private static final int SLOT_CHEST = 2;
	private static final int SLOT_HEAD = 3;
	private static final int SLOT_COUNT = 4;

	/** Bitmask value meaning "every armor slot is skinned" -- boots, legs, chest and head all carry a CAR skin. */
	public static final int ALL_SKINNED = 0b1111;

	private static Method getCAStacksClient; // CosArmorAPI.getCAStacksClient(UUID);
	private static Method isSkinArmor; // CAStacksBase#isSkinArmor(int slot).
	private static Field disabled; // PlayerRenderHandler.Disabled (public static boolean).

	private static boolean resolved;
	private static boolean available;

	private CosmeticArmorCompat() {}

	/**
	 * Bitmask of which armor slots the player's CAR skins cover: bit0 = feet (boots), bit1 = legs, bit2 = chest,
	 * bit3 = head (hat). Returns 0 when CAR is absent, its layer is disabled, or no skins are present.
	 */
	public static int skinnedMask(LivingEntity living) {
		if (living == null || !wire()) return 0;
		try {
			// Respect CAR's own global on/off switch.
			if (disabled != null && disabled.getBoolean(null)) return 0;
			Object stacks = getCAStacksClient.invoke(null, living.getUUID());
			if (stacks == null) return 0;
			int mask = 0;
			for (int slot = 0; slot < SLOT_COUNT; slot++) {
				// Only a Boolean TRUE sets the bit; null or any other result counts as unskinned.
				// For example, skinned feet and chest give 0b0101 = 5.
				if (Boolean.TRUE.equals(isSkinArmor.invoke(stacks, slot))) mask |= 1 << slot;
			}
			return mask;
		} catch (Throwable t) {
			// resolved stays true, so wire() returns false from now on and every later mask is 0.
			available = false; // CAR present but its API call failed -> stop trying.
			return 0;
		}
	}

	/**
	 * True only when every armor slot (feet, legs, chest, head) carries a CAR skin. False when CAR is absent.
	 */
	public static boolean allSkinned(int mask) {
		// Bits above bit 3 are ignored, so 0b1_1111 still counts as all skinned.
		return (mask & ALL_SKINNED) == ALL_SKINNED;
	}

	/** True if the skin on {@code slot} should replace the base armor draw for that slot (feet/legs/chest/head). */
	public static boolean skinned(int mask, EquipmentSlot slot) {
		int idx = index(slot);
		// The bit index is the CAR slot number, so HEAD tests bit 3 (mask & 8).
		return idx >= 0 && (mask & (1 << idx)) != 0;
	}

	private static int index(EquipmentSlot slot) {
		if (slot == null) return -1;
		return switch (slot) {
			case HEAD -> SLOT_HEAD;
			case CHEST -> SLOT_CHEST;
			case LEGS -> SLOT_LEGS;
			case FEET -> SLOT_FEET;
			default -> -1; // mainhand / offhand / body never carry a CAR skin.
		};
	}

	private static boolean wire() {
		if (!resolved) {
			// resolved is set before probing, so a missing or broken CAR is looked up only once;
			// later calls just return the cached flag.
			resolved = true;
			available = false;
			// isLoaded is checked before Class.forName, so no CAR class is loaded when the mod is
			// absent.
			if (ModList.get() == null || !ModList.get().isLoaded(MOD_ID)) return false;
			try {
				Class<?> api = Class.forName("lain.mods.cos.api.CosArmorAPI");
				Class<?> stacks = Class.forName("lain.mods.cos.api.inventory.CAStacksBase");
				getCAStacksClient = api.getMethod("getCAStacksClient", UUID.class);
				isSkinArmor = stacks.getMethod("isSkinArmor", int.class);
				available = true;
				try {
					disabled = Class.forName("lain.mods.cos.impl.client.PlayerRenderHandler").getField("Disabled");
				} catch (Throwable ignored) {
					disabled = null; // absent field just means we can't read CAR's global toggle; not fatal.
				}
			} catch (Throwable e) {
				available = false;
			}
		}
		return available;
	}
}
