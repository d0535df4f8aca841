package com.fensaro.awakened.client.music;

import com.fensaro.awakened.content.entity.ArbiterEntity;
import com.fensaro.awakened.content.entity.ArbiterVerses;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

/**
 * Boss theme of the Arbiter.
 *
 * <ul>
 *   <li><b>Phase timbre = escalation.</b> Three loops ({@code tier1..3}), one per escalation.</li>
 *   <li><b>Bar cadence.</b> The bar length per escalation comes from
 *       {@link ArbiterVerses#barTicks}.</li>
 *   <li><b>Bar-line lock.</b> Every change of her bar line re-anchors the loop: a short hold if
 *       the loop is slightly ahead, a jump otherwise.</li>
 *   <li><b>Kneeling.</b> Ringing notes are cut and a heartbeat plays while the loop advances
 *       silently; the loop resumes aligned to a downbeat.</li>
 *   <li><b>Intro / outro.</b> An intro plays during her ceremony before the session opens; an
 *       outro plays once when she dies or is gone.</li>
 * </ul>
 */
public final class ArbiterTheme extends BossTrack {

    /**
     * Engagement range in blocks; BossTrack plays at full gain within 16 and fades out toward this
     * edge.
     */
    private static final double RANGE = 48.0;

    /** Overall gain of the piece, a little under unity. */
    private static final float GAIN = 0.9f;

    /** Fraction of a bar that makes up the bar-line lock's hold window. */
    private static final int STEPS_PER_BAR = 16;

    private static final NoteScore SCORE = NoteScore.load("arbiter_theme");

    /**
     * Indexed by escalation minus 1.
     */
    private static final NotePattern[] PHASES = {
            SCORE.barPattern("tier1", ArbiterVerses.barTicks(1)),
            SCORE.barPattern("tier2", ArbiterVerses.barTicks(2)),
            SCORE.barPattern("tier3", ArbiterVerses.barTicks(3)),
    };
    /** Her heartbeat while kneeling, restarted at each bar start. */
    private static final NotePattern KNEEL = SCORE.pattern("kneel");
    private static final NotePattern INTRO = SCORE.pattern("intro");
    private static final NotePattern OUTRO = SCORE.pattern("outro");

    // ── loop playback ───────────────────────────────────────────────────────────────

    private int phase = 1;
    /** Current loop (escalation 1..3). */
    private NotePattern loop = PHASES[0];
    private int loopPos;
    /**
     * Cursor returned by emit and kept paired with loopPos. It is reset on wrap and rebuilt with
     * cursorFor on every jump.
     */
    private int loopCursor;
    /** Silent ticks to serve before the loop advances again. */
    private int hold;
    /** Her bar line at the last observation; -1 until first seen. */
    private int lastBarLine = -1;
    /** True once this encounter's loop has been started. */
    private boolean inSession;

    // ── intro ───────────────────────────────────────────────────────────────────────

    private int introPos = -1;
    private int introCursor;

    // ── kneeling heartbeat ──────────────────────────────────────────────────────────

    private boolean kneelHolding;
    private int kneelCursor;

    // ── outro ───────────────────────────────────────────────────────────────────────

    private int outroPos = -1;
    private int outroCursor;
    private boolean finished;

    public ArbiterTheme() {
        super(RANGE, GAIN);
    }

    @Override
    protected boolean matches(LivingEntity entity) {
        return entity instanceof ArbiterEntity;
    }

    @Override
    protected boolean finished() {
        return finished;
    }

    @Override
    protected boolean holdsWithoutBoss() {
        // Once the outro has begun it plays out even after the body is gone.
        return outroPos >= 0 && !finished;
    }

    @Override
    protected void resetTrack() {
        // Restores every field to its initial value so the next engagement starts fresh.
        phase = 1;
        loop = PHASES[0];
        loopPos = 0;
        loopCursor = 0;
        hold = 0;
        lastBarLine = -1;
        inSession = false;
        introPos = -1;
        introCursor = 0;
        kneelHolding = false;
        kneelCursor = 0;
        outroPos = -1;
        outroCursor = 0;
        finished = false;
    }

