/*
 * Builds styled chat Components. button joins a translated label with a run-command click from
 * runCommand and a grey tooltip from showText. prefix and note supply the shared gold heading and
 * grey body text.
 */
package com.fensaro.awakened.core;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/** Small chat-component helpers: the bold [Awakened] prefix and the coloured hover/click buttons. */
public final class ChatFx {
	private ChatFx() {}

	/** Bold, gold {@code [Awakened] } prefix. */
	public static MutableComponent prefix() {
		return Component.literal("[Awakened] ")
				.withStyle(s -> s.withColor(ChatFormatting.GOLD).withBold(true));
	}

	/** A grey note from a translatable key. */
	public static Component note(String key, Object... args) {
		return Component.translatable(key, args).withStyle(ChatFormatting.GRAY);
	}

	/** A bold coloured button that runs {@code command} on click with a hover tooltip. */
	public static MutableComponent button(String labelKey, ChatFormatting color, String command, String tipKey, Object... tipArgs) {
		// tipArgs fill the tooltip's translation placeholders; the label key gets no arguments.
		var tip = showText(Component.translatable(tipKey, tipArgs).withStyle(ChatFormatting.GRAY));
		var run = runCommand(command);
		return Component.translatable(labelKey).withStyle(s ->
				s.withColor(color).withBold(true).withClickEvent(run).withHoverEvent(tip));
	}

	public static ClickEvent runCommand(String command) {
		// Prepends the slash, so callers pass the command without it: "awakened help" runs as
		// "/awakened help". suggestCommand and openUrl, by contrast, pass their text through
		// unchanged.
		return new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/" + command);
	}

	public static ClickEvent suggestCommand(String text) {
		return new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, text);
	}

	public static ClickEvent openUrl(String url) {
		return new ClickEvent(ClickEvent.Action.OPEN_URL, url);
	}

	public static HoverEvent showText(Component text) {
		return new HoverEvent(HoverEvent.Action.SHOW_TEXT, text);
	}
}
