package com.fensaro.awakened.client.music;

import com.fensaro.awakened.content.entity.duelist.VarkosEntity;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;

/**
 * The Varkos fight track: a 24-bar loop built in code in three tiers that follow
 * the boss's escalation, a silent hold with a single strike during the iai
 * action, and a short outro once the boss is gone or dying.
 */
public final class VarkosTheme extends BossTrack {
        // Note-block instruments used by the track.
        private static final Holder<SoundEvent> LEAD = SoundEvents.NOTE_BLOCK_BIT;
        private static final Holder<SoundEvent> SPARK = SoundEvents.NOTE_BLOCK_PLING;
        private static final Holder<SoundEvent> BASS = SoundEvents.NOTE_BLOCK_BASS;
        private static final Holder<SoundEvent> SNARE = SoundEvents.NOTE_BLOCK_SNARE;
        private static final Holder<SoundEvent> HAT = SoundEvents.NOTE_BLOCK_HAT;
        private static final Holder<SoundEvent> BASEDRUM = SoundEvents.NOTE_BLOCK_BASEDRUM;
        private static final Holder<SoundEvent> BELL = SoundEvents.NOTE_BLOCK_BELL;
        private static final Holder<SoundEvent> CHIME = SoundEvents.NOTE_BLOCK_CHIME;

        // Timing in ticks, and note names as note-block keys (0-24).
        private static final int BEAT = 8;
        /**
         * Four beats of 8 ticks make a bar, so the loop is 24 × 32 = 768 ticks.
         */
        private static final int BAR = 32;
        private static final int BARS = 24;
        private static final int LOOP_LEN = BARS * BAR;

        private static final int B1 = 5, C2 = 6, D2 = 8, E2 = 10, A2 = 15, B2 = 17;
        private static final int A3 = 3, B3 = 5, D4 = 8, DS4 = 9, E4 = 10, FS4 = 12, G4 = 13, GS4 = 14;
        private static final int A4 = 15, B4 = 17;
        private static final int C5 = 18, D5 = 20, DS5 = 21, E5 = 22;

        private static final double RANGE = 48.0;
        private static final float GAIN = 1.25F;

        // The riff, one bar: tick offsets, steps above the bar's root, and volumes.
        private static final int[] RIFF_TICKS =  {0, 4, 6, 8, 16, 20, 24, 28};
        /**
         * Steps are added to the bar's root. The highest root (E2 = 10) plus 10, plus the tier-3
         * lift of 2, gives 22, which stays within the 0..24 key range.
         */
        private static final int[] RIFF_STEPS =  {0, 0, 3, 10, 8,  7,  5,  3};
        private static final float[] RIFF_VOLS = {0.75F, 0.6F, 0.6F, 0.8F, 0.7F, 0.6F, 0.65F, 0.6F};
        /**
         * Only 16 entries: riffBar runs for bars 0-15 only, and bars 16-23 carry the B section.
         */
        private static final int[] RIFF_ROOTS = {
                        E2, E2, E2, E2, A3, A3, B3, B3, A3, A3, A3, A3, D4, D4, E2, E2
        };
        // Bass root for each of the 24 bars.
        private static final int[] BASS_ROOTS = {
                        E2, E2, E2, E2, A2, A2, B2, B2,
                        A2, A2, A2, A2, D2, D2, E2, E2,
                        C2, D2, E2, E2, C2, D2, B1, B1
        };

        // B section lead, one row per bar as (tick, key) pairs.
        private static final int[][] B_LEAD = {
                        {0, G4, 4, B4, 8, C5, 20, D5, 28, C5},
                        {0, B4, 8, A4, 16, FS4, 24, A4},
                        {0, E5, 16, D5, 24, B4},
                        {0, C5, 8, B4, 16, A4, 24, G4},
                        {0, G4, 4, B4, 8, C5, 20, D5, 28, E5},
                        {0, D5, 8, A4, 16, B4, 24, C5},
                        {0, B4, 8, FS4, 16, DS4, 24, FS4},
                        {0, B4, 16, E4, 18, FS4, 20, G4, 22, A4, 24, B4, 26, C5, 28, D5, 30, DS5}
        };
        private static final int[] B_ECHO = {E4, G4, C5, A4, E4, B4, FS4, FS4};

