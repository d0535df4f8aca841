package net.minecraft.client.player;

import net.minecraft.client.Options;

/** Stand-in for net.minecraft.client.player.KeyboardInput: input read from the option key mappings. */
public class KeyboardInput extends ClientInput {
    private final Options options;

    public KeyboardInput(Options options) { this.options = options; }

    @Override
    public void tick() {
        forwardImpulse = (options.keyUp.isDown() ? 1 : 0) - (options.keyDown.isDown() ? 1 : 0);
        leftImpulse = (options.keyLeft.isDown() ? 1 : 0) - (options.keyRight.isDown() ? 1 : 0);
    }
}
