/*
 * On login, sends the player a clickable chat invite to the community Discord unless the advert is
 * disabled in config or was shown within the configured cooldown. The time of the last showing is
 * stored on the player in a data attachment, so the cooldown spans sessions.
 */
package com.fensaro.awakened.core;

import com.fensaro.awakened.Config;
import com.fensaro.awakened.core.data.AwakenedAttachments;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public final class DiscordAdvert {
    private DiscordAdvert() {
    }

    public static void onLogin(ServerPlayer player) {
        if (!Config.DISCORD_ADVERT_ENABLED.get()) return;

        long now = System.currentTimeMillis();
        long last = player.getData(AwakenedAttachments.DISCORD_LAST_SHOWN);
        // The product is cast to a whole number of milliseconds; 2 hours gives 7,200,000 ms.
        long cooldownMs = (long) (Config.DISCORD_ADVERT_COOLDOWN_HOURS.get() * 3_600_000L);
        // A stored 0 is treated as never shown, so the cooldown check is skipped.
        if (last != 0L && now - last < cooldownMs) return;

        // The timestamp is saved before sending, so the cooldown starts with this showing.
        player.setData(AwakenedAttachments.DISCORD_LAST_SHOWN, now);
        player.sendSystemMessage(buildMessage());
    }

    private static Component buildMessage() {
        String url = Config.DISCORD_INVITE_URL.get();

        MutableComponent prefix = ChatFx.prefix();

        MutableComponent body = Component.literal("Enjoying your powers? Join the community on ")
                .withStyle(ChatFormatting.GRAY);

        HoverEvent hover = ChatFx.showText(
                Component.literal("Click to open\n" + url).withStyle(ChatFormatting.GRAY));
        ClickEvent click = ChatFx.openUrl(url);

        MutableComponent link = Component.literal("Discord").withStyle(s -> s
                .withColor(0x5865F2)
                .withBold(true)
                .withUnderlined(true)
                .withClickEvent(click)
                .withHoverEvent(hover));

        MutableComponent tail = Component.literal(". Say hi, share your feedback, and get the latest news!")
                .withStyle(ChatFormatting.GRAY);

        // Prefix, gray lead-in, styled link and gray tail are appended in reading order to form
        // one chat line.
        return prefix.append(body).append(link).append(tail);
    }
}
