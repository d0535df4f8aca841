package com.fensaro.awakened.client.screen.card.faces;

import com.fensaro.awakened.client.ClientConfig;
import com.fensaro.awakened.client.ExoClientState;
import com.fensaro.awakened.client.ExoWheel;
import com.fensaro.awakened.client.PassiveToggleClient;
import com.fensaro.awakened.client.screen.HudPlacementScreen;
import com.fensaro.awakened.client.screen.card.CardContext;
import com.fensaro.awakened.client.screen.card.CardFace;
import com.fensaro.awakened.client.screen.card.CardGfx;
import com.fensaro.awakened.core.power.PassiveToggle;
import com.fensaro.awakened.core.power.Power;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The Settings face: every client-side setting (HUD, camera feel, and your current power's own
 * options) in one list. Each row names the setting and reads the value it's on beside it;
 * pointing at a row explains it in full below.
 * <p>
 * A toggle's value is solid when on, so a column of them reads at a glance (see {@link #row}).
 */
public final class SettingsFace implements CardFace {

    private static final int HEAD = 13;   // group heading + breathing room
    private static final int PITCH = 14;  // one setting row
    private static final int GAP = 4;     // between groups

    /** The camera-shake presets: a real off, plus three steps of intensity. */
    private static final double[] SHAKE_STEPS = {0.0, 0.5, 1.0, 1.5};
    /**
     * Parallel to SHAKE_STEPS and SHAKE_NAMES: index i of all three is the same preset, since
     * shakeStep() returns an index into the labels built from these keys.
     */
    private static final String[] SHAKE_KEYS = {"off", "low", "normal", "strong"};
    private static final String[] SHAKE_NAMES = {"Off", "Low", "Normal", "Strong"};

    /** One setting: its name and explanation, the states it moves through, and what advances it. */
    private record Row(Component name, Component desc, List<String> labels,
                       IntSupplier state, boolean toggle, Runnable action) {
        /**
         * The state must stay inside labels: toggles give 0 or 1 for OFF/ON, actions always 0,
         * shake 0 to 3.
         */
        String label() {
            return labels.get(state.getAsInt());
        }

        /** Two-state settings read lit when on; other options never read lit. */
        boolean lit() {
            return toggle && state.getAsInt() == 1;
        }
    }

    private record Group(Component name, List<Row> rows) {
    }

    /**
     * Reserves room for the longest description of any row, so the card's height never changes as
     * the pointer moves. Starting at one line leaves room for the single-line hint. Three lines
     * gives 11 + 27 = 38.
     */
    private static int descH(CardContext ctx, List<Group> groups, int w, boolean compact) {
        int lines = 1;
        for (Group g : groups) {
            for (Row r : g.rows()) {
                lines = Math.max(lines, ctx.lines(r.desc(), w));
            }
        }
        return 11 + lines * 9; // name + wrapped lines
    }

    private static int groupsH(List<Group> groups) {
        int h = 0;
        for (Group g : groups) {
            h += HEAD + g.rows().size() * PITCH + GAP;
        }
        // Two groups of 4 and 1 rows: (13 + 56 + 4) + (13 + 14 + 4) = 104, then 104 - 4 + 2 = 102.
        return h - GAP + 2; // the trailing group's GAP becomes the rule above the description
    }

    @Override
    public int height(CardContext ctx, int w, boolean compact) {
        List<Group> groups = groups(ctx);
        // Must agree with draw(): groupsH mirrors its advance of yy, and the 6 is the gap
        // describe() is drawn below the rule.
        return groupsH(groups) + 6 + descH(ctx, groups, w, compact);
    }

    @Override
    public void draw(CardGfx gfx, CardContext ctx, int x, int y, int w, boolean compact) {
        List<Group> groups = groups(ctx);
        int chipW = chipWidth(gfx, groups);
        int yy = y;
        int id = 0;
        // If several rows report hover, the last one drawn wins.
        Row focus = null;  // the setting pointed at; explained in full below the list
        for (Group g : groups) {
            gfx.textBold(g.name(), x, yy, 0xFFEDE8DF);
            yy += HEAD;
            for (Row r : g.rows()) {
                // The id keeps counting across groups, so every row's key is unique in the whole
                // list.
                if (row(gfx, r, "setting/" + id++, x, yy, w, chipW)) {
                    focus = r;
                }
                yy += PITCH;
            }
            yy += GAP;
        }

        // Net -GAP + 2, the same adjustment groupsH makes, so the height stays in step with the
        // drawing.
        yy -= GAP - 2;              // settle under the last row
        gfx.rule(x, yy, w);
        describe(gfx, focus, x, yy + 6, w);
    }

