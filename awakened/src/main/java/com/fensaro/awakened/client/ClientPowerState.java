package com.fensaro.awakened.client;

import com.fensaro.awakened.Config;
import com.fensaro.awakened.core.PowerSuppression;
import com.fensaro.awakened.core.net.AbilityFeedbackPayload;
import com.fensaro.awakened.core.net.SyncPowerDataPayload;
import com.fensaro.awakened.core.net.SyncProgressPayload;
import com.fensaro.awakened.core.net.SyncQuestPayload;
import com.fensaro.awakened.core.net.SyncRelicPayload;
import com.fensaro.awakened.core.net.SyncSkillPayload;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;
import com.fensaro.awakened.core.skill.Stat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Client-side mirror of the local player's power data. The server is authoritative and overwrites it via
 * {@link #apply} and the other apply methods.
 */
public final class ClientPowerState {
    /**
     * The single shared mirror that every sync payload overwrites and every accessor reads.
     */
    private static final ClientPowerState INSTANCE = new ClientPowerState();

    private String powerId = "";
    private boolean awakened;
    private float stamina;
    private float staminaMax = 100f;
    private float staminaBonus;
    private float staminaLocked;
    private int activeSlot;
    private int masteryLevel;
    private float masteryProgress;
    private boolean infiniteStamina;
    private float abilityPower;
    // synced resource-cycle state (meter fill, tier, mark)
    private float resourceFraction;
    private int resourceTier;
    private float resourceMark;
    // cycle-reset cooldown for the resource meter, in seconds
    private int resourceCooldownSeconds;
    // per-slot cooldowns — they tick down locally between syncs (see cooldownLeft)
    private int[] cooldownLeft = new int[0];
    private int[] cooldownLength = new int[0];
    private long cooldownStamp = -1;
    private int flashTicks;
    // kind of the latest ability failure, and its optional reason
    private int failKind = -1;
    private Component failReason;

    private static final int REASON_FLASH_TICKS = 40;
    // how long a failure without a reason flashes
    private static final int GENERIC_FLASH_TICKS = 15;

    /**
     * These flags are static, so they live on the class rather than on the mirror.
     */
    private static boolean hintShown;
    private static boolean summoningHintShown;

    // Delayed onboarding
    private static final int ONBOARDING_DELAY_TICKS = 182;
    private static final int ONBOARDING_MIN_TICKS = 60;
    /**
     * -1 means no controls hint is pending. A positive value counts down to the hint.
     */
    private static int onboardingDelayTicks = -1;

    private static boolean thunderfallAiming;

    public static void setThunderfallAiming(boolean aiming) { thunderfallAiming = aiming; }

    public boolean thunderfallAiming() { return thunderfallAiming; }

    // profile + progress, synced from the server
    private int timesAwakened;
    private int highestMastery;
    private int enemiesDefeated;
    private int bossesDefeated;

    // skill tree state, synced from the server
    private int skillLevel = 1;
    private float skillXp;
    private float skillXpForNext = 100f;
    private int skillPointsAvailable;
    private final int[] statPoints = new int[Stat.count()];

    /** A quest as the client sees it. */
    public record QuestView(int progress, boolean complete, int timesCompleted, boolean xpClaimed, boolean itemsClaimed) {}

    /**
     * These start as empty immutable collections, so readers before the first sync see nothing
     * rather than null.
     */
    private java.util.Map<String, QuestView> quests = java.util.Map.of();
    private java.util.List<String> slate = java.util.List.of();
    private String pinnedQuest = "";
    private int questRerolls;

    // relic belt + attunement, synced from the server
    private boolean relicBelt;
    private java.util.List<String> attunedRelics = java.util.List.of();
    private java.util.Map<String, Integer> relicLevels = java.util.Map.of();

    private ClientPowerState() {
    }

    public static ClientPowerState get() {
        return INSTANCE;
    }

    public static void apply(SyncPowerDataPayload payload) {
        boolean wasAwakened = INSTANCE.awakened;
        String prevPowerId = INSTANCE.powerId;
        INSTANCE.powerId = payload.powerId();
        INSTANCE.awakened = payload.awakened();
        INSTANCE.stamina = payload.stamina();
        INSTANCE.staminaMax = payload.staminaMax();
        INSTANCE.staminaBonus = payload.staminaBonus();
        INSTANCE.staminaLocked = payload.staminaLocked();
        INSTANCE.activeSlot = payload.activeSlot();
        INSTANCE.masteryLevel = payload.masteryLevel();
        INSTANCE.masteryProgress = payload.masteryProgress();
        INSTANCE.infiniteStamina = payload.infiniteStamina();
        INSTANCE.abilityPower = payload.abilityPower();
        INSTANCE.resourceFraction = payload.resourceFraction();
        INSTANCE.resourceTier = payload.resourceTier();
        INSTANCE.resourceMark = payload.resourceMark();
        INSTANCE.resourceCooldownSeconds = payload.resourceCooldownSeconds();
        INSTANCE.cooldownLeft = payload.cooldownLeft();
        INSTANCE.cooldownLength = payload.cooldownLength();
        // Stamps the sync time so cooldownLeft can subtract the ticks elapsed since then. The
        // stamp is -1 when no level is loaded.
        INSTANCE.cooldownStamp = gameTime();

        // first awakening: show the controls hint after a delay
        if (!wasAwakened && INSTANCE.awakened && !hintShown) {
            hintShown = true;
            onboardingDelayTicks = ONBOARDING_DELAY_TICKS;
        }
        // the reaper's aura clears once reaper is no longer the power — swapped away or the power is gone
        if (!"reaper".equals(INSTANCE.powerId) && ("reaper".equals(prevPowerId) || !INSTANCE.awakened)) {
            ReaperAuraState.clear();
        }
        // Losing awakening re-arms both hints and cancels any pending controls hint.
        if (wasAwakened && !INSTANCE.awakened) {
            ReaperHauntFx.clear(); // the reaper's show state ends with her power
            hintShown = false; // a fresh awakening (incl. a re-awakening) gets the hint again
            summoningHintShown = false;
            onboardingDelayTicks = -1;
        }
        // Unlike the controls hint, this one is shown immediately, once per awakening.
        if (INSTANCE.awakened && "summoning".equals(INSTANCE.powerId) && !summoningHintShown) {
            summoningHintShown = true;
            showSoulMenuHint();
        }
    }

    // tells a summoning player which key opens the soul menu
    private static void showSoulMenuHint() {
        Minecraft mc = Minecraft.getInstance();
        // The chat message is queued onto the client main thread, and the player is re-checked
        // when it runs.
        mc.execute(() -> {
            if (mc.player != null) {
                mc.player.displayClientMessage(Component.translatable("awakened.onboarding.souls",
                        AwakenedKeybinds.SECONDARY_ABILITY.getTranslatedKeyMessage()).withStyle(ChatFormatting.AQUA), false);
            }
        });
    }

    public static void applyProgress(SyncProgressPayload payload) {
        INSTANCE.timesAwakened = payload.timesAwakened();
        INSTANCE.highestMastery = payload.highestMastery();
        INSTANCE.enemiesDefeated = payload.enemiesDefeated();
        INSTANCE.bossesDefeated = payload.bossesDefeated();
    }

    public static void applySkill(SyncSkillPayload payload) {
        INSTANCE.skillLevel = payload.level();
        INSTANCE.skillXp = payload.xp();
        INSTANCE.skillXpForNext = payload.xpForNext();
        INSTANCE.skillPointsAvailable = payload.availablePoints();
        java.util.List<Integer> points = payload.points();
        // The array length is fixed by Stat.count(). Missing entries read as 0, and extra payload
        // entries are dropped.
        for (int i = 0; i < INSTANCE.statPoints.length; i++) {
            INSTANCE.statPoints[i] = i < points.size() ? points.get(i) : 0;
        }
    }

    public static void applyQuests(SyncQuestPayload payload) {
        // The whole quest set is replaced. A quest absent from this payload then reads as
        // EMPTY_QUEST.
        java.util.Map<String, QuestView> map = new java.util.HashMap<>();
        for (SyncQuestPayload.Entry e : payload.entries()) {
            map.put(e.id(), new QuestView(e.progress(), e.complete(), e.timesCompleted(), e.xpClaimed(),
                    e.itemsClaimed()));
        }
        INSTANCE.quests = map;
        INSTANCE.slate = java.util.List.copyOf(payload.slate());
        INSTANCE.pinnedQuest = payload.pinned();
        INSTANCE.questRerolls = payload.rerolls();
    }

    public static void applyRelics(SyncRelicPayload payload) {
        INSTANCE.relicBelt = payload.belt();
        INSTANCE.attunedRelics = java.util.List.copyOf(payload.attuned());
        INSTANCE.relicLevels = java.util.Map.copyOf(payload.levels());
    }

    public static void onFeedback(AbilityFeedbackPayload payload) {
        INSTANCE.failKind = payload.kind();
        INSTANCE.failReason = payload.reasonComponent();
        // A failure with a reason flashes 40 ticks (2 s at 20 tps); one without a reason flashes
        // 15 ticks.
        INSTANCE.flashTicks = INSTANCE.failReason != null ? REASON_FLASH_TICKS : GENERIC_FLASH_TICKS;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            // The sound and the action-bar message need a local player. The fail state above is
            // recorded either way.
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.VILLAGER_NO, 1f, 0.6f));
            // skipped when the registered surface already shows the failure itself
            if (!failReasonShown.getAsBoolean()) {
                // true sends the message to the action bar rather than to chat.
                mc.player.displayClientMessage(INSTANCE.failMessage(), true);
            }
        }
    }

    // lists the basic controls in chat
    private static void showOnboardingHint() {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            if (mc.player == null) {
                return;
            }
            mc.player.displayClientMessage(Component.translatable("awakened.onboarding.header")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
            mc.player.displayClientMessage(Component.translatable("awakened.onboarding.use",
                    AwakenedKeybinds.ACTIVATE.getTranslatedKeyMessage()).withStyle(ChatFormatting.YELLOW), false);
            mc.player.displayClientMessage(Component.translatable("awakened.onboarding.cycle",
                    AwakenedKeybinds.CYCLE.getTranslatedKeyMessage()).withStyle(ChatFormatting.YELLOW), false);
            mc.player.displayClientMessage(Component.translatable("awakened.onboarding.screen",
                    AwakenedKeybinds.OPEN_SCREEN.getTranslatedKeyMessage()).withStyle(ChatFormatting.YELLOW), false);
        });
    }

    public void clientTick() {
        if (flashTicks > 0) {
            flashTicks--;
        }
        tickOnboardingDelay();
    }

    private static void tickOnboardingDelay() {
        // Both 0 and -1 mean idle.
        if (onboardingDelayTicks <= 0) {
            return;
        }
        // the controls chat can be turned off in the client config
        if (!ClientConfig.AWAKEN_CONTROLS_CHAT.get()) {
            onboardingDelayTicks = -1;
            return;
        }
        onboardingDelayTicks--;
        // Example: after 60 ticks, onboardingDelayTicks is 122, so elapsed is 182 - 122 = 60.
        int elapsed = ONBOARDING_DELAY_TICKS - onboardingDelayTicks;
        Minecraft mc = Minecraft.getInstance();
        // recovered = health back above the awaken trigger's health threshold
        boolean recovered = mc.player != null
                && mc.player.getHealth() > Config.AWAKEN_HEALTH_THRESHOLD.get();
        // The hint shows at the latest after 182 ticks, or from tick 60 once health exceeds the
        // threshold. With no player, recovered stays false and the full delay runs.
        if (onboardingDelayTicks == 0 || (elapsed >= ONBOARDING_MIN_TICKS && recovered)) {
            onboardingDelayTicks = -1;
            showOnboardingHint();
        }
    }

    public boolean awakened() {
        return awakened;
    }

    /** The assigned power id regardless of suppression. */
    public String powerId() {
        return powerId;
    }

    /** True while power suppression blocks the local player's powers. */
    public boolean suppressed() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && PowerSuppression.isSuppressed(mc.player);
    }

    /** The assigned power id, or "" while suppressed — the id gameplay should act on. Read-only UI keeps
     * {@link #powerId()}. */
    public String livePowerId() {
        // While suppressed, abilities see no power.
        return suppressed() ? "" : powerId;
    }

    public float stamina() {
        return stamina;
    }

    public float staminaMax() {
        return staminaMax;
    }

    public float staminaBonus() {
        return staminaBonus;
    }

    public float staminaLocked() {
        return staminaLocked;
    }

    public int activeSlot() {
        return activeSlot;
    }

    public int masteryLevel() {
        return masteryLevel;
    }

    public float masteryProgress() {
        return masteryProgress;
    }

    public float abilityPower() {
        return abilityPower;
    }

    /** Ticks left on the latest failure flash. */
    public int flashTicks() {
        return flashTicks;
    }

    // the surface that shows a failure's reason itself — see failReasonShownBy()
    private static BooleanSupplier failReasonShown = () -> false;

    /** Registers the surface that shows failures itself; while it reports false, the action-bar line is shown
     * instead. */
    public static void failReasonShownBy(BooleanSupplier surface) {
        failReasonShown = surface;
    }

    /** The localized line for the latest failure. */
    public Component failMessage() {
        // Kinds 0–4 come from the payload. The initial -1 and any unknown kind fall back to the
        // generic line.
        return switch (failKind) {
            case 0 -> Component.translatable("awakened.feedback.no_stamina");
            case 1 -> {
                Power power = PowerRegistry.get(powerId);
                // The power and slot are read now, not when the failure was sent. An unknown power
                // or empty slot shows level 0.
                Ability ability = power == null ? null : power.ability(activeSlot);
                yield Component.translatable("awakened.feedback.locked", ability != null ? ability.unlockLevel() : 0);
            }
            case 2 -> Component.translatable("awakened.feedback.no_effect");
            case 3 -> Component.translatable("awakened.feedback.sealed");
            case 4 -> failReason != null ? failReason : Component.translatable("awakened.feedback.generic");
            default -> Component.translatable("awakened.feedback.generic");
        };
    }

    /** True when the player has infinite stamina. */
    public boolean infiniteStamina() {
        return infiniteStamina;
    }

    /** The resource meter's fill, 0..1. */
    public float resourceFraction() {
        return resourceFraction;
    }

    public int resourceTier() {
        return resourceTier;
    }

    /** The synced resource mark. */
    public float resourceMark() {
        return resourceMark;
    }

    /** The resource-cycle-reset cooldown (seconds). */
    public int resourceCooldownSeconds() {
        return resourceCooldownSeconds;
    }

    /** Ticks left on {@code slot}'s personal cooldown; 0 = ready. Counts down locally between syncs. */
    public int cooldownLeft(int slot) {
        // An out-of-range slot, or a non-positive synced value, reads as ready.
        if (slot < 0 || slot >= cooldownLeft.length || cooldownLeft[slot] <= 0) {
            return 0;
        }
        long now = gameTime();
        // If the sync arrived with no level loaded, counting starts from the first read instead.
        if (cooldownStamp < 0) {
            cooldownStamp = now;
        }
        // The clamp keeps a clock that reads earlier than the stamp from adding time. Example:
        // synced 40 at time 1000, read at 1015, gives 25.
        long left = cooldownLeft[slot] - Math.max(0, now - cooldownStamp);
        return left > 0 ? (int) left : 0;
    }

    /** Fraction of {@code slot}'s cooldown remaining, 0..1. */
    public float cooldownFraction(int slot) {
        int left = cooldownLeft(slot);
        if (left <= 0) {
            return 0f;
        }
        // With no synced length, the remaining time is used as the length, which yields a full
        // bar.
        int length = slot < cooldownLength.length ? cooldownLength[slot] : left;
        // The max avoids dividing by zero, and the min caps the fraction at 1. Example: 30 left of
        // 120 gives 0.25.
        return Math.min(1f, left / (float) Math.max(1, length));
    }

    // the local level's clock, or -1 when there isn't one
    private static long gameTime() {
        ClientLevel level = Minecraft.getInstance().level;
        return level != null ? level.getGameTime() : -1;
    }

    public int timesAwakened() {
        return timesAwakened;
    }

    public int highestMastery() {
        return highestMastery;
    }

    public int enemiesDefeated() {
        return enemiesDefeated;
    }

    public int bossesDefeated() {
        return bossesDefeated;
    }

    // -- mastery --

    public int skillLevel() {
        return skillLevel;
    }

    public float skillXp() {
        return skillXp;
    }

    public float skillXpForNext() {
        return skillXpForNext;
    }

    public int skillPointsAvailable() {
        return skillPointsAvailable;
    }

    public int statPoints(Stat stat) {
        // Indexed by ordinal, matching the order applySkill fills from the payload list.
        return statPoints[stat.ordinal()];
    }

    // -- quests --

    public QuestView quest(String questId) {
        // Unknown ids get one shared, all-zero QuestView, never null.
        return quests.getOrDefault(questId, EMPTY_QUEST);
    }

    private static final QuestView EMPTY_QUEST = new QuestView(0, false, 0, false, false);

    public List<String> questSlate() {
        return slate;
    }

    public String pinnedQuest() {
        return pinnedQuest;
    }

    public int questRerolls() {
        return questRerolls;
    }

    // -- relics --

    public boolean hasRelicBelt() {
        return relicBelt;
    }

    public List<String> attunedRelics() {
        return attunedRelics;
    }

    public boolean isRelicAttuned(String id) {
        return attunedRelics.contains(id);
    }

    public int relicLevel(String id) {
        // Levels are floored at 1, so a missing, zero or negative entry reads as 1.
        return Math.max(1, relicLevels.getOrDefault(id, 1));
    }
}
