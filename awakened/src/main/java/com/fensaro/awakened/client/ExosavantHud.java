/*
 * Draws the first-person visor overlay for the "exosavant" power. It covers a screen frame, a
 * compass, the reticle, target brackets and scan tags, threat warnings, an artillery zone preview,
 * headline text and three corner-snapped panels (status cluster, target dossier, flight
 * instruments). render is the per-frame entry point and keeps instance state across frames: the
 * last player, suited state, health, failsafe readiness and several timestamps. That state drives
 * a boot fade-in, a collapse fade-out, damage flashes and the failsafe banner. The resulting intro
 * factor scales most alphas through fade. The three VisorPanel constants store their corner in
 * client config and reuse the same static draw methods, with sample data, for their editor
 * previews. World points reach the screen through basis and project, which share the proj scratch
 * array.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.content.exosavant.ArtilleryBarrageAbility;
import com.fensaro.awakened.content.exosavant.ExoPiece;
import com.fensaro.awakened.content.exosavant.ExoTags;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.ExoVisual;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;
import com.fensaro.awakened.mixin.GameRendererFovAccessor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.entity.projectile.hurtingprojectile.AbstractHurtingProjectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.joml.Vector3fc;

/**
 * Instance fields further down carry state from one frame to the next, so transition timing
 * depends on the same instance's render being called on consecutive frames.
 */
public final class ExosavantHud implements GuiLayer {

    /**
     * Plain 24-bit RGB values with no alpha byte; argb attaches the alpha at draw time, usually
     * after fade has scaled it by the boot factor.
     */
    private static final int STEEL_RGB = 0xC8E6FF;
    private static final int LOCK_RGB = 0xFF5A5A;
    private static final int SCAN_RED_RGB = 0xE0322D;
    private static final int TAG_THRU_RGB = 0xFFA63A;
    private static final int WARN_RGB = 0xFF4040;
    private static final int HP_OK_RGB = 0x60FF6A;
    private static final int HP_WARN_RGB = 0xFFB14A;
    private static final int ABSORB_RGB = 0xFFEFC8;
    private static final int POWER_RGB = 0x4FC8FF;
    private static final int LOWPOWER_RGB = 0xFF8A4A;
    private static final int ARMOR_RGB = 0xBFD2E0;
    private static final int READY_RGB = 0x46E6A8;

    /**
     * Inset of the screen-frame brackets from every edge and their full arm length; drawFrame
     * multiplies the arm length by intro so the brackets grow in during boot.
     */
    private static final int FRAME_MARGIN = 14;
    private static final int FRAME_BRACKET = 20;
    /**
     * Horizontal speed in blocks per tick below which speed streaks stay off;
     * drawFlightInstruments subtracts it before normalising the streak strength.
     */
    private static final double STREAK_FLOOR_BPT = 0.9;

    /**
     * Cluster geometry in GUI pixels; the u-style offsets are measured inward from the panel's
     * screen-edge side and turned into screen x by Rail, so one layout serves left and right
     * corners.
     */
    private static final int LABEL_SEG_W = 24;
    private static final int GAUGE_W = 96;
    private static final int GAUGE_H = 5;
    private static final int GAUGE_CELL = 16;
    private static final int ROW_PITCH = 13;
    private static final int VALUE_GAP = 5;
    private static final int VALUE_COL_W = 22;
    private static final int LED_SIZE = 4;
    private static final int CARET_W = 2;
    private static final int SIL_W = 24;
    private static final int SIL_H = 40;

    private static final int CLUSTER_PAD = 4;
    private static final int CLUSTER_GAUGE_U = LABEL_SEG_W + CLUSTER_PAD;                  // 28
    private static final int CLUSTER_VALUE_U = CLUSTER_GAUGE_U + GAUGE_W + VALUE_GAP + VALUE_COL_W; // 151
    /**
     * Sits four pixels past the value column's inward edge at 151, so the armor toughness tag
     * follows straight after the armor value.
     */
    private static final int CLUSTER_TOUGH_U = 155;
    private static final int CLUSTER_TOUGH_COL_W = 22;
    private static final int CLUSTER_STACK_U = 37;
    private static final int CLUSTER_W = 173;
    private static final int CLUSTER_ROWS_TOP = CLUSTER_PAD;                               // 4
    /**
     * Top of the lower block (failsafe, suit, armament and status rows beside the silhouette); the
     * three gauge rows start at 4 and step by 13, ending at 43, leaving a gap before 51.
     */
    private static final int CLUSTER_BLOCK_TOP = 51;
    private static final int CLUSTER_STACK_ROWS = 4;
    /**
     * Worst-case height with all four stack rows; drawStatusCluster draws a shorter plate when the
     * failsafe row is absent.
     */
    private static final int CLUSTER_H = CLUSTER_BLOCK_TOP
            + CLUSTER_STACK_ROWS * ROW_PITCH + CLUSTER_PAD;                                // 107
    private static final int CLUSTER_INSET = 12;

    private static final int FLIGHT_INSET_X = 16;
    private static final int FLIGHT_BADGE_OVERHANG = 2;
    private static final int FLIGHT_INSET_Y = 14;
    private static final int FLIGHT_BAR_W = 64;
    private static final int FLIGHT_W = 84;
    private static final int FLIGHT_FUEL_BAR_BOT = 48;                                     // fuel bar bottom, below the first text row
    private static final int FLIGHT_HOVER_EXTENT = FLIGHT_FUEL_BAR_BOT + 1;                // 49
    /**
     * Jet-mode content extent, traced from drawFlightColumn: fuel bar bottom at 48, throttle bar
     * at 54 to 58, boost label at 65, boost bar at 74 to 77 plus its one-pixel outline gives 78.
     */
    private static final int FLIGHT_JET_EXTENT = 78;
    private static final int FLIGHT_H = FLIGHT_JET_EXTENT + 2;                             // 80

    private static final int DOSSIER_PANEL_W = 132;
    private static final int DOSSIER_PAD = 6;
    private static final int DOSSIER_BLEED = 3;
    // Height of the STATUS row; left out of the panel when the target has no effects.
    private static final int DOSSIER_STATUS_H = 10;
    private static final int DOSSIER_ROWS_H = 3 + 72 + 2 + 3;
    /**
     * The panel plus a three-pixel bleed on each side: 132 + 6 = 138 pixels wide.
     */
    private static final int DOSSIER_W = DOSSIER_PANEL_W + 2 * DOSSIER_BLEED;
    private static final int DOSSIER_H = 95;
    private static final int DOSSIER_INSET_X = 15;
    private static final int DOSSIER_INSET_Y = 21;

    /**
     * Boot fade-in and shutdown collapse durations; render turns elapsed time against these into
     * the 0..1 intro factor.
     */
    private static final long BOOT_MS = 1200L;
    private static final long COLLAPSE_MS = 350L;
    private static final long DAMAGE_FLASH_MS = 320L;
    private static final long FAILSAFE_FLASH_MS = 1600L;
    // Failsafe recharge time, used for the charging stripe.
    private static final long FAILSAFE_COOLDOWN_MS = 90_000L;
    /**
     * Shared health threshold: below 30% the HP band turns red, the primary target's HP bar turns
     * to the lock colour and lowHpSeverity starts rising.
     */
    private static final float LOW_HP_FRACTION = 0.30F;

    /**
     * Minimum half-extents for the primary lock bracket, applied after projection so distant or
     * tiny targets still get a readable bracket.
     */
    private static final int PRIMARY_MIN_HALF_W = 9;
    private static final int PRIMARY_MIN_HALF_H = 12;

    private static final int LABEL_GAP = 6;

    /**
     * AR tags search 28 blocks around the player; their alpha stays full up to 14 blocks and falls
     * linearly to zero at 28, and names appear only within 24.
     */
    private static final double AR_SCAN_RADIUS = 28.0;
    private static final double AR_RANGE = 28.0;
    private static final double AR_NAME_DIST = 24.0;
    private static final double AR_FADE_START = 14.0;
    private static final int AR_MAX_TAGS = 10;
    private static final int AR_BRACKET_ALPHA = 205;
    private static final int AR_NAME_ALPHA = 220;
    private static final int AR_HP_ALPHA = 200;

    private static final double THREAT_SCAN_RADIUS = 24.0;
    /**
     * Upper bound on entities examined per frame by scanThreats, separate from MAX_THREATS, which
     * stops the scan once eight threats are found.
     */
    private static final int THREAT_PROCESS_CAP = 96;
    private static final int MAX_THREATS = 8;
    private static final int MAX_THREAT_LINES = 4;
    private static final int THREAT_ARROW_CAP = 6;
    /**
     * A projectile counts as inbound only if it moves faster than 0.3 blocks per tick, is within
     * 32 blocks, heads within 60 degrees of the eye (cosine 0.5) and would arrive within 2.5
     * seconds.
     */
    private static final double PROJ_MIN_SPEED = 0.30;
    private static final double PROJ_MAX_DIST = 32.0;
    private static final double PROJ_APPROACH_COS = 0.5;
    private static final double PROJ_MAX_TTI = 2.5;
    /**
     * Compared against the player's air supply value; the threat line shows when air drops below
     * it while under water.
     */
    private static final int O2_LOW_THRESHOLD = 60;
    private static final int THREAT_LIST_TOP = 34;
    private static final int THREAT_LINE_PITCH = 11;
    private static final int THREAT_ICON = 8;
    private static final int THREAT_EDGE_MARGIN = 24;
    private static final int THREAT_ARROW_H = 9;
    private static final int THREAT_ARROW_W = 5;

    private static final int PLATE_RGB = 0x05080C;
    private static final int SIL_RECESS_RGB = 0x0A141E;

    /**
     * Base for the three movable panels; a panel's placement is one of the ExoCorner values kept
     * in a config entry, not free coordinates, and shipped is the corner it returns to on reset.
     * The private constructor limits subclasses to the anonymous constants nested in this class.
     */
    public abstract static class VisorPanel implements MovableHud {
        private final String id;
        private final int width;
        private final int height;
        private final int insetX;
        private final int insetY;
        private final ModConfigSpec.BooleanValue on;
        private final ModConfigSpec.EnumValue<ExoCorner> berth;
        private final ExoCorner shipped;

        private VisorPanel(String id, int width, int height, int insetX, int insetY, ModConfigSpec.BooleanValue on,
                           ModConfigSpec.EnumValue<ExoCorner> berth, ExoCorner shipped) {
            this.id = id;
            this.width = width;
            this.height = height;
            this.insetX = insetX;
            this.insetY = insetY;
            this.on = on;
            this.berth = berth;
            this.shipped = shipped;
        }

        /**
         * Reads the config entry on every call, so layout follows a config change on the next
         * frame without caching.
         */
        public final ExoCorner corner() {
            return berth.get();
        }

        @Override
        public String hudId() {
            return id;
        }

        @Override
        public int hudWidth() {
            return width;
        }

        @Override
        public int hudHeight() {
            return height;
        }

        /**
         * Panels only matter for the placement editor while the client's current power id is
         * "exosavant".
         */
        @Override
        public boolean hudRelevant() {
            return "exosavant".equals(ClientPowerState.get().powerId());
        }

        @Override
        public boolean enabled() {
            return on.get();
        }

        @Override
        public void setEnabled(boolean value) {
            // Only writes and saves the config when the value actually changes, so repeated
            // toggles to the same state cost nothing.
            write(on.get() != value, () -> on.set(value));
        }

        @Override
        public HudPlacement.Box layout(int screenW, int screenH) {
            return boxIn(corner(), width, height, screenW, screenH);
        }

        /**
         * The preview box keeps the dragged width and height but jumps to the corner the drop
         * would snap to, which is what place will then store.
         */
        @Override
        public HudPlacement.Box previewDrop(int x, int y, int w, int h, int screenW, int screenH) {
            return boxIn(nearestBerth(x, y, w, h, screenW, screenH), w, h, screenW, screenH);
        }

        @Override
        public void place(int x, int y, int w, int h, int screenW, int screenH) {
            // The dropped x and y only decide which corner wins; the stored placement is the
            // corner alone.
            moveTo(nearestBerth(x, y, w, h, screenW, screenH));
        }

        @Override
        public void resetPlacement() {
            moveTo(shipped);
        }

        /**
         * Reports a stored placement only when the corner differs from the shipped default, so
         * explicitly choosing the default corner counts as no stored placement.
         */
        @Override
        public boolean hasStoredPlacement() {
            return corner() != shipped;
        }

        @Override
        public boolean snapsItself() {
            return true;
        }

        /**
         * ExoCorner turns screen size, this panel's inset and the box size into an origin, so
         * every corner uses the same inset measured from its own edges.
         */
        private HudPlacement.Box boxIn(ExoCorner corner, int w, int h, int screenW, int screenH) {
            return new HudPlacement.Box(corner.originX(screenW, insetX, w), corner.originY(screenH, insetY, h), w, h);
        }

        // Corner whose box centre is closest to the centre of the dropped box.
        private ExoCorner nearestBerth(int x, int y, int w, int h, int screenW, int screenH) {
            // Compares box centres, so a drop is judged by where the middle of the dragged box
            // lands.
            double dropX = x + w / 2.0;
            double dropY = y + h / 2.0;
            ExoCorner best = corner();
            double bestDist = Double.MAX_VALUE;
            for (ExoCorner candidate : ExoCorner.values()) {
                HudPlacement.Box box = boxIn(candidate, w, h, screenW, screenH);
                double dx = box.x() + w / 2.0 - dropX;
                double dy = box.y() + h / 2.0 - dropY;
                // Squared distance is enough for picking the minimum; ties keep the earlier corner
                // in enum order because the test is strict.
                double dist = dx * dx + dy * dy;
                if (dist < bestDist) {
                    bestDist = dist;
                    best = candidate;
                }
            }
            return best;
        }

        private void moveTo(ExoCorner corner) {
            write(berth.get() != corner, () -> berth.set(corner));
        }

        /**
         * Shared by setEnabled and moveTo: the change runs and the config is saved only when isNew
         * is true.
         */
        private void write(boolean isNew, Runnable change) {
            if (isNew) {
                change.run();
                ClientConfig.save();
            }
        }

        @Override
        public final void drawPreview(GuiGraphics g, HudPlacement.Box box) {
            drawStandIn(g, box, nearestBerth(box.x(), box.y(), box.width(), box.height(), g.guiWidth(), g.guiHeight()));
        }

        protected abstract void drawStandIn(GuiGraphics g, HudPlacement.Box box, ExoCorner corner);
    }

    public static final VisorPanel STATUS_CLUSTER = new VisorPanel(
            "exo_status_cluster", CLUSTER_W, CLUSTER_H, CLUSTER_INSET, CLUSTER_INSET,
            ClientConfig.EXO_STATUS_CLUSTER,
            ClientConfig.EXO_STATUS_CLUSTER_CORNER, ExoCorner.TOP_LEFT) {
        @Override
        protected void drawStandIn(GuiGraphics g, HudPlacement.Box box, ExoCorner c) {
            Minecraft mc = Minecraft.getInstance();
            // Without a player there is no health, armor or suit data to show, so the preview
            // draws nothing.
            if (mc.player == null) return;
            drawStatusCluster(g, mc.font, box, c, ClientPowerState.get(),
                    mc.player.getData(AwakenedAttachments.EXO_VISUAL), mc.player, selectedAbility(),
                    FailsafeReadout.sample(), 0F, standInTheme(), 1F);
        }
    };