    /** One value tag holds every value, so its width is the widest value among all settings. */
    private static int chipWidth(CardGfx gfx, List<Group> groups) {
        int cw = 0;
        for (Group g : groups) {
            for (Row r : g.rows()) {
                for (String l : r.labels()) {
                    // Every tag shares this width, so values line up in one column. The 10 is
                    // padding around the text.
                    cw = Math.max(cw, gfx.width(l) + 10);
                }
            }
        }
        return cw;
    }

    /** Draws one row with its value tag; returns whether the pointer is on this row. */
    private static boolean row(CardGfx gfx, Row r, String key, int x, int y, int w, int chipW) {
        boolean hov = gfx.hover(key);
        if (hov) {
            // The highlight and the hit area reach 4px past each side and 2px above. At 14px tall
            // they equal PITCH, so neighbouring rows meet without overlapping.
            gfx.fill(x - 4, y - 2, w + 8, 14, 0xFF363330);
        }
        gfx.hit(x - 4, y - 2, w + 8, 14, key, r.action());
        // The name is clipped to leave room for the tag plus a 6px gap.
        gfx.text(gfx.clip(r.name().getString(), w - chipW - 6), x, y + 1, 0xFFEDE8DF);
        // The tag runs the same action as the row, so clicking either advances the setting. Its
        // key is suffixed so it stays distinct from the row's.
        gfx.chip(x + w, y - 1, r.label(), chipW, true, r.lit(), false, false, key + "/chip", r.action());
        return hov;
    }

    /** The footer under the pointed-at setting: its full name, then the explanation. */
    private static void describe(CardGfx gfx, Row focus, int x, int y, int w) {
        if (focus == null) {
            gfx.text(Component.translatableWithFallback("awakened.card.settings.hint",
                    "Point at a setting to see what it does."), x, y, 0xFFA39E96);
            return;
        }
        gfx.textBold(focus.name(), x, y, 0xFFEDE8DF);
        // No line cap: descH already reserved height for the longest description.
        gfx.paragraph(focus.desc(), x, y + 11, w, 0xFFC9C3B8, Integer.MAX_VALUE);
    }

    /**
     * Rebuilt on every call from both height() and draw(), so labels and states always read the
     * live config.
     */
    private static List<Group> groups(CardContext ctx) {
        List<Group> out = new ArrayList<>();
        out.add(new Group(Component.translatableWithFallback("awakened.card.settings.group_hud", "HUD"), hudRows()));
        out.add(new Group(Component.translatableWithFallback("awakened.card.settings.group_camera", "Camera"),
                List.of(shakeRow())));
        Power power = ctx.power;
        // Without a power, or for a power with no rows, only HUD and Camera appear.
        if (power != null) {
            List<Row> own = powerRows(power);
            if (!own.isEmpty()) {
                out.add(new Group(power.displayName(), own));
            }
        }
        return out;
    }

    private static List<Row> hudRows() {
        List<Row> rows = new ArrayList<>();
        rows.add(configRow(Component.translatableWithFallback("awakened.card.settings.number_only",
                        "Slot number only"), desc("awakened.screen.setting_hud_number_only"),
                ClientConfig.HUD_ABILITY_NUMBER_ONLY, false));
        rows.add(configRow(Component.translatableWithFallback("awakened.card.settings.hide_stamina",
                        "Hide stamina when full"), desc("awakened.screen.setting_hud_hide_stamina_full"),
                ClientConfig.HUD_HIDE_STAMINA_WHEN_FULL, false));
        // The ability tray row reads HUD_ICONS_OFF inverted.
        rows.add(configRow(Component.translatableWithFallback("awakened.card.settings.ability_tray",
                        "Ability tray"),
                Component.translatableWithFallback("awakened.card.settings.ability_tray_desc",
                        "Show the ability tray beside the hotbar. OFF shows only the current ability's icon."),
                ClientConfig.HUD_ICONS_OFF, true));
        // An action row has a single label and is never lit. Clicking it opens the placement
        // screen instead of changing a value.
        rows.add(actionRow(Component.translatableWithFallback("awakened.card.settings.hud_layout",
                        "HUD layout"), desc("awakened.screen.setting_hud_layout"),
                Component.translatable("awakened.screen.setting_arrange").getString(),
                () -> Minecraft.getInstance().setScreen(new HudPlacementScreen())));
        return rows;
    }

