/*
 * Keeps a client-side copy of the entity ids listed in the local player's EXO_VISUAL attachment.
 * refresh replaces the whole set at once, so each isRevealed call reads one immutable snapshot.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.ExoVisual;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

public final class RevealClient {
    private RevealClient() {}

    /**
     * volatile makes a reader see the newest set reference. Set.copyOf collapses duplicate ids.
     */
    private static volatile Set<Integer> revealed = Set.of();

    public static void refresh() {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) {
            revealed = Set.of();
            return;
        }
        List<Integer> ids = ((ExoVisual) p.getData(AwakenedAttachments.EXO_VISUAL)).revealedIds();
        revealed = ids.isEmpty() ? Set.of() : Set.copyOf(ids);
    }

    public static boolean isRevealed(int entityId) {
        return revealed.contains(entityId);
    }

    /**
     * A null entity counts as not revealed.
     */
    public static boolean isRevealed(Entity e) {
        return e != null && revealed.contains(e.getId());
    }
}
