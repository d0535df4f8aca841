package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Stand-in for net.minecraft.client.KeyMapping: a named key binding; the host hands it presses. */
public class KeyMapping {
    private final String name;
    private final Category category;
    private final InputConstants.Key key;
    private boolean down;
    private int clicks;

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key == -1 ? InputConstants.UNKNOWN : InputConstants.Type.KEYSYM.getOrCreate(key);
        this.category = category;
    }

    public String getName() { return name; }
    public Category getCategory() { return category; }
    public InputConstants.Key getKey() { return key; }
    public boolean isDown() { return down; }

    /**
     * A press also counts a click here, while the client counts clicks apart from setDown.
     */
    public void setDown(boolean down) {
        if (down && !this.down) clicks++;
        this.down = down;
    }

    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    /**
     * The client shows the key's display name, not its code as a character.
     */
    public Component getTranslatedKeyMessage() { return Component.literal(key.getValue() <= 0 ? "" : String.valueOf((char) key.getValue())); }

    public record Category(Identifier id) {
    }
}
