/*
 * Holds only a name and an optional texture and compares them by value, unlike the real render
 * type, which also carries its draw state.
 */
package net.minecraft.client.renderer.rendertype;

import java.util.Optional;
import net.minecraft.resources.Identifier;

/** Stand-in for net.minecraft.client.renderer.rendertype.RenderType: a named draw setup, with its texture if any. */
public class RenderType {
    private final String name;
    private final Identifier texture;

    public RenderType(String name, Identifier texture) {
        this.name = name;
        this.texture = texture;
    }

    public Optional<Identifier> texture() {
        return Optional.ofNullable(texture);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RenderType t && name.equals(t.name) && java.util.Objects.equals(texture, t.texture);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + java.util.Objects.hashCode(texture);
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
