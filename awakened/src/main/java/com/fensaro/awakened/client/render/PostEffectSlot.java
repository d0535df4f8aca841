/*
 * Owns one full-screen post-processing chain on the game renderer, which holds only one effect at
 * a time that other code can swap out. want is meant to be called repeatedly with the desired
 * state. It checks by name whether the renderer's current effect is still this chain, and loads
 * only into an empty slot. After a failed load it stops retrying until clear is called, and the
 * failure warning is logged at most once per instance.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.Awakened;
import com.fensaro.awakened.core.AwId;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.resources.Identifier;

public final class PostEffectSlot {

    private final Identifier chain;
    private final String label;

    private boolean applied;
    /**
     * Set when a load did not stick, so a broken chain is not reloaded on every call.
     */
    private boolean loadFailed;
    private boolean warned;

    public PostEffectSlot(String name, String label) {
        this.chain = AwId.of(name);
        this.label = label;
    }

    public boolean active() {
        return applied;
    }

    public boolean failed() {
        return loadFailed;
    }

    /**
     * Drives the slot toward the requested state. Only unloads the current effect while it is this
     * slot's own chain, and only loads when no other effect is active.
     */
    public void want(boolean on) {
        if (applied) {
            if (mine()) {
                if (!on) {
                    restore();
                }
                return;
            }
            // Another effect replaced ours. Forget it and fall through.
            applied = false;
        }
        // Checking occupied keeps this slot from replacing an effect that some other code loaded.
        if (on && !loadFailed && !occupied()) {
            applied = load();
            if (!applied) {
                loadFailed = true;
                warnOnce();
            }
        }
    }

    /** Unloads our chain and clears the failure latch, so the next request tries again. */
    public void clear() {
        if (applied) {
            restore();
        }
        loadFailed = false;
    }

    private void restore() {
        Minecraft mc = Minecraft.getInstance();
        // Only resets the renderer while our chain is current, otherwise another effect would be
        // thrown away.
        if (mine()) {
            mc.gameRenderer.checkEntityPostEffect(mc.getCameraEntity());
        }
        applied = false;
    }

    private void warnOnce() {
        if (!warned) {
            warned = true;
            Awakened.LOGGER.warn("Failed to load {} post effect {}", label, chain);
        }
    }

    private boolean load() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getShaderManager().getPostChain(chain, LevelTargetBundle.MAIN_TARGETS) == null) {
            return false;
        }
        mc.gameRenderer.setPostEffect(chain);
        // setPostEffect reports nothing here, so success is judged by reading the current effect
        // back.
        return mine();
    }

    private static boolean occupied() {
        Minecraft mc = Minecraft.getInstance();
        return mc.gameRenderer.currentPostEffect() != null;
    }

    private boolean mine() {
        Minecraft mc = Minecraft.getInstance();
        return chain.equals(mc.gameRenderer.currentPostEffect());
    }
}
