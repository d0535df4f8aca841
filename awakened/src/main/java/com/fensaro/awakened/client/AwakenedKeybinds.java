/*
 * Defines the mod's client key mappings, each built by one factory that ties it to a single shared
 * category and a "key.awakened." translation key. The registration method hands the category and
 * every mapping to the NeoForge key-mapping event. Other client code reads the public constants.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.core.AwId;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.lwjgl.glfw.GLFW;

/** Client keybinds for activation, cycling, combat mode, the power screens, the Exo keys and quick slots. */
public final class AwakenedKeybinds {
    private AwakenedKeybinds() {}

    private static final KeyMapping.Category CATEGORY = new KeyMapping.Category(AwId.of("main"));

    /**
     * Static fields initialise in declaration order, so CATEGORY must stay above these constants;
     * declared below them, make would receive a null category.
     */
    public static final KeyMapping ACTIVATE                = make("activate", GLFW.GLFW_KEY_R);
    public static final KeyMapping CYCLE                   = make("cycle", GLFW.GLFW_KEY_V);
    /** Cycles backwards. Unbound by default. */
    public static final KeyMapping CYCLE_BACK              = make("cycle_back", InputConstants.UNKNOWN.getValue());
    /** Toggles the power's combat mode. Unbound by default. */
    public static final KeyMapping COMBAT_MODE             = make("combat_mode", InputConstants.UNKNOWN.getValue());
    public static final KeyMapping OPEN_SCREEN             = make("open_screen", GLFW.GLFW_KEY_K);
    public static final KeyMapping OPEN_ADMIN              = make("open_admin", GLFW.GLFW_KEY_BACKSLASH);
    /** The power's secondary ability. */
    public static final KeyMapping SECONDARY_ABILITY       = make("secondary_ability", GLFW.GLFW_KEY_G);
    /** Exo deploy. */
    public static final KeyMapping EXO_DEPLOY              = make("exo_deploy", GLFW.GLFW_KEY_H);
    /** Exo visor. */
    public static final KeyMapping EXO_VISOR               = make("exo_visor", GLFW.GLFW_KEY_J);
    /** Quick slots 1–5. Unbound by default. */
    public static final KeyMapping SLOT_1                  = make("slot_1", InputConstants.UNKNOWN.getValue());
    public static final KeyMapping SLOT_2                  = make("slot_2", InputConstants.UNKNOWN.getValue());
    public static final KeyMapping SLOT_3                  = make("slot_3", InputConstants.UNKNOWN.getValue());
    public static final KeyMapping SLOT_4                  = make("slot_4", InputConstants.UNKNOWN.getValue());
    public static final KeyMapping SLOT_5                  = make("slot_5", InputConstants.UNKNOWN.getValue());

    /** The five slot keys in slot order (index 0 = slot 1). */
    public static final KeyMapping[] SLOT_KEYS = {SLOT_1, SLOT_2, SLOT_3, SLOT_4, SLOT_5};

    /**
     * Builds the translation key by prefixing the name, so "cycle" becomes "key.awakened.cycle".
     * The default is a GLFW key code, or the unknown input value to leave the key unbound.
     */
    public static KeyMapping make(String name, int defaultKey) {
        return new KeyMapping("key.awakened." + name, defaultKey, CATEGORY);
    }

    /**
     * Registers the shared category first, then each mapping. A new constant must also be added
     * here, because creating a KeyMapping alone does not register it with the event.
     */
    public static void register(RegisterKeyMappingsEvent event) {
        event.registerCategory(CATEGORY);
        event.register(ACTIVATE);
        event.register(CYCLE);
        event.register(CYCLE_BACK);
        event.register(COMBAT_MODE);
        event.register(OPEN_SCREEN);
        event.register(OPEN_ADMIN);
        event.register(SECONDARY_ABILITY);
        event.register(EXO_DEPLOY);
        event.register(EXO_VISOR);
        // These are the same objects that SLOT_KEYS holds, so the array and the registered
        // mappings stay in step.
        event.register(SLOT_1);
        event.register(SLOT_2);
        event.register(SLOT_3);
        event.register(SLOT_4);
        event.register(SLOT_5);
    }
}
