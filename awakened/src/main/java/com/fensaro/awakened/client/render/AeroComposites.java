package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.aero.AeroVfx;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.util.Mth;

/**
 * AERO composites. TORNADO is a thick whirling column: two counter-rotating opaque vapour masses, three
 * helical filaments wrapping the trunk, a churning skirt at the base, additive highlight shells, a limb rim
 * and a thin additive core. AIR WALL is a see-through additive cylinder with a brighter lower band, rim
 * rings at both caps and counter-spinning churn rings over each cap.
 *
 * Every layer spins at its own rate and the radii breathe slightly, so the volume never looks stamped.
 */
public final class AeroComposites {

   private AeroComposites() {
   }

   /** Registers the TORNADO and AIR_WALL composites. */
   public static void register() {
      // Each Kind maps to one composite; the VfxComposites dispatcher calls it with the pose
      // stack, sink, frame state and life.
      VfxComposites.register(VfxEntity.Kind.TORNADO, AeroComposites::tornado);
      VfxComposites.register(VfxEntity.Kind.AIR_WALL, AeroComposites::airWall);
   }

   private static final int WALL_SEGS = 48;
   private static final int FUNNEL_SEGS = 32;
   private static final int FINE_SEGS = 48;

   // ---- shared vapour palette ----
   private static final int VAPOUR_GREY = 0x9A9188;     // the opaque bulk of the column
   private static final int FILAMENT_GREY = 0x746C63;   // the helical strokes wrapping the column

   // ============================================================= TORNADO — a thick dense whirling column =====

