/*
 * Puts the renderer's post-effect slot on the "timeless" chain while intensity is high and hands
 * the slot back when it drops. update is fed the current intensity and switches on at ON_AT or
 * above and off below OFF_AT. It only claims the slot when no other post effect is set, and it
 * drops its own flag without restoring if another effect has replaced the chain. A failed load
 * blocks retries until clear() resets it, and only the first failure is logged.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.Awakened;
import com.fensaro.awakened.core.AwId;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.resources.Identifier;

/**
 * Applies the "timeless" post effect while the intensity is high enough, but
 * only while the vanilla post-effect slot is free.
 */
public final class VelocityTimelessShader {
  private static final Identifier CHAIN = AwId.of("timeless");
  /**
   * The gap between the two thresholds stops flicker: at an intensity of 0.47 the effect stays in
   * whichever state it is already in.
   */
  private static final float ON_AT = 0.50f;
  private static final float OFF_AT = 0.45f;

  private static boolean applied;
  private static boolean loadFailed;
  private static boolean warned;

  private VelocityTimelessShader() {
  }

  public static boolean active() {
    return applied;
  }

  static void update(float intensity) {
    if (applied) {
      // Some other effect took the slot, so only the flag is dropped; calling restore here would
      // overwrite that effect.
      if (!mine()) {
        applied = false;
      } else if (intensity < OFF_AT) {
        restore();
      }
      return;
    }

    if (intensity >= ON_AT && !loadFailed && !occupied()) {
      applied = load();
      if (!applied) {
        loadFailed = true;
        warnOnce();
      }
    }
  }

  static void clear() {
    if (applied) {
      restore();
    }
    // Lets the next update attempt a fresh load.
    loadFailed = false;
  }

  private static void restore() {
    Minecraft mc = Minecraft.getInstance();
    if (mine()) {
      // Let the camera entity pick its own post effect, replacing ours.
      mc.gameRenderer.checkEntityPostEffect(mc.getCameraEntity());
    }
    applied = false;
  }

  private static void warnOnce() {
    if (!warned) {
      warned = true;
      Awakened.LOGGER.warn("Failed to load Timeless post effect {}", CHAIN);
    }
  }

  private static boolean load() {
    Minecraft mc = Minecraft.getInstance();
    if (mc.getShaderManager().getPostChain(CHAIN, LevelTargetBundle.MAIN_TARGETS) == null) {
      return false;
    }
    mc.gameRenderer.setPostEffect(CHAIN);
    // Checks that setPostEffect really installed this chain; a false result is treated by update
    // as a load failure.
    return mine();
  }

  private static boolean occupied() {
    Minecraft mc = Minecraft.getInstance();
    return mc.gameRenderer.currentPostEffect() != null;
  }

  private static boolean mine() {
    Minecraft mc = Minecraft.getInstance();
    return CHAIN.equals(mc.gameRenderer.currentPostEffect());
  }
}
