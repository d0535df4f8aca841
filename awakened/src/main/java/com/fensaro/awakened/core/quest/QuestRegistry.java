package com.fensaro.awakened.core.quest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/** Quest catalogue, keyed by id in registration order. */
public final class QuestRegistry {
    private static final Map<String, Quest> BY_ID = new LinkedHashMap<>();
    /** Quest ids seen during the current registration pass — to detect genuine collisions. */
    private static final Set<String> SEEN_THIS_PASS = new HashSet<>();

    private QuestRegistry() {
    }

    /**
     * Begin a registration pass. Ids registered in an earlier pass may be replaced freely; only a second,
     * different quest under the same id within one pass is a collision.
     */
    public static void beginRegistration() {
        SEEN_THIS_PASS.clear();
    }

    /** Registers a quest. An id seen earlier in the same pass must map to an equal quest; an id from an earlier
     *  pass is replaced. */
    public static void register(Quest quest) {
        // Set.add returns false only for an id already seen in this pass; only then is the
        // existing quest compared.
        if (!SEEN_THIS_PASS.add(quest.id())) {
            Quest existing = BY_ID.get(quest.id());
            if (existing != null && !existing.equals(quest)) {
                throw new IllegalStateException("Duplicate quest id: " + quest.id());
            }
        }
        // Replacing a value keeps the key's insertion position, so a re-registered quest keeps its
        // place in the order.
        BY_ID.put(quest.id(), quest);
    }

    @Nullable
    public static Quest byId(String id) {
        return BY_ID.get(id);
    }

    public static List<Quest> all() {
        // An unmodifiable snapshot; later registrations do not show in it.
        return List.copyOf(BY_ID.values());
    }

    /** The goals available to this power. */
    public static List<Quest> goalsFor(@Nullable String powerId) {
        return section(powerId, true);
    }

    /** The trials available to this power — the random draw's pool. */
    public static List<Quest> trialsFor(@Nullable String powerId) {
        return section(powerId, false);
    }

    private static List<Quest> section(@Nullable String powerId, boolean goal) {
        List<Quest> out = new ArrayList<>();
        for (Quest q : BY_ID.values()) {
            // Goals and trials are split by the goal flag, and both keep registration order.
            if (q.goal() == goal && q.availableTo(powerId)) out.add(q);
        }
        return out;
    }
}