    public static final VisorPanel TARGET_DOSSIER = new VisorPanel(
            "exo_target_dossier", DOSSIER_W, DOSSIER_H, DOSSIER_INSET_X, DOSSIER_INSET_Y,
            ClientConfig.EXO_TARGET_DOSSIER,
            ClientConfig.EXO_TARGET_DOSSIER_CORNER, ExoCorner.BOTTOM_RIGHT) {
        @Override
        protected void drawStandIn(GuiGraphics g, HudPlacement.Box box, ExoCorner c) {
            drawDossier(g, Minecraft.getInstance().font, box, c, Dossier.sample(), standInTheme(), 1F);
        }
    };

    public static final VisorPanel FLIGHT = new VisorPanel(
            "exo_flight", FLIGHT_W, FLIGHT_H, FLIGHT_INSET_X, FLIGHT_INSET_Y,
            ClientConfig.EXO_FLIGHT_INSTRUMENTS,
            ClientConfig.EXO_FLIGHT_INSTRUMENTS_CORNER, ExoCorner.TOP_RIGHT) {
        @Override
        protected void drawStandIn(GuiGraphics g, HudPlacement.Box box, ExoCorner c) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) return;
            drawFlightColumn(g, mc.font, box, c, FlightReadout.sample(ClientPowerState.get(), mc.player),
                    standInTheme());
        }
    };

    /**
     * Falls back to the steel colour when the power is not registered, so previews still draw.
     */
    private static int standInTheme() {
        Power power = PowerRegistry.get("exosavant");
        return power == null ? STEEL_RGB : power.themeColor();
    }

    /**
     * Returns null when the power is not registered; drawWeapons draws a dash for a null ability.
     */
    private static Ability selectedAbility() {
        Power power = PowerRegistry.get("exosavant");
        return power == null ? null : power.ability(ClientPowerState.get().activeSlot());
    }

    // Horizontal layout helper: offsets are measured inward from the panel's screen-edge
    // side, mirrored for right-hand corners.
    private record Rail(int outerX, boolean mirrored) {
        static Rail of(ExoCorner corner, HudPlacement.Box box) {
            return new Rail(corner.right() ? box.right() : box.x(), corner.right());
        }

        /**
         * Returns the left screen x of a w-wide element at inset u: unmirrored with box x 12, u 28
         * gives 40; mirrored with right edge 200, u 28 and w 96 gives 76, so the element ends 28
         * pixels from the right.
         */
        int x(int u, int w) { return mirrored ? outerX - u - w : outerX + u; }
        /**
         * Places the string's outer edge at inset u; when mirrored, the scaled text width is
         * subtracted so the string ends at outerX - u.
         */
        float textX(Font f, String s, float ls, int u) {
            return mirrored ? outerX - u - f.width(s) * ls : outerX + u;
        }

        /** Places the string so that its inward edge sits at inset {@code u}. */
        float textXIn(Font f, String s, float ls, int u) {
            // Example unmirrored: a string 20 pixels wide after scaling at u 151 starts at outerX
            // + 131 and ends at inset 151, which right-aligns values to the value column.
            return mirrored ? outerX - u : outerX + u - f.width(s) * ls;
        }
    }

    /**
     * Recharge is the 0..1 fraction that render passes in; drawStatusCluster fills the charging
     * stripe to exactly that fraction.
     */
    private record FailsafeReadout(boolean armed, boolean ready, boolean engaged, float recharge) {
        static FailsafeReadout of(ExoVisual vis, boolean engaged, float recharge) {
            return new FailsafeReadout(vis.failsafeArmed(), vis.failsafeReady(), engaged, recharge);
        }

        static FailsafeReadout sample() {
            // Armed and ready but not engaged, so the preview shows the failsafe row without the
            // charging stripe.
            return new FailsafeReadout(true, true, false, 0F);
        }
    }

    /**
     * Draws three gauge rows (power, health with an absorption overlay, armor with optional
     * toughness), then the lower block of LED and armament rows beside the suit silhouette. The
     * plate is one row shorter when the failsafe is not armed, and on bottom corners the content
     * is anchored to the box's bottom edge.
     */
    private static void drawStatusCluster(GuiGraphics g, Font font, HudPlacement.Box box, ExoCorner corner,
                                          ClientPowerState state, ExoVisual vis, Player player, Ability selected,
                                          FailsafeReadout fs, float dmgFlash, int T, float intro) {
        Rail rail = Rail.of(corner, box);
        boolean engaged = fs.engaged();
        // The failsafe row exists only while armed, so the stack has three rows instead of four.
        int stackRows = CLUSTER_STACK_ROWS - (fs.armed() ? 0 : 1);
        int stackH = stackRows * ROW_PITCH;
        // Centres the 40-pixel silhouette against the stack: with four rows (52 pixels) the offset
        // is 6; with three rows (39 pixels), (39 - 40) / 2 truncates to 0.
        int silOffset = Math.max(0, (stackH - SIL_H) / 2);
        // Armed: 51 + max(46, 52) + 4 = 107, matching CLUSTER_H; unarmed: 51 + max(40, 39) + 4 =
        // 95.
        int contentH = CLUSTER_BLOCK_TOP + Math.max(silOffset + SIL_H, stackH) + CLUSTER_ROWS_TOP;
        int left = box.x();
        // On bottom corners the shorter content is pushed down so it hugs the bottom screen edge
        // instead of leaving a gap there.
        int top = box.y() + (corner.bottom() ? box.height() - contentH : 0);

        int powerY = top + CLUSTER_ROWS_TOP;
        int healthY = powerY + ROW_PITCH;
        int armorY = healthY + ROW_PITCH;
        int stackY = top + CLUSTER_BLOCK_TOP;
        int silY = stackY + silOffset;

        backplate(g, left, top, left + box.width(), top + contentH, T, intro, 125, true, corner);

        // A zero stamina maximum yields an empty bar instead of a division by zero.
        float powerFrac = state.staminaMax() > 0F ? clamp01(state.stamina() / state.staminaMax()) : 0F;
        // Colour priority: an active stamina flash shows warning red, otherwise below 20% shows
        // the low-power orange, otherwise the normal power blue.
        int powerColor = state.flashTicks() > 0 ? WARN_RGB
                : (powerFrac < 0.2F ? LOWPOWER_RGB : POWER_RGB);
        statBar(g, font, rail, powerY, intro,
                "POWER", powerFrac, powerColor, Math.round(powerFrac * 100) + "%", true);

        // Max health is floored at 1 so the fraction and absorption width never divide by zero.
        float maxHp = Math.max(1F, player.getMaxHealth());
        float hp = player.getHealth();
        float hpFrac = clamp01(hp / maxHp);
        int hpColor = hpBandColor(hpFrac);
        // Right after a hit the bar is pushed up to 70% toward white, fading back as dmgFlash
        // falls from 1 to 0.
        if (dmgFlash > 0F) hpColor = lerpColor(hpColor, 0xFFFFFF, dmgFlash * 0.7F);
        // Current health rounds up so a sliver of health never reads 0: 13.2 of 20 shows "14/20".
        String hpValue = (int) Math.ceil(hp) + "/" + (int) maxHp;
        BarRow healthRow = statBar(g, font, rail, healthY, intro,
                "HP", hpFrac, hpColor, hpValue, false);
        float absorb = player.getAbsorptionAmount();
        // Absorption is drawn over the right end of the health bar, growing leftward, with width
        // proportional to absorption over max health and capped at the gauge width: 4 absorption
        // on 20 max gives 96 * 0.2 = 19 pixels.
        if (absorb > 0F) {
            int aw = Math.min(GAUGE_W, Math.round(GAUGE_W * clamp01(absorb / maxHp)));
            if (aw > 0) {
                int sx0 = healthRow.barX1() - aw;
                int sy0 = healthRow.barTop();
                int sy1 = sy0 + healthRow.barH();
                // A one-pixel dark column left of the overlay separates it from the health fill
                // beneath.
                g.fill(sx0 - 1, sy0, sx0, sy1, argb(PLATE_RGB, fade(225, intro)));
                g.fill(sx0, sy0, healthRow.barX1(), sy1, argb(ABSORB_RGB, fade(240, intro)));
                g.fill(sx0, sy0, healthRow.barX1(), sy0 + 1, argb(0xFFF8DC, fade(195, intro)));
            }
        }

        float armor = player.getArmorValue();
        // Armor is scaled against 20 points for the bar, while the text shows the raw truncated
        // value.
        statBar(g, font, rail, armorY, intro,
                "ARMOR", clamp01(armor / 20F), ARMOR_RGB, String.valueOf((int) armor), false);
        // Toughness is only shown when the player actually has some.
        double toughness = player.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        if (toughness > 0.0) {
            // The toughness tag is drawn at 0.7 scale, trimmed to 18 pixels and placed at
            // CLUSTER_TOUGH_U after the armor value.
            String ts = fit(font, "+" + (int) toughness, 0.7F, 18);
            scaledString(g, font, ts, rail.textX(font, ts, 0.7F, CLUSTER_TOUGH_U),
                    armorY, 0.7F, argb(ARMOR_RGB, fade(210, intro)));
        }

        int y = stackY;
        // State priority is engaged, then ready, then charging; engaged comes from render's banner
        // timer, not from the suit data.
        if (fs.armed()) {
            boolean ready = fs.ready();
            String fsValue;
            int fsColor;
            if (engaged) {
                fsValue = "ENGAGED";
                fsColor = WARN_RGB;
            } else if (ready) {
                fsValue = "READY";
                fsColor = READY_RGB;
            } else {
                fsValue = "CHARGING";
                fsColor = HP_WARN_RGB;
            }
            ledRow(g, font, rail, y, fsColor, "FAILSAFE", fsValue, intro);
            // The stripe shows only while charging: one pixel high at y + 9, spanning from the
            // stack column at 37 to the value column at 151, which is 114 pixels.
            if (!ready && !engaged) {
                int barY = y + 9;
                int barW = CLUSTER_VALUE_U - CLUSTER_STACK_U;
                int barX0 = rail.x(CLUSTER_STACK_U, barW);
                g.fill(barX0, barY, barX0 + barW, barY + 1, argb(0, fade(150, intro)));
                g.fill(barX0, barY, barX0 + Math.round(barW * fs.recharge()), barY + 1,
                        argb(HP_WARN_RGB, fade(210, intro)));
            }
            y += ROW_PITCH;
        }
        ledRow(g, font, rail, y, READY_RGB, "SUIT", "ONLINE", intro);
        y += ROW_PITCH;
        // drawWeapons uses two rows (armament and status), so with the failsafe and suit rows the
        // armed stack holds exactly four rows.
        drawWeapons(g, font, selected, state, vis, rail, y, T, intro);

        // The silhouette sits at CLUSTER_PAD from the panel's screen-edge side, to the outer side
        // of the LED rows that start at inset 37.
        drawSilhouette(g, rail.x(CLUSTER_PAD, SIL_W), silY, vis.builtMask(), T, intro);
    }

    /**
     * Draws the ARMAMENT row with the selected ability's name after a caret, then a STATUS row
     * saying whether current stamina covers its cost and, when any tags exist, a lock count.
     */
    private static void drawWeapons(GuiGraphics g, Font font, Ability selected, ClientPowerState state,
                                    ExoVisual vis, Rail rail, int y, int T, float intro) {
        final float LS = 0.7F;
        int ax = CLUSTER_STACK_U + Math.round(font.width("ARMAMENT") * LS) + 6; // caret col derives from the label
        int nx = ax + 5;
        scaledString(g, font, "ARMAMENT", rail.textX(font, "ARMAMENT", LS, CLUSTER_STACK_U), y, LS,
                argb(T, fade(215, intro)));
        if (selected == null) {
            scaledString(g, font, "-", rail.textX(font, "-", LS, ax), y, LS, argb(T, fade(150, intro)));
            return;
        }
        // The name is upper-cased in the root locale and trimmed to the width left between its
        // column and the panel width.
        String nm = fit(font, selected.displayName().getString().toUpperCase(Locale.ROOT), LS, CLUSTER_W - nx);
        // Caret points inward, away from the panel's screen edge.
        caret(g, rail.x(ax, CARET_W), y + 1, argb(STEEL_RGB, fade(235, intro)), !rail.mirrored());
        scaledString(g, font, nm, rail.textX(font, nm, LS, nx), y, LS, argb(STEEL_RGB, fade(235, intro)));

        y += ROW_PITCH;
        // The ability counts as armed with infinite stamina or when current stamina is at least
        // its cost; otherwise it reads LOW POWER in warning red.
        boolean armed = state.infiniteStamina() || state.stamina() >= selected.staminaCost();
        String stVal = armed ? "ARMED" : "LOW POWER";
        int sx2 = CLUSTER_STACK_U + Math.round(font.width("STATUS") * LS) + 6; // state col follows the label
        scaledString(g, font, "STATUS", rail.textX(font, "STATUS", LS, CLUSTER_STACK_U), y, LS,
                argb(T, fade(215, intro)));
        scaledString(g, font, stVal, rail.textX(font, stVal, LS, sx2), y, LS,
                argb(armed ? READY_RGB : WARN_RGB, fade(235, intro)));

        // Counts every tagged id, including ids whose entities cannot currently be resolved, which
        // drawTargets simply skips.
        int locks = vis.taggedIds().size();
        if (locks > 0) {
            String lock = "LOCK \u00D7" + locks;
            int lx = sx2 + Math.round(font.width(stVal) * LS) + 7; // lock col follows the state value
            scaledString(g, font, lock, rail.textX(font, lock, LS, lx), y, LS, argb(LOCK_RGB, fade(225, intro)));
        }
    }

    /**
     * Returned by statBar so callers can draw over the bar (the absorption overlay) without
     * recomputing its geometry.
     */
    private record BarRow(int barX0, int barX1, int barTop, int barH) {}

    /**
     * Layout per row: label at inset 4, gauge from inset 28 for 96 pixels, value right-aligned to
     * inset 151. The hero row is one pixel taller and gets a brighter top highlight. Only the
     * bar's position is mirrored; the fill always grows left to right on screen.
     */
    private static BarRow statBar(GuiGraphics g, Font font, Rail rail, int y, float intro,
                                  String label, float frac, int rgb, String value, boolean hero) {
        int barX0 = rail.x(CLUSTER_GAUGE_U, GAUGE_W);
        int barX1 = barX0 + GAUGE_W;
        int barH = hero ? GAUGE_H + 1 : GAUGE_H;
        int ty = y + 1;
        int barBot = ty + barH;

        scaledString(g, font, label, rail.textX(font, label, 0.7F, 4), y, 0.7F, argb(rgb, fade(205, intro)));

        // A one-pixel black outline goes down first, then the dark track inside it, so the fill
        // and dividers draw over both.
        g.fill(barX0 - 1, ty - 1, barX1 + 1, barBot + 1, argb(0, fade(170, intro)));
        g.fill(barX0, ty, barX1, barBot, argb(0x101418, fade(200, intro)));
        int cellRgb = argb(0, fade(55, intro));
        // Dividers every 16 pixels across a 96-pixel gauge give five internal lines, at 16, 32,
        // 48, 64 and 80.
        for (int cx = barX0 + GAUGE_CELL; cx < barX1; cx += GAUGE_CELL) {
            g.fill(cx, ty, cx + 1, barBot, cellRgb);
        }
        // The fraction is clamped again here, so callers may pass unclamped values; a rounded
        // width of 0 skips the fill and highlight entirely.
        int fillW = Math.round(GAUGE_W * clamp01(frac));
        if (fillW > 0) {
            g.fill(barX0, ty, barX0 + fillW, barBot, argb(rgb, fade(235, intro)));
            g.fill(barX0, ty, barX0 + fillW, ty + 1, argb(0xFFF0B0, fade(hero ? 195 : 150, intro)));
        }
        // The steel cap always marks the gauge's right end, whatever the fill.
        g.fill(barX1 - 1, ty, barX1, barBot, argb(STEEL_RGB, fade(170, intro)));

        // A null value leaves the value column empty.
        if (value != null) {
            scaledString(g, font, value, rail.textXIn(font, value, 0.7F, CLUSTER_VALUE_U),
                    y, 0.7F, argb(STEEL_RGB, fade(215, intro)));
        }
        return new BarRow(barX0, barX1, ty, barH);
    }

    /**
     * LED at the stack column, label four pixels past the LED, and the value right-aligned to the
     * value column in the LED's colour.
     */
    private static void ledRow(GuiGraphics g, Font font, Rail rail, int y, int rgb,
                               String label, String value, float intro) {
        ledSquare(g, rail.x(CLUSTER_STACK_U, LED_SIZE), y + 1, rgb, intro);
        scaledString(g, font, label, rail.textX(font, label, 0.7F, CLUSTER_STACK_U + LED_SIZE + 4),
                y, 0.7F, argb(STEEL_RGB, fade(215, intro)));
        scaledString(g, font, value, rail.textXIn(font, value, 0.7F, CLUSTER_VALUE_U),
                y, 0.7F, argb(rgb, fade(235, intro)));
    }

    /**
     * A 4x4 square with a one-pixel dark border and a single white highlight pixel in its top-left
     * corner.
     */
    private static void ledSquare(GuiGraphics g, int x, int y, int rgb, float intro) {
        int s = LED_SIZE;
        g.fill(x - 1, y - 1, x + s + 1, y + s + 1, argb(0, fade(150, intro)));
        g.fill(x, y, x + s, y + s, argb(rgb, fade(235, intro)));
        g.fill(x, y, x + 1, y + 1, argb(0xFFFFFF, fade(150, intro)));
    }

    /**
     * Defaults to a right-pointing caret, which the dossier header uses.
     */
    private static void caret(GuiGraphics g, int x, int y, int rgb) {
        caret(g, x, y, rgb, true);
    }

    /**
     * Two pixels wide: a three-pixel column at the back edge and one tip pixel beside its middle
     * row.
     */
    private static void caret(GuiGraphics g, int x, int y, int rgb, boolean pointsRight) {
        int edge = pointsRight ? x : x + 1;
        int tip = pointsRight ? x + 1 : x;
        g.fill(edge, y, edge + 1, y + 3, rgb);
        g.fill(tip, y + 1, tip + 1, y + 2, rgb);
    }

    /**
     * Each ExoPiece is drawn as solid plating when its bit is in the mask and as a faint ghost
     * outline otherwise; cx is the centre of the 24-pixel area. The neck and base line after the
     * loop are drawn whatever the mask holds.
     */
    private static void drawSilhouette(GuiGraphics g, int sx, int sy, int mask, int T, float intro) {
        int cx = sx + SIL_W / 2;
        for (ExoPiece p : ExoPiece.values()) {
            drawSilRegion(g, p, cx, sy, (mask & p.bit()) != 0, T, intro);
        }
        g.fill(cx - 1, sy + 8, cx + 1, sy + 10, argb(T, fade(55, intro)));
        g.fill(cx - 9, sy + 39, cx + 9, sy + 40, argb(T, fade(55, intro)));
        g.fill(cx - 5, sy + 39, cx + 5, sy + 40, argb(T, fade(115, intro)));
    }

    /**
     * Coordinates are offsets from the silhouette centre and top; paired pieces loop s over -1 and
     * 1 to draw the left and right copies with silX.
     */
    private static void drawSilRegion(GuiGraphics g, ExoPiece p, int cx, int sy, boolean built,
                                      int T, float intro) {
        int s;
        switch (p) {
            case HELMET -> {
                if (built) {
                    silPlate(g, cx - 4, sy, cx + 4, sy + 8, T, intro, false);
                    g.fill(cx - 3, sy + 3, cx + 3, sy + 5, argb(SIL_RECESS_RGB, fade(235, intro)));
                    g.fill(cx - 3, sy + 3, cx + 3, sy + 4, argb(silEdge(T), fade(255, intro)));
                } else {
                    silGhost(g, cx - 4, sy, cx + 4, sy + 8, T, intro);
                }
            }
            case CHESTPLATE -> {
                if (built) {
                    silPlate(g, cx - 6, sy + 10, cx + 6, sy + 16, T, intro, true);
                    silPlate(g, cx - 5, sy + 16, cx + 5, sy + 22, T, intro, false);
                    g.fill(cx, sy + 17, cx + 1, sy + 21, argb(SIL_RECESS_RGB, fade(120, intro)));
                } else {
                    silGhost(g, cx - 6, sy + 10, cx + 6, sy + 22, T, intro);
                }
            }
            case GAUNTLETS -> {
                // s takes only the values -1 then 1, once per side.
                for (s = -1; s <= 1; s += 2) {
                    if (built) {
                        silPlate(g, silX(cx, s, 7, 12), sy + 10, silX(cx, s, 12, 7), sy + 14, T, intro, true);
                        silPlate(g, silX(cx, s, 8, 12), sy + 14, silX(cx, s, 12, 8), sy + 24, T, intro, false);
                        g.fill(silX(cx, s, 8, 12), sy + 22, silX(cx, s, 12, 8), sy + 23,
                                argb(silEdge(T), fade(200, intro)));
                    } else {
                        silGhost(g, silX(cx, s, 7, 12), sy + 10, silX(cx, s, 12, 7), sy + 24, T, intro);
                    }
                }
            }
            case LEGGINGS -> {
                for (s = -1; s <= 1; s += 2) {
                    if (built) {
                        silPlate(g, silX(cx, s, 1, 6), sy + 23, silX(cx, s, 6, 1), sy + 28, T, intro, true);
                        silPlate(g, silX(cx, s, 1, 5), sy + 28, silX(cx, s, 5, 1), sy + 33, T, intro, false);
                    } else {
                        silGhost(g, silX(cx, s, 1, 6), sy + 23, silX(cx, s, 6, 1), sy + 33, T, intro);
                    }
                }
            }
            case BOOTS -> {
                for (s = -1; s <= 1; s += 2) {
                    if (built) {
                        silPlate(g, silX(cx, s, 1, 6), sy + 33, silX(cx, s, 6, 1), sy + 37, T, intro, false);
                        g.fill(silX(cx, s, 6, 7), sy + 35, silX(cx, s, 7, 6), sy + 37,
                                argb(T, fade(200, intro)));
                    } else {
                        silGhost(g, silX(cx, s, 1, 7), sy + 33, silX(cx, s, 7, 1), sy + 37, T, intro);
                    }
                }
            }
            case CHIP -> {
                if (built) {
                    silDiamond(g, cx, sy + 13, 3, argb(PLATE_RGB, fade(200, intro)));
                    silDiamond(g, cx, sy + 13, 2, argb(silEdge(T), fade(255, intro)));
                    g.fill(cx, sy + 13, cx + 1, sy + 14, argb(0xFFFFFF, fade(255, intro)));
                } else {
                    silDiamond(g, cx, sy + 13, 2, argb(T, fade(60, intro)));
                }
            }
        }
    }

    /**
     * Mirrors an x range: paired calls silX(cx, s, a, b) and silX(cx, s, b, a) give cx + a to cx +
     * b on the right and cx - b to cx - a on the left; gauntlets with 7 and 12 span 7..12 pixels
     * either side of centre.
     */
    private static int silX(int cx, int s, int off, int max) {
        return cx + (s > 0 ? off : -max);
    }

    /**
     * The theme colour moved halfway toward white, used for plate top edges and highlights.
     */
    private static int silEdge(int T) {
        return lerpColor(T, 0xFFFFFF, 0.5F);
    }

    /**
     * Fill is the theme colour pulled 28% toward a dark blue, with a light top edge,
     * theme-coloured sides, a dimmer bottom edge and an optional white sheen line just inside the
     * top.
     */
    private static void silPlate(GuiGraphics g, int x0, int y0, int x1, int y1,
                                 int T, float intro, boolean sheen) {
        g.fill(x0, y0, x1, y1, argb(lerpColor(T, 0x22384A, 0.28F), fade(240, intro)));
        g.fill(x0, y0, x1, y0 + 1, argb(silEdge(T), fade(240, intro)));
        g.fill(x0, y0, x0 + 1, y1, argb(T, fade(190, intro)));
        g.fill(x1 - 1, y0, x1, y1, argb(T, fade(190, intro)));
        g.fill(x0, y1 - 1, x1, y1, argb(T, fade(140, intro)));
        if (sheen) {
            g.fill(x0 + 1, y0 + 1, x1 - 1, y0 + 2, argb(0xFFFFFF, fade(60, intro)));
        }
    }

    /**
     * Only a very faint interior and a one-pixel outline, so unbuilt pieces read as empty slots.
     */
    private static void silGhost(GuiGraphics g, int x0, int y0, int x1, int y1, int T, float intro) {
        g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, argb(T, fade(22, intro)));
        int c = argb(T, fade(70, intro));
        g.fill(x0, y0, x1, y0 + 1, c);
        g.fill(x0, y1 - 1, x1, y1, c);
        g.fill(x0, y0, x0 + 1, y1, c);
        g.fill(x1 - 1, y0, x1, y1, c);
    }

    /**
     * Filled rhombus drawn as one row per dy: r = 2 gives rows of width 1, 3, 5, 3 and 1.
     */
    private static void silDiamond(GuiGraphics g, int cx, int cy, int r, int rgb) {
        for (int dy = -r; dy <= r; dy++) {
            int hw = r - Math.abs(dy);
            g.fill(cx - hw, cy + dy, cx + hw + 1, cy + dy + 1, rgb);
        }
    }

    /**
     * The accent line goes on the top edge for top corners and the bottom edge for bottom corners,
     * and the side line on the screen-edge side, so accents always face the screen edges the panel
     * is berthed against.
     */
    private static void backplate(GuiGraphics g, int x0, int y0, int x1, int y1, int T,
                                  float intro, int alpha, boolean bracket, ExoCorner corner) {
        g.fill(x0, y0, x1, y1, argb(PLATE_RGB, fade(alpha, intro)));
        int uy = corner.bottom() ? y1 - 1 : y0;
        g.fill(x0, uy, x1, uy + 1, argb(T, fade(150, intro)));
        int sx = corner.right() ? x1 - 1 : x0;
        g.fill(sx, y0, sx + 1, y1, argb(T, fade(90, intro)));
        if (bracket) {
            final int bl = 6;
            int col = argb(T, fade(175, intro));
            // Both brackets sit on the screen-edge side; for right corners the two-pixel arms
            // start at x1 - 2 so they end flush with the right edge.
            int bx = corner.right() ? x1 - 2 : x0;
            int sgn = corner.right() ? -1 : 1;
            corner(g, bx, y0, sgn, 1, bl, col);
            corner(g, bx, y1 - 2, sgn, -1, bl, col);
        }
    }

    /**
     * Snapshot for drawFlightColumn: speed in m/s, floored Y altitude, vertical speed in m/s,
     * stamina used as fuel, and an estimated seconds-of-fuel-left.
     */
    private record FlightReadout(boolean jet, boolean afterburner, double speed, int alt,
                                 int verticalSpeed, float fuelFrac, boolean infiniteFuel,
                                 int secondsLeft, int boostCd) {
        static FlightReadout of(ClientPowerState state, Player player, boolean jet,
                                boolean afterburner, double speed, int verticalSpeed, int boostCd) {
            float smax = state.staminaMax();
            // Estimated stamina drain per tick for jet and hover flight.
            float rate = jet ? 0.5F : 0.12F;
            // Seconds left is stamina over the per-tick rate times 20 ticks per second: 50 stamina
            // in jet mode gives 50 / (0.5 * 20) = 5 seconds.
            return new FlightReadout(jet, afterburner, speed, (int) Math.floor(player.getY()),
                    verticalSpeed, smax > 0F ? clamp01(state.stamina() / smax) : 0F,
                    state.infiniteStamina(), rate > 0F ? (int) (state.stamina() / (rate * 20)) : 0,
                    boostCd);
        }

        // Preview values for the placement editor.
        static FlightReadout sample(ClientPowerState state, Player player) {
            return of(state, player, true, false, 23.799999999999997, 0, 0);
        }
    }

    /**
     * In jet mode speed comes from the synced value; otherwise it is the local horizontal velocity
     * times 20, converting blocks per tick to per second. Streaks draw only in jet mode; the panel
     * column and the horizon follow.
     */
    private void drawFlightInstruments(GuiGraphics g, Font font, ClientPowerState state, Player player,
                                       int cx, int cy, int sw, int sh, boolean jet, boolean afterburner,
                                       int syncedSpeedMps, int boostCd, int T) {
        Vec3 vel = player.getDeltaMovement();
        double horiz = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        double speed = jet ? (double) syncedSpeedMps : horiz * 20.0;
        double horizBpt = speed / 20.0;
        // Normalises the speed above the floor over a range of about 1.7 blocks per tick: 34 m/s
        // is 1.7 blocks per tick, giving (1.7 - 0.9) / 1.7, about 0.47.
        float sFrac = clamp01((float) ((horizBpt - STREAK_FLOOR_BPT) / 1.7000000000000002));
        if (jet && sFrac > 0F) drawSpeedStreaks(g, cx, cy, sFrac, afterburner, T);

        // Only the column depends on the panel being shown; streaks and the horizon still draw
        // when it is hidden.
        if (FLIGHT.hudVisible()) {
            drawFlightColumn(g, font, FLIGHT.layout(sw, sh), FLIGHT.corner(),
                    FlightReadout.of(state, player, jet, afterburner, speed,
                            (int) Math.round(vel.y * 20.0), boostCd), T);
        }
        drawHorizon(g, player, cx, cy, jet, T);
    }

    /**
     * Rows sit at top, +11, +22 (speed, altitude, vertical speed), fuel label at +34 and fuel bar
     * at +44; jet mode adds the throttle bar, its SPD label and the boost readout below.
     */
    private static void drawFlightColumn(GuiGraphics g, Font font, HudPlacement.Box box,
                                         ExoCorner corner, FlightReadout r, int T) {
        Rail rail = Rail.of(corner, box);
        boolean jet = r.jet;
        boolean afterburner = r.afterburner;
        double speed = r.speed;

        // Content height depends on mode, so on bottom corners hover mode is shifted down to keep
        // the bottom edge fixed.
        int contentH = 2 + (jet ? FLIGHT_JET_EXTENT : FLIGHT_HOVER_EXTENT);
        int top = box.y() + (corner.bottom() ? box.height() - contentH : 0) + 2;
        final float SS = 0.8F;
        int c = argb(T, 220);
        long now = nowMs();

        String speedText = String.format("%.0f m/s", speed);
        int speedColor = afterburner ? argb(LOCK_RGB, 235) : c;
        backedString(g, font, speedText, rail.textX(font, speedText, SS, 0), top, SS, speedColor);
        drawModeBadge(g, font, jet, afterburner, rail,
                Math.round(font.width(speedText) * SS) + 6, top);

        String altText = "ALT " + r.alt;
        backedString(g, font, altText, rail.textX(font, altText, SS, 0), top + 11, SS, c);

        int vs = r.verticalSpeed;
        // Up and down triangles for climbing and sinking; zero vertical speed shows no arrow and
        // the neutral colour.
        String arrow = vs > 0 ? "\u25B2" : (vs < 0 ? "\u25BC" : "");
        String vsText = "VS " + arrow + Math.abs(vs) + " m/s";
        int vsColor = vs > 0 ? argb(HP_OK_RGB, 220) : (vs < 0 ? argb(HP_WARN_RGB, 220) : c);
        backedString(g, font, vsText, rail.textX(font, vsText, SS, 0), top + 22, SS, vsColor);

        // ── FUEL bar (both modes) ──────────────────────────────────────────
        float frac = r.fuelFrac;
        boolean infinite = r.infiniteFuel;
        int sLeft = r.secondsLeft;
        // Low fuel means finite stamina with under three seconds left; blinkOn flips every 180 ms,
        // alternating the label between warning red and the theme colour.
        boolean low = !infinite && sLeft < 3;
        boolean blinkOn = (now / 180L & 1L) == 0L;
        int fuelColor = low ? (blinkOn ? argb(WARN_RGB, 235) : argb(T, 220)) : argb(T, 220);

        int fy = top + 34;
        // With infinite stamina the seconds estimate is left out of the label.
        String fuelLabel = infinite ? "FUEL" : "FUEL  \u2248" + sLeft + "s";
        backedString(g, font, fuelLabel, rail.textX(font, fuelLabel, SS, 0), fy, SS, fuelColor);

        final int fuelBarH = GAUGE_H - 1;
        final int fuelBarW = FLIGHT_BAR_W;
        int bx0 = rail.x(0, fuelBarW);
        int bx1 = bx0 + fuelBarW;
        int by = fy + 10;

        g.fill(bx0 - 1, by - 1, bx1 + 1, by + fuelBarH + 1, argb(0, 170));
        g.fill(bx0, by, bx1, by + fuelBarH, argb(0x101418, 200));

        // Infinite stamina draws a full bar whatever the fraction holds.
        int fillW = Math.round(fuelBarW * (infinite ? 1F : frac));
        // Fill colour priority: blinking warning red when low, low-power orange below 20% fuel,
        // otherwise steel.
        int fillRgb = low && blinkOn ? WARN_RGB : (!infinite && frac < 0.2F ? LOWPOWER_RGB : STEEL_RGB);
        if (fillW > 0) {
            g.fill(bx0, by, bx0 + fillW, by + fuelBarH, argb(fillRgb, 235));
        }

        // The throttle bar is split at cruise speed: 64 * 34 / 52 rounds to 42 pixels for cruise,
        // leaving 22 pixels for the afterburner range, tinted brighter while the afterburner is
        // on.
        if (jet) {
            double cruiseMps = 34.0;
            double abMps = 52.0;
            int tbH = GAUGE_H - 1;
            int ty = by + fuelBarH + 6;
            int tbx0 = rail.x(0, fuelBarW);
            int tbx1 = tbx0 + fuelBarW;

            int mainW = (int) Math.round(fuelBarW * cruiseMps / abMps);
            int overX0 = tbx0 + mainW;
            g.fill(tbx0 - 1, ty - 1, tbx1 + 1, ty + tbH + 1, argb(0, 170));
            g.fill(tbx0, ty, tbx1, ty + tbH, argb(0x101418, 200));
            g.fill(overX0, ty, tbx1, ty + tbH, argb(0x3A0E0E, afterburner ? 200 : 80));

            // The cruise part fills up to 34 m/s and stays full above it.
            int mainFill = Math.round(mainW * clamp01((float) (speed / cruiseMps)));
            if (mainFill > 0) {
                g.fill(tbx0, ty, tbx0 + mainFill, ty + tbH, argb(STEEL_RGB, 235));
            }
            if (afterburner) {
                // The afterburner part fills by speed between 34 and 52 m/s: 43 m/s gives 0.5, so
                // 11 of 22 pixels.
                float abFrac = clamp01((float) ((speed - cruiseMps) / (abMps - cruiseMps)));
                int overFill = Math.round((tbx1 - overX0) * abFrac);
                if (overFill > 0) {
                    g.fill(overX0, ty, overX0 + overFill, ty + tbH, argb(LOCK_RGB, 240));
                }
            }

            // Dark ticks every 8 pixels are drawn over the fill, and then the theme divider marks
            // where cruise ends.
            for (int tick = tbx0 + 8; tick < tbx1; tick += 8) {
                g.fill(tick, ty, tick + 1, ty + tbH, argb(PLATE_RGB, 150));
            }
            g.fill(overX0, ty - 1, overX0 + 1, ty + tbH + 1, argb(T, 220));

            // SPD sits just beyond the bar's inward end at inset 67, level with the throttle bar.
            backedString(g, font, "SPD", rail.textX(font, "SPD", 0.7F, fuelBarW + 3),
                    ty - 1, 0.7F, argb(T, 200));

            drawBoostReadout(g, font, rail, ty + tbH + 7, r.boostCd, afterburner, now, T);
        }
    }

    /**
     * The horizon line moves pitch degrees times pixels per degree, where pixels per degree is
     * max(1, cy / 45), clamped to 60 pixels from centre: with cy 120 and 20 degrees down, it sits
     * 40 pixels below centre. A short centre marker and two pitch streaks complete it.
     */
    private static void drawHorizon(GuiGraphics g, Player player, int cx, int cy,
                                    boolean jet, int T) {
        float pitchDeg = player.getXRot();
        int hcol = argb(T, jet ? 90 : 60);
        int pitchPx = Math.max(1, cy / 45);
        int hy = cy + (int) (pitchDeg * pitchPx);
        hy = Math.max(cy - 60, Math.min(cy + 60, hy));
        int half = 70;
        int gap = 16;
        g.fill(cx - half, hy, cx - gap, hy + 1, hcol);
        g.fill(cx + gap, hy, cx + half, hy + 1, hcol);
        g.fill(cx - 10, cy, cx - 4, cy + 1, hcol);
        g.fill(cx + 4, cy, cx + 10, cy + 1, hcol);
        // The streaks sit 15 degrees' worth of pixels above the line on the left and below it on
        // the right.
        int streak = 15 * pitchPx;
        g.fill(cx - 36, hy - streak, cx - 20, hy - streak + 1, hcol);
        g.fill(cx + 20, hy + streak, cx + 36, hy + streak + 1, hcol);
    }

    /**
     * Three states: afterburner on (pulsing red), recharging (seconds estimate and partial bar) or
     * ready. The cooldown is read on a 0..255 scale mapped to five seconds: 128 gives ceil(2.51) =
     * 3 seconds and a bar about half full.
     */
    private static void drawBoostReadout(GuiGraphics g, Font font, Rail rail, int y, int boostCd,
                                         boolean afterburner, long now, int T) {
        boolean recharging = !afterburner && boostCd > 0;
        // The pulse runs between 0.2 and 1.0, so afterburner alpha swings between 211 and 255.
        float pulse = 0.6F + 0.4F * (float) Math.sin(now / 110.0);

        String label;
        int labelColor;
        int fillColor;
        int fillAlpha;
        if (afterburner) {
            label = "BOOST ON";
            labelColor = argb(LOCK_RGB, (int) (200 + 55 * pulse));
            fillColor = LOCK_RGB;
            fillAlpha = (int) (200 + 55 * pulse);
        } else if (recharging) {
            int secs = (int) Math.ceil(boostCd / 255F * 5F);
            label = "BOOST \u2248" + secs + "s";
            labelColor = argb(T, 150);
            fillColor = STEEL_RGB;
            fillAlpha = 215;
        } else {
            label = "BOOST RDY";
            labelColor = argb(READY_RGB, 235);
            fillColor = READY_RGB;
            fillAlpha = 235;
        }
        backedString(g, font, label, rail.textX(font, label, 0.7F, 0), y, 0.7F, labelColor);

        final int barH = 3;
        final int barW = FLIGHT_BAR_W;
        int bx0 = rail.x(0, barW);
        int bx1 = bx0 + barW;
        int by = y + 9;
        g.fill(bx0 - 1, by - 1, bx1 + 1, by + barH + 1, argb(0, 170));
        g.fill(bx0, by, bx1, by + barH, argb(0x101418, 200));
        float fillFrac = recharging ? clamp01(1F - boostCd / 255F) : 1F;
        int fillW = Math.round(barW * fillFrac);
        if (fillW > 0) {
            g.fill(bx0, by, bx0 + fillW, by + barH, argb(fillColor, Math.min(255, fillAlpha)));
        }
    }

    /**
     * Labels the mode A/B, JET or FREE; the badge is the scaled text width plus three pixels each
     * side and round(6.4) + 3 = 9 pixels tall, starting two pixels above the text row.
     */
    private static void drawModeBadge(GuiGraphics g, Font font, boolean jet, boolean afterburner,
                                      Rail rail, int lx, int y) {
        String txt = afterburner ? "A/B" : (jet ? "JET" : "FREE");
        final float S = 0.8F;
        int tw = Math.round(font.width(txt) * S);
        final int pad = 3;
        int w = tw + pad * 2;
        int h = Math.round(8 * S) + 3;
        int bx0 = rail.x(lx, w);
        int bx1 = bx0 + w;
        int by0 = y - 2;

        int bg;
        int bgA;
        int edge;
        int fg;
        if (afterburner) {
            // Only the afterburner badge pulses, with the same 110 ms sine period as the boost
            // readout.
            float pulse = 0.6F + 0.4F * (float) Math.sin(nowMs() / 110.0);
            bg = 0xC81E1E;
            bgA = (int) (165 + 70 * pulse);
            edge = 0xFF6A6A;
            fg = 0xFFFFFF;
        } else if (jet) {
            bg = 0xFF7A1E;
            bgA = 210;
            edge = 0xFFC066;
            fg = 0xFFFFFF;
        } else {
            bg = 0x16242E;
            bgA = 200;
            edge = STEEL_RGB;
            fg = STEEL_RGB;
        }
        g.fill(bx0, by0, bx1, by0 + h, argb(bg, bgA));
        g.fill(bx0, by0, bx1, by0 + 1, argb(edge, 150));
        // The brighter cap is the edge facing inward: the right edge on left corners and the left
        // edge on right corners.
        int cap = rail.mirrored() ? bx0 : bx1 - 1;
        g.fill(cap, by0, cap + 1, by0 + h, argb(edge, jet || afterburner ? 160 : 110));
        scaledString(g, font, txt, bx0 + pad, y, S, argb(fg, 255));
    }

    // Screen-edge speed-line streaks scaled by speed; the afterburner tints
    // them toward the lock colour. `cx`/`cy` are the screen center.
    private void drawSpeedStreaks(GuiGraphics g, int cx, int cy, float sFrac, boolean afterburner, int T) {
        // Peak alpha reaches 48, or 70 with the afterburner. Top and bottom gradients cover a
        // fifth of the height, and the sides get six bands across 12% of the width whose alpha
        // steps down inward: at peak 48 the bands are 48, 40, 32, 24, 16 and 8.
        int sw = cx * 2, sh = cy * 2;
        int rgb = afterburner ? lerpColor(T, LOCK_RGB, 0.5F) : T;
        int peak = (int) (sFrac * (afterburner ? 70 : 48));
        if (peak <= 0) return;
        int col = argb(rgb, peak);
        int clear = argb(rgb, 0);
        int vDepth = Math.round(sh * 0.2F);
        int hDepth = Math.round(sw * 0.12F);
        g.fillGradient(0, 0, sw, vDepth, col, clear);
        g.fillGradient(0, sh - vDepth, sw, sh, clear, col);
        int bands = 6;
        for (int i = 0; i < bands; i++) {
            int a = peak * (bands - i) / bands;
            if (a <= 0) continue;
            int c = argb(rgb, a);
            int x0 = hDepth * i / bands;
            int x1 = hDepth * (i + 1) / bands;
            g.fill(x0, vDepth, x1, sh - vDepth, c);
            g.fill(sw - x1, vDepth, sw - x0, sh - vDepth, c);
        }
    }

    /**
     * Eight labels clockwise from north in 45-degree steps; drawHeading indexes them by bearing /
     * 45.
     */
    private static final String[] CARDINALS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    // Compass strip along the top of the screen.
    private void drawHeading(GuiGraphics g, Font font, Player player, int cx, float intro, int T, float pt) {
        float yaw = player.getViewYRot(pt);
        // Adds 180 and wraps into 0..360, so a yaw of 180, which faces north (negative Z), reads 0
        // and lines up with N.
        float heading = (((yaw + 180F) % 360F) + 360F) % 360F;
        int y = 20;
        int halfW = 64;
        float visSpan = 120F;
        // The 128-pixel strip shows 120 degrees, about 1.07 pixels per degree.
        float pxPerDeg = (2F * halfW) / visSpan;

        int tickA = fade(64, intro);
        int labelA = fade(168, intro);
        int majorA = fade(96, intro);
        for (int b = 0; b < 360; b += 15) {
            // Wraps the bearing difference into -180..180: bearing 0 at heading 350 gives (0 - 350
            // + 540) % 360 - 180 = 10, so N sits 10 degrees right of centre.
            float delta = ((b - heading + 540F) % 360F) - 180F;
            int x = cx + Math.round(delta * pxPerDeg);
            if (Math.abs(x - cx) > halfW) continue;
            boolean major = (b % 45) == 0;
            int th = major ? 5 : 2;
            g.fill(x, y, x + 1, y + th, argb(T, major ? majorA : tickA));
            if (major) {
                // Labels fade toward the strip ends: weight 1.15 - |delta| / 60 is full within
                // about 9 degrees of centre and 0.15 at the ends, and labels with alpha 6 or less
                // are skipped.
                float edge = clamp01(1.15F - Math.abs(delta) / (visSpan * 0.5F));
                int a = fade(Math.round(168 * edge), intro);
                if (a > 6) {
                    String lab = CARDINALS[Math.round(b / 45F) % 8];
                    backedCentered(g, font, lab, x, y + 6, 0.7F, argb(T, a));
                }
            }
        }
        // Three stacked rows form a small downward triangle above the strip's centre as the
        // heading marker.
        int tri = fade(190, intro);
        g.fill(cx - 2, y - 5, cx + 3, y - 4, argb(T, tri));
        g.fill(cx - 1, y - 4, cx + 2, y - 3, argb(T, tri));
        g.fill(cx, y - 3, cx + 1, y - 2, argb(T, tri));
    }

    /**
     * Corner brackets grow with intro; when glitch is set (a recent hit) they turn warning red
     * with 40 extra alpha, capped at 110. Centred edge lines span 36% of the width and 32% of the
     * height.
     */
    private void drawFrame(GuiGraphics g, int sw, int sh, float intro, int T, boolean glitch, long now) {
        int a = (int) (70 * intro);
        int col = argb(glitch ? WARN_RGB : T, Math.min(110, a + (glitch ? 40 : 0)));
        int len = Math.round(FRAME_BRACKET * intro);
        int m = FRAME_MARGIN;
        corner(g, m, m, 1, 1, len, col);
        corner(g, sw - m, m, -1, 1, len, col);
        corner(g, m, sh - m, 1, -1, len, col);
        corner(g, sw - m, sh - m, -1, -1, len, col);
        int edgeA = (int) (36 * intro);
        int half = Math.round(sw * 0.18F * intro);
        int edge = argb(T, edgeA);
        g.fill(sw / 2 - half, m, sw / 2 + half, m + 1, edge);
        g.fill(sw / 2 - half, sh - m - 1, sw / 2 + half, sh - m, edge);
        int vHalf = Math.round(sh * 0.16F * intro);
        g.fill(m, sh / 2 - vHalf, m + 1, sh / 2 + vHalf, edge);
        g.fill(sw - m - 1, sh / 2 - vHalf, sw - m, sh / 2 + vHalf, edge);
    }

    // Two-pixel-thick L bracket; sx/sy give the direction each arm extends.
    private static void corner(GuiGraphics g, int x, int y, int sx, int sy, int len, int color) {
        int x0 = sx > 0 ? x : x - len;
        int x1 = sx > 0 ? x + len : x;
        g.fill(x0, y, x1, y + 2, color);
        int y0 = sy > 0 ? y : y - len;
        int y1 = sy > 0 ? y + len : y;
        g.fill(x, y0, x + 2, y1, color);
    }

    private void drawReticle(GuiGraphics g, int cx, int cy, int kind, long now, float intro, int T) {
        // Seconds within a 100-second cycle, so the scan orbit angle jumps back to its start every
        // 100 seconds.
        float pulse = (now % 100_000L) / 1000F;
        if (kind == 2) {
            // Locked primary.
            int col = argb(LOCK_RGB, (int) (230 * intro));
            final int off = 7;
            final int arm = 4;
            tick(g, cx - off, cy - off, +1, +1, arm, col);
            tick(g, cx + off, cy - off, -1, +1, arm, col);
            tick(g, cx - off, cy + off, +1, -1, arm, col);
            tick(g, cx + off, cy + off, -1, -1, arm, col);
            g.fill(cx - 1, cy - 1, cx + 2, cy + 2, col);
        } else if (kind == 1) {
            // Sweeping scan mote orbiting center.
            int col = argb(T, (int) (210 * intro));
            // Eight dots 45 degrees apart on a 9-pixel radius, turning at 3.2 radians per second.
            float ang = pulse * 3.2F;
            int rad = 9;
            for (int i = 0; i < 8; i++) {
                double a = ang + i * (Math.PI / 4.0);
                int px = cx + (int) Math.round(Math.cos(a) * rad);
                int py = cy + (int) Math.round(Math.sin(a) * rad);
                g.fill(px - 1, py - 1, px + 1, py + 1, col);
            }
            g.fill(cx, cy, cx + 1, cy + 1, col);
        } else {
            // Neutral gap-crosshair with gentle breathing.
            int col = argb(T, (int) (150 * intro));
            // The crosshair gap breathes between 5 and 9 pixels.
            int breathe = (int) Math.round(2 * (1 + Math.sin(pulse * 2.0)));
            int g0 = 5 + breathe;
            int len = 4;
            g.fill(cx - g0 - len, cy, cx - g0, cy + 1, col);
            g.fill(cx + g0 + 1, cy, cx + g0 + 1 + len, cy + 1, col);
            g.fill(cx, cy - g0 - len, cx + 1, cy - g0, col);
            g.fill(cx, cy + g0 + 1, cx + 1, cy + g0 + 1 + len, col);
            g.fill(cx, cy, cx + 1, cy + 1, argb(T, (int) (90 * intro)));
        }
    }

    // Centre pixel of the 15px vanilla crosshair sprite.
    private static int crosshairCentre(int screenDim) {
        // Matches the vanilla crosshair pixel: on a 428-wide screen this gives 213 while 428 / 2
        // is 214, so the reticle does not sit one pixel off.
        return (screenDim - 15) / 2 + 7;
    }

    /**
     * One-pixel-thick L used for target brackets, unlike corner's two-pixel arms.
     */
    private static void tick(GuiGraphics g, int x, int y, int sx, int sy, int len, int color) {
        int x0 = sx > 0 ? x : x - len;
        int x1 = sx > 0 ? x + len : x;
        g.fill(x0, y, x1, y + 1, color);
        int y0 = sy > 0 ? y : y - len;
        int y1 = sy > 0 ? y + len : y;
        g.fill(x, y0, x + 1, y1, color);
    }

    /**
     * For each tagged id the entity is resolved, its body centre projected, anything more than 40
     * pixels off-screen dropped, and the bracket sized from the projected size. The primary gets
     * the lock bracket; revealed targets get a red diamond; the rest get a contact diamond unless
     * drawArTags already tagged them this frame.
     */
    private void drawTargets(GuiGraphics g, Minecraft mc, Font font, Player player, ExoVisual vis,
                             LivingEntity primary, float pt, int sw, int sh, int T, Set<Integer> arTagged) {
        CamBasis cam = basis(mc, sw, sh, pt);
        for (int id : vis.taggedIds()) {
            Entity ent = mc.level.getEntity(id);
            if (!(ent instanceof LivingEntity le) || !le.isAlive() || le == player) continue;
            Vec3 center = le.getPosition(pt).add(0, le.getBbHeight() * 0.5, 0);
            if (!project(center, cam.pos, cam.fwd, cam.up, cam.left, cam.tanHalfV, cam.aspect, sw, sh, proj)) continue;
            float bx = proj[0];
            float by = proj[1];
            float depth = proj[2];
            if (bx < -40 || bx > sw + 40 || by < -40 || by > sh + 40) continue;

            // Pixels per block at this depth, sh / 2 over tanHalfV times depth: with sh 240,
            // tanHalfV 0.7 and depth 10, about 17 pixels, so a 2-block-tall mob gets a half-height
            // of 17.
            float k = sh * 0.5F / (cam.tanHalfV * depth);
            int hh = (int) Math.max(6F, le.getBbHeight() * 0.5F * k);
            int hw = (int) Math.max(5F, le.getBbWidth() * 0.5F * k);
            int sx = Math.round(bx);
            int sy = Math.round(by);
            double dist = Math.sqrt(le.distanceToSqr(player));

            if (le == primary) {
                drawPrimaryBracket(g, font, sx, sy, hw, hh, le, dist, T);
            } else if (RevealClient.isRevealed(le)) {
                // Occlusion is tested from the camera position here, while drawArTags tests from
                // the eye.
                boolean thru = occludedByBlock(mc, player, cam.pos, center);
                drawTaggedDiamond(g, font, sx, sy - hh - 6, thru, dist);
            } else if (!arTagged.contains(id)) {
                boolean thru = occludedByBlock(mc, player, cam.pos, center);
                drawContactDiamond(g, font, sx, sy - hh - 6, T, thru, dist);
            }
        }
    }

    /**
     * Draws corner ticks, a health bar five pixels above, the distance on the left and LOCK on the
     * right below the bracket, and a pulsing diamond near the top inside.
     */
    private void drawPrimaryBracket(GuiGraphics g, Font font, int cx, int cy, int hw, int hh,
                                    LivingEntity le, double dist, int T) {
        int col = argb(LOCK_RGB, 235);
        // Minimum bracket size so tiny targets stay visible.
        hw = Math.max(hw, PRIMARY_MIN_HALF_W);
        hh = Math.max(hh, PRIMARY_MIN_HALF_H);
        int x0 = cx - hw;
        int x1 = cx + hw;
        int y0 = cy - hh;
        int y1 = cy + hh;
        // Arm length is half the shorter half-extent with a floor of 4: the minimum bracket of 9
        // by 12 gives 4.
        int arm = Math.max(4, Math.min(hw, hh) / 2);
        tick(g, x0, y0, +1, +1, arm, col);
        tick(g, x1, y0, -1, +1, arm, col);
        tick(g, x0, y1, +1, -1, arm, col);
        tick(g, x1, y1, -1, -1, arm, col);

        float hpF = clamp01(le.getHealth() / Math.max(1F, le.getMaxHealth()));
        int barY = y0 - 5;
        g.fill(x0 - 1, barY - 1, x1 + 1, barY + 2, argb(0, 160));
        g.fill(x0, barY, x0 + Math.round((x1 - x0) * hpF), barY + 1,
                argb(hpF > LOW_HP_FRACTION ? HP_OK_RGB : LOCK_RGB, 235));

        String dStr = (int) dist + "m";
        final float LS = 0.6F;
        int dW = Math.round(font.width(dStr) * LS);
        int lW = Math.round(font.width("LOCK") * LS);
        int gap = LABEL_GAP;
        // Pushes the labels apart when the bracket is too narrow for both: distance 9 pixels, LOCK
        // 14 and gap 6 give (9 + 6 + 14 + 1) / 2 = 15, wider than a half-width of 9.
        int needHalf = (dW + gap + lW + 1) / 2;
        int span = Math.max(hw, needHalf);

        int ry = y1 + 3;
        backedString(g, font, dStr, cx - span, ry, LS, argb(T, 230));
        backedString(g, font, "LOCK", cx + span - lW, ry, LS, col);

        long now = nowMs();
        // Diamond alpha pulses between 80 and 240.
        int diamAlpha = (int) (160 + 80 * Math.sin(now / 120.0));
        diamond(g, cx, y0 + Math.max(3, hh / 6), 3, argb(LOCK_RGB, Math.min(255, diamAlpha)));
    }

    /**
     * Revealed targets use scan red: solid with a white centre when in sight, hollow with a centre
     * dot when a block is in the way; a dark diamond one pixel larger backs both.
     */
    private void drawTaggedDiamond(GuiGraphics g, Font font, int cx, int cy, boolean thru, double dist) {
        int r = 5;
        diamond(g, cx, cy, r + 1, argb(PLATE_RGB, 170));
        int col = argb(SCAN_RED_RGB, thru ? 225 : 230);
        if (thru) {
            hollowDiamond(g, cx, cy, r, col);
            g.fill(cx, cy, cx + 1, cy + 1, col);
        } else {
            diamond(g, cx, cy, r, col);
            g.fill(cx, cy - 1, cx + 1, cy + 1, argb(0xFFFFFF, 220));
        }
        backedCentered(g, font, (int) dist + "m", cx, cy + r + 3, 0.5F, argb(SCAN_RED_RGB, 205));
    }

    // Contacts seen through blocks switch to amber.
    private void drawContactDiamond(GuiGraphics g, Font font, int cx, int cy, int steel, boolean thru, double dist) {
        int r = 5;
        diamond(g, cx, cy, r + 1, argb(PLATE_RGB, 170));
        if (thru) {
            int hot = argb(TAG_THRU_RGB, 225);
            hollowDiamond(g, cx, cy, r, hot);
            g.fill(cx, cy, cx + 1, cy + 1, hot);
        } else {
            diamond(g, cx, cy, r, argb(steel, 220));
            g.fill(cx, cy - 1, cx + 1, cy + 1, argb(0xFFFFFF, 220));
        }
        backedCentered(g, font, (int) dist + "m", cx, cy + r + 3, 0.5F,
                argb(thru ? TAG_THRU_RGB : steel, 205));
    }

    /**
     * Tags hostile living entities (Enemy) within 28 blocks, nearest first, at most 10. The
     * primary and revealed targets are skipped because drawTargets marks them, and so are
     * off-screen or block-hidden ones. Each drawn id goes into out so drawTargets does not add a
     * second marker.
     */
    private void drawArTags(GuiGraphics g, Minecraft mc, Font font, Player player, LivingEntity primary,
                            float pt, int sw, int sh, int T, float intro, Set<Integer> out) {
        AABB box = player.getBoundingBox().inflate(AR_SCAN_RADIUS);
        List<LivingEntity> list = mc.level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e instanceof Enemy && e.isAlive() && e != player);
        if (list.isEmpty()) return;
        list.sort(Comparator.comparingDouble(e -> e.distanceToSqr(player)));
        CamBasis cam = basis(mc, sw, sh, pt);
        Vec3 eye = player.getEyePosition(pt);
        int drawn = 0;
        for (LivingEntity le : list) {
            // Only drawn tags count toward the cap, so skipped entities do not use up slots.
            if (drawn >= AR_MAX_TAGS) break;
            if (le == primary || RevealClient.isRevealed(le)) continue;
            Vec3 center = le.getPosition(pt).add(0, le.getBbHeight() * 0.5, 0);
            if (!project(center, cam.pos, cam.fwd, cam.up, cam.left, cam.tanHalfV, cam.aspect, sw, sh, proj)) continue;
            float bx = proj[0];
            float by = proj[1];
            float depth = proj[2];
            // Stricter than drawTargets: the centre must be on screen, with no 40-pixel margin.
            if (bx < 0 || bx > sw || by < 0 || by > sh) continue;
            if (occludedByBlock(mc, player, eye, center)) continue;

            float k = sh * 0.5F / (cam.tanHalfV * depth);
            int hh = (int) Math.max(5F, le.getBbHeight() * 0.5F * k);
            int hw = (int) Math.max(4F, le.getBbWidth() * 0.5F * k);
            double dist = Math.sqrt(le.distanceToSqr(player));
            drawArTag(g, font, Math.round(bx), Math.round(by), hw, hh, le, dist, T, intro);
            out.add(le.getId());
            drawn++;
        }
    }

    // True when a block lies between the eye and the target point.
    private static boolean occludedByBlock(Minecraft mc, Player player, Vec3 eye, Vec3 target) {
        HitResult hit = mc.level.clip(new ClipContext(eye, target,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Comparing distances means a block hit at or beyond the target point does not count as
        // occlusion.
        return hit.getType() == HitResult.Type.BLOCK
                && hit.getLocation().distanceToSqr(eye) < target.distanceToSqr(eye);
    }

    private void drawArTag(GuiGraphics g, Font font, int cx, int cy, int hw, int hh,
                           LivingEntity le, double dist, int steel, float intro) {
        // Fade weight: 1 up to 14 blocks, 0 at 28, and 21 blocks gives 0.5; at 0.02 or below
        // nothing is drawn.
        float k = clamp01((float) ((AR_RANGE - dist) / (AR_RANGE - AR_FADE_START)));
        if (k <= 0.02F) return;
        // Top-tier threats tint the bracket toward the lock colour.
        int stroke = threatRating(le) >= 4
                ? lerpColor(steel, LOCK_RGB, 0.4F)
                : steel;
        int col = argb(stroke, fade((int) (AR_BRACKET_ALPHA * k), intro));
        int x0 = cx - hw;
        int x1 = cx + hw;
        int y0 = cy - hh;
        int y1 = cy + hh;
        // Arms are a third of the shorter half-extent with a floor of 2, lighter than the
        // primary's bracket.
        int arm = Math.max(2, Math.min(hw, hh) / 3);
        tick(g, x0, y0, +1, +1, arm, col);
        tick(g, x1, y0, -1, +1, arm, col);
        tick(g, x0, y1, +1, -1, arm, col);
        tick(g, x1, y1, -1, -1, arm, col);

        float hpF = clamp01(le.getHealth() / Math.max(1F, le.getMaxHealth()));
        int barY = y0 - 4;
        g.fill(x0 - 1, barY - 1, x1 + 1, barY + 2,
                argb(0, fade((int) (140 * k), intro)));
        int fw = Math.round((x1 - x0) * hpF);
        if (fw > 0) {
            g.fill(x0, barY, x0 + fw, barY + 1,
                    argb(hpBandColor(hpF), fade((int) (AR_HP_ALPHA * k), intro)));
        }

        if (dist <= AR_NAME_DIST) {
            String name = le.getDisplayName().getString().toUpperCase(Locale.ROOT);
            final float NS = 0.6F;
            // Names may run up to the bracket width plus 30 pixels, never less than 40, before fit
            // trims them.
            int maxW = Math.max(40, hw * 2 + 30);
            name = fit(font, name, NS, maxW);
            backedCentered(g, font, name, cx, barY - 9, NS,
                    argb(STEEL_RGB, fade((int) (AR_NAME_ALPHA * k), intro)));
        }
    }

    // Snapshot of a target for the dossier panel.
    private record Dossier(String name, int hp, int maxHp, float hpFrac, int threat, int dist,
                           List<String> effects) {
        static Dossier of(Player viewer, LivingEntity le) {
            // Max health floored at 1 for the fraction; at most three effects are kept, in the
            // order getActiveEffects returns them.
            float maxHp = Math.max(1F, le.getMaxHealth());
            List<String> effects = new ArrayList<>(3);
            for (MobEffectInstance effect : le.getActiveEffects()) {
                if (effects.size() >= 3) break;
                effects.add(effect.getEffect().value().getDisplayName().getString().toUpperCase(Locale.ROOT));
            }
            return new Dossier(le.getDisplayName().getString().toUpperCase(Locale.ROOT),
                    (int) Math.ceil(le.getHealth()), (int) maxHp,
                    clamp01(le.getHealth() / maxHp),
                    threatRating(le), (int) Math.round(Math.sqrt(le.distanceToSqr(viewer))),
                    effects);
        }

        static Dossier sample() {
            // Fixed numbers with translated placeholder name and effect text, so the preview shows
            // all rows including STATUS.
            return new Dossier(sampleText("name"), 18, 24, 0.75F, 3, 12,
                    List.of(sampleText("effect")));
        }

        // Placeholder text for the layout preview.
        private static String sampleText(String key) {
            return Component.translatable("awakened.hud.exo_target_dossier.sample_" + key)
                    .getString().toUpperCase(Locale.ROOT);
        }
    }

    /**
     * Rows: header, name, HP text, HP bar, threat pips, weak point, distance, and STATUS only when
     * effects exist. Without effects the panel is 10 pixels shorter, and bottom corners keep the
     * bottom edge fixed by moving the top down.
     */
    private static void drawDossier(GuiGraphics g, Font font, HudPlacement.Box box,
                                    ExoCorner corner, Dossier le, int T, float intro) {
        boolean hasStatus = !le.effects().isEmpty();
        int contentH = box.height() - (hasStatus ? 0 : DOSSIER_STATUS_H);
        int w = box.width();
        int h = contentH;
        int x = box.x();
        int y = box.y() + (corner.bottom() ? box.height() - h : 0);
        // rx is the panel's start inside the three-pixel bleed; lx adds the six-pixel padding
        // where all rows begin.
        int rx = x + DOSSIER_BLEED;
        int lx = rx + DOSSIER_PAD;
        int rightEdge = rx + DOSSIER_PANEL_W;

        backplate(g, x, y, x + w, y + h, T, intro, 165, false, corner);
        int cy = y + DOSSIER_BLEED + 5;
        int fill = argb(T, fade(210, intro));

        caret(g, lx, cy + 1, fill);
        backedString(g, font, "TARGET ANALYSIS", lx + 5, cy, 0.65F, fill);
        cy += 11;

        int steel = argb(STEEL_RGB, fade(240, intro));
        int contentRight = rightEdge - DOSSIER_PAD;
        int contentW = DOSSIER_PANEL_W - 2 * DOSSIER_PAD;
        backedString(g, font, fit(font, le.name(), 0.85F, contentW), lx, cy, 0.85F, steel);
        cy += 12;

        int hpColor = hpBandColor(le.hpFrac());
        backedString(g, font, "HP", lx, cy, 0.7F, fill);
        backedRight(g, font, le.hp() + "/" + le.maxHp(), contentRight, cy, 0.7F,
                argb(hpColor, fade(235, intro)));
        cy += 9;

        g.fill(lx - 1, cy - 1, contentRight + 1, cy + 4, argb(0, fade(170, intro)));
        g.fill(lx, cy, contentRight, cy + 3, argb(0x101418, fade(200, intro)));
        // The HP bar spans 132 - 12 = 120 pixels of content width, so 0.75 health fills 90.
        int fillW = Math.round((contentRight - lx) * le.hpFrac());
        if (fillW > 0) g.fill(lx, cy, lx + fillW, cy + 3, argb(hpColor, fade(235, intro)));
        cy += 8;

        backedString(g, font, "THREAT", lx, cy, 0.7F, fill);
        // Pips start seven pixels after the scaled THREAT label, centred two pixels below the
        // row's top.
        threatPips(g, lx + Math.round(font.width("THREAT") * 0.7F) + 7, cy + 2, le.threat(), T, intro);
        cy += 10;

        // The weak point is always reported as HEAD.
        backedString(g, font, "WEAK", lx, cy, 0.7F, fill);
        backedString(g, font, "HEAD", lx + Math.round(font.width("WEAK") * 0.7F) + 8, cy, 0.7F,
                argb(LOCK_RGB, fade(230, intro)));
        cy += 10;

        backedString(g, font, "DIST", lx, cy, 0.7F, fill);
        backedString(g, font, le.dist() + "m", lx + Math.round(font.width("DIST") * 0.7F) + 8, cy,
                0.7F, argb(STEEL_RGB, fade(230, intro)));
        cy += 10;

        if (hasStatus) {
            backedString(g, font, "STATUS", lx, cy, 0.7F, fill);
            String list = String.join(" ", le.effects());
            int slx = lx + Math.round(font.width("STATUS") * 0.7F) + 6;
            // Effect names are joined with spaces and trimmed from the end to fit what is left
            // after the label.
            String shown = fit(font, list, 0.6F, contentRight - slx);
            backedString(g, font, shown, slx, cy, 0.6F, argb(HP_WARN_RGB, fade(225, intro)));
        }
    }

    // Coarse 1-4 threat band from max health, bumped by strong attack damage.
    private static int threatRating(LivingEntity le) {
        float maxHp = le.getMaxHealth();
        // Bands at 25, 60 and 150 max health; an attack damage of 8 or more adds one, capped at 4:
        // 20 health with 3 attack is 1, and 100 health with 8 attack is 4.
        int band = maxHp >= 150F ? 4 : maxHp >= 60F ? 3 : maxHp >= 25F ? 2 : 1;
        AttributeInstance atk = le.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null && atk.getValue() >= 8.0) band = Math.min(4, band + 1);
        return Math.max(1, Math.min(4, band));
    }

    /**
     * Four diamonds nine pixels apart: the first rating ones are filled in the lock colour and the
     * rest hollow.
     */
    private static void threatPips(GuiGraphics g, int x, int cy, int rating, int steel, float intro) {
        for (int i = 0; i < 4; i++) {
            int cx = x + i * 9;
            if (i < rating) {
                diamond(g, cx, cy, 3, argb(LOCK_RGB, fade(235, intro)));
            } else {
                hollowDiamond(g, cx, cy, 3, argb(steel, fade(150, intro)));
            }
        }
    }

    /**
     * Outline-only rhombus: two pixels per row, with the middle row drawn once because i = 0 skips
     * the mirrored copy.
     */
    private static void hollowDiamond(GuiGraphics g, int cx, int cy, int r, int rgb) {
        for (int i = 0; i <= r; i++) {
            int hw = r - i;
            g.fill(cx - hw, cy - i, cx - hw + 1, cy - i + 1, rgb);
            g.fill(cx + hw, cy - i, cx + hw + 1, cy - i + 1, rgb);
            if (i != 0) {
                g.fill(cx - hw, cy + i, cx - hw + 1, cy + i + 1, rgb);
                g.fill(cx + hw, cy + i, cx + hw + 1, cy + i + 1, rgb);
            }
        }
    }

    /**
     * Drops characters from the end until the scaled width fits, keeping at least one character
     * and adding no ellipsis; null becomes an empty string.
     */
    private static String fit(Font font, String s, float scale, int maxPixels) {
        if (s == null) return "";
        while (s.length() > 1 && font.width(s) * scale > maxPixels) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Asks ArtilleryBarrageAbility.resolveZone for a zone; without a grounded solution only a
     * notice is drawn. Otherwise a 56-segment ground ring, a centre cross and a pulsing distance
     * label are projected onto the screen.
     */
    private void drawBarragePreview(GuiGraphics g, Minecraft mc, Font font, Player player, float pt, int sw, int sh, int T) {
        ArtilleryBarrageAbility.ZoneSolution sol = ArtilleryBarrageAbility.resolveZone(player, mc.level, pt);
        if (!sol.grounded()) {
            centeredScaled(g, font, "NO FIRING SOLUTION", sw / 2, sh / 2 + 16, 0.8F, argb(T, 110));
            return;
        }
        Vec3 zone = sol.zone();
        double rr = ArtilleryBarrageAbility.zoneRadius();
        CamBasis cam = basis(mc, sw, sh, pt);

        // The ring is skipped while the camera stands inside the zone.
        if (cam.pos.distanceToSqr(zone) >= (rr + 1.5) * (rr + 1.5)) {
            final int seg = 56;
            int col = argb(STEEL_RGB, 205);
            float firstX = 0F, firstY = 0F, prevX = 0F, prevY = 0F;
            boolean first = false, prev = false;
            for (int i = 0; i < seg; i++) {
                double ang = (double) i / seg * (Math.PI * 2.0);
                Vec3 p = zone.add(Math.cos(ang) * rr, 0.1, Math.sin(ang) * rr);
                boolean in = project(p, cam.pos, cam.fwd, cam.up, cam.left, cam.tanHalfV, cam.aspect, sw, sh, proj);
                float x = proj[0];
                float y = proj[1];
                if (in) {
                    // A segment is drawn only when both ends project in front of the camera, so a
                    // ring passing behind the view just has gaps.
                    if (prev) line(g, prevX, prevY, x, y, sw, sh, col);
                    if (i == 0) {
                        firstX = x;
                        firstY = y;
                        first = true;
                    }
                }
                // When project fails it leaves proj unchanged, so x and y may be stale, but prev
                // is false and they are never used as a segment start.
                prevX = x;
                prevY = y;
                prev = in;
            }
            // Closes the loop from the last vertex back to vertex 0 when both projected.
            if (first && prev) line(g, prevX, prevY, firstX, firstY, sw, sh, col);
        }

        if (project(zone.add(0, 0.1, 0), cam.pos, cam.fwd, cam.up, cam.left, cam.tanHalfV, cam.aspect, sw, sh, proj)) {
            int zx = Math.round(proj[0]);
            int zy = Math.round(proj[1]);
            int px = argb(STEEL_RGB, 220);
            g.fill(zx - 5, zy, zx - 1, zy + 1, px);
            g.fill(zx + 1, zy, zx + 5, zy + 1, px);
            g.fill(zx, zy - 5, zx + 1, zy - 1, px);
            g.fill(zx, zy + 1, zx + 1, zy + 5, px);
            // Distance is measured from the player, not the camera, and rounded to whole blocks.
            int dist = (int) Math.round(Math.sqrt(player.distanceToSqr(zone)));
            // Label alpha pulses between 0.56 and 1.0 of 235.
            float lp = 0.78F + 0.22F * (float) Math.sin(nowMs() / 220.0);
            centeredScaled(g, font, "FIRE MISSION: " + dist + "m", zx, zy - 16, 0.8F,
                    argb(STEEL_RGB, (int) (235 * lp)));
        }
    }

    /**
     * Clips the segment to the screen plus a two-pixel margin with the Liang-Barsky method, then
     * steps one pixel at a time along the longer axis and plots rounded points.
     */
    private static void line(GuiGraphics g, float x0, float y0, float x1, float y1, int sw, int sh, int color) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        final float m = 2F;
        float xmin = -m;
        float ymin = -m;
        float xmax = sw + m;
        float ymax = sh + m;
        float[] p = {-dx, dx, -dy, dy};
        float[] q = {x0 - xmin, xmax - x0, y0 - ymin, ymax - y0};
        float t0 = 0F;
        float t1 = 1F;
        for (int i = 0; i < 4; i++) {
            // A segment parallel to this boundary is rejected only when it lies wholly outside it.
            if (p[i] == 0F) {
                if (q[i] < 0F) return;
            } else {
                float r = q[i] / p[i];
                // Negative p enters the boundary and raises t0; positive p leaves it and lowers
                // t1; once t0 passes t1 nothing remains visible.
                if (p[i] < 0F) {
                    if (r > t1) return;
                    if (r > t0) t0 = r;
                } else {
                    if (r < t0) return;
                    if (r < t1) t1 = r;
                }
            }
        }
        float cx0 = x0 + t0 * dx;
        float cy0 = y0 + t0 * dy;
        float cx1 = x0 + t1 * dx;
        float cy1 = y0 + t1 * dy;
        float cdx = cx1 - cx0;
        float cdy = cy1 - cy0;

        int steps = (int) Math.ceil(Math.max(Math.abs(cdx), Math.abs(cdy)));
        // A clipped segment of zero length still plots its single pixel.
        if (steps <= 0) {
            int px = Math.round(cx0);
            int py = Math.round(cy0);
            g.fill(px, py, px + 1, py + 1, color);
            return;
        }
        float sx = cdx / steps;
        float sy = cdy / steps;
        float cx = cx0;
        float cy = cy0;
        for (int i = 0; i <= steps; i++) {
            int px = Math.round(cx);
            int py = Math.round(cy);
            g.fill(px, py, px + 1, py + 1, color);
            cx += sx;
            cy += sy;
        }
    }

    /**
     * Camera position, axes and projection factors captured once and passed to project, so each
     * draw pass reads one consistent camera.
     */
    private static final class CamBasis {
        private Vec3 pos;
        private Vector3fc fwd;
        private Vector3fc up;
        private Vector3fc left;
        private float tanHalfV;
        private float aspect;
    }

    private static CamBasis basis(Minecraft mc, int sw, int sh, float pt) {
        Camera cam = mc.gameRenderer.getMainCamera();
        CamBasis b = new CamBasis();
        b.pos = cam.position();
        b.fwd = cam.forwardVector();
        b.up = cam.upVector();
        b.left = cam.leftVector();
        // The field of view is read through the accessor interface applied to the game renderer
        // and used as the vertical angle; aspect is the GUI width over height.
        double fov = ((GameRendererFovAccessor) mc.gameRenderer).awakened$getFov(cam, pt, true);
        b.tanHalfV = (float) Math.tan(Math.toRadians(fov) * 0.5);
        b.aspect = (float) sw / sh;
        return b;
    }

    /**
     * Depth, horizontal offset (negated left, so positive is right) and vertical offset come from
     * dot products with the camera axes, then a perspective divide maps them to GUI pixels with y
     * flipped. A point straight ahead lands at (sw / 2, sh / 2). Points at depth 0.05 or less
     * return false before out is written; out[2] carries the depth for size scaling.
     */
    private static boolean project(Vec3 world, Vec3 camPos, Vector3fc fwd, Vector3fc up,
                                   Vector3fc left, float tanHalfV, float aspect, int sw, int sh, float[] out) {
        double dx = world.x - camPos.x;
        double dy = world.y - camPos.y;
        double dz = world.z - camPos.z;
        double depth = dx * fwd.x() + dy * fwd.y() + dz * fwd.z();
        if (depth <= 0.05) return false;
        double h = -(dx * left.x() + dy * left.y() + dz * left.z());
        double v = dx * up.x() + dy * up.y() + dz * up.z();
        double ndcX = (h / depth) / (tanHalfV * aspect);
        double ndcY = (v / depth) / tanHalfV;
        out[0] = (float) (sw * 0.5 * (1.0 + ndcX));
        out[1] = (float) (sh * 0.5 * (1.0 - ndcY));
        out[2] = (float) depth;
        return true;
    }

    /**
     * Collects the live, resolvable tagged entities other than the player and lets
     * ExoTags.selectPrimary choose among them from the eye position and look direction.
     */
    private static LivingEntity computePrimary(Minecraft mc, Player player, ExoVisual vis, float pt) {
        Vec3 eye = player.getEyePosition(pt);
        Vec3 look = player.getViewVector(pt);
        List<LivingEntity> candidates = new ArrayList<>();
        for (int id : vis.taggedIds()) {
            Entity e = mc.level.getEntity(id);
            if (e instanceof LivingEntity le && le.isAlive() && le != player) candidates.add(le);
        }
        return ExoTags.selectPrimary(eye, look, candidates);
    }

    /**
     * world is null for positionless hazards, which then get no arrow. sortKey is seconds to
     * impact for creepers and projectiles (at most 1.5 and 2.5), while hazards use 100 to 102, so
     * timed threats always list first.
     */
    private record Threat(String label, String detail, int color, boolean urgent, Vec3 world, double sortKey) {}

    private void drawThreatWarnings(GuiGraphics g, Minecraft mc, Font font, Player player, float pt,
                                    int sw, int sh, int cx, int cy, float intro) {
        // The list and the arrows share one scan, so both show the same threats in the same order.
        List<Threat> threats = scanThreats(mc, player, pt);
        if (threats.isEmpty()) return;
        long now = nowMs();
        drawThreatList(g, font, threats, cx, intro, now);
        drawThreatArrows(g, mc, threats, pt, sw, sh, cx, cy, intro, now);
    }

    /**
     * Scans a 24-block box, examining at most 96 entities and stopping at 8 threats, then adds
     * lava or fire and low oxygen hazards, and sorts everything by sortKey.
     */
    private List<Threat> scanThreats(Minecraft mc, Player player, float pt) {
        List<Threat> out = new ArrayList<>();
        Vec3 eye = player.getEyePosition(pt);
        AABB box = player.getBoundingBox().inflate(THREAT_SCAN_RADIUS);
        List<Entity> list = mc.level.getEntitiesOfClass(Entity.class, box);
        int processed = 0;
        for (Entity e : list) {
            if (out.size() >= MAX_THREATS || processed >= THREAT_PROCESS_CAP) break;
            processed++;
            if (e == player) continue;

            if (e instanceof Creeper creeper) {
                float swell = creeper.getSwelling(pt);
                if (swell > 0.01F) {
                    // Time left is estimated as (1 - swell) times 1.5 seconds: swell 0.6 gives 0.6
                    // seconds. Creepers never reach the projectile check.
                    float remaining = Math.max(0F, (1F - swell) * 1.5F);
                    Vec3 at = creeper.getPosition(pt).add(0, creeper.getBbHeight() * 0.5, 0);
                    out.add(new Threat("DETONATION", String.format(Locale.ROOT, "%.1fs", remaining),
                            WARN_RGB, true, at, remaining));
                }
                continue;
            }

            if (e instanceof Projectile proj) {
                Entity owner = proj.getOwner();
                // The player's own projectiles are never reported.
                if (owner == player) continue;
                Vec3 vel = proj.getDeltaMovement();
                double speed = vel.length();
                if (speed <= PROJ_MIN_SPEED) continue;
                Vec3 ppos = proj.getPosition(pt);
                Vec3 toPlayer = eye.subtract(ppos);
                double dist = toPlayer.length();
                if (dist > PROJ_MAX_DIST || dist < 0.001) continue;
                // Cosine of the angle between the flight direction and the line to the eye; 0.5 or
                // more means heading within 60 degrees of the player.
                double approach = toPlayer.scale(1.0 / dist).dot(vel.scale(1.0 / speed));
                if (approach < PROJ_APPROACH_COS) continue;
                // Seconds to impact, distance over speed times 20 ticks: 12 blocks at 1.5 blocks
                // per tick gives 0.4 seconds.
                double tti = dist / (speed * 20.0);
                if (tti > PROJ_MAX_TTI) continue;
                out.add(new Threat("INBOUND: " + projType(proj), null, WARN_RGB, true, ppos, tti));
            }
        }

        // Lava takes precedence, so at most one of the lava and fire hazards is added.
        if (player.isInLava()) {
            out.add(new Threat("HAZARD: LAVA", null, HP_WARN_RGB, false, null, 100));
        } else if (player.isOnFire() || player.getRemainingFireTicks() > 0) {
            out.add(new Threat("HAZARD: FIRE", null, HP_WARN_RGB, false, null, 101));
        }
        if (player.isUnderWater()) {
            int air = player.getAirSupply();
            if (air < O2_LOW_THRESHOLD) {
                // Air as a percentage of the maximum: 45 of 300 gives 15%; the divisor is floored
                // at 1.
                int pct = Math.max(0, Math.min(100, air * 100 / Math.max(1, player.getMaxAirSupply())));
                out.add(new Threat("O2 LOW " + pct + "%", null, HP_WARN_RGB, false, null, 102));
            }
        }

        out.sort(Comparator.comparingDouble(t -> t.sortKey));
        return out;
    }

    private static String projType(Projectile proj) {
        if (proj instanceof ThrownTrident) return "TRIDENT";
        if (proj instanceof AbstractArrow) return "ARROW";
        if (proj instanceof AbstractHurtingProjectile) return "FIREBALL";
        return "PROJECTILE";
    }

    /**
     * Up to four centred lines from y 34 at an 11-pixel pitch, each an 8-pixel warning icon, a
     * 4-pixel gap and the text; lines whose alpha fades to 0 are skipped without using a slot.
     */
    private void drawThreatList(GuiGraphics g, Font font, List<Threat> threats, int cx, float intro, long now) {
        int y = THREAT_LIST_TOP;
        int shown = 0;
        for (Threat t : threats) {
            if (shown >= MAX_THREAT_LINES) break;
            int a = fade(threatAlpha(t.urgent, now), intro);
            if (a <= 0) continue;
            String text = t.detail == null ? t.label : t.label + "  " + t.detail;
            final float LS = 0.8F;
            int tw = Math.round(font.width(text) * LS);
            int gap = 4;
            int iconB = THREAT_ICON;
            int totalW = iconB + gap + tw;
            int x0 = cx - totalW / 2;
            warnTriangle(g, x0 + iconB / 2, y - 1, iconB, argb(t.color, a), argb(PLATE_RGB, a));
            backedString(g, font, text, x0 + iconB + gap, y, LS, argb(t.color, a));
            y += THREAT_LINE_PITCH;
            shown++;
        }
    }

    /**
     * Threats with a world position and a projection inside the 24-pixel margin get a triangle
     * just above that point; the rest get an arrow on the margin rectangle pointing their way.
     * Every positioned threat counts toward the cap of six, even when its alpha skips drawing.
     */
    private void drawThreatArrows(GuiGraphics g, Minecraft mc, List<Threat> threats, float pt,
                                  int sw, int sh, int cx, int cy, float intro, long now) {
        CamBasis cam = basis(mc, sw, sh, pt);
        int drawn = 0;
        for (Threat t : threats) {
            if (drawn >= THREAT_ARROW_CAP) break;
            if (t.world == null) continue;
            drawn++;
            int a = fade(threatAlpha(t.urgent, now), intro);
            if (a <= 0) continue;
            int col = argb(t.color, a);

            boolean front = project(t.world, cam.pos, cam.fwd, cam.up, cam.left, cam.tanHalfV, cam.aspect, sw, sh, proj);
            if (front && proj[0] >= THREAT_EDGE_MARGIN && proj[0] <= sw - THREAT_EDGE_MARGIN
                    && proj[1] >= THREAT_EDGE_MARGIN && proj[1] <= sh - THREAT_EDGE_MARGIN) {
                warnTriangle(g, Math.round(proj[0]), Math.round(proj[1]) - THREAT_ICON - 6,
                        THREAT_ICON, col, argb(PLATE_RGB, a));
                continue;
            }
            double dirx;
            double diry;
            if (front) {
                dirx = proj[0] - cx;
                diry = proj[1] - cy;
            } else {
                double ddx = t.world.x - cam.pos.x;
                double ddy = t.world.y - cam.pos.y;
                double ddz = t.world.z - cam.pos.z;
                double hC = -(ddx * cam.left.x() + ddy * cam.left.y() + ddz * cam.left.z());
                dirx = hC;
                diry = Math.abs(hC) + 1.0;
            }
            drawEdgeArrow(g, cx, cy, sw, sh, dirx, diry, col);
        }
    }

    /**
     * Non-urgent threats hold alpha 220; urgent ones pulse between about 70 and 235.
     */
    private static int threatAlpha(boolean urgent, long now) {
        if (!urgent) return 220;
        return (int) (235 * (0.65 + 0.35 * Math.sin(now / 170.0)));
    }

    // Filled warning triangle with a plate-coloured exclamation mark.
    private static void warnTriangle(GuiGraphics g, int cx, int topY, int s, int col, int pl) {
        // Rows widen from a single pixel to a half-width of s / 2: with s 8, the half-width is
        // round(t / 7 * 4).
        for (int t = 0; t < s; t++) {
            int half = Math.round((float) t / (s - 1) * (s * 0.5F));
            g.fill(cx - half, topY + t, cx + half + 1, topY + t + 1, col);
        }
        int barTop = topY + Math.max(2, s / 4);
        int barBot = topY + s - 3;
        if (barBot > barTop) g.fill(cx, barTop, cx + 1, barBot, pl);
        g.fill(cx, topY + s - 2, cx + 1, topY + s - 1, pl);
    }

    /**
     * Casts a ray from the screen centre to the margin rectangle and puts the arrow tip where it
     * meets it; the base is 9 pixels back along the ray, 5 pixels to each side.
     */
    private void drawEdgeArrow(GuiGraphics g, int cx, int cy, int sw, int sh, double dirx, double diry, int col) {
        double len = Math.sqrt(dirx * dirx + diry * diry);
        if (len < 1e-6) return;
        double dx = dirx / len;
        double dy = diry / len;
        double left = THREAT_EDGE_MARGIN, right = sw - THREAT_EDGE_MARGIN;
        double top = THREAT_EDGE_MARGIN, bottom = sh - THREAT_EDGE_MARGIN;
        double tMax = Double.MAX_VALUE;
        if (dx > 1e-6) tMax = Math.min(tMax, (right - cx) / dx);
        else if (dx < -1e-6) tMax = Math.min(tMax, (left - cx) / dx);
        if (dy > 1e-6) tMax = Math.min(tMax, (bottom - cy) / dy);
        else if (dy < -1e-6) tMax = Math.min(tMax, (top - cy) / dy);
        if (tMax == Double.MAX_VALUE || tMax < 0) return;
        double ex = cx + dx * tMax;
        double ey = cy + dy * tMax;
        // The hit point is clamped to the margin rectangle to guard against rounding pushing the
        // tip just outside it.
        ex = Math.max(left, Math.min(right, ex));
        ey = Math.max(top, Math.min(bottom, ey));

        double bcx = ex - dx * THREAT_ARROW_H;
        double bcy = ey - dy * THREAT_ARROW_H;
        double px = -dy;
        double py = dx;
        fillTriangle(g, (float) ex, (float) ey,
                (float) (bcx + px * THREAT_ARROW_W), (float) (bcy + py * THREAT_ARROW_W),
                (float) (bcx - px * THREAT_ARROW_W), (float) (bcy - py * THREAT_ARROW_W), col);
    }

    /**
     * Tests each pixel centre in the bounding box against the three edge functions; a pixel is
     * filled when none of them disagree in sign, which works for either vertex winding.
     */
    private static void fillTriangle(GuiGraphics g, float ax, float ay, float bx, float by,
                                     float cx, float cy, int color) {
        int minX = (int) Math.floor(Math.min(ax, Math.min(bx, cx)));
        int maxX = (int) Math.ceil(Math.max(ax, Math.max(bx, cx)));
        int minY = (int) Math.floor(Math.min(ay, Math.min(by, cy)));
        int maxY = (int) Math.ceil(Math.max(ay, Math.max(by, cy)));
        for (int py = minY; py < maxY; py++) {
            for (int px = minX; px < maxX; px++) {
                double x = px + 0.5;
                double y = py + 0.5;
                double w0 = (bx - ax) * (y - ay) - (by - ay) * (x - ax);
                double w1 = (cx - bx) * (y - by) - (cy - by) * (x - bx);
                double w2 = (ax - cx) * (y - cy) - (ay - cy) * (x - cx);
                boolean hasNeg = w0 < 0 || w1 < 0 || w2 < 0;
                boolean hasPos = w0 > 0 || w1 > 0 || w2 > 0;
                if (hasNeg && hasPos) continue;
                g.fill(px, py, px + 1, py + 1, color);
            }
        }
    }

    /**
     * Priority for the central headline: failsafe banner, then boot cascade while booting, then
     * shutdown text while unsuited. The low-health warning is independent and blinks every 250 ms;
     * its percentage tracks health, since severity 0.5 (15% health) gives (1 - 0.5) * 30 = 15.
     */
    private void drawHeadlines(GuiGraphics g, Font font, int cx, int cy, int sw, int sh, long now,
                               float intro, boolean suited, float lowHp, int T, int builtMask, boolean chip) {
        if (failsafeFlashUntil > now) {
            float k = (failsafeFlashUntil - now) / (float) FAILSAFE_FLASH_MS;
            // Alpha stays full while k is at least 0.625, the first 600 ms of the 1600 ms banner,
            // then fades out over the last 1000 ms.
            int a = (int) (255 * Math.min(1F, k * 1.6F));
            backedCentered(g, font, "FAILSAFE ENGAGED", cx, cy - 34, 1.6F, argb(LOCK_RGB, a));
        } else if (suited && intro < 1F) {
            // The chip bit is added only when installed, since the CONTROL row depends on it.
            drawBootCascade(g, font, cx, cy, now, intro, T, builtMask | (chip ? ExoPiece.CHIP.bit() : 0));
        } else if (!suited) {
            drawShutdown(g, font, cx, cy, now, intro, T);
        }

        if (lowHp > 0F) {
            boolean on = (now / 250L & 1L) == 0L;
            if (on) {
                int pct = (int) ((1F - lowHp) * 30F);
                backedCentered(g, font, "WARNING  INTEGRITY " + pct + "%", cx, sh / 5 + 4, 1.0F,
                        argb(WARN_RGB, fade(235, intro)));
            }
        }
    }

    /**
     * Indexed in parallel with the req masks in drawBootCascade; both must keep the same length
     * and order.
     */
    private static final String[] BOOT_MODULES = {"OPTICS", "WEAPONS", "ARMOR", "FLIGHT", "CONTROL"};

    private void drawBootCascade(GuiGraphics g, Font font, int cx, int cy, long now, float intro, int T, int builtMask) {
        // A module reads ONLINE only when every bit in its mask is built, so FLIGHT needs both
        // boots and leggings.
        int[] req = {
                ExoPiece.HELMET.bit(),
                ExoPiece.GAUNTLETS.bit(),
                ExoPiece.CHESTPLATE.bit(),
                ExoPiece.BOOTS.bit() | ExoPiece.LEGGINGS.bit(),
                ExoPiece.CHIP.bit()
        };
        final int n = BOOT_MODULES.length;
        final float S = 0.9F;
        final int pitch = 10;
        String dots = " ............ ";
        String ref = pad8("REACTOR") + dots + "OFFLINE";
        // The block is centred from the width of a fixed reference line, so every row shares one
        // left edge however long its status word is.
        int x0 = cx - Math.round(font.width(ref) * S * 0.5F);
        int y0 = cy - 62;

        boolean allOnline = true;
        for (int i = 0; i < n; i++) {
            // allOnline covers all modules, including rows not yet revealed, so the summary
            // reflects the full mask.
            boolean on = (builtMask & req[i]) == req[i];
            if (!on) allOnline = false;
            // Rows appear at intro 0, 1/6, 2/6, 3/6 and 4/6, and the summary at 5/6. Each row
            // fades in over 0.06 of intro, about 72 ms of the 1200 ms boot, and flickers during
            // its first 0.1.
            float th = (float) i / (n + 1);
            if (intro < th) continue;
            float t = intro - th;
            int a = (int) (255 * clamp01(t / 0.06F));
            boolean flicker = t < 0.1F && (now / 45L & 1L) == 0L;
            int y = y0 + i * pitch;
            String lead = pad8(BOOT_MODULES[i]) + dots;
            backedString(g, font, lead, x0, y, S, argb(T, (int) (a * 0.55F)));
            int rx = x0 + Math.round(font.width(lead) * S);
            String tail = on ? "ONLINE" : "OFFLINE";
            int tailRgb = on ? HP_OK_RGB : 0x6A7480;
            backedString(g, font, tail, rx, y, S, argb(tailRgb, flicker ? (int) (a * 0.35F) : a));
        }

        float sumTh = (float) n / (n + 1);
        if (intro >= sumTh) {
            int pa = (int) (255 * clamp01((intro - sumTh) / 0.08F));
            String sum = allOnline ? "\u25B8 ALL SYSTEMS NOMINAL" : "\u25B8 SYSTEMS PARTIAL";
            int sumRgb = allOnline ? HP_OK_RGB : HP_WARN_RGB;
            backedCentered(g, font, sum, cx, y0 + n * pitch + 3, S, argb(sumRgb, pa));
        }
    }

    /**
     * Intro falls from 1 to 0 over the collapse, fading both lines; the title strobes between
     * warning red and the theme colour every 60 ms.
     */
    private void drawShutdown(GuiGraphics g, Font font, int cx, int cy, long now, float intro, int T) {
        int a = (int) (235 * clamp01(intro));
        boolean strobe = (now / 60L & 1L) == 0L;
        backedCentered(g, font, "POWERING DOWN", cx, cy - 34, 1.1F, argb(strobe ? WARN_RGB : T, a));
        backedCentered(g, font, "\u25B8 OFFLINE", cx, cy - 18, 0.8F, argb(T, (int) (150 * clamp01(intro))));
    }

    // Pads labels to eight characters so the boot cascade rows line up.
    private static String pad8(String s) {
        // Labels of eight or more characters are returned unchanged.
        StringBuilder b = new StringBuilder(s);
        while (b.length() < 8) b.append(' ');
        return b.toString();
    }

    private void drawDamageFeedback(GuiGraphics g, int sw, int sh, long now, float dmgFlash, float lowHp, float intro) {
        // Strength is the larger of the hit flash and half the low-health severity, scaled by
        // intro; red gradients cover the top and bottom fifth of the screen.
        float k = Math.max(dmgFlash, lowHp * 0.5F) * intro;
        if (k <= 0F) return;
        int depth = sh / 5;
        int topAlpha = (int) (110 * k);
        g.fillGradient(0, 0, sw, depth, argb(0xFF0000, topAlpha), argb(0xFF0000, 0));
        g.fillGradient(0, sh - depth, sw, sh, argb(0xFF0000, 0), argb(0xFF0000, topAlpha));
        // Scanlines appear only while the flash is above 0.35, the first 208 ms of the 320 ms
        // flash.
        if (dmgFlash > 0.35F) {
            // The two lines move down at 25 and about 14 pixels per second and wrap at the screen
            // height.
            int y1 = (int) (now / 40L % sh);
            int y2 = (int) (now / 70L % sh);
            g.fill(0, y1, sw, y1 + 1, argb(0xFF3030, (int) (120 * dmgFlash * intro)));
            g.fill(0, y2, sw, y2 + 2, argb(0xFFFFFF, (int) (70 * dmgFlash * intro)));
        }
    }

    /**
     * Filled rhombus with radius r: row i has a half-width of r - i, and the centre row is drawn
     * once.
     */
    private static void diamond(GuiGraphics g, int cx, int cy, int r, int color) {
        for (int i = 0; i <= r; i++) {
            int hw = r - i;
            g.fill(cx - hw, cy - i, cx + hw + 1, cy - i + 1, color);
            if (i != 0) g.fill(cx - hw, cy + i, cx + hw + 1, cy + i + 1, color);
        }
    }

    /**
     * Translates before scaling, so x and y are unscaled screen positions and only the glyphs
     * shrink or grow.
     */
    private static void scaledString(GuiGraphics g, Font font, String s, float x, float y, float scale, int color) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.drawString(font, s, 0, 0, color);
        g.pose().popMatrix();
    }

    private static void centeredScaled(GuiGraphics g, Font font, String s, int cx, int y, float scale, int color) {
        scaledString(g, font, s, cx - font.width(s) * scale * 0.5F, y, scale, color);
    }

    private static void backedString(GuiGraphics g, Font font, String s, float x, float y, float scale, int color) {
        // The backing plate's alpha is derived from the text colour's own alpha byte, so plates
        // fade with their text.
        plate(g, font, s, x, y, scale, color >>> 24);
        scaledString(g, font, s, x, y, scale, color);
    }

    private static void backedRight(GuiGraphics g, Font font, String s, float rx, float y, float scale, int color) {
        backedString(g, font, s, rx - font.width(s) * scale, y, scale, color);
    }

    private static void backedCentered(GuiGraphics g, Font font, String s, int cx, int y, float scale, int color) {
        backedString(g, font, s, cx - font.width(s) * scale * 0.5F, y, scale, color);
    }

    /**
     * The plate is 72% of the text alpha, capped at 165: alpha 235 gives 169, capped to 165. It
     * extends one pixel left, right and above the text, and 8 * scale pixels down.
     */
    private static void plate(GuiGraphics g, Font font, String s, float x, float y, float scale, int alpha) {
        if (s.isEmpty() || alpha <= 0) return;
        int w = Math.round(font.width(s) * scale);
        int h = Math.round(8 * scale);
        int px = Math.round(x);
        int py = Math.round(y);
        g.fill(px - 1, py - 1, px + w + 1, py + h, argb(PLATE_RGB, Math.min(165, (int) (alpha * 0.72F))));
    }

    /**
     * Scales an alpha by the clamped boot factor: 200 at intro 0.5 gives 100.
     */
    private static int fade(int alpha, float intro) {
        return Math.round(alpha * clamp01(intro));
    }

    /**
     * Alpha is masked to its low byte, so 256 would give alpha 0; callers cap pulsing values at
     * 255.
     */
    private static int argb(int rgb, int a) {
        return ((a & 0xFF) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Interpolates each channel and drops any alpha: halfway between 0xFF0000 and 0x0000FF gives
     * 0x800080.
     */
    private static int lerpColor(int a, int b, float t) {
        t = clamp01(t);
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int r = Math.round(ar + (br - ar) * t);
        int gg = Math.round(ag + (bg - ag) * t);
        int bl = Math.round(ab + (bb - ab) * t);
        return (r << 16) | (gg << 8) | bl;
    }

    /**
     * Red below 30%, amber below 55%, green otherwise.
     */
    private static int hpBandColor(float frac) {
        return frac < LOW_HP_FRACTION ? WARN_RGB : (frac < 0.55F ? HP_WARN_RGB : HP_OK_RGB);
    }

    private static long nowMs() {
        // Uses a monotonic clock, so all timers here are unaffected by wall-clock changes.
        return System.nanoTime() / 1_000_000L;
    }

    private static float clamp01(float v) {
        return v < 0F ? 0F : (v > 1F ? 1F : v);
    }

    /**
     * Zero at 30% health or above, rising linearly to 1 at zero health: 15% health gives 0.5.
     */
    private static float lowHpSeverity(Player player) {
        float frac = player.getHealth() / Math.max(1F, player.getMaxHealth());
        if (frac >= LOW_HP_FRACTION) return 0F;
        return clamp01((LOW_HP_FRACTION - frac) / LOW_HP_FRACTION);
    }

    /**
     * State carried between frames. lastHealth -1 means no health baseline yet; collapseStartMs
     * starts at minus the collapse length, so before any unsuiting the computed intro is 0 and
     * nothing draws.
     */
    private Player lastPlayer;
    private boolean lastSuited;
    private boolean lastFailsafeReady;
    private float lastHealth = -1F;
    private long bootStartMs;
    private long collapseStartMs = -COLLAPSE_MS;
    /**
     * End of a 500 ms window after a player change during which suit changes skip their
     * animations.
     */
    private long settleUntilMs;
    private long damageFlashUntil;
    private long failsafeFlashUntil;
    /**
     * Start time of the current failsafe recharge, read by render to compute the readout fraction.
     */
    private long failsafeWentBusyAt;

    /**
     * Scratch output for project, shared by every projection; each caller reads it right after its
     * own call, before the next one overwrites it.
     */
    private final float[] proj = new float[3];
    /**
     * Filled by drawArTags and read by drawTargets within the same frame; cleared in the suited
     * branch before each fill.
     */
    private final Set<Integer> arTagged = new HashSet<>();

    @Override
    public void render(GuiGraphics g, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null || mc.level == null) return;
        // The vanilla hide-GUI toggle hides the whole visor, and skips the transition tracking
        // too.
        if (mc.options.hideGui) return;

        ClientPowerState state = ClientPowerState.get();
        if (!"exosavant".equals(state.powerId())) return;
        Power power = PowerRegistry.get("exosavant");
        if (power == null) return;

        ExoVisual vis = player.getData(AwakenedAttachments.EXO_VISUAL);
        long now = nowMs();
        // Suited means the suit is on, the visor is closed and a helmet is built.
        boolean suited = vis.suited() && !vis.visorOpen() && (vis.builtMask() & ExoPiece.HELMET.bit()) != 0;

        // A new player object resets the baselines: the current suited state counts as already
        // booted, no collapse plays, flashes are cleared and a 500 ms settle window begins.
        if (player != lastPlayer) {
            lastPlayer = player;
            lastSuited = suited;
            lastFailsafeReady = vis.failsafeReady();
            lastHealth = suited ? player.getHealth() : -1F;
            bootStartMs = suited ? now - BOOT_MS : now;
            collapseStartMs = -COLLAPSE_MS;
            damageFlashUntil = 0L;
            failsafeFlashUntil = 0L;
            settleUntilMs = now + 500L;
        }

        // Within the settle window after a player change, suiting up skips the boot
        // animation and unsuiting does not start the collapse.
        if (suited && !lastSuited) {
            bootStartMs = now < settleUntilMs ? now - BOOT_MS : now;
            // A fresh health baseline on suiting up keeps health lost while unsuited from
            // triggering a damage flash.
            lastHealth = player.getHealth();
        } else if (!suited && lastSuited && now >= settleUntilMs) {
            collapseStartMs = now;
        }

        boolean fsReady = vis.failsafeReady();
        // The banner starts on the edge from ready to not ready while armed, and the recharge
        // clock starts at the same moment.
        if (vis.failsafeArmed() && lastFailsafeReady && !fsReady) {
            failsafeFlashUntil = now + FAILSAFE_FLASH_MS;
            failsafeWentBusyAt = now;
        }
        lastFailsafeReady = fsReady;

        if (suited) {
            float hp = player.getHealth();
            // Any drop of more than 0.01 health since the last frame restarts the 320 ms flash;
            // while unsuited the baseline is cleared.
            if (lastHealth >= 0F && hp < lastHealth - 0.01F) damageFlashUntil = now + DAMAGE_FLASH_MS;
            lastHealth = hp;
        } else {
            lastHealth = -1F;
        }
        lastSuited = suited;

        final int T = power.themeColor();
        // Suited, intro ramps 0 to 1 over 1200 ms (0.5 at 600 ms); unsuited, it falls 1 to 0 over
        // 350 ms from the collapse start.
        float intro = suited ? clamp01((now - bootStartMs) / (float) BOOT_MS)
                : 1F - clamp01((now - collapseStartMs) / (float) COLLAPSE_MS);
        // Below this the visor is fully faded and nothing is drawn, including the panels.
        if (intro <= 0.002F) return;
        // The view check comes after the state tracking, so suit transitions are still recorded in
        // third person.
        if (!mc.options.getCameraType().isFirstPerson()) return;
        float pt = deltaTracker.getGameTimeDeltaPartialTick(false);

        int sw = g.guiWidth();
        int sh = g.guiHeight();
        int cx = sw / 2;
        int cy = sh / 2;
        Font font = mc.font;

        float lowHp = lowHpSeverity(player);
        float dmgFlash = damageFlashUntil > now ? (damageFlashUntil - now) / (float) DAMAGE_FLASH_MS : 0F;

        // Draw order is layering order: the damage vignette goes first, under the frame and
        // everything else.
        drawDamageFeedback(g, sw, sh, now, dmgFlash, lowHp, intro);
        boolean contact = dmgFlash > 0F;
        drawFrame(g, sw, sh, intro, T, contact, now);

        drawHeading(g, font, player, cx, intro, T, pt);

        LivingEntity primary = null;
        // Targeting, scan tags and the dossier wait until intro passes 0.6, 720 ms into the boot.
        if (suited && intro > 0.6F) {
            if (!vis.taggedIds().isEmpty()) {
                primary = computePrimary(mc, player, vis, pt);
            }
            arTagged.clear();
            if ((vis.builtMask() & ExoPiece.HELMET.bit()) != 0) {
                drawArTags(g, mc, font, player, primary, pt, sw, sh, T, intro, arTagged);
            }
            if (!vis.taggedIds().isEmpty()) {
                drawTargets(g, mc, font, player, vis, primary, pt, sw, sh, T, arTagged);
                if (primary != null && TARGET_DOSSIER.hudVisible()) {
                    drawDossier(g, font, TARGET_DOSSIER.layout(sw, sh), TARGET_DOSSIER.corner(),
                            Dossier.of(player, primary), T, intro);
                }
            }
        }

        Ability selected = power.ability(state.activeSlot());
        if (suited && intro > 0.6F && selected instanceof ArtilleryBarrageAbility) {
            drawBarragePreview(g, mc, font, player, pt, sw, sh, T);
        }
        // The lock reticle needs a primary target this frame; otherwise the scan mote shows while
        // analyzing, or the neutral crosshair.
        int reticleKind = primary != null ? 2 : (vis.analyzing() ? 1 : 0);
        drawReticle(g, crosshairCentre(sw), crosshairCentre(sh), reticleKind, now, intro, T);

        if (suited && intro > 0.6F) {
            drawThreatWarnings(g, mc, font, player, pt, sw, sh, cx, cy, intro);
        }
        if (STATUS_CLUSTER.hudVisible()) {
            drawStatusCluster(g, font, STATUS_CLUSTER.layout(sw, sh), STATUS_CLUSTER.corner(),
                    state, vis, player, selected,
                    FailsafeReadout.of(vis, failsafeFlashUntil > now,
                            clamp01(1F - (now - failsafeWentBusyAt) / (float) FAILSAFE_COOLDOWN_MS)),
                    dmgFlash, T, intro);
        }

        // Flight instruments need flight, intro above 0.5 and the panel enabled; the column inside
        // additionally checks whether the panel is visible, while streaks and horizon do not.
        if (vis.flying() && intro > 0.5F && FLIGHT.enabled()) {
            drawFlightInstruments(g, font, state, player, cx, cy, sw, sh,
                    vis.jet(), vis.afterburner(), vis.flightSpeed(), vis.boostCd(), T);
        }
        // Headlines draw last so banners and warnings sit above every other visor element.
        drawHeadlines(g, font, cx, cy, sw, sh, now, intro, suited, lowHp, T, vis.builtMask(), vis.chipInstalled());
    }
}
