package net.neoforged.neoforge.client.event;

import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Stand-in for NeoForge's InputEvent: raw input the host hands to the mod. */
public abstract class InputEvent extends Event {
    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        private final double deltaY;

        public MouseScrollingEvent(double deltaY) { this.deltaY = deltaY; }

        public double getScrollDeltaY() { return deltaY; }
    }

    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final int button;
        private final InteractionHand hand;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(int button, InteractionHand hand) {
            this.button = button;
            this.hand = hand;
        }

        public boolean isAttack() { return button == 0; }
        public boolean isUseItem() { return button == 1; }
        public boolean isPickBlock() { return button == 2; }
        public InteractionHand getHand() { return hand; }
        /** Whether the hand swings when the event is cancelled (it does unless told not to). */
        public void setSwingHand(boolean swingHand) { this.swingHand = swingHand; }
        public boolean shouldSwingHand() { return swingHand; }
    }
}
