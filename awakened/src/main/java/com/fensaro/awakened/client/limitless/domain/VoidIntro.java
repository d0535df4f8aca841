/*
 * Tracks the domain intro on the client and drives the camera, GUI hiding and a tone from it.
 * current() builds the animation in flight from the local player's VoidBody, the client's anchor
 * lookup and the configured VoidIntroMode, and returns a State only while the elapsed time lies
 * inside that mode's length. Each client tick plays the tone once per anchor, forces
 * third-person-back while a camera-moving mode runs and no other forced camera is active, and
 * otherwise restores the saved camera type. The static fields saved, forced and toned are shared
 * across ticks; logging out resets them, and nothing runs until register is called with the game
 * bus.
 */
package com.fensaro.awakened.client.limitless.domain;

import com.fensaro.awakened.client.ClientConfig;
import com.fensaro.awakened.client.ForcedCamera;
import com.fensaro.awakened.client.voidview.VoidIntroMode;
import com.fensaro.awakened.content.limitless.domain.VoidAnchorEntity;
import com.fensaro.awakened.content.limitless.domain.VoidBody;
import com.fensaro.awakened.core.AwId;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** The intro animation: current state and lifetime, overlay and viewpoint. */
public final class VoidIntro {
    /** The animation in flight — the void we are in, and how far through it we are. */
    public record State(VoidAnchorEntity anchor, float t, VoidIntroMode mode) {
        /** Ticks this mode runs for. */
        public int length() {
            return VoidIntro.length(mode);
        }

        /** Whether this mode moves the camera. */
        public boolean camera() {
            return mode.movesCamera();
        }
    }

    /**
     * Id of the intro's own GUI layer; onGuiLayer lets a layer with this name render while it
     * cancels the others.
     */
    public static final Identifier LAYER = AwId.of("limitless_void_intro");

    /** The camera type to put back once the intro stops forcing third person. */
    private static CameraType saved;

    /**
     * True from the first tick that forces the camera until restore runs; it guards saved so the
     * camera type is captured only once.
     */
    private static boolean forced;
    /** The anchor whose tone last played, so each anchor rings once. */
    private static int toned = -1;

    private VoidIntro() {}

    static void register(IEventBus gameBus) {
        gameBus.addListener(VoidIntro::onTick);
        gameBus.addListener(VoidIntro::onGuiLayer);
        gameBus.addListener(VoidIntro::onLoggingOut);
    }

    /** How long a mode runs for, in ticks. */
    public static int length(VoidIntroMode mode) {
        // SHORT runs 30 ticks and every other mode 44, that is 1.5 and 2.2 seconds at 20 ticks per
        // second.
        return mode == VoidIntroMode.SHORT ? 30 : 44;
    }

    /** The animation in flight on the local player, or null. */
    @Nullable
    public static State current(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer local = mc.player;
        // An empty anchor map ends the lookup before the player's VoidBody is read.
        if (local == null || VoidClient.anchors().isEmpty()) return null;
        VoidBody body = VoidBody.of(local);
        if (!body.inVoid()) return null;
        VoidAnchorEntity anchor = VoidClient.anchor(body.anchor());
        if (anchor == null) return null;
        VoidIntroMode mode = ClientConfig.VOID_INTRO.get();
        // A negative t, or one at or past the length, gives null, so SHORT is already over at t =
        // 30.
        float t = anchor.since(partialTick);
        return t >= 0 && t < length(mode) ? new State(anchor, t, mode) : null;
    }

    private static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Tick logic uses whole-tick time; partial ticks only matter when rendering.
        State state = mc.player == null ? null : current(0f);
        // The sound needs no camera of its own, so it rings for every mode.
        if (state != null && toned != state.anchor().getId()) {
            // The id is stored before playing, so later ticks of the same anchor skip the tone and
            // only an anchor with a different id rings again.
            toned = state.anchor().getId();
            VoidTone.play(mc, SoundEvents.AMETHYST_BLOCK_RESONATE, 1f, 0.5f);
        }
        // Another forced camera is not overridden.
        boolean shot = state != null && state.camera() && !ForcedCamera.active();
        if (shot) {
            if (!forced) {
                // Without this guard a later tick would save THIRD_PERSON_BACK, and restore would
                // leave the player in it.
                saved = mc.options.getCameraType();
                forced = true;
            }
            // Checked every tick, so a player who switches view mid-intro is put back into third
            // person on the next tick.
            if (mc.options.getCameraType() != CameraType.THIRD_PERSON_BACK) {
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            }
        } else {
            // restore does nothing unless forced is set, so it runs harmlessly on every idle tick.
            restore(mc);
        }
    }

    /** Puts the saved camera type back if the intro forced one. */
    private static void restore(Minecraft mc) {
        if (forced) {
            forced = false;
            // A null saved type leaves the current camera as it is, and the flag is still cleared.
            if (saved != null) mc.options.setCameraType(saved);
            saved = null;
        }
    }

    /** Whether the intro is currently forcing the camera. */
    static boolean shotActive() {
        return forced;
    }

    /** Hides every GUI layer but the intro's own and the chat while the intro runs. */
    private static void onGuiLayer(RenderGuiLayerEvent.Pre event) {
        Identifier name = event.getName();
        if (name.equals(LAYER) || name.equals(VanillaGuiLayers.CHAT)) return;
        if (current(0f) != null) event.setCanceled(true);
    }

    /** Restores the camera and forgets the last tone when leaving the world. */
    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        restore(Minecraft.getInstance());
        // Resetting to -1 lets the tone ring again after rejoining, even for an anchor whose id
        // matches the last one.
        toned = -1;
    }
}
