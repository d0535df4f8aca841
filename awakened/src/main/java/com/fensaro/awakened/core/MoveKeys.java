package com.fensaro.awakened.core;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Input;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * A player's movement keys, read server-side from the last client input.
 *
 * <p>The encoding is one byte: five booleans in five bits.
 */
@EventBusSubscriber(modid = "awakened")
public final class MoveKeys {

    private MoveKeys() {}

    public record Keys(boolean forward, boolean backward, boolean left, boolean right, boolean jump) {

        public static final Keys NONE = new Keys(false, false, false, false, false);

        /** Any horizontal directional input. */
        public boolean moving() { return forward || backward || left || right; }

        public byte bits() {
            // Bit layout is forward 1, backward 2, left 4, right 8, jump 16, so forward plus jump
            // is 17. fromBits must use the same layout.
            return (byte) ((forward ? 1 : 0) | (backward ? 2 : 0) | (left ? 4 : 0)
                    | (right ? 8 : 0) | (jump ? 16 : 0));
        }

        public static Keys fromBits(byte bits) {
            // Bits above 16 are ignored.
            return new Keys((bits & 1) != 0, (bits & 2) != 0, (bits & 4) != 0,
                    (bits & 8) != 0, (bits & 16) != 0);
        }
    }

    /** The player's keys from the last input the client reported. */
    public static Keys of(ServerPlayer player) {
        // This reflects the input the client last sent, which can lag behind what it is pressing
        // now.
        Input in = player.getLastClientInput();
        return new Keys(in.forward(), in.backward(), in.left(), in.right(), in.jump());
    }

    public static void relay(ServerPlayer player, Keys keys) {}

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {}
}
