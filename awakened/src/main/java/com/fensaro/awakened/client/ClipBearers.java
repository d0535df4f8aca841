package com.fensaro.awakened.client;

import com.fensaro.awakened.core.npc.ClipBearer;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Client-side registry of {@link ClipBearer}s: living bearers are tracked by entity id as they join and leave
 * client levels, so a lookup is a single hash lookup.
 */
public final class ClipBearers {
    /**
     * Keyed by entity id. Ids are only unique per level, which is why readers also check the level
     * and the removed flag.
     */
    private static final Int2ObjectMap<LivingEntity> TRACKED = new Int2ObjectOpenHashMap<>();
    private static final List<IntConsumer> FORGET = new ArrayList<>();

    private ClipBearers() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(ClipBearers::onJoin);
        gameBus.addListener(ClipBearers::onLeave);
        gameBus.addListener(ClipBearers::onLevelUnload);
    }

    /** Registers a listener called with the id of each bearer that stops being tracked. */
    public static void onForget(IntConsumer listener) {
        FORGET.add(listener);
    }

    private static void forget(int id) {
        for (IntConsumer listener : FORGET) {
            listener.accept(id);
        }
    }

    private static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide()) {
            // Removing through the values view drops the map entries. Each bearer in the unloading
            // level is also reported to the forget listeners.
            TRACKED.values().removeIf(e -> {
                if (e.level() != event.getLevel()) {
                    return false;
                }
                forget(e.getId());
                return true;
            });
        }
    }

    private static void onJoin(EntityJoinLevelEvent event) {
        // Only entities that are both a ClipBearer and a LivingEntity are tracked.
        if (event.getLevel().isClientSide() && event.getEntity() instanceof ClipBearer && event.getEntity() instanceof LivingEntity living) {
            TRACKED.put(living.getId(), living);
        }
    }

    private static void onLeave(EntityLeaveLevelEvent event) {
        // Forget listeners hear only about ids that were actually tracked.
        if (event.getLevel().isClientSide() && TRACKED.remove(event.getEntity().getId()) != null) {
            forget(event.getEntity().getId());
        }
    }

    /** The tracked bearer behind {@code entityId}, or null if it isn't one (the common case: one hash miss). */
    @Nullable
    public static ClipBearer get(int entityId) {
        // This is the fast path when no bearers exist.
        if (TRACKED.isEmpty()) {
            return null;
        }
        LivingEntity e = TRACKED.get(entityId);
        // A stale entry, whether removed or in another level, reads as null but is left in the
        // map.
        return e != null && !e.isRemoved() && e.level() == Minecraft.getInstance().level ? (ClipBearer) e : null;
    }

    /**
     * Every entity in {@code level} that can cast: all players plus the tracked bearers still in that level.
     */
    public static void forEachCaster(Level level, Consumer<LivingEntity> action) {
        // Players are always included, whether or not they are bearers.
        for (Player p : level.players()) {
            action.accept(p);
        }
        if (TRACKED.isEmpty()) {
            return;
        }
        ObjectIterator<LivingEntity> it = TRACKED.values().iterator();
        while (it.hasNext()) {
            LivingEntity e = it.next();
            if (e.level() == level && !e.isRemoved()) {
                action.accept(e);
            }
        }
    }

    public static boolean isBearer(Entity entity) {
        // The identity check keeps an unrelated entity that reuses a tracked id from counting.
        return !TRACKED.isEmpty() && TRACKED.get(entity.getId()) == entity;
    }
}
