package net.minecraft.world.item;

import net.minecraft.ChatFormatting;

/** Stand-in for net.minecraft.world.item.Rarity, the host's enum of that name: only what the mod calls. */
public enum Rarity {
    COMMON(ChatFormatting.WHITE), UNCOMMON(ChatFormatting.YELLOW), RARE(ChatFormatting.AQUA), EPIC(ChatFormatting.LIGHT_PURPLE);

    private final ChatFormatting color;

    Rarity(ChatFormatting color) { this.color = color; }

    public ChatFormatting color() { return color; }
    public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
