package com.fensaro.awakened.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

/**
 * Client-side spider-sense screen overlay plus a short alert tone. {@link #trigger} draws a warning frame
 * along the screen edges that holds steady, then fades over the overlay duration. Directional senses
 * brighten the edge toward the threat bearing. Mastery level gates the upgrades: 5 -> threat-kind colour
 * (mobs / projectiles / creepers), 8 -> strand lines toward the threat, 10 -> a drawn arrow on that edge.
 */
public final class SpiderSenseFx
{
    // Overlay lifetime in ticks: full strength for the first half, then fades out.
    private static final int DURATION = 12;
    /**
     * Scales strength into edge alpha: at full intensity the outermost slice reaches 0.42 * 255 ≈
     * 107 alpha.
     */
    private static final float EDGE_PEAK = 0.42F;   // balanced: visible feedback without washing the screen red
    /**
     * Measured in wall-clock milliseconds, not ticks. lastTingMs starts at 0, so the first sense
     * always sounds.
     */
    private static final long MIN_TING_GAP_MS = 180L; // anti-spam for the tell, so the sense stays informative

    // Edge colours by threat kind.
    private static final int MOB_RGB = 0xD2333A;    // hot crimson-red   (hostile mob)
    private static final int PROJ_RGB = 0xE8A020;   // warning amber     (incoming projectile)
    private static final int CREP_RGB = 0x5ACA35;   // venom green       (creeper)

    // Mastery-level gates.
    private static final int COLOR_LEVEL = 5;
    private static final int STRAND_LEVEL = 8;
    private static final int ARROW_LEVEL = 10;

    /**
     * fraction() divides by totalTicks, so both are set together, only in trigger, and ticksLeft
     * never exceeds totalTicks.
     */
    private static int totalTicks, ticksLeft;
    private static int bearingDeg;
    private static float intensity;
    private static boolean directional;
    private static long lastTingMs;
    /**
     * Kind 2 is a projectile and 3 a creeper; any other value draws as a mob.
     */
    private static int kind;
    private static int masteryLevel;
    private static int edgeRgb = MOB_RGB;

    private SpiderSenseFx() {}

    public static void register(IEventBus bus)
    {
        bus.addListener(SpiderSenseFx::onClientTick);
    }

