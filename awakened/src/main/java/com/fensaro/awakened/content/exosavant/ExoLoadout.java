package com.fensaro.awakened.content.exosavant;

import com.fensaro.awakened.core.curios.CuriosSlots;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Which exo parts a player has built (worn), and the use gates the suit abilities check. */
public final class ExoLoadout {
    private ExoLoadout() {}

    /** Whether {@code piece} is worn in its armor or Curios slot. */
    public static boolean hasPiece(Player player, ExoPiece piece) {
        return piece.armorSlot() != null
                ? player.getItemBySlot(piece.armorSlot()).is(piece.item())
                : CuriosSlots.indexOf(player, piece.curiosSlot(), piece.item()) >= 0;
    }

    /** Bitmask of the built parts ({@link ExoPiece#bit}). */
    public static int builtMask(Player player) {
        int mask = 0;
        for (ExoPiece piece : ExoPiece.values()) {
            if (hasPiece(player, piece)) mask |= piece.bit();
        }
        return mask;
    }

    /** Suited and wearing {@code piece}; otherwise tells the player what is missing. */
    public static boolean usable(ServerPlayer player, ExoPiece piece) {
        if (!usableSuited(player)) return false;
        if (hasPiece(player, piece)) return true;
        return refuse(player, "awakened.exosavant.need_" + piece.name().toLowerCase(java.util.Locale.ROOT));
    }

    /** The suit is deployed; otherwise tells the player. */
    public static boolean usableSuited(ServerPlayer player) {
        return ExoSuit.isSuited(player) || refuse(player, "awakened.exosavant.not_suited");
    }

    static boolean refuse(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
        return false;
    }
}
