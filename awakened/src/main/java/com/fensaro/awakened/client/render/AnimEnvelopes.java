package com.fensaro.awakened.client.render;

import net.minecraft.util.Mth;

/**
 * Animation phase envelopes: anticipation -> snap -> hit -> follow-through, a post-hit jolt, a channel
 * swell and a tremor during the hold. All are pure functions of the phases and the global progress {@code p}.
 */
public final class AnimEnvelopes {
   private AnimEnvelopes() {
   }

   /**
    * Phase boundaries as fractions of the global progress {@code p in [0,1]}, derived from the real
    * {@code windupTicks}/{@code recoverTicks} via {@link #of}.
    */
   public record Phases(float raiseEnd, float snapStart, float hitFrac, float followEnd, int totalTicks) {
      /** Default phases from the base durations: snap = windup/5 clamped to 2..4, hold absorbs the remainder, follow ~ 40% of recover. */
      public static Phases of(int windupTicks, int recoverTicks) {
         // Example: windup 20, recover 10 gives total 30, snap 4, raise 9 and follow 4, so the
         // fractions are 0.3, 0.533, 0.667 and 0.8.
         int total = windupTicks + recoverTicks;
         int snap = Mth.clamp(windupTicks / 5, 2, 4);
         int raise = Mth.clamp(Math.round(windupTicks * 0.45F), 4, 12);
         // Keeps at least 2 hold ticks before the snap, with raise floored at 2; e.g. windup 6
         // gives snap 2 and raise 2.
         if (raise + snap > windupTicks - 2) raise = Math.max(2, windupTicks - snap - 2);
         int follow = Mth.clamp(Math.round(recoverTicks * 0.40F), 3, 12);
         return new Phases(raise / (float) total, (windupTicks - snap) / (float) total, windupTicks / (float) total,
               (windupTicks + follow) / (float) total, total);
      }
   }

   /** Smooth-step of {@code t} clamped to [0,1]. */
   public static float smooth(float t) {
      t = Mth.clamp(t, 0.0F, 1.0F);
      return t * t * (3.0F - 2.0F * t);
   }

   /** Smooth-step of {@code x} between {@code edge0} (0) and {@code edge1} (1). */
   public static float smoothstep(float edge0, float edge1, float x) {
      return smooth((x - edge0) / (edge1 - edge0));
   }

   /** Cubic ease-out of {@code t} clamped to [0,1]. */
   public static float easeOutCubic(float t) {
      t = Mth.clamp(t, 0.0F, 1.0F);
      float u = 1.0F - t;
      return 1.0F - u * u * u;
   }

   /** Quadratic ease-in of {@code t} clamped to [0,1]. */
   public static float easeInQuad(float t) {
      t = Mth.clamp(t, 0.0F, 1.0F);
      return t * t;
   }

   /** Cubic ease-out over the raise, hold at 1, then ease-in back to 0 over the snap. */
   public static float antic(Phases ph, float p) {
      if (p < ph.raiseEnd()) return easeOutCubic(p / ph.raiseEnd());
      if (p < ph.snapStart()) return 1.0F;
      // Snap is at least 2 ticks, so hitFrac - snapStart is always positive here.
      if (p < ph.hitFrac()) return 1.0F - easeInQuad((p - ph.snapStart()) / (ph.hitFrac() - ph.snapStart()));
      return 0.0F;
   }

   /** 0 through windup, eases in (easeInQuad — accelerating) over the snap, holds at 1 until follow end, eases out over recovery. */
   public static float strike(Phases ph, float p) {
      if (p < ph.snapStart()) return 0.0F;
      if (p < ph.hitFrac()) return easeInQuad((p - ph.snapStart()) / (ph.hitFrac() - ph.snapStart()));
      if (p < ph.followEnd()) return 1.0F;
      // The max guard keeps the divisor positive when follow reaches the end of progress.
      return 1.0F - smooth((p - ph.followEnd()) / Math.max(1.0E-4F, 1.0F - ph.followEnd()));
   }

   /** A {@code (1-t)^2} kick that fires at the hit frame and damps over {@code joltTicks}. */
   public static float jolt(Phases ph, float p, int joltTicks) {
      if (p < ph.hitFrac()) return 0.0F;
      // Progress past the hit is converted to ticks, then to a fraction of joltTicks; e.g. 2 ticks
      // in with joltTicks 4 gives t 0.5 and 0.25.
      float t = (p - ph.hitFrac()) * ph.totalTicks() / (float) Math.max(1, joltTicks);
      if (t >= 1.0F) return 0.0F;
      float u = 1.0F - t;
      return u * u;
   }

   /** Swells in over the raise and fades out over the last 15% of progress. */
   public static float channel(Phases ph, float p) {
      float in = smooth(p / Math.max(1.0E-4F, ph.raiseEnd()));
      // Falls from 1 at p 0.85 to 0 at p 1.
      float out = 1.0F - smooth((p - 0.85F) / 0.15F);
      return in * out;
   }

   /** A small sin(age)*amplitude tremor, gated in past raise end and gone at snap start. */
   public static float tremor(Phases ph, float p, float age, float amplitude) {
      // The tremor ramps in over 4% of progress after raise end and out over 2% after snap start.
      float gateIn = smooth((p - ph.raiseEnd()) / 0.04F);
      float gateOut = 1.0F - smooth((p - ph.snapStart()) / 0.02F);
      return net.minecraft.util.Mth.sin(age * 1.9F) * amplitude * Mth.clamp(gateIn * gateOut, 0.0F, 1.0F);
   }
}
