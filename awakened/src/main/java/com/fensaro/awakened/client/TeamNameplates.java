/*
 * Recolours player nameplates on this client. A listener on the nameplate render check looks up
 * each player's tint in ClientTeamState by UUID and swaps in a recoloured copy of the name;
 * non-players, missing content and untinted players keep their nameplate as it is.
 */
package com.fensaro.awakened.client;

import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;

/**
 * Tints a player's nameplate client-side with the colour the client's team state gives for them.
 */
public final class TeamNameplates {

    private TeamNameplates() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(TeamNameplates::onCanRender);
    }

    private static void onCanRender(RenderNameTagEvent.CanRender event) {
        if (!(event.getEntity() instanceof Player player)) return;
        Component tinted = tint(player, event.getContent());
        // A null result means no tint applies, so the event's content is left alone.
        if (tinted != null) event.setContent(tinted);
    }

    private static Component tint(Player player, Component content) {
        if (content == null) return null;
        Integer colour = ClientTeamState.nameplateTint(player.getUUID());
        // The tint is applied to a copy, so the event's own content object is never restyled; the
        // cast selects the withStyle overload that takes a style function.
        return colour == null ? null
                : content.copy().withStyle((UnaryOperator<Style>) s -> s.withColor(colour.intValue()));
    }
}
