package com.fensaro.awakened.client;

import com.fensaro.awakened.client.screen.ReaperAuraSliderScreen;
import com.fensaro.awakened.content.reaper.ReaperAttachments;
import com.fensaro.awakened.content.reaper.ReaperScaling;

import net.minecraft.client.Minecraft;

/**
 * Client-side store of each tracked entity's Reaper aura tier and live shown scale, keyed by
 * entity id. Entries expire when they stop being refreshed ({@link #tick()}) and can be cleared
 * outright ({@link #clear()}).
 */
public final class ReaperAuraState {

    private ReaperAuraState() {}

    /** What was last announced: the tier and the live shown scale. */
    private record Entry(int tier, float shownPct) {}

    /** Tier + shown scale keyed by entity id. */
    private static final ExpiringEntityValues<Entry> ENTRIES = new ExpiringEntityValues<>(30);

    /** Store both values for an entity. */
    public static void put(int entityId, int tier, float shownPct) {
        ENTRIES.put(entityId, new Entry(tier, shownPct));
    }

    /**
     * Store the values and, when they belong to the local player, seed the local aura setting from
     * them — except while the {@link ReaperAuraSliderScreen} is open, so the value being edited is
     * not overwritten.
     */
    public static void applyLocalAware(int entityId, int tier, float shownPct) {
        // Stored even while the slider is open; only the local seeding is skipped.
        put(entityId, tier, shownPct);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && entityId == mc.player.getId()
                && !(mc.screen instanceof ReaperAuraSliderScreen)) {
            // The server value replaces the local one without rounding first in here;
            // seedFromServer clamps and snaps it.
            ReaperAuraSettings.seedFromServer(shownPct);
        }
    }

    public static void clear() { ENTRIES.clear(); }

    /** Sweep entries that stopped being refreshed. */
    public static void tick() { ENTRIES.tick(); }

    /** The tracked tier for {@code entityId}, or -1 when not tracked. */
    public static int trackedTier(int entityId) {
        Entry e = ENTRIES.get(entityId);
        // −1 marks an untracked entity, since tier 0 is a valid value.
        return e == null ? -1 : e.tier();
    }

    /** The tracked shown scale 0..1 for {@code entityId}, or 0 when not tracked. */
    public static float trackedShown(int entityId) {
        Entry e = ENTRIES.get(entityId);
        // Untracked reads as 0, so it cannot be told apart from a zero scale; localShown uses −1
        // instead.
        return e == null ? 0f : e.shownPct();
    }

    /** The tracked shown scale for the local player; −1 when there is no local player or no entry. */
    public static float localShown() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return -1f;
        Entry e = ENTRIES.get(mc.player.getId());
        return e == null ? -1f : e.shownPct();
    }

    /**
     * The local player's milestone tier, computed from the player's own soul count. −1 when the
     * local power is not Reaper.
     */
    public static int localTier() {
        ClientPowerState ps = ClientPowerState.get();
        // equals() on the literal tolerates a null power id.
        if (!"reaper".equals(ps.powerId())) return -1;
        return localMilestone();
    }

    private static int localMilestone() {
        Minecraft mc = Minecraft.getInstance();
        // With no player this yields 0, not −1, once the power is Reaper.
        if (mc.player == null) return 0;
        // Derived from the local soul count, so it works without any server announcement in
        // ENTRIES.
        long souls = ReaperAttachments.souls(mc.player).souls();
        return ReaperScaling.milestoneIndex(souls);
    }
}