    @Override
    protected void play(@Nullable LivingEntity boss) {
        ArbiterEntity judge = boss instanceof ArbiterEntity a ? a : null;

        // ── outro ────────────────────────────────────────────────────────────────
        if (judge == null || judge.isDeadOrDying() || judge.deathTime > 0) {
            tickOutro();
            return;
        }

        // ── escalation ⇄ loop timbre ─────────────────────────────────────────────
        int escalation = Math.max(1, Math.min(3, judge.getEscalation()));
        if (escalation != phase) {
            switchPhase(escalation);
        }

        int barLine = judge.barLine();
        // The first observation never counts as a strike, because lastBarLine starts at -1.
        boolean lineStruck = lastBarLine >= 0 && barLine != lastBarLine;
        lastBarLine = barLine;

        // ── session start ────────────────────────────────────────────────────────
        if (!inSession) {
            if (sessionOpen(judge)) {
                inSession = true;
                if (introPos >= 0 && introPos < INTRO.length()) {
                    cutAll(); // an unfinished intro yields to the loop
                }
                // Starts the session 20 ticks (at most one bar) before a downbeat.
                alignDownbeat(20);
                lineStruck = false; // the downbeat was just placed
            } else if (judge.inCeremony()) {
                tickIntro();
                return;
            } else {
                // Out of ceremony and not open, so the next ceremony plays the intro from the
                // start.
                introPos = -1; // re-arm the intro for the next ceremony
                return;
            }
        }

        // ── bar-line lock ────────────────────────────────────────────────────────
        if (lineStruck) {
            int tier = ArbiterEntity.barLineTier(barLine);
            // A bar line's tier may override the escalation; tiers below 1 leave the loop as it
            // is.
            if (tier >= 1 && tier != phase) {
                switchPhase(tier);
            }
            lockToBarLine();
        }

        // ── kneeling — the heartbeat plays alone ─────────────────────────────────
        if (judge.isKneeling()) {
            if (!kneelHolding) {
                kneelHolding = true;
                cutAll();
                // The heartbeat picks up at the loop's current place in the bar.
                kneelCursor = KNEEL.cursorFor(loopPos % bar());
            }
            tickHeartbeat();
            // The loop keeps time while muted, so it resumes in step.
            advanceLoopSilently();
            return;
        }
        if (kneelHolding) {
            kneelHolding = false;
            // Lead-in ticks before the resumed downbeat, capped at one bar by alignDownbeat.
            int lead = judge.getPhase() == 5 ? 40 : 20;
            alignDownbeat(lead);
        }

        // ── the loop ─────────────────────────────────────────────────────────────
        tickLoop();
    }

    @Override
    protected boolean ownsSoundscape() {
        // A running intro also silences regular music before the session opens.
        return inSession || introPos >= 0;
    }

    /** Whether the encounter is open: she kneels, or she is neither in recess nor in ceremony. */
    private boolean sessionOpen(ArbiterEntity judge) {
        // && binds tighter: kneeling, or else neither in recess nor in ceremony.
        return judge.isKneeling() || !judge.inRecess() && !judge.inCeremony();
    }

    // ── loop stepping ───────────────────────────────────────────────────────────────

    private void tickLoop() {
        // A hold freezes the position: nothing sounds and loopPos stays put.
        if (hold > 0) {
            hold--;
            return;
        }
        loopCursor = loop.emit(loopPos, loopCursor, 1.0f, this);
        if (++loopPos >= loop.length()) {
            loopPos = 0;
            loopCursor = 0;
        }
    }

    /** Advances the loop position like {@link #tickLoop} without sounding anything. */
    private void advanceLoopSilently() {
        if (hold > 0) {
            hold--;
            return;
        }
        if (++loopPos >= loop.length()) {
            loopPos = 0;
        }
    }

    // ── bar-line lock ───────────────────────────────────────────────────────────────

