package net.minecraft.client.player;

import net.minecraft.client.Options;
import net.minecraft.world.entity.player.Input;

/** Stand-in for net.minecraft.client.player.KeyboardInput: the movement keys read from the option key mappings. */
public class KeyboardInput extends ClientInput {
    private final Options options;

    public KeyboardInput(Options options) { this.options = options; }

    @Override
    public void tick() {
        keyPresses = new Input(options.keyUp.isDown(), options.keyDown.isDown(), options.keyLeft.isDown(), options.keyRight.isDown(),
                options.keyJump.isDown(), options.keyShift.isDown(), options.keySprint.isDown());
        forwardImpulse = (keyPresses.forward() ? 1 : 0) - (keyPresses.backward() ? 1 : 0);
        leftImpulse = (keyPresses.left() ? 1 : 0) - (keyPresses.right() ? 1 : 0);
    }
}
