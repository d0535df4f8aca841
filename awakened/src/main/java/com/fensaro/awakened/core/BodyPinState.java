package com.fensaro.awakened.core;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which bodies are pinned, kept on both sides: by entity id on the client and by UUID on
 * the server.
 */
public final class BodyPinState {

    /**
     * Concurrent key sets allow reads and writes from different threads without outside locking.
     */
    private static final Set<Integer> CLIENT = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> SERVER = ConcurrentHashMap.newKeySet();

    private BodyPinState() {
    }

    // === Client ===

    public static void setClient(int entityId, boolean pinned) {
        // Adding or removing twice does nothing more, so repeated updates are harmless.
        if (pinned) {
            CLIENT.add(entityId);
        } else {
            CLIENT.remove(entityId);
        }
    }

    public static boolean clientPinned(int entityId) {
        return CLIENT.contains(entityId);
    }

    /** Forgets every client-side pin: an entity id means nothing once the next world loads. */
    public static void clearClient() {
        CLIENT.clear();
    }

    // === Server ===

    public static void setServer(UUID id, boolean pinned) {
        if (pinned) {
            SERVER.add(id);
        } else {
            SERVER.remove(id);
        }
    }

    public static boolean serverPinned(UUID id) {
        return SERVER.contains(id);
    }
}
