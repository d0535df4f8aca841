package com.mojang.blaze3d.systems;

/** Stand-in for com.mojang.blaze3d.systems.RenderSystem, the host's class of that name: only what the mod calls. */
public class RenderSystem {
}
