package com.mojang.blaze3d.platform;

/** Stand-in for com.mojang.blaze3d.platform.GlStateManager, the host's class of that name: only what the mod calls. */
public class GlStateManager {
}