   private static void tornado(PoseStack ps, VfxDraw.Sink c, VfxRenderState st, float life) {
      float s = st.scale;
      // Height comes from the secondary vector when set, otherwise three times the scale.
      float h = st.secondary.y > 0 ? (float) st.secondary.y : s * 3.0F;
      // Age and span both start after the delay, so the open curve runs over the visible part of
      // the lifetime only.
      float age = st.ageInTicks - st.delay;
      float span = st.lifetime - st.delay;
      float openRaw = VfxEntity.portalOpen(age, span);
      // Smooth-step of the raw open fraction, e.g. openRaw 0.25 gives 0.156 and 0.5 stays 0.5, so
      // growth starts and ends gently.
      float open = openRaw * openRaw * (3.0F - 2.0F * openRaw);
      if (open <= 0.02F) return;                       // not yet formed
      float in = st.intensity;
      int col = st.color;
      int col2 = st.color2;

      // Turbulence: a slow global boil so the whorl never reads perfectly stamped.
      float boil = 1.0F + 0.04F * Mth.sin(age * 0.13F) + 0.02F * Mth.sin(age * 0.29F + 1.1F);

      // FUNNEL geometry: the radius profile over the height comes from AeroVfx.funnelFrac. Every layer uses
      // the same profile so the fills coincide and read as one continuous volume — only radii are scaled.
      float r0 = s * AeroVfx.funnelFrac(0.0F) * boil;          // ground radius
      float r1 = s * AeroVfx.funnelFrac(1.0F) * boil;          // top radius
      // Base and top heights both scale with open, so the column rises from just above the ground
      // as it forms.
      float y0 = 0.10F * open;
      float y1 = h * open;
      // The skirt covers the lowest 16% of the trunk, e.g. h = 6 fully open gives y0 0.1, y1 6, ys
      // 0.1 + 5.9 * 0.16 = 1.044.
      float ys = y0 + (y1 - y0) * 0.16F;                       // top of the skirt
      // Sampled at the same 0.16 fraction as ys so the skirt's top edge meets the funnel profile.
      float rs = s * AeroVfx.funnelFrac(0.16F) * boil;

      // === THICK dense BODY: two counter-rotating opaque frustum masses at distinct rates for depth. ===
      int bodyA = VfxDraw.ia(135.0F * open, in);
      // The filaments and skirt are nested under this gate too, so they disappear with the body
      // once its alpha drops to 1 or below.
      if (bodyA > 1) {
         int body = VfxColor.argb(bodyA, VAPOUR_GREY);
         // Each layer gets its own push/pop so its spin does not accumulate onto the next layer.
         ps.pushPose();
         // The rate is in radians per tick, converted to degrees for the rotation.
         ps.mulPose(Axis.YP.rotationDegrees((float) Math.toDegrees(age * 0.09F)));
         VfxDraw.custom(ps, c, FxLayer.SOLID,
               (pose, vc) -> VfxGeometry.cylinder(pose, vc, y0, r0, y1, r1, FUNNEL_SEGS, 0.28F, 7, body));
         ps.popPose();
         int inner = VfxColor.argb(VfxDraw.ia(120.0F * open, in), VAPOUR_GREY);
         ps.pushPose();
         ps.mulPose(Axis.YP.rotationDegrees((float) Math.toDegrees(-age * 0.06F)));   // counter-rotating mass
         // Scaled to 0.9 so the counter-rotating mass sits just inside the outer one.
         VfxDraw.custom(ps, c, FxLayer.SOLID,
               (pose, vc) -> VfxGeometry.cylinder(pose, vc, y0, r0 * 0.9F, y1, r1 * 0.9F, FUNNEL_SEGS, 0.34F, 19, inner));
         ps.popPose();

         // === DIAGONAL FILAMENTS wrapping the column — three helices with distinct pitches and phases. ===
         int fil = VfxColor.argb(VfxDraw.ia(150.0F * open, in), FILAMENT_GREY);
         ps.pushPose();
         ps.mulPose(Axis.YP.rotationDegrees((float) Math.toDegrees(age * 0.115F)));
         VfxDraw.custom(ps, c, FxLayer.PAINT, (pose, vc) -> {
            // Strip width scales with the composite scale so the strokes keep their proportion at
            // any size.
            float w = s * 0.055F;
            // Radii 2% outside the body so the strokes are not swallowed by the opaque fill.
            VfxGeometry.helixStrip(pose, vc, y0, r0 * 1.02F, y1, r1 * 1.02F, 1.15F, 1.80F, 28, w, 0.0F, 0.30F, 3, fil);
            VfxGeometry.helixStrip(pose, vc, y0, r0 * 1.02F, y1, r1 * 1.02F, 1.15F, 2.30F, 28, w, 2.3F, 0.30F, 13, fil);
            VfxGeometry.helixStrip(pose, vc, y0, r0 * 1.02F, y1, r1 * 1.02F, 1.15F, 1.50F, 28, w * 1.3F, 4.4F, 0.34F, 27, fil);
         });
         ps.popPose();

         // === CHURNING SKIRT flaring out around the base of the column. ===
         int skirt = VfxColor.argb(VfxDraw.ia(95.0F * open, in), VAPOUR_GREY);
         ps.pushPose();
         ps.mulPose(Axis.YP.rotationDegrees((float) Math.toDegrees(-age * 0.13F)));
         // The skirt flares from 1.5x the ground radius at the base to 1.08x the profile at ys,
         // drawn in PAINT rather than SOLID.
         VfxDraw.custom(ps, c, FxLayer.PAINT,
               (pose, vc) -> VfxGeometry.cylinder(pose, vc, y0, r0 * 1.5F, ys, rs * 1.08F, 40, 0.45F, 29, skirt));
         ps.popPose();
      }

      // === Additive highlight shells in the state colour over the body and skirt. ===
      int hiA = VfxDraw.ia(34.0F * open, in);
      // Only the first shell's alpha gates this block; the echo, grain and skirt highlight are
      // drawn even if their own alpha is lower.
      if (hiA > 1) {
         int hi = VfxColor.argb(hiA, col);
         ps.pushPose();
         ps.mulPose(Axis.YP.rotationDegrees((float) Math.toDegrees(age * 0.11F)));
         VfxDraw.additive(ps, c,
               (pose, vc) -> VfxGeometry.cylinder(pose, vc, y0, r0 * 0.98F, y1, r1 * 1.03F, FUNNEL_SEGS, 0.22F, 3, hi));
         ps.popPose();
         int hi2 = VfxColor.argb(VfxDraw.ia(22.0F * open, in), col);   // the counter-spun echo
         ps.pushPose();
         ps.mulPose(Axis.YP.rotationDegrees((float) Math.toDegrees(-age * 0.075F)));
         VfxDraw.additive(ps, c,
               (pose, vc) -> VfxGeometry.cylinder(pose, vc, y0, r0 * 0.98F, y1, r1 * 1.03F, FUNNEL_SEGS, 0.30F, 41, hi2));
         ps.popPose();
         // faint fine grain + the skirt highlight.
         int grain = VfxColor.argb(VfxDraw.ia(14.0F * open, in), col);
         ps.pushPose();
         ps.mulPose(Axis.YP.rotationDegrees((float) Math.toDegrees(age * 0.165F)));
         VfxDraw.additive(ps, c,
               (pose, vc) -> VfxGeometry.cylinder(pose, vc, y0, r0 * 1.005F, y1, r1 * 1.015F, FINE_SEGS, 0.1F, 57, grain));
         ps.popPose();
         int skirtHi = VfxColor.argb(VfxDraw.ia(20.0F * open, in), col);
         ps.pushPose();
         ps.mulPose(Axis.YP.rotationDegrees((float) Math.toDegrees(age * 0.17F)));
         VfxDraw.additive(ps, c,
               (pose, vc) -> VfxGeometry.cylinder(pose, vc, y0, r0 * 1.55F, ys, rs * 1.12F, 40, 0.50F, 31, skirtHi));
         ps.popPose();
      }

      // === LIMB RIM: a ring at the base and a thinner crown ring at the top. ===
      int rimA = VfxDraw.ia(40.0F * open, in);
      if (rimA > 1) {
         // The rim colour is a 0.5 mix of the two state colours; the crown uses the primary colour
         // alone.
         int rim = VfxColor.argb(rimA, VfxColor.core(col, col2, 0.5F));
         int crown = VfxColor.argb(VfxDraw.ia(20.0F * open, in), col);
         // The rings are not rotated, so no push/pop is needed.
         VfxDraw.additive(ps, c, (pose, vc) -> {
            VfxGeometry.ring(pose, vc, y0, r0 * 0.85F, r0 * 1.25F, FINE_SEGS, rim);
            VfxGeometry.ring(pose, vc, y1, r1 * 0.96F, r1 * 1.04F, FINE_SEGS, crown);
         });
      }

      // === the thin additive CORE running up the centre of the column. ===
      int coreA = VfxDraw.ia(18.0F * open, in);
      if (coreA > 1) {
         int coreCol = VfxColor.argb(coreA, col);
         // The core widens 1.6x from base to top and starts at a fixed 0.10, not at y0.
         float baseR = s * 0.16F * boil;
         VfxDraw.additive(ps, c,
               (pose, vc) -> VfxGeometry.cylinder(pose, vc, 0.10F, baseR, y1, baseR * 1.6F, 12, 0.18F, 5, coreCol));
      }
   }

