/*
 * Tells the server whether the local player's reaper aura should be hidden, using the client
 * config setting for the current camera mode. tick sends a ReaperHideAuraPayload on the first tick
 * with a player and connection, and after that only when the hidden state changes.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.core.net.ReaperHideAuraPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class ReaperSelfAura {

    private ReaperSelfAura() {}

    private static boolean lastSent;
    private static boolean inited;

    public static boolean visible() {
        boolean firstPerson = Minecraft.getInstance().options.getCameraType().isFirstPerson();
        return firstPerson
                ? ClientConfig.REAPER_AURA_SELF_FIRST.get()
                : ClientConfig.REAPER_AURA_SELF_THIRD.get();
    }

    /**
     * Returns true only when the power id is "reaper" and the setting for the current camera mode
     * turns the aura off.
     */
    public static boolean hidden() {
        return "reaper".equals(ClientPowerState.get().powerId()) && !visible();
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Clearing inited while disconnected makes the next connected tick send the state again,
        // even if it has not changed.
        if (mc.player == null || mc.getConnection() == null) {
            inited = false;
            return;
        }
        boolean h = hidden();
        if (inited && h == lastSent) return;
        inited = true;
        lastSent = h;
        ClientPacketDistributor.sendToServer(new ReaperHideAuraPayload(h), new CustomPacketPayload[0]);
    }
}
