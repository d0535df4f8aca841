/*
 * Builds a low-poly six-sided crystal spike directly into a vertex consumer, with no model file.
 * Every face samples a block sprite, and the entry point is emit. It first computes a jittered
 * base ring, a narrower shoulder ring and an offset apex. It then writes tiled side quads, a
 * triangular tip crown and a closed base cap. Each face goes through quad, which derives a flat
 * normal and a grey shade, and vertex, which writes the four vertices. The unit hash makes the
 * per-instance variation repeat exactly for the same seed.
 */
package com.fensaro.awakened.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BlockStateModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;

import org.joml.Vector3f;

/**
 * Shared low-poly crystal geometry. No model files: every face samples a block's
 * {@link TextureAtlasSprite}.
 *
 * <p>The crystal is a six-sided spike with a pointed apex crown. Deterministic per-instance seed
 * jitter and normal-based shading keep copies from looking identical and flat.
 */
final class CrystalMesh {

  /**
   * Number of sides around the spike, used for both rings, the apex crown and the base cap.
   */
  private static final int SIDES = 6;
  /**
   * Default shoulder height as a fraction of length, used by the short emit overload.
   */
  private static final float SHOULDER = 0.72f;
  /**
   * Shoulder ring radius relative to the base ring, so the body narrows slightly before the tip.
   */
  private static final float SHOULDER_RADIUS = 0.82f;

  private CrystalMesh() {}

  /**
   * Convenience form using the default shoulder fraction and alpha 255 (fully opaque).
   */
  static void emit(
      PoseStack.Pose pose,
      VertexConsumer vc,
      TextureAtlasSprite body,
      TextureAtlasSprite tip,
      float length,
      float radius,
      long seed,
      int light) {
    emit(pose, vc, body, tip, length, radius, SHOULDER, seed, light, 255);
  }

  /**
   * Emit one solid low-poly crystal centered on the origin and pointing at +Y. {@code shoulderAt} is
   * the fraction of the length where the body ends and the tip begins.
   */
  static void emit(
      PoseStack.Pose pose,
      VertexConsumer vc,
      TextureAtlasSprite body,
      TextureAtlasSprite tip,
      float length,
      float radius,
      float shoulderAt,
      long seed,
      int light,
      int alpha) {
    // Crystals at or below 0.01 in length or radius emit nothing.
    if (length <= 0.01f || radius <= 0.01f) return;

    // Deterministic per-instance variation: base rim radius + a small apex offset.
    Vector3f[] base = new Vector3f[SIDES];
    Vector3f[] shoulder = new Vector3f[SIDES];
    float h = length * shoulderAt;
    for (int i = 0; i < SIDES; i++) {
      float a = i * Mth.TWO_PI / SIDES;
      // unit returns [0, 1), so jitter lies in [0.85, 1.15); with radius 0.5, each base corner
      // sits between 0.425 and 0.575 from the axis.
      float jitter = 0.85f + 0.3f * unit(seed, i);
      float r = radius * jitter;
      base[i] = new Vector3f(Mth.cos(a) * r, 0f, Mth.sin(a) * r);
      shoulder[i] = new Vector3f(Mth.cos(a) * r * SHOULDER_RADIUS, h, Mth.sin(a) * r * SHOULDER_RADIUS);
    }
    // The apex is offset in X and Z by up to ±0.2 × radius, so the tip leans slightly per seed.
    Vector3f apex =
        new Vector3f((unit(seed, 7) - 0.5f) * radius * 0.4f, length, (unit(seed, 8) - 0.5f) * radius * 0.4f);

    // Side faces, split into rows so the sprite is not stretched over a long body.
    int tiles = Math.max(1, Math.round(h / Math.max(1f, radius * 2f)));
    for (int i = 0; i < SIDES; i++) {
      // The wrap to 0 closes the ring between the last and first side.
      int j = (i + 1) % SIDES;
      for (int t = 0; t < tiles; t++) {
        float t0 = (float) t / tiles;
        float t1 = (float) (t + 1) / tiles;
        Vector3f p0 = lerp(base[i], shoulder[i], t0);
        Vector3f p1 = lerp(base[i], shoulder[i], t1);
        Vector3f p2 = lerp(base[j], shoulder[j], t1);
        Vector3f p3 = lerp(base[j], shoulder[j], t0);
        quad(pose, vc, body, p0, p1, p2, p3, light, alpha);
      }
    }
    // Apex crown: one triangle (degenerate quad) per side, converging on the jittered apex.
    for (int i = 0; i < SIDES; i++) {
      int j = (i + 1) % SIDES;
      // Repeating the apex as two corners turns the quad into a triangle, while corners 0 and 3
      // still span the sprite's bottom edge.
      quad(pose, vc, tip, shoulder[i], apex, apex, shoulder[j], light, alpha);
    }
    // Base cap: a triangle fan around the origin so the crystal is closed from below.
    Vector3f centre = new Vector3f();
    for (int i = 0; i < SIDES; i++) {
      int j = (i + 1) % SIDES;
      // base[j] is repeated, giving a triangle from the centre to one rim edge, textured with the
      // body sprite.
      quad(pose, vc, body, centre, base[i], base[j], base[j], light, alpha);
    }
  }