    /**
     * Each call replaces the previous sense outright and restarts it at full strength. With the
     * config off, nothing is drawn and no tone plays.
     */
    public static void trigger(int bearingDeg, float intensity, boolean directional, int kind, int level)
    {
        if (!ClientConfig.SPIDER_SENSE.get()) return;
        SpiderSenseFx.bearingDeg = bearingDeg;
        // The clamp keeps the tone within pitch 1.4..1.9 and volume 0.35..0.6.
        SpiderSenseFx.intensity = Mth.clamp(intensity, 0F, 1F);
        SpiderSenseFx.directional = directional;
        SpiderSenseFx.kind = kind;
        SpiderSenseFx.masteryLevel = level;
        // At mastery level >= COLOR_LEVEL the edge hue shows the threat kind. Below that, every sense draws
        // the one spider-sense crimson.
        edgeRgb = level >= COLOR_LEVEL ? switch (kind) {
            case 2 -> PROJ_RGB;
            case 3 -> CREP_RGB;
            default -> MOB_RGB;
        } : MOB_RGB;
        totalTicks = DURATION;
        ticksLeft = DURATION;

        // Play once, at the moment of sensing, but rate-limit so a rapid pulse doesn't turn the sense into a
        // drone. The amplitude already cues strength; this just marks "alert".
        Minecraft mc = Minecraft.getInstance();
        long now = System.currentTimeMillis();
        if (mc.player != null && now - lastTingMs >= MIN_TING_GAP_MS)
        {
            lastTingMs = now;
            // Note-block chime; pitch and volume rise with threat strength.
            float pitch = 1.4F + SpiderSenseFx.intensity * 0.5F;
            float volume = 0.35F + SpiderSenseFx.intensity * 0.25F;
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_CHIME.value(), pitch, volume));
        }
    }

    private static void onClientTick(ClientTickEvent.Post event)
    {
        // Counting only unpaused ticks keeps the frame on screen through a pause instead of
        // expiring unseen.
        if (ticksLeft > 0 && !Minecraft.getInstance().isPaused()) ticksLeft--;
    }

    /** 1.0 right after {@link #trigger}, easing to 0.0 as the duration expires. */
    private static float fraction(float partialTick)
    {
        if (ticksLeft <= 0 || totalTicks <= 0) return 0F;
        // Subtracting the partial tick smooths the one-per-tick countdown between frames, e.g. (12
        // - 0.5) / 12 ≈ 0.96.
        return Mth.clamp((ticksLeft - partialTick) / totalTicks, 0F, 1F);
    }

    public static final class Overlay implements GuiLayer
    {
        public Overlay() {}

        @Override
        public void render(GuiGraphics g, DeltaTracker delta)
        {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || ticksLeft <= 0) return;
            float fraction = fraction(delta.getGameTimeDeltaPartialTick(false));
            if (fraction <= 0F) return;

            int w = g.guiWidth();
            int h = g.guiHeight();
            // Hold full strength until the last half, then ease out — the pulse beat before the fade.
            float hold = fraction > 0.5F ? 1F : fraction * 2F;
            float strength = intensity * hold;
            float peak = strength * EDGE_PEAK;
            // A fifth of the shorter side, kept within 28..56 px; a 480 px tall screen gives 96,
            // clamped to 56.
            int band = Mth.clamp(Math.min(w, h) / 5, 28, 56);

            // Omnidirectional: symmetric frame on all four edges.
            if (!directional)
            {
                hBand(g, 0, 0, band, h, false, peak);   // left
                hBand(g, w - band, 0, band, h, true, peak);  // right
                // Gradients run top to bottom, so top starts opaque and bottom ends opaque; both
                // fade toward the centre.
                g.fillGradient(0, 0, w, band, color(peak), color(0F));   // top
                g.fillGradient(0, h - band, w, h, color(0F), color(peak)); // bottom
                return;
            }

            // Directional: baseline bar keeps every side felt, plus a hot wedge toward the threat bearing.
            // Bearing 0 points up (top edge).
            float round = (float) Math.toRadians(bearingDeg);
            // Bearing runs clockwise: 90 is the right edge, 180 the bottom and 270 the left. At
            // 45, wr and wt are both ≈ 0.71.
            float wl = Math.max(0F, -Mth.sin(round));  // threat on the left -> left edge brighter
            float wr = Math.max(0F, Mth.sin(round));
            float wt = Math.max(0F, Mth.cos(round));   // threat ahead -> top edge brighter
            float wb = Math.max(0F, -Mth.cos(round));

            // Every side keeps at least 18% of peak, even facing away from the threat.
            float base = 0.18F;
            hBand(g, 0, 0, band, h, false, (base + wl) * peak);
            hBand(g, w - band, 0, band, h, true, (base + wr) * peak);
            g.fillGradient(0, 0, w, band, color((base + wt) * peak), color(0F));
            g.fillGradient(0, h - band, w, h, color(0F), color((base + wb) * peak));

            // Hot wedge toward the dominant bearing edge.
            float max = Math.max(Math.max(wl, wr), Math.max(wt, wb));
            if (max > 0.35F)
            {
                float wedgePeak = Math.min(peak * 1.5F, 0.75F);
                int wband = band * 2 / 3;
                // On an exact tie, left wins, then right, then top, then bottom.
                if (wl >= max)
                {
                    // The wedge covers the middle half of the side edge; the top and bottom wedges
                    // cover the middle third.
                    hBand(g, 0, h / 4, wband, h / 2, false, wedgePeak);
                }
                else if (wr >= max)
                {
                    hBand(g, w - wband, h / 4, wband, h / 2, true, wedgePeak);
                }
                else if (wt >= max)
                {
                    g.fillGradient(w / 2 - w / 6, 0, w / 2 + w / 6, wband, color(wedgePeak), color(0F));
                }
                else
                {
                    g.fillGradient(w / 2 - w / 6, h - wband, w / 2 + w / 6, h, color(0F), color(wedgePeak));
                }
            }

            // Strands and arrow take strength, not peak, so EDGE_PEAK does not dim them.
            if (masteryLevel >= STRAND_LEVEL) drawStrands(g, w, h, round, strength);
            if (masteryLevel >= ARROW_LEVEL) drawArrow(g, w, h, round, strength);
        }

        /** Vertical band drawn in slices whose alpha falls off quadratically away from the outer edge. */
        private static void hBand(GuiGraphics g, int x, int y, int w, int h, boolean fromRight,
                                  float peak)
        {
            if (peak <= 0F) return;
            // At most 8 slices, and fewer on bands under 8 px, so every slice stays at least 1 px
            // wide.
            int steps = Math.min(8, w);
            for (int i = 0; i < steps; i++)
            {
                // t is 1 at the outer slice, whichever side it is on. With 8 slices, the next
                // slice in gets 0.875² ≈ 0.77 of peak.
                float t = fromRight ? (float) (i + 1) / steps : 1F - (float) i / steps;
                float a = peak * t * t;
                int alpha = Mth.clamp(Math.round(a * 255F), 0, 255);
                if (alpha <= 0) continue;
                // Bounds come from w * i / steps, so slices tile the band with no gaps and the
                // last ends exactly at x + w.
                int x1 = x + (w * i) / steps;
                int x2 = x + (w * (i + 1)) / steps;
                // The alpha is ORed into the top byte, so edgeRgb must stay a 24-bit colour.
                g.fill(x1, y, x2, y + h, (alpha << 24) | edgeRgb);
            }
        }

        /** Edge colour at the given alpha (0..1). */
        private static int color(float a)
        {
            return (Mth.clamp(Math.round(a * 255F), 0, 255) << 24) | edgeRgb;
        }

        // --- Level 8: faint "spider-strands" running inward from the threat edge ---

        private static void drawStrands(GuiGraphics g, int w, int h, float round, float strength)
        {
            float cx = w / 2F, cy = h / 2F;
            // dy is negated because screen y grows downward, so bearing 0 points up.
            float dx = Mth.sin(round), dy = -Mth.cos(round); // screen direction to the threat
            // Where the forward ray exits the screen rectangle.
            float tx = Math.abs(dx) > 1e-4F ? (dx > 0 ? (w - cx) / dx : -cx / dx) : Float.MAX_VALUE;
            float ty = Math.abs(dy) > 1e-4F ? (dy > 0 ? (h - cy) / dy : -cy / dy) : Float.MAX_VALUE;
            float t = Math.min(tx, ty);
            // Clamping absorbs float overshoot past the screen rectangle.
            float ex = Mth.clamp(cx + t * dx, 0F, w);
            float ey = Mth.clamp(cy + t * dy, 0F, h);

            // Three faint strands, spread along the edge, converging on one point further inward.
            float px = -dy, py = dx; // perpendicular
            // Strand starts sit 24 px apart along the edge and meet a quarter of the shorter
            // screen side inward.
            float spread = 24F, reach = Math.min(w, h) * 0.25F;
            float vx = ex + (-dx) * reach, vy = ey + (-dy) * reach;
            float a = Math.min(strength * 0.5F, 0.55F);
            int rgb = color(a);
            for (int i = -1; i <= 1; i++)
            {
                drawLine(g, ex + px * spread * i, ey + py * spread * i, vx, vy, rgb);
            }
        }

        // --- Level 10: a drawn arrow/pointer on the edge toward the threat ---

        private static void drawArrow(GuiGraphics g, int w, int h, float round, float strength)
        {
            float cx = w / 2F, cy = h / 2F;
            float dx = Mth.sin(round), dy = -Mth.cos(round);
            float tx = Math.abs(dx) > 1e-4F ? (dx > 0 ? (w - cx) / dx : -cx / dx) : Float.MAX_VALUE;
            float ty = Math.abs(dy) > 1e-4F ? (dy > 0 ? (h - cy) / dy : -cy / dy) : Float.MAX_VALUE;
            float t = Math.min(tx, ty);
            float ex = Mth.clamp(cx + t * dx, 0F, w);
            float ey = Mth.clamp(cy + t * dy, 0F, h);

            float a = Math.min(strength * 0.9F, 0.82F);
            int rgb = color(a);
            // 14 rows tapering from a half-width of 10; row 7 is 5 px each side.
            int len = 14, half = 10;
            // Local frame: wide base at the origin, narrowing to the tip along +y, rotated by the threat angle.
            g.pose().pushMatrix();
            g.pose().translate(ex, ey);
            // The base sits on the exit point and the rows step along local +y, turned by the
            // bearing.
            g.pose().rotate(round);
            for (int i = 0; i < len; i++)
            {
                int hw = half - (half * i) / len; // half-width shrinks to the tip
                if (hw <= 0) continue;
                g.fill(-hw, i, hw, i + 1, rgb);
            }
            g.pose().popMatrix();
        }

        /** Line from (x1,y1) to (x2,y2), built as a 2px-tall rotated rect. */
        private static void drawLine(GuiGraphics g, float x1, float y1, float x2, float y2, int rgb)
        {
            float lx = x2 - x1, ly = y2 - y1;
            float len = (float) Math.sqrt(lx * lx + ly * ly);
            // Skips sub-pixel lines, which also avoids atan2 on a zero vector.
            if (len < 1F) return;
            // atan2 in y-down screen space matches the pose rotation, so local +x runs along the
            // line.
            float ang = (float) Math.atan2(ly, lx);
            g.pose().pushMatrix();
            g.pose().translate(x1, y1);
            g.pose().rotate(ang);
            // Spanning y -1..1 gives a 2 px thick line centred on the path.
            g.fill(0, -1, Math.round(len), 1, rgb);
            g.pose().popMatrix();
        }
    }
}
