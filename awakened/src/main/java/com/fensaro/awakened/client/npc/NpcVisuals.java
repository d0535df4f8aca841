package com.fensaro.awakened.client.npc;

import com.fensaro.awakened.core.npc.NpcKit;
import com.fensaro.awakened.core.npc.NpcKits;

import java.util.HashMap;
import java.util.Map;

import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Per-kit visual contributions (layers, part transforms, render stamps), keyed by the kit's
 *  id. A kit without registered visuals falls back to {@link NpcKitVisuals#NONE}. */
public final class NpcVisuals {
    private static final Map<String, NpcKitVisuals> VISUALS = new HashMap<>();

    private NpcVisuals() {}

    /**
     * A later call with the same kit id replaces the earlier visuals. The renderer factory reads
     * the map when it runs, so visuals registered after renderers are built never reach them.
     */
    public static void register(String kitId, NpcKitVisuals visuals) {
        VISUALS.put(kitId, visuals);
    }

    public static NpcKitVisuals of(NpcKit kit) {
        return VISUALS.getOrDefault(kit.id(), NpcKitVisuals.NONE);
    }

    /** One renderer per {@link NpcKit}, each bound to its kit's skin and visuals. */
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        for (NpcKit kit : NpcKits.all()) {
            event.registerEntityRenderer(kit.type().get(),
                    ctx -> new PoweredNpcRenderer(ctx, kit, of(kit)));
        }
    }
}
