package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;

/** Stand-in for net.minecraft.client.gui.GuiGraphics: drawing calls return and keep no pixels. */
public class GuiGraphics {
    private final int width, height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public Matrix3x2fStack pose() { return pose; }
    public void nextStratum() {}
    public void fill(int x1, int y1, int x2, int y2, int color) {}
    public void fillGradient(int x1, int y1, int x2, int y2, int top, int bottom) {}
    public void renderOutline(int x, int y, int w, int h, int color) {}
    public void enableScissor(int x1, int y1, int x2, int y2) {}
    public void disableScissor() {}
    public void blit(Identifier tex, int x1, int y1, int x2, int y2, float u1, float u2, float v1, float v2) {}
    public void blit(Identifier tex, int x, int y, float u, float v, int w, int h, int texW, int texH) {}
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h) {}
    public void blit(RenderPipeline pipeline, Identifier tex, int x, int y, float u, float v, int w, int h, int texW, int texH, int color) {}
    public void renderItem(ItemStack stack, int x, int y) {}
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {}
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) {}
    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {}
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {}
    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {}

    /** Text is drawn here: each other drawString and drawCenteredString comes to this one (centred: from x - width / 2). */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return x + font.width(text); }
    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text.getString(), x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return drawString(font, text.getString(), x, y, color, shadow); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return drawString(font, text.text(), x, y, color, true); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return drawString(font, text.text(), x, y, color, shadow); }
    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }
    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawCenteredString(font, text.getString(), x, y, color); }
    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) { drawCenteredString(font, text.text(), x, y, color); }
}