  /** The sprite a block renders with: its model's particle icon. */
  static TextureAtlasSprite sprite(Block block) {
    // Needs a running client. The default block state's baked model supplies the sprite.
    BlockStateModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(block.defaultBlockState());
    return model.particleIcon();
  }

  private static void quad(
      PoseStack.Pose pose,
      VertexConsumer vc,
      TextureAtlasSprite sprite,
      Vector3f p0,
      Vector3f p1,
      Vector3f p2,
      Vector3f p3,
      int light,
      int alpha) {
    // Flat face normal from the cross of edges p0→p1 and p0→p3. Degenerate quads repeat p1/p2 or
    // p2/p3, so those two edges stay non-zero.
    Vector3f n = new Vector3f(p1).sub(p0).cross(new Vector3f(p3).sub(p0));
    // Degenerate faces have no usable normal; fall back to +Y instead of emitting NaN.
    if (n.lengthSquared() < 1.0e-8f) n.set(0f, 1f, 0f);
    n.normalize();
    // Shade by the transformed normal so faces pointing up/sideways read differently.
    Vector3f w = pose.transformNormal(new Vector3f(n), new Vector3f());
    // A world-up face gets 0.64 + 0.36 = 1.0. A straight-down face gets 0.28, clamped to the 0.38
    // floor. Faces leaning toward +X get up to 0.12 extra.
    float shade = Mth.clamp(0.64f + 0.36f * w.y + 0.12f * w.x, 0.38f, 1.0f);
    // The grey level goes into all three colour channels, darkening the sprite without tinting it.
    int c = (int) (255f * shade);
    // Corners 0..3 map onto the sprite's corners so each face shows the whole tile once.
    vertex(pose, vc, p0, sprite.getU0(), sprite.getV1(), c, alpha, light, n);
    vertex(pose, vc, p1, sprite.getU0(), sprite.getV0(), c, alpha, light, n);
    vertex(pose, vc, p2, sprite.getU1(), sprite.getV0(), c, alpha, light, n);
    vertex(pose, vc, p3, sprite.getU1(), sprite.getV1(), c, alpha, light, n);
  }

  private static void vertex(
      PoseStack.Pose pose, VertexConsumer vc, Vector3f p, float u, float v, int c, int alpha, int light, Vector3f n) {
    // The pose transforms both position and normal, so the caller's PoseStack places and orients
    // the crystal.
    vc.addVertex(pose, p.x, p.y, p.z).setColor(c, c, c, alpha).setUv(u, v).setLight(light).setNormal(pose, n.x, n.y, n.z);
  }

  private static Vector3f lerp(Vector3f a, Vector3f b, float t) {
    return new Vector3f(a).lerp(b, t);
  }

  /** Pure hash to [0, 1), for stable per-instance crystal variation. */
  private static float unit(long seed, int k) {
    // Mixes seed and k with multiplies and xor-shifts, so neighbouring k values give unrelated
    // results.
    long x = seed * 0x9E3779B97F4A7C15L + k * 0xBF58476D1CE4E5B9L;
    x ^= x >>> 31;
    x *= 0x94D049BB133111EBL;
    x ^= x >>> 29;
    // The top 24 bits divided by 2^24 give a float in [0, 1) that never reaches 1.
    return (x >>> 40) / (float) (1 << 24);
  }
}
