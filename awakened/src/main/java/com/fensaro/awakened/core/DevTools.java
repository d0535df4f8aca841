/*
 * Finds and starts optional development bootstraps by class name, looked up in a dev package
 * beside this package. isDevRun only checks that the common bootstrap class exists without
 * initializing it. register and registerClient load the common or client bootstrap and
 * reflectively call its static register(IEventBus, IEventBus).
 */
package com.fensaro.awakened.core;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;

import org.slf4j.Logger;

public final class DevTools {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String CORE = DevTools.class.getPackageName();
    /**
     * Cuts the last package segment, so com.fensaro.awakened.core gives the prefix
     * com.fensaro.awakened.dev.
     */
    private static final String DEV = CORE.substring(0, CORE.lastIndexOf('.')) + ".dev.";
    private static final String COMMON = DEV + "DevBootstrap";
    private static final String CLIENT = DEV + "client.DevClientBootstrap";

    private DevTools() {
    }

    public static boolean isDevRun() {
        try {
            Class.forName(COMMON, false, DevTools.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }

    public static void register(IEventBus modBus, IEventBus gameBus) {
        boot(COMMON, modBus, gameBus);
    }

    public static void registerClient(IEventBus modBus, IEventBus gameBus) {
        boot(CLIENT, modBus, gameBus);
    }

    private static void boot(String className, IEventBus modBus, IEventBus gameBus) {
        Class<?> bootstrap;
        try {
            bootstrap = Class.forName(className, true, DevTools.class.getClassLoader());
        } catch (ClassNotFoundException absent) {
            // A missing bootstrap class is silently skipped, but a class that exists without a
            // fitting register method stops startup with an exception.
            return;
        }
        try {
            bootstrap.getMethod("register", IEventBus.class, IEventBus.class)
                    .invoke(null, modBus, gameBus);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to register dev bootstrap " + className, e);
        }
        LOGGER.info("Dev tools loaded ({})", bootstrap.getSimpleName());
    }
}
