package com.fensaro.awakened.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Low-level 2-D drawing helpers: colour blending, string clipping, a deferred tooltip,
 * corner-ticked panels, glossy progress bars.
 */
public final class GuiPanels {

	public static final String ELLIPSIS = "\u2026"; // One U+2026 glyph

	private GuiPanels() { }

	/** Swap the top byte of an RGB colour for an 0-255 alpha. */
	public static int withAlpha(int a, int aByte)
	{
		// aByte should be 0-255; higher bits shift out past bit 31.
		return (aByte << 24) | (a & 0xFFFFFF);
	}

	public static float clamp01(float a)
	{
		return Math.max(0f, Math.min(1f, a));
	}

	/** Linear blend of a colour's RGB toward 'b' by f; the result is always fully opaque. */
	public static int blend(int a, int b, float f)
	{
		// Input alpha is ignored. f should stay within 0..1 so each channel stays within 0-255.
		int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
		int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
		ar = Math.round(ar + (br - ar) * f);
		ag = Math.round(ag + (bg - ag) * f);
		ab = Math.round(ab + (bb - ab) * f);
		return 0xFF000000 | (ar << 16) | (ag << 8) | ab;
	}

	public static int lighten(int c, float f)
	{
		return blend(c, 0xFFFFFF, f);
	}

	public static int darken(int c, float f)
	{
		return blend(c, 0x000000, f);
	}

	/** "3 / 12" progress string, compacting large values (x/100, then optional one decimal). */
	public static String questCount(int progress, int required)
	{
		return shortCount(progress) + " / " + shortCount(required);
	}

	public static String shortCount(int n)
	{
		// Values below 10,000 print as-is. Larger ones truncate to tenths of a thousand, never
		// round, e.g. 12,345 -> "12.3k" and 20,049 -> "20k".
		if (n < 10_000) return String.valueOf(n);
		int hundreds = n / 100;
		return hundreds % 10 == 0 ? (hundreds / 10) + "k" : (hundreds / 10) + "." + (hundreds % 10) + "k";
	}

	/**
	 * Split 'text' into at most maxLines visual lines no wider than 'width', adding an
	 * ellipsis to the last kept line when truncated.
	 */
	public static List<FormattedCharSequence> clipLines(Font font, Component text, int width, int maxLines)
	{
		List<FormattedCharSequence> lines = font.split(text, width);
		if (lines.size() <= maxLines) return lines;

		// Truncating re-wraps the whole text at the width left over after the ellipsis.
		lines = font.split(text, Math.max(1, width - font.width(ELLIPSIS)));
		// The narrower re-wrap can give more lines than the first split; only the first maxLines
		// are kept.
		List<FormattedCharSequence> kept = new ArrayList<>(lines.subList(0, Math.min(maxLines, lines.size())));
		int last = kept.size() - 1;
		// When maxLines is 0 nothing is kept, so no ellipsis is appended.
		if (last >= 0)
			kept.set(last, FormattedCharSequence.composite(kept.get(last),
					FormattedCharSequence.forward(ELLIPSIS, Style.EMPTY)));
		return kept;
	}

	public static String clip(Font font, String s, int width)
	{
		if (font.width(s) <= width) return s;
		// The width floor of 1 keeps the substring width positive. When 'width' is below the
		// ellipsis width, the result can still be wider than 'width'.
		return font.plainSubstrByWidth(s, Math.max(1, width - font.width(ELLIPSIS))) + ELLIPSIS;
	}

	// ----- Deferred tooltip ------------------------------------------------------------------
	//
	// Callers queue one pre-wrapped line set here; flushTooltip arms it for the next frame
	// and clears the queue.

	private static List<FormattedCharSequence> pendingTooltip;

	public static void queueTooltip(Font font, Component text, int wrapWidth)
	{
		// A floor of 40 stops a tiny wrap width from breaking the tooltip into one glyph per line.
		pendingTooltip = font.split(text, Math.max(40, wrapWidth));
	}

	public static void flushTooltip(GuiGraphics g, Font font, int mouseX, int mouseY)
	{
		List<FormattedCharSequence> t = pendingTooltip;
		// The queue is cleared before the empty check, so each queued tooltip is armed at most
		// once. A later queueTooltip in the same frame replaces the earlier one.
		pendingTooltip = null;
		if (t == null || t.isEmpty()) return;
		g.setTooltipForNextFrame(font, t, mouseX, mouseY);
	}