        /**
         * Index is escalation - 1, so play clamps escalation to 1..3 first. The patterns are built
         * once and shared by every instance.
         */
        private static final NotePattern[] PHASES = {buildPhase(1), buildPhase(2), buildPhase(3)};
        private static final NotePattern OUTRO = buildOutro();

        private int phase = 1;
        private NotePattern loop = PHASES[0];
        private int loopPos;
        private int loopCursor;
        private boolean iaiHolding;
        private boolean iaiStruck;
        private boolean resumeOnBeat;
        private boolean introSynced;
        /**
         * -1 means the outro has not started. holdsWithoutBoss and tickOutro both rely on this.
         */
        private int outroPos = -1;
        private int outroCursor;
        private boolean finished;

        public VarkosTheme() {
                super(RANGE, GAIN);
        }

        @Override
        protected boolean matches(LivingEntity entity) {
                return entity instanceof VarkosEntity;
        }

        @Override
        protected boolean finished() {
                return this.finished;
        }

        @Override
        protected boolean holdsWithoutBoss() {
                // Once started, the outro keeps playing without the boss until it ends.
                return this.outroPos >= 0 && !this.finished;
        }

        @Override
        protected void resetTrack() {
                this.phase = 1;
                this.loop = PHASES[0];
                this.loopPos = 0;
                this.loopCursor = 0;
                this.iaiHolding = false;
                this.iaiStruck = false;
                this.resumeOnBeat = false;
                this.introSynced = false;
                this.outroPos = -1;
                this.outroCursor = 0;
                this.finished = false;
        }

        @Override
        protected void play(@Nullable LivingEntity boss) {
                VarkosEntity varkos = boss instanceof VarkosEntity v ? v : null;
                // A positive deathTime also counts as dying, so the outro starts on the first
                // dying tick.
                if (varkos == null || varkos.isDeadOrDying() || varkos.deathTime > 0) {
                        tickOutro();
                        return;
                }

                // Follow the boss's escalation tier.
                int escalation = Math.max(1, Math.min(3, varkos.getEscalation()));
                // Runs before the intro check, so the tier stays current while the track waits
                // silently.
                if (escalation != this.phase) switchPhase(escalation);

                byte action = varkos.getAction();
                if (!this.introSynced) {
                        // Stay silent through the first 35% of action 16, then start for good.
                        if (action == 16 && varkos.getActionProgress() < 0.35F) return;
                        this.introSynced = true;
                }

                // Action 4 (iai): silence the loop, strike once the windup is over.
                if (action == 4) {
                        if (!this.iaiHolding) {
                                this.iaiHolding = true;
                                this.iaiStruck = false;
                                // cursorFor will be needed when the loop resumes, because ticks
                                // skipped in silence leave the cursor behind.
                                this.resumeOnBeat = true;
                                cutAll();
                        }
                        // Example: windup 12 and recover 8 give 0.6. With both at zero the
                        // fraction is 2.0; if progress stays below that, the strike comes from the
                        // branch below when the action ends.
                        if (!this.iaiStruck && varkos.getActionProgress() >= windupFraction(varkos)) iaiStrike();
                        if (!this.iaiStruck) {
                                // The position keeps counting during the hold, so the loop resumes
                                // in time instead of where it stopped.
                                advanceLoopSilently();
                                // Once struck, control falls through even while action 4
                                // continues, and the loop resumes at the next beat.
                                return;
                        }
                } else if (this.iaiHolding) {
                        this.iaiHolding = false;
                        if (!this.iaiStruck) iaiStrike(); // The action ended before the strike point.
                }

                // After the iai, keep time silently until the next beat, then resume the loop there.
                if (this.resumeOnBeat) {
                        // BEAT is 8, so the wait lasts at most 7 ticks.
                        if (this.loopPos % BEAT != 0) {
                                advanceLoopSilently();
                                return;
                        }
                        this.resumeOnBeat = false;
                        // Skips events passed during the silent ticks so none are replayed.
                        this.loopCursor = this.loop.cursorFor(this.loopPos);
                }

                tickLoop();
        }

