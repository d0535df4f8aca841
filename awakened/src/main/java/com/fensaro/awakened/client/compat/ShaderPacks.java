package com.fensaro.awakened.client.compat;

import net.neoforged.fml.ModList;

/**
 * Whether the world renders through a shader pack. Shader loaders are optional and not build dependencies, so no
 * loader API is linked: a loaded mod whose id names shaders counts as a pack loader. Resolved once, since the
 * mod list is fixed for the session.
 */
public final class ShaderPacks {

    private static Boolean active;

    private ShaderPacks() {
    }

    public static boolean active() {
        if (active == null) {
            active = ModList.get().getMods().stream().anyMatch(mod -> mod.getModId().contains("shader"));
        }
        return active;
    }
}
