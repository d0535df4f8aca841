package net.minecraft.client.renderer;

import java.util.Set;
import net.minecraft.resources.Identifier;

/** Stand-in for net.minecraft.client.renderer.ShaderManager: post chains exist where their JSON is on the class path. */
public class ShaderManager {
    public PostChain getPostChain(Identifier id, Set<Identifier> targets) {
        String file = "/assets/" + id.getNamespace() + "/post_effect/" + id.getPath() + ".json";
        return ShaderManager.class.getResource(file) != null ? new PostChain() : null;
    }
}
