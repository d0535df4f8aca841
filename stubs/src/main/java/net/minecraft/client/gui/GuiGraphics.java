package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.ItemDecoratorHandler;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/** Stand-in for net.minecraft.client.gui.GuiGraphics: keeps no pixels, but records what is drawn (text, fills, blits, items) in screen coordinates. */
public class GuiGraphics {
    private final int width, height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    /** What was drawn, in order. */
    public final List<Drawn> drawn = new ArrayList<>();

    /** One thing drawn: its kind (text, fill, blit, item), the text, texture or item id, its box on screen and its colour (tints for an item). */
    public record Drawn(String kind, String what, float x1, float y1, float x2, float y2, int color) {}

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public Matrix3x2fStack pose() { return pose; }
    /**
     * The game starts a new drawing layer here; this stub keeps no layers.
     */
    public void nextStratum() {}
    private void record(String kind, String what, float x1, float y1, float x2, float y2, int color) {
        Vector2f a = pose.transformPosition(x1, y1, new Vector2f()), b = pose.transformPosition(x2, y2, new Vector2f());
        drawn.add(new Drawn(kind, what, Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y), color));
    }

    public void fill(int x1, int y1, int x2, int y2, int color) { record("fill", "", x1, y1, x2, y2, color); }
    /**
     * Fills with the top colour only, where the game blends from the top colour to the bottom one.
     */
    public void fillGradient(int x1, int y1, int x2, int y2, int top, int bottom) { fill(x1, y1, x2, y2, top); }
    /**
     * Draws and records nothing, where the game draws a one-pixel outline.
     */
    public void renderOutline(int x, int y, int w, int h, int color) {}
    /**
     * Nothing is clipped: the game limits later drawing to this box, but here everything drawn
     * after it is still recorded whole.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {}
    public void disableScissor() {}
    public void blit(Identifier tex, int x1, int y1, int x2, int y2, float u1, float u2, float v1, float v2) { record("blit", String.valueOf(tex), x1, y1, x2, y2, -1); }
    public void blit(Identifier tex, int x, int y, float u, float v, int w, int h, int texW, int texH) { record("blit", String.valueOf(tex), x, y, x + w, y + h, -1); }
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h) { record("blit", String.valueOf(sprite), x, y, x + w, y + h, -1); }
    public void blit(RenderPipeline pipeline, Identifier tex, int x, int y, float u, float v, int w, int h, int texW, int texH, int color) { record("blit", String.valueOf(tex), x, y, x + w, y + h, color); }
    /** An item is drawn with the tint its item model's first tint source gives the stack (-1: none). */
    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) record("item", String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())), x, y, x + 16, y + 16, Minecraft.getInstance().getItemModelResolver().tint(stack, 0));
    }
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) { renderItemDecorations(font, stack, x, y, null); }
    /** The count (or the given text), then the decorators registered for the item. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) {
        if (stack.isEmpty()) return;
        if (stack.getCount() != 1 || text != null) {
            String s = text == null ? String.valueOf(stack.getCount()) : text;
            drawString(font, s, x + 19 - 2 - font.width(s), y + 6 + 3, 0xFFFFFFFF, true);
        }
        // Unlike the game, no durability bar or cooldown overlay is drawn for the stack.
        ItemDecoratorHandler.render(this, font, stack, x, y);
    }
    /**
     * These three drop the tooltip, where the game keeps it and draws it on top during the next
     * frame.
     */
    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {}
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {}
    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {}

    /** Text is drawn here: each other drawString and drawCenteredString comes to this one (centred: from x - width / 2). */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        record("text", text, x, y, x + font.width(text), y + 8, color);
        return x + font.width(text);
    }
    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text.getString(), x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return drawString(font, text.getString(), x, y, color, shadow); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return drawString(font, text.text(), x, y, color, true); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return drawString(font, text.text(), x, y, color, shadow); }
    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }
    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawCenteredString(font, text.getString(), x, y, color); }
    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) { drawCenteredString(font, text.text(), x, y, color); }
}