    private void jumpTo(int pos) {
        // floorMod wraps negative targets to the loop's end; max(1) guards an empty loop.
        loopPos = Math.floorMod(pos, Math.max(1, loop.length()));
        loopCursor = loop.cursorFor(loopPos);
        hold = 0;
    }

    private void lockToBarLine() {
        int bar = bar();
        int inBar = loopPos % bar;
        // For a 48-tick bar, inBar 10 gives +10 (past the bar line), and inBar 30 gives -18, so
        // jumpTo lands on the next line. Exactly half a bar counts as ahead.
        int forward = inBar <= bar / 2 ? inBar : inBar - bar;  // signed: + ahead, − behind
        if (forward == 0) {
            return; // on the mark already
        }
        // For a 48-tick bar, conduct is 3 and baseHold is 2, so only 1 or 2 ticks ahead are waited
        // out.
        int conduct = Math.max(1, bar / STEPS_PER_BAR);
        int baseHold = (conduct + 1) / 2;
        if (forward > 0 && forward <= baseHold) {
            hold = forward; // slightly ahead: wait it out
        } else {
            jumpTo(loopPos - forward);
        }
    }

    // ── intro and heartbeat ─────────────────────────────────────────────────────────

    private void tickIntro() {
        // The first ceremony tick starts the intro.
        if (introPos < 0) {
            introPos = 0;
            introCursor = 0;
        }
        // The intro sounds once; later ceremony ticks stay silent.
        if (introPos < INTRO.length()) {
            introCursor = INTRO.emit(introPos, introCursor, 1.0f, this);
            introPos++;
        }
    }

    private void tickHeartbeat() {
        NotePattern beat = KNEEL;
        int pos = loopPos % bar();
        // The heartbeat pattern restarts at each bar start.
        if (pos == 0) {
            kneelCursor = 0;
        }
        kneelCursor = beat.emit(pos, kneelCursor, 1.0f, this);
    }

    /** Bar length of the current escalation, in ticks. */
    private int bar() {
        return Math.max(1, ArbiterVerses.barTicks(phase));
    }

    /** Place the loop {@code leadIn} ticks (at most one bar) before the next bar line. */
    private void alignDownbeat(int leadIn) {
        int bar = bar();
        int lead = Math.min(leadIn, bar);
        // Rounds up to a bar multiple. Bar 48 at loopPos 50 gives 96, so a lead of 20 lands on 76.
        // At loopPos 0 the target -20 wraps to the loop's end.
        int boundary = (loopPos + bar - 1) / bar * bar; // the next bar line
        jumpTo(boundary - lead);
    }

    private void tickOutro() {
        if (finished) {
            return;
        }
        // The first outro tick cuts whatever is still ringing.
        if (outroPos < 0) {
            outroPos = 0;
            outroCursor = 0;
            cutAll();
        }
        outroCursor = OUTRO.emit(outroPos, outroCursor, 1.0f, this);
        if (++outroPos >= OUTRO.length()) {
            // Once finished, holdsWithoutBoss turns false and the track stops carrying on alone.
            finished = true;
        }
    }

    // ── phase switch ────────────────────────────────────────────────────────────────

    /**
     * Swap to the escalation's loop, carrying the position proportionally through the bar;
     * restarts at 0 if that lands past the new loop's end.
     */
    private void switchPhase(int escalation) {
        // Read before phase changes, since bar() depends on it.
        int oldBar = bar();
        phase = escalation;
        loop = PHASES[escalation - 1];
        int newBar = bar();
        int barIndex = loopPos / oldBar;
        int inBar = loopPos % oldBar;
        // Old bar 40, new bar 60, loopPos 90: bar 2 at offset 10 carries to 120 + 15 = 135.
        int carried = barIndex * newBar + inBar * newBar / oldBar;
        jumpTo(carried >= loop.length() ? 0 : carried);
        if (kneelHolding) {
            kneelCursor = KNEEL.cursorFor(loopPos % newBar);
        }
    }
}
