package com.fensaro.awakened.client;

import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.net.SpiderSwingPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-tick dive detection: a double-tap on sprint while airborne starts a dive, or ends
 * one already in progress. Packets go out through {@link SpiderSwingController#send}.
 */
public final class SpiderDiveInput {

    private static final DoubleTap SPRINT = new DoubleTap();

    private SpiderDiveInput() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(SpiderDiveInput::onClientTick);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        var player = mc.player;
        // Sprint key counts only with no screen open.
        boolean sprint = player != null
                && mc.screen == null
                && mc.options.keySprint.isDown();
        // The tap tracker is reset on every tick a dive is impossible. A tap made before that
        // can't pair with one made after it.
        if (player == null || !canDive(player)) {
            SPRINT.reset(sprint);
            return;
        }
        // Double-tap detection, aware of the toggle-sprint option.
        if (!SPRINT.update(sprint, ((Boolean) mc.options.toggleSprint().get()))) return;
        int slot = SpiderSwingController.swingSlot();
        // With no usable swing slot, no dive packet is sent.
        if (slot < 0) return;
        boolean diving = player.getData(AwakenedAttachments.SPIDER_VISUAL).diving();
        // Starting a dive cancels the current trick.
        if (!diving) {
            SpiderTrickController.cancelCurrent();
        }
        // 9 ends the dive, 8 starts it.
        SpiderSwingController.send(SpiderSwingPayload.of(diving ? 9 : 8, slot));
    }

    /**
     * The power check reads the live power id. Ending a dive must also pass every one of these
     * checks.
     */
    private static boolean canDive(LocalPlayer player) {
        return "spider".equals(ClientPowerState.get().livePowerId())
                && !player.onGround()
                && !player.isInWater()
                && !player.getAbilities().flying
                && !SpiderSwingController.swinging()
                && !SpiderSwingController.gliding()
                && !SpiderSwingController.zipping()
                && !SpiderSwingController.striking();
    }
}
