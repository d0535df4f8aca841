package com.mojang.authlib;

/** Stand-in for com.mojang.authlib.GameProfile, the host's class of that name: only what the mod calls. */
public class GameProfile {
}
