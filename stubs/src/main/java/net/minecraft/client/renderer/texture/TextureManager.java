package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** Stand-in for net.minecraft.client.renderer.texture.TextureManager: loaded textures by id. */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    /**
     * This stub returns null for an id that was never registered, while the real manager loads and
     * registers that texture instead.
     */
    public AbstractTexture getTexture(Identifier id) {
        return textures.get(id);
    }

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }
}