        private void tickLoop() {
                this.loopCursor = this.loop.emit(this.loopPos, this.loopCursor, 1.0F, this);
                if (++this.loopPos >= LOOP_LEN) {
                        // The cursor resets with the position because the pattern restarts at tick
                        // 0. This relies on every event tick being below LOOP_LEN.
                        this.loopPos = 0;
                        this.loopCursor = 0;
                }
        }

        private void advanceLoopSilently() {
                // The cursor is deliberately left behind. Every path here sets resumeOnBeat, which
                // resyncs it with cursorFor before emitting again.
                if (++this.loopPos >= LOOP_LEN) this.loopPos = 0;
        }

        private void tickOutro() {
                if (this.finished) return;
                if (this.outroPos < 0) {
                        // First outro tick: start from the beginning.
                        this.outroPos = 0;
                        this.outroCursor = 0;
                }
                this.outroCursor = OUTRO.emit(this.outroPos, this.outroCursor, 1.0F, this);
                // Set after the last outro tick. It stops tickOutro and makes holdsWithoutBoss
                // false.
                if (++this.outroPos >= OUTRO.length()) this.finished = true;
        }

        private void iaiStrike() {
                // A pling plus a bell on E5.
                note(SPARK, E5, 1.0F);
                note(BELL, E5, 0.5F);
                this.iaiStruck = true;
        }

        private void switchPhase(int escalation) {
                // Swap to the tier's loop at the same position, without replaying passed notes.
                this.phase = escalation;
                this.loop = PHASES[escalation - 1];
                this.loopCursor = this.loop.cursorFor(this.loopPos);
        }

        private static float windupFraction(VarkosEntity varkos) {
                int windup = varkos.getMoveWindup();
                int recover = varkos.getMoveRecover();
                // Builds the fraction of the move at which the windup ends.
                return windup + recover > 0 ? (float) windup / (windup + recover) : 2.0F;
        }

        private static NotePattern buildPhase(int tier) {
                // Tier 3 lifts everything by two semitones; higher tiers add layers
                // (sparks and busier drums from 2, pumping bass, steady kick and doubled lead at 3).
                int lift = tier >= 3 ? 2 : 0;
                NotePattern.Builder b = NotePattern.builder(LOOP_LEN);
                for (int bar = 0; bar < BARS; bar++) {
                        int t = bar * BAR;
                        // Marks bars 7, 15 and 23, the last bar of each 8-bar group.
                        boolean seam = bar % 8 == 7;

                        // Bass line, then drums; the riff plays over the first 16 bars.
                        if (tier >= 3) bassPumpBar(b, t, BASS_ROOTS[bar] + lift);
                        else bassBar(b, t, BASS_ROOTS[bar] + lift);
                        kitBar(b, t, tier, seam);
                        if (bar < 16) riffBar(b, t, RIFF_ROOTS[bar] + lift, tier, seam);
                }
                bSection(b, 16 * BAR, tier, lift);
                return b.build();
        }

        private static void riffBar(NotePattern.Builder b, int t, int root, int tier, boolean seam) {
                boolean doubled = tier >= 3;
                for (int i = 0; i < RIFF_TICKS.length; i++)
                        lead(b, t + RIFF_TICKS[i], root + RIFF_STEPS[i], RIFF_VOLS[i], doubled);
                // From tier 2, pling accents at ticks 10 and 26 (the latter skipped on a seam bar).
                if (tier >= 2) {
                        b.add(t + 10, SPARK, octave(root), 0.4F);
                        if (!seam) b.add(t + 26, SPARK, fifth(root), 0.4F);
                }
        }

        private static void bSection(NotePattern.Builder b, int start, int tier, int lift) {
                boolean doubled = tier >= 3;
                for (int i = 0; i < B_LEAD.length; i++) {
                        int t = start + i * BAR;
                        int[] notes = B_LEAD[i];
                        for (int j = 0; j < notes.length; j += 2)
                                lead(b, t + notes[j], notes[j + 1] + lift, 0.7F, doubled);
                        // From tier 2, one pling echo per bar.
                        if (tier >= 2) b.add(t + 2, SPARK, B_ECHO[i] + lift, 0.45F);
                }
        }

