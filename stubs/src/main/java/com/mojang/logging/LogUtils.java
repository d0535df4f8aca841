package com.mojang.logging;

/** Stand-in for com.mojang.logging.LogUtils, the host's class of that name: only what the mod calls. */
public class LogUtils {
}
