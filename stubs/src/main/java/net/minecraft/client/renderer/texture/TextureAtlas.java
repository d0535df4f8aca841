package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** Stand-in for net.minecraft.client.renderer.texture.TextureAtlas: sprites by name; unknown names give the missing sprite. */
public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(Identifier location) {
        this.location = location;
    }

    public void addSprite(TextureAtlasSprite sprite) {
        sprites.put(sprite.name(), sprite);
    }

    public TextureAtlasSprite getSprite(Identifier name) {
        return sprites.getOrDefault(name, TextureAtlasSprite.MISSING);
    }
}