        // When doubled, adds a quieter copy an octave away, except on the off-beat.
        private static void lead(NotePattern.Builder b, int t, int note, float vol, boolean doubled) {
                b.add(t, LEAD, note, vol);
                // Ticks where t % 8 == 4 (4, 12, 20, 28 in a bar) are not doubled. The copy goes
                // down an octave from key 12 up, otherwise up, so it stays within 0..24.
                if (doubled && t % BEAT != BEAT / 2) {
                        b.add(t, LEAD, note >= 12 ? note - 12 : note + 12, 0.4F);
                }
        }

        private static void bassBar(NotePattern.Builder b, int t, int root) {
                // Eighth notes on the root, with fifths and a closing octave.
                b.add(t, BASS, root, 0.8F);
                b.add(t + 4, BASS, root, 0.55F);
                b.add(t + 8, BASS, fifth(root), 0.7F);
                b.add(t + 12, BASS, root, 0.55F);
                b.add(t + 16, BASS, root, 0.75F);
                b.add(t + 20, BASS, fifth(root), 0.55F);
                b.add(t + 24, BASS, root, 0.7F);
                b.add(t + 28, BASS, octave(root), 0.6F);
        }

        private static void bassPumpBar(NotePattern.Builder b, int t, int root) {
                // Off-beat bass only, leaving the beats to the kick.
                b.add(t + 4, BASS, root, 0.7F);
                b.add(t + 12, BASS, fifth(root), 0.65F);
                b.add(t + 20, BASS, root, 0.7F);
                b.add(t + 28, BASS, octave(root), 0.65F);
        }

        // Tier 3: kick on every beat with a snare between. Below that: kicks on 1 and 3,
        // snares on 2 and 4, plus an extra kick from tier 2. Hats every half beat from
        // tier 2, otherwise on the off-beats; tier 2 adds a snare fill on seam bars.
        private static void kitBar(NotePattern.Builder b, int t, int tier, boolean seam) {
                if (tier >= 3) {
                        for (int beat = 0; beat < 4; beat++) {
                                // The basedrum and snare take a key too. C2 and FS4 fix their
                                // pitch.
                                b.add(t + beat * BEAT, BASEDRUM, C2, beat == 0 ? 0.85F : 0.7F);
                                b.add(t + beat * BEAT + BEAT / 2, SNARE, FS4, 0.5F);
                        }
                } else {
                        b.add(t, BASEDRUM, C2, 0.85F);
                        b.add(t + 16, BASEDRUM, C2, 0.75F);
                        b.add(t + BEAT, SNARE, FS4, 0.5F);
                        b.add(t + 24, SNARE, FS4, 0.55F);
                        if (tier >= 2) b.add(t + 26, BASEDRUM, C2, 0.55F);
                }
                if (tier >= 2) {
                        // Hats at ticks 2, 6, 10 … 30, eight per bar. The tier-1 loop below gives
                        // 4, 12, 20, 28.
                        for (int s = BEAT / 4; s < BAR; s += BEAT / 2) b.add(t + s, HAT, C5, 0.2F);
                } else {
                        for (int s = BEAT / 2; s < BAR; s += BEAT) b.add(t + s, HAT, C5, 0.18F);
                }
                if (seam && tier == 2) {
                        b.add(t + 28, SNARE, FS4, 0.55F);
                        b.add(t + 30, SNARE, FS4, 0.65F);
                }
        }

        /**
         * A fifth up, or a fourth down (root - 5) when the fifth would pass key 24. For example,
         * 20 gives 15.
         */
        private static int fifth(int root) {
                return root + 7 <= 24 ? root + 7 : root - 5;
        }

        // An octave up, or the fifth when that would leave the note-block range.
        private static int octave(int root) {
                return root + 12 <= 24 ? root + 12 : fifth(root);
        }

        private static NotePattern buildOutro() {
                // The riff at half speed, fading, then a final bass, pling and chime.
                NotePattern.Builder b = NotePattern.builder(70 * 2);
                for (int i = 0; i < RIFF_TICKS.length; i++)
                        b.add(10 + RIFF_TICKS[i] * 2, LEAD, 10 + RIFF_STEPS[i], 0.7F - 0.03F * i);
                b.add(50 * 2, BASS, 10, 0.7F);
                b.add(50 * 2, SPARK, 14, 0.9F);
                b.add(50 * 2, CHIME, 14, 0.5F);
                return b.build();
        }
}
