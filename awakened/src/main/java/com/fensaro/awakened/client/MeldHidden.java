package com.fensaro.awakened.client;

import com.fensaro.awakened.content.earth.StoneMechEntity;
import com.fensaro.awakened.core.AwId;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * Client-side hide registry for the Meld ability: entity ids marked hidden here, and
 * avatars whose render state carries {@link #HIDDEN_KEY}, are not rendered as players.
 */
public final class MeldHidden {
    private MeldHidden() {}

    /** Render-state flag for an avatar whose player render should be cancelled. */
    public static final ContextKey<Boolean> HIDDEN_KEY =
            new ContextKey<>(AwId.of("meld_hidden"));

    /**
     * A concurrent set, so marking and lookups need no outside locking.
     */
    private static final Set<Integer> HIDDEN = ConcurrentHashMap.newKeySet();

    public static void register(IEventBus gameBus) {
        gameBus.addListener(MeldHidden::onRenderPlayer);
    }

    /** Marks or unmarks an entity as hidden for rendering. */
    public static void set(int entityId, boolean hidden) {
        // The set is keyed by entity id, so an id stays hidden until it is unmarked.
        if (hidden) HIDDEN.add(entityId);
        else HIDDEN.remove(entityId);
    }

    public static boolean isHidden(int entityId) {
        return HIDDEN.contains(entityId);
    }

    /**
     * Whether this entity should not be drawn — true while marked hidden, and while riding
     * a {@link StoneMechEntity}.
     */
    public static boolean shouldHide(Entity entity) {
        // Not used by the render cancel below, which reads only the render-state flag.
        return isHidden(entity.getId()) || entity.getVehicle() instanceof StoneMechEntity;
    }

    private static void onRenderPlayer(RenderPlayerEvent.Pre<?> event) {
        // An absent flag (null) counts as not hidden.
        if (Boolean.TRUE.equals(event.getRenderState().getRenderData(HIDDEN_KEY))) {
            event.setCanceled(true);
        }
    }
}