    private static List<Row> powerRows(Power power) {
        String id = power.id();
        List<Row> rows = new ArrayList<>();

        // Each of the power's passive switches gets its own row, named and described by its own keys.
        for (PassiveToggle t : power.passiveToggles()) {
            // Passive switches read and flip through PassiveToggleClient, not ClientConfig, so
            // nothing is saved here.
            rows.add(toggleRow(Component.translatable(t.nameKey()),
                    Component.translatable(t.descKey()), () -> PassiveToggleClient.enabled(t),
                    () -> PassiveToggleClient.toggle(t)));
        }

        // Only powers that activate through the radial wheel offer the wheel setting.
        if (power.usesRadialActivate()) {
            rows.add(clientRow("awakened.screen.setting_ability_wheel", ClientConfig.ABILITY_WHEEL));
        }

        // Powers are matched by their id string. One that matches none of these gets only its
        // passive and wheel rows.
        if ("spider".equals(id)) {
            rows.add(clientRow("awakened.screen.setting_spider_sense", ClientConfig.SPIDER_SENSE));
        }
        if ("brawler".equals(id)) {
            rows.add(clientRow("awakened.screen.setting_brawler_combo_sounds", ClientConfig.BRAWLER_COMBO_SOUNDS));
        }
        if ("exosavant".equals(id)) {
            rows.add(toggleRow(name("awakened.screen.setting_exo_flight_jet"),
                    desc("awakened.screen.setting_exo_flight_jet"),
                    ExoClientState::defaultJet, ExoWheel::toggleDefaultFlight));
        }
        if ("reaper".equals(id)) {
            rows.add(clientRow("awakened.screen.setting_reaper_aura_first", ClientConfig.REAPER_AURA_SELF_FIRST));
            rows.add(clientRow("awakened.screen.setting_reaper_aura_third", ClientConfig.REAPER_AURA_SELF_THIRD));
        }
        return rows;
    }

    /** A plain client boolean: name and description from its key, offer OFF/ON. */
    private static Row clientRow(String key, ModConfigSpec.BooleanValue value) {
        return configRow(name(key), desc(key), value, false);
    }

    private static Row configRow(Component name, Component desc, ModConfigSpec.BooleanValue value, boolean inverted) {
        // The state is value XOR inverted. With inverted set, a false config reads ON. Flipping
        // the raw value moves the row either way, and each change is saved at once.
        return toggleRow(name, desc, () -> value.get() != inverted, () -> {
            value.set(!value.get());
            ClientConfig.save();
        });
    }

    private static Row toggleRow(Component name, Component desc, BooleanSupplier on, Runnable flip) {
        // ON sits at index 1, which is what Row.lit() tests for.
        return new Row(name, desc, List.of("OFF", "ON"), () -> on.getAsBoolean() ? 1 : 0, true, flip);
    }

    private static Row actionRow(Component name, Component desc, String label, Runnable run) {
        return new Row(name, desc, List.of(label), () -> 0, false, run);
    }

    private static Row shakeRow() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < SHAKE_KEYS.length; i++) {
            labels.add(Component.translatableWithFallback("awakened.card.settings.shake_" + SHAKE_KEYS[i],
                    SHAKE_NAMES[i]).getString());
        }
        return new Row(name("awakened.screen.setting_camera_shake"), desc("awakened.screen.setting_camera_shake"),
                labels, SettingsFace::shakeStep, false, () -> {
            // Cycles Off → Low → Normal → Strong → Off. From Strong (3), (3 + 1) % 4 = 0.
            int next = (shakeStep() + 1) % SHAKE_STEPS.length;
            ClientConfig.SCREEN_SHAKE.set(next > 0);
            // Off is stored as SCREEN_SHAKE false, not intensity 0. Turning it off also resets
            // intensity to 1.0, which shakeStep reads as Normal if shake is re-enabled elsewhere.
            ClientConfig.SCREEN_SHAKE_INTENSITY.set(next > 0 ? SHAKE_STEPS[next] : 1.0);
            ClientConfig.save();
        });
    }

    /** The shake step matching the saved config (nearest, so a hand-edited value still lands somewhere). */
    private static int shakeStep() {
        // While shake is disabled the row reads Off, whatever the intensity.
        if (!ClientConfig.SCREEN_SHAKE.get()) {
            return 0;
        }
        double v = ClientConfig.SCREEN_SHAKE_INTENSITY.get();
        int best = 0;
        for (int i = 1; i < SHAKE_STEPS.length; i++) {
            // Strict < lets ties keep the lower step: 0.75 reads Low. A low enabled value such as
            // 0.2 is nearest 0.0 and reads Off, so the next click goes to Low.
            if (Math.abs(SHAKE_STEPS[i] - v) < Math.abs(SHAKE_STEPS[best] - v)) {
                best = i;
            }
        }
        return best;
    }

    // Names translated as "HUD: X" drop the prefix; the category is known from its group.
    private static final String HUD_PREFIX = "HUD: ";

    private static Component name(String key) {
        Component c = Component.translatable(key);
        String s = c.getString();
        // The stripped text becomes a fixed literal; unprefixed names stay as translatable
        // components.
        return s.startsWith(HUD_PREFIX) ? Component.literal(s.substring(HUD_PREFIX.length())) : c;
    }

    /** The long explanation lives beside the name at {@code <key>_desc}. */
    private static Component desc(String key) {
        return Component.translatable(key + "_desc");
    }
}
