package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.entity.ArbiterEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Where The Arbiter's hands and shoulder are in world space, derived from the same {@link ArbiterModel#rig}
 * the boss's geometry is drawn with, so effects emitted from a hand leave from the hand in every pose.
 *
 * The rig is body-space in model pixels: it is offset by the feet translate, scaled by the body scale,
 * mirrored in X, and rotated onto the render's yaw (the pinned yaw while kneeling or dying, the
 * interpolated body yaw otherwise).
 */
public final class ArbiterAnchors {
   /** The rig's Y-translate, in blocks. */
   private static final double FEET_TRANSLATE = 1.501D;

   private ArbiterAnchors() {
   }

   /** The scepter hand's world position. */
   public static Vec3 scepterHand(ArbiterEntity boss, float partialTick) {
      return hand(boss, partialTick, true);
   }

   /** The free hand's world position. */
   public static Vec3 freeHand(ArbiterEntity boss, float partialTick) {
      return hand(boss, partialTick, false);
   }

   public static Vec3 hand(ArbiterEntity boss, float partialTick, boolean right) {
      // A fresh rig is built on every call, so hand and yoke each pose the model again.
      return world(boss, partialTick, ArbiterModel.hand(rigFor(boss, partialTick), right));
   }

   /** The shoulder's world position. */
   public static Vec3 yoke(ArbiterEntity boss, float partialTick) {
      return world(boss, partialTick, ArbiterModel.shoulder(rigFor(boss, partialTick)));
   }

   private static ArbiterModel.Rig rigFor(ArbiterEntity boss, float partialTick) {
      ArbiterModel.Rig rig = new ArbiterModel.Rig();
      // Same inputs as the drawn model, so anchors track the rendered pose.
      ArbiterModel.rig(rig, boss.tickCount + partialTick, boss.getAttackAnim(partialTick), boss.getPhase(),
            boss.isKneeling(), boss.inRecess());
      return rig;
   }

   /** The pinned yaw when kneeling or dying, else the tick-interpolated body yaw. */
   public static float pinnedYawOrBody(ArbiterEntity boss, float partialTick) {
      if (boss.isKneeling() || boss.deathTime > 0) return boss.pinnedYaw();
      return Mth.rotLerp(partialTick, boss.yBodyRotO, boss.yBodyRot);
   }

   private static Vec3 world(ArbiterEntity boss, float partialTick, Vector3f model) {
      // The 1.15 body render scale must match ArbiterModel's, or the anchors drift off the hands.
      double s = boss.getScale() * 1.15F; // entity scale times the body render scale
      // 16 model pixels per block; X is negated for the mirror and Y measured down from the feet
      // translate, e.g. y 0 at scale 1 gives ly = 1.501 * 1.15 ≈ 1.73.
      double lx = -model.x / 16.0D * s, ly = (FEET_TRANSLATE - model.y / 16.0D) * s, lz = model.z / 16.0D * s;
      // Rotate the body-space offset by the yaw onto world X/Z.
      double rad = Math.toRadians(pinnedYawOrBody(boss, partialTick));
      double cos = Math.cos(rad), sin = Math.sin(rad);
      // At yaw 0 the offset maps to (-lx, ly, -lz); other yaws rotate it about Y.
      return boss.getPosition(partialTick).add(-lx * cos + lz * sin, ly, -lx * sin - lz * cos);
   }
}