   // ============================================================ AIR WALL — a see-through whirling wall =

   private static void airWall(PoseStack ps, VfxDraw.Sink c, VfxRenderState st, float life) {
      float s = st.scale;
      // The wall defaults to 0.45 of the scale in height, much shorter than the column's 3x.
      float h = st.secondary.y > 0 ? (float) st.secondary.y : s * 0.45F;
      float age = st.ageInTicks - st.delay;
      float span = st.lifetime - st.delay;
      float openRaw = VfxEntity.portalOpen(age, span);
      float open = openRaw * openRaw * (3.0F - 2.0F * openRaw);
      if (open <= 0.02F) return;
      float in = st.intensity;
      int col = st.color;
      int col2 = st.color2;

      // Shimmer breathing — gentler than the column.
      float boil = 1.0F + 0.025F * Mth.sin(age * 0.17F) + 0.015F * Mth.sin(age * 0.31F + 0.7F);
      // Unlike the tornado, the radius also scales with open, so the wall grows outward as well as
      // upward.
      float r = s * open * boil;
      float wh = h * open;

      // === the WALL's BODY: a faint additive cylinder the eye sees straight through. ===
      int bodyA = VfxDraw.ia(46.0F * open, in);
      if (bodyA > 1) {
         int body = VfxColor.argb(bodyA, col);
         ps.pushPose();
         ps.mulPose(Axis.YP.rotationDegrees((float) Math.toDegrees(age * 0.045F)));
         VfxDraw.additive(ps, c,
               (pose, vc) -> VfxGeometry.cylinder(pose, vc, 0.05F, r * 0.99F, wh, r * 1.04F, WALL_SEGS, 0.10F, 7, body));
         ps.popPose();
      }

      // === a brighter, counter-spinning band over the lower part of the wall. ===
      int hotA = VfxDraw.ia(40.0F * open, in);
      if (hotA > 1) {
         int hot = VfxColor.argb(hotA, VfxColor.core(col, col2, 0.6F));
         ps.pushPose();
         ps.mulPose(Axis.YP.rotationDegrees((float) Math.toDegrees(-age * 0.03F)));
         // The band covers the lower 55% of the wall, at radii just inside the body shell.
         VfxDraw.additive(ps, c,
               (pose, vc) -> VfxGeometry.cylinder(pose, vc, 0.05F, r * 0.955F, wh * 0.55F, r * 0.985F, WALL_SEGS, 0.14F, 11, hot));
         ps.popPose();
      }

      // === the RIM rings at the bottom and top of the wall. ===
      int rimA = VfxDraw.ia(52.0F * open, in);
      if (rimA > 1) {
         int rim = VfxColor.argb(rimA, VfxColor.core(col, col2, 0.5F));
         // The crown alpha is taken straight from rimA at 55%, e.g. 52 gives 28, rather than
         // passing through ia again.
         int crown = VfxColor.argb((int) (rimA * 0.55F), col);
         VfxDraw.additive(ps, c, (pose, vc) -> {
            VfxGeometry.ring(pose, vc, 0.06F, r * 0.93F, r * 1.06F, 56, rim);
            VfxGeometry.ring(pose, vc, wh, r * 0.97F, r * 1.05F, 56, crown);
         });
      }

      // === a faint film over each cap with churning rings marbled over it.
      int filmA = VfxDraw.ia(12.0F * open, in);
      if (filmA > 1) {
         int film = VfxColor.argb(filmA, col);
         int churnIn = VfxColor.argb(VfxDraw.ia(20.0F * open, in), VfxColor.core(col, col2, 0.35F));
         int churnOut = VfxColor.argb(VfxDraw.ia(15.0F * open, in), col);
         // Side 0 is the top cap, side 1 the bottom.
         for (int side = 0; side < 2; side++) {
            boolean top = side == 0;
            float y = top ? wh - 0.02F : 0.12F;
            // Pushes the churn rings inward from each cap: down from the top and up from the
            // bottom.
            float off = top ? -1.0F : 1.0F;
            // The film disc is drawn outside the spin, so it stays fixed while the rings turn over
            // it.
            VfxDraw.additive(ps, c, (pose, vc) -> VfxGeometry.disc(pose, vc, y, r * 0.99F, WALL_SEGS, film));
            // inner and outer churn rings over each cap, counter-spinning.
            ps.pushPose();
            // The spin sign flips per cap, and the outer ring below spins against the inner one,
            // so all four rings differ.
            ps.mulPose(Axis.YP.rotationDegrees((float) Math.toDegrees((top ? 1.0F : -1.0F) * age * 0.035F)));
            VfxDraw.additive(ps, c,
                  (pose, vc) -> VfxGeometry.ring(pose, vc, y + off * 0.05F, r * 0.12F, r * 0.55F, WALL_SEGS, 0.20F, top ? 17 : 23, churnIn));
            ps.popPose();
            ps.pushPose();
            ps.mulPose(Axis.YP.rotationDegrees((float) Math.toDegrees((top ? -1.0F : 1.0F) * age * 0.025F)));
            VfxDraw.additive(ps, c,
                  (pose, vc) -> VfxGeometry.ring(pose, vc, y + off * 0.09F, r * 0.50F, r * 0.96F, WALL_SEGS, 0.12F, top ? 37 : 43, churnOut));
            ps.popPose();
         }
      }
   }
}