	/** Staggered 2px dash pattern filling the rectangle, offset by one dash on alternate rows. */
	public static void hatch(GuiGraphics g, int x0, int y0, int x1, int y1, int color)
	{
		final int dash = 2;
		final int period = dash * 2;
		for (int y = y0; y < y1; y++)
		{
			// Odd rows start one dash later, so the dashes interleave. From x0=0, row 0 fills 0-2
			// and 4-6, and row 1 fills 2-4 and 6-8.
			int start = x0 + ((y - y0) % 2 == 0 ? 0 : dash);
			for (int px = start; px < x1; px += period)
				g.fill(px, y, Math.min(px + dash, x1), y + 1, color);
		}
	}

	/** 1px outline rectangle. */
	public static void outline(GuiGraphics g, int x, int y, int w, int h, int color)
	{
		g.fill(x, y, x + w, y + 1, color);
		g.fill(x, y + h - 1, x + w, y + h, color);
		g.fill(x, y, x + 1, y + h, color);
		g.fill(x + w - 1, y, x + w, y + h, color);
	}

	// ----- Shared panel/strip layout primitives ---------------------------------------------

	/** x for a centred frame of 'width' within [left,right], clamped to both edges. */
	public static int centredWithin(int centreX, int width, int left, int right)
	{
		// The left clamp is applied last, so it wins when 'width' exceeds right-left. For example,
		// centre 50, width 40 and range [0,60] gives min(30,20) = 20.
		return Math.max(left, Math.min(centreX - width / 2, right - width));
	}

	/** Room needed for a centred frame of 'width': max(inset + width/2, width). */
	public static int roomForCentred(int inset, int width)
	{
		return Math.max(inset + width / 2, width);
	}

	/** Draw 'text' right-aligned so it ENDS at rightX (no left clamp). */
	public static void rightString(GuiGraphics g, Font font, String text, int rightX, int y, int color)
	{
		g.drawString(font, text, rightX - font.width(text), y, color);
	}

	/** Standard tag chip: framed, faintly tinted box with a centred label. */
	public static void chip(GuiGraphics g, Font font, int x, int y, int w, int h,
			String label, int color, boolean strong)
	{
		g.fill(x, y, x + w, y + h, withAlpha(color, strong ? 0x33 : 0x18));
		outline(g, x, y, w, h, withAlpha(color, strong ? 0xBB : 0x66));
		g.drawCenteredString(font, label, x + w / 2, y + 2, color);
	}

	/**
	 * Glossy progress bar: 1px frame, dark trough, gradient fill (lightened top to darkened
	 * bottom), top specular line and a brighter end-cap.
	 */
	public static void glossyBar(GuiGraphics g, int x, int y, int w, int h, float frac, int fill)
	{
		// The frame is drawn one pixel outside x,y,w,h, so callers need a 1px margin.
		g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF000000);
		g.fillGradient(x, y, x + w, y + h, 0xFF26262E, 0xFF15151A);

		// The fill width is rounded, e.g. w=50 and frac 0.333 gives 17px.
		int fw = Math.round(w * clamp01(frac));
		if (fw > 0)
		{
			g.fillGradient(x, y, x + fw, y + h, lighten(fill, 0.28f), darken(fill, 0.18f));
			g.fill(x, y, x + fw, y + 1, withAlpha(lighten(fill, 0.55f), 0xCC));
			// The end-cap needs at least 2px so it does not replace the only fill column.
			if (fw >= 2) g.fill(x + fw - 1, y, x + fw, y + h, withAlpha(lighten(fill, 0.6f), 0xAA));
		}
	}

	/**
	 * Panel backdrop: drop shadow, 1px accent frame, translucent dark fill with a fading
	 * accent-tinted top edge and 1px tick marks at the two top corners.
	 */
	public static void panel(GuiGraphics g, int x, int y, int w, int h, int theme)
	{
		// Drop shadow.
		g.fill(x + 4, y + 5, x + w + 4, y + h + 5, 0x66000000);
		// 1px accent frame.
		g.fill(x - 1, y - 1, x + w + 1, y + h + 1, withAlpha(theme, 0xFF));
		// Vertical dark gradient body.
		g.fillGradient(x, y, x + w, y + h, 0xF016161C, 0xF00B0B0F);
		// Fading accent tint across the top edge.
		g.fillGradient(x, y, x + w, y + 3, withAlpha(theme, 0xF0), withAlpha(theme, 0x44));

		int tick = withAlpha(lighten(theme, 0.4f), 0xFF);
		g.fill(x, y, x + 6, y + 1, tick);
		g.fill(x, y, x + 1, y + 6, tick);
		g.fill(x + w - 6, y, x + w, y + 1, tick);
		g.fill(x + w - 1, y, x + w, y + 6, tick);
	}
}
