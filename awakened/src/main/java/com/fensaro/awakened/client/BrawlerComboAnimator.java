package com.fensaro.awakened.client;

import com.fensaro.awakened.content.brawler.BrawlerTuning;

import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/**
 * One frame of the Brawler's combo counter animation: the number pops on every hit and eases back
 * to rest.
 *
 * <p>This is a pure function of {@link BrawlerComboState} records plus the wall clock — nothing simulates.
 * Modes: {@link Mode#LIVE} for a running combo, {@link Mode#DROP_FADE} for a short ended combo,
 * {@link Mode#SUMMARY} for a long ended combo and {@link Mode#SPENT} for a spent combo.
 */
public record BrawlerComboAnimator(
        Mode mode,
        float numberScale,
        float flash,
        float blockX,
        float blockY,
        float numberDx,
        float numberDy,
        float rankScale,
        float rankFlash,
        int outline,
        boolean barWhite,
        float alpha,
        float blowScale,
        float blowAlpha,
        boolean spentLabel,
        boolean newBest) {

    /**
     * HIDDEN draws nothing, and render returns before doing any layout.
     */
    public enum Mode { HIDDEN, LIVE, DROP_FADE, SUMMARY, SPENT }

    /** Default dark outline colour. */
    public static final int OUTLINE = 0xFF101010;

    /** Length of the top tier's outline hue cycle. */
    private static final float HUE_CYCLE_MS = 2000.0f;

    /** The no-animation base: rested and settled — the hud-edit preview renders this. */
    public static final BrawlerComboAnimator REST = new BrawlerComboAnimator(
            Mode.LIVE, 1.0f, 0.0f, 0f, 0f, 0f, 0f, 1.0f, 0.0f, OUTLINE, false, 1.0f, 1.0f, 0f, false, false);

    /** The current frame. The spent animation comes first, then a live combo, then the fade or
     *  summary of an ended combo. */
    public static BrawlerComboAnimator frame() {
        long now = Util.getMillis();
        int live = BrawlerComboState.count();
        // Ages are in milliseconds and are negative when there is no such event.
        long spent = BrawlerComboState.spentAge(now);
        // The blow-up ends at 400 ms. The 500 ms window keeps the spent label up for another 100
        // ms with the number fully faded.
        if (spent >= 0 && spent < BrawlerTuning.SPENT_LABEL_MS) {
            return spentFrame(spent);
        }
        // A single hit is not a combo, so nothing live shows until the count reaches 2.
        if (live >= BrawlerTuning.COMBO_SHOW_FROM) {
            return liveFrame(now, live);
        }
        // Ended combo: a short one fades out, a long one shows a summary.
        long drop = BrawlerComboState.dropAge(now);
        int ended = BrawlerComboState.endedCombo();
        if (drop >= 0 && ended >= BrawlerTuning.COMBO_SHOW_FROM) {
            // Combos of 2 to 7 hits fade linearly over 400 ms. At 100 ms alpha is 0.75.
            if (ended < BrawlerTuning.DROP_SUMMARY_FROM && drop < BrawlerTuning.DROP_FADE_MS) {
                return fade(Mode.DROP_FADE, 1.0f - drop / 400.0f, false);
            }
            // The summary: hold, then fade over the last 500ms.
            if (ended >= BrawlerTuning.DROP_SUMMARY_FROM && drop < 2000L) {
                // Combos of 8 or more hold for 1500 ms, then fade. At 1750 ms alpha is 0.5.
                float alpha = drop < BrawlerTuning.SUMMARY_HOLD_MS
                        ? 1.0f
                        : 1.0f - (drop - BrawlerTuning.SUMMARY_HOLD_MS) / 500.0f;
                // The new-best caption shows only during the hold, never during the fade.
                boolean announce = BrawlerComboState.endedWasBest()
                        && drop < BrawlerTuning.SUMMARY_HOLD_MS;
                return fade(Mode.SUMMARY, alpha, announce);
            }
        }
        // Also reached when the ended combo was under 2 hits, or after its fade or summary runs
        // out.
        return hidden();
    }

    private static BrawlerComboAnimator hidden() {
        return new BrawlerComboAnimator(Mode.HIDDEN, 1.0f, 0.0f, 0f, 0f, 0f, 0f, 1.0f, 0.0f,
                OUTLINE, false, 0.0f, 1.0f, 0f, false, false);
    }

    /** A summary/fade face: the rested pose at {@code alpha}. */
    private static BrawlerComboAnimator fade(Mode mode, float alpha, boolean newBest) {
        return new BrawlerComboAnimator(mode, 1.0f, 0.0f, 0f, 0f, 0f, 0f, 1.0f, 0.0f, OUTLINE, false,
                Mth.clamp(alpha, 0.0f, 1.0f), 1.0f, 0f, false, newBest);
    }

    /** Spent: the last count blows up and fades to nothing. */
    private static BrawlerComboAnimator spentFrame(long age) {
        // An ease-out cubic that finishes at 400 ms. At 200 ms f is 0.5, ease is 0.875 and
        // blowScale is about 2.4, ending near 2.6.
        float f = Math.min(1.0f, age / 400.0f);
        float ease = 1.0f - (1.0f - f) * (1.0f - f) * (1.0f - f);
        float blowScale = 1.0f + (BrawlerTuning.SPENT_BLOWOUT_SCALE - 1.0f) * ease;
        float blowAlpha = 1.0f - f;
        return new BrawlerComboAnimator(Mode.SPENT, 1.0f, 0.0f, 0f, 0f, 0f, 0f, 1.0f, 0.0f,
                OUTLINE, false, 1.0f, blowScale, blowAlpha, true, false);
    }

    private static BrawlerComboAnimator liveFrame(long now, int count) {
        int t = BrawlerTuning.tier(count);
        long hitAge = BrawlerComboState.hitAge(now);
        long tierAge = BrawlerComboState.tierUpAge(now);

        float scale = popScale(now);

        // Numeral flash on a hit — brightens, doesn't wash out.
        float flash = 0f;
        // Falls linearly from 1 to 0 over 100 ms.
        if (hitAge >= 0 && hitAge < BrawlerTuning.FLASH_MS) {
            flash = 1.0f - hitAge / 100f;
        }
        float rankScale = 1.0f;
        float rankFlash = 0f;
        float blockX = 0f;
        float blockY = 0f;

        if (tierAge >= 0) {
            // Tier-up: flash the number, shake the whole block once, blow up the rank word too.
            if (tierAge < BrawlerTuning.RANK_FLASH_MS) {
                flash = 1.0f;
                rankFlash = 1.0f;
            }
            if (tierAge < BrawlerTuning.TIER_UP_SHAKE_MS) {
                float s = 1.0f - tierAge / 250f;
                // The shake is 2 px in x and 1 px in y, fading out linearly over 250 ms.
                blockX += BrawlerTuning.TIER_UP_SHAKE_X * s * net.minecraft.util.Mth.sin(tierAge * 0.09f);
                blockY += BrawlerTuning.TIER_UP_SHAKE_Y * s * net.minecraft.util.Mth.cos(tierAge * 0.11f);
            }
            if (tierAge < BrawlerTuning.RANK_SLAM_MS) {
                float r = 1.0f - tierAge / 400f;
                float from = BrawlerTuning.RANK_SLAM_FROM / BrawlerComboHud.RANK_SCALE;
                // The rank word starts at about 1.69 and eases back cubically over 400 ms. At 200
                // ms r is 0.5, giving about 1.087.
                rankScale = 1.0f + (from - 1.0f) * r * r * r;
            }
        }
        // Jitter: ±1px on the number for ~100ms after a hit at tier 4 and above.
        float numberDx = 0f;
        float numberDy = 0f;
        if (t >= BrawlerTuning.TIER_SAVAGE && hitAge >= 0 && hitAge < BrawlerTuning.JITTER_MS) {
            // The step changes every 16 ms. The x offset flips every step and the y offset every
            // two steps.
            long step = hitAge / 16;
            numberDx = (step & 1) == 0 ? BrawlerTuning.JITTER_PX : -BrawlerTuning.JITTER_PX;
            numberDy = ((step / 2) & 1) == 0 ? BrawlerTuning.JITTER_PX : -BrawlerTuning.JITTER_PX;
        }
        // Top tier: a cycling hue on the outline, plus a slow half-pixel bob on the block.
        int outline = OUTLINE;
        if (t >= BrawlerTuning.TIER_UNCHAINED) {
            blockY += BrawlerTuning.WOBBLE_PX * net.minecraft.util.Mth.sin(now * 0.006f);
            // The hue runs from 0 to 1 and repeats every 2000 ms. The top byte makes the outline
            // opaque.
            float hue = (now % (long) HUE_CYCLE_MS) / HUE_CYCLE_MS;
            outline = 0xFF000000 | net.minecraft.util.Mth.hsvToRgb(hue, 0.9f, 1.0f);
        }
        // The urgency tell, last ten ticks: the bar blinks and the block vibrates gently. A paused
        // window shows nothing.
        boolean barWhite = false;
        if (!BrawlerComboState.paused() && BrawlerComboState.remainingTicks() <= BrawlerTuning.HURRY_TICKS) {
            // Blinks on and off every 100 ms.
            barWhite = now / BrawlerTuning.FLICKER_PERIOD_MS % 2L == 0L;
            blockY += BrawlerTuning.BOB_PX * net.minecraft.util.Mth.sin(now * 0.02f);
        }
        return new BrawlerComboAnimator(Mode.LIVE, scale, flash, blockX, blockY, numberDx, numberDy,
                rankScale, rankFlash, outline, barWhite, 1.0f, 1.0f, 0f, false, false);
    }

    /** The number's scale at {@code now} — the pop curve alone, without building the whole frame. */
    public static float popScale(long now) {
        long hitAge = BrawlerComboState.hitAge(now);
        if (hitAge < 0) {
            return 1.0f;
        }
        float start = BrawlerComboState.hitStartScale();
        float peak = BrawlerComboState.hitPeakScale();
        if (hitAge < BrawlerTuning.POP_ATTACK_MS) {
            float k = hitAge / 50f;
            // Rises linearly from start to peak over 50 ms.
            return start + (peak - start) * k; // spring up hard: 50ms to peak
        }
        // Peak hold, then the scale decays over 300ms down to rest. A tenth hit holds 100ms longer.
        long hold = BrawlerComboState.hitTenth() ? BrawlerTuning.POP_TENTH_HOLD_MS : 0L;
        // Decay starts 50 ms after the hit, or 150 ms after it for a tenth hit.
        long decayAge = hitAge - BrawlerTuning.POP_ATTACK_MS - hold;
        if (decayAge < 0) {
            return peak;
        }
        if (decayAge >= BrawlerTuning.POP_MS) {
            return 1.0f;
        }
        float d = 1.0f - decayAge / 300f;
        // A cubic fall to rest. For example, with peak 1.5 at decayAge 150, d is 0.5 and the scale
        // is 1.0625.
        return 1.0f + (peak - 1.0f) * d * d * d; // fast decay to rest
    }
}
