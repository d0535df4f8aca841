/*
 * Each client tick, reads five movement keys and sends them to the server when they change. While
 * any key stays held, it also resends every 20 ticks.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.core.MoveKeys;
import com.fensaro.awakened.core.net.MoveKeysPayload;

@net.neoforged.fml.common.EventBusSubscriber(
        modid = "awakened",
        value = net.neoforged.api.distmarker.Dist.CLIENT)
public final class MoveKeysRelay {

    private MoveKeysRelay() {}

    private static final int REMIND_TICKS = 20;

    private static MoveKeys.Keys lastSent = MoveKeys.Keys.NONE;
    private static net.minecraft.world.entity.player.Player lastPlayer;
    private static int sinceSent;

    @net.neoforged.bus.api.SubscribeEvent
    public static void onClientTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        var connection = mc.getConnection();
        // Nothing is sent unless connected to a server that has the channel registered.
        if (mc.player == null || connection == null
                || !connection.hasChannel(MoveKeysPayload.TYPE)) return;

        // A new player object resets lastSent to NONE, so any held keys are sent at once.
        if (mc.player != lastPlayer) {
            lastPlayer = mc.player;
            lastSent = MoveKeys.Keys.NONE;
        }

        MoveKeys.Keys now = new MoveKeys.Keys(
                mc.options.keyUp.isDown(),
                mc.options.keyDown.isDown(),
                mc.options.keyLeft.isDown(),
                mc.options.keyRight.isDown(),
                mc.options.keyJump.isDown());

        sinceSent++;
        // Unchanged keys are resent periodically while something is held.
        boolean held = now.moving() || now.jump();
        // If W has been held since the last send, the relay sends again only when sinceSent
        // reaches 20. Unchanged released keys are never resent.
        if (now.equals(lastSent) && (!held || sinceSent < REMIND_TICKS)) return;

        net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(new MoveKeysPayload(now));
        lastSent = now;
        sinceSent = 0;
    }
}
