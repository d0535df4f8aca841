/*
 * Builds the four-option Exo-Savant radial wheel from a snapshot of the local player's ExoVisual,
 * mastery level and default-flight preference, and handles a selection by its index. Options 0 to
 * 2 each send a parameterless payload and leave the actual change to the server. Option 3 flips
 * the local flight preference before sending its own payload. Lock flags and reason labels are
 * computed once, at creation, so a screen reflects the state as it was when opened.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.client.screen.RadialWheelScreen;
import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.content.exosavant.ExoPiece;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.ExoVisual;
import com.fensaro.awakened.core.net.ExoDeployPayload;
import com.fensaro.awakened.core.net.ExoFailsafePayload;
import com.fensaro.awakened.core.net.ExoFlightPrefPayload;
import com.fensaro.awakened.core.net.ExoVisorPayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The Exo-Savant radial — visor, failsafe, summon/recall and the default flight
 * mode — over the shared wheel screen. Selections send the matching packets to
 * the server; options are locked when their gear or mastery level is missing.
 */
public final class ExoWheel {

    /** Accent colour of the wheel options. */
    private static final int COLOR = 0xFF4FC3F7;

    private ExoWheel() {}

    /** Builds a fresh wheel snapshot for the local player. */
    public static RadialWheelScreen create() {
        // This requires mc.player to be non-null, since getData is called on it directly.
        LocalPlayer player = Minecraft.getInstance().player;
        ExoVisual vis = player.getData(AwakenedAttachments.EXO_VISUAL);
        int mastery = ClientPowerState.get().masteryLevel();
        boolean suited = vis.suited();
        boolean helmetBuilt = (vis.builtMask() & ExoPiece.HELMET.bit()) != 0;
        boolean chip = vis.chipInstalled();

        // The visor's lock flag and its need_helmet reason both follow the same test: the player
        // must be suited and have the helmet bit in the built mask.
        RadialWheelScreen.RadialOption visor = new RadialWheelScreen.RadialOption(
                null, COLOR,
                Component.translatable(vis.visorOpen()
                        ? "awakened.exo_wheel.mask_close" : "awakened.exo_wheel.mask_open"),
                !suited || !helmetBuilt, !suited || !helmetBuilt
                        ? Component.translatable("awakened.exo_wheel.need_helmet") : null,
                vis.visorOpen(), 0, null, true, new ItemStack((ItemLike) AwakenedItems.EXOSAVANT_HELMET.get()));

        // The failsafe needs the chip and mastery 13; a missing chip is reported before the level,
        // so a player lacking both sees need_chip.
        boolean fsLocked = !chip || mastery < 13;
        RadialWheelScreen.RadialOption fs = new RadialWheelScreen.RadialOption(
                null, COLOR,
                Component.translatable(vis.failsafeArmed()
                        ? "awakened.exo_wheel.failsafe_on" : "awakened.exo_wheel.failsafe_off"),
                fsLocked,
                !fsLocked ? null : (!chip ? Component.translatable("awakened.exo_wheel.need_chip")
                        : Component.literal("Lv 13")),
                vis.failsafeArmed(), 1, null, true, new ItemStack(Items.TOTEM_OF_UNDYING));

        // Summon locks only when the player is neither suited nor has the chip, so recall stays
        // available while suited even without a chip.
        boolean summonLocked = !suited && !chip;
        RadialWheelScreen.RadialOption summon = new RadialWheelScreen.RadialOption(
                null, COLOR,
                Component.translatable(suited ? "awakened.exo_wheel.recall" : "awakened.exo_wheel.summon"),
                summonLocked, summonLocked ? Component.translatable("awakened.exo_wheel.need_chip") : null,
                false, 2, null, true, new ItemStack((ItemLike) AwakenedItems.EXOSAVANT_CHESTPLATE.get()));

        // Flight mode unlocks at mastery 8; its label and icon show the current local default, a
        // rocket for jet and a feather for hover.
        boolean flightLocked = mastery < 8;
        boolean jet = ExoClientState.defaultJet();
        RadialWheelScreen.RadialOption flight = new RadialWheelScreen.RadialOption(
                null, COLOR,
                Component.translatable(jet ? "awakened.exo_wheel.flight_jet" : "awakened.exo_wheel.flight_hover"),
                flightLocked, flightLocked ? Component.literal("Lv 8") : null, jet, 3, null, true,
                new ItemStack(jet ? Items.FIREWORK_ROCKET : Items.FEATHER));

        // onSelect's cases assume this list order: visor, failsafe, summon, flight.
        return new RadialWheelScreen(Component.translatable("awakened.exo_wheel.title"),
                List.of(visor, fs, summon, flight), ExoWheel::onSelect, AwakenedKeybinds.SECONDARY_ABILITY);
    }

    private static void onSelect(int index) {
        switch (index) {
            case 0 -> send(ExoVisorPayload.INSTANCE);
            case 1 -> send(ExoFailsafePayload.INSTANCE);
            case 2 -> send(ExoDeployPayload.INSTANCE);
            case 3 -> toggleDefaultFlight();
            // Any other index is ignored.
            default -> { }
        }
    }

    /** Toggles flight's default mode locally first, then tells the server. */
    public static void toggleDefaultFlight() {
        // The local value flips before sending, so a wheel built right afterwards already shows
        // the new mode; the payload carries no value.
        ExoClientState.setDefaultJet(!ExoClientState.defaultJet());
        send(ExoFlightPrefPayload.INSTANCE);
    }

    private static void send(CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
    }
}
