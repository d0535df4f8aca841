package com.fensaro.awakened.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client-side config: input modes, effects, HUD layout and the one-shot hint counters.
 */
public final class ClientConfig {

    /**
     * Every field below registers itself on this builder in declaration order as the class
     * initializes. A setting only makes it into SPEC if it is declared above the build() call.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * The dotted path is the key stored in the config file. Renaming it orphans any saved value,
     * and players fall back to the default. Both input modes default to off.
     */
    public static final ModConfigSpec.BooleanValue QUICK_KEY_MODE = BUILDER
            .comment("Slot keys activate the ability as well as select it.")
            .define("input.quickKeyMode", false);

    /**
     * This is independent of quickKeyMode. Both can be on at once, and nothing here rules that
     * out.
     */
    public static final ModConfigSpec.BooleanValue ABILITY_WHEEL = BUILDER
            .comment("Hold Activate to open the ability wheel and release to fire the chosen slot.")
            .define("input.abilityWheel", false);

    /**
     * This is the master switch. The intensity value defined next can also silence shake at 0, so
     * either setting turns it off.
     */
    public static final ModConfigSpec.BooleanValue SCREEN_SHAKE = BUILDER
            .comment("Camera shake from boss impacts and big ability hits.")
            .define("fx.screenShake", true);

    /** How hard the screen shakes — 0 silences it, 2 doubles the default feel. */
    public static final ModConfigSpec.DoubleValue SCREEN_SHAKE_INTENSITY = BUILDER
            .comment("Camera shake strength. 0 = off, 1 = default, 2 = double.")
            .defineInRange("fx.screenShakeIntensity", 1.0, 0.0, 2.0);

    /**
     * When off, the roll result appears at once instead of after the animation.
     */
    public static final ModConfigSpec.BooleanValue CATALYST_SPINNER = BUILDER
            .comment("Play the spinner animation on a Catalyst roll. Off = instant reveal.")
            .define("fx.catalystSpinner", true);

    public static final ModConfigSpec.BooleanValue BOSS_NOTE_MUSIC = BUILDER
            .comment("Play note-block boss themes. Off = vanilla music.")
            .define("fx.bossNoteMusic", true);

    public static final ModConfigSpec.BooleanValue BRAWLER_COMBO_SOUNDS = BUILDER
            .comment("Play the Brawler combo sounds only you hear.")
            .define("fx.brawlerComboSounds", true);

    /** The Spider-Sense screen ripple and threat sound. */
    public static final ModConfigSpec.BooleanValue SPIDER_SENSE = BUILDER
            .comment("Show the Spider-Sense screen ripple and sound when a threat targets you.")
            .define("fx.spiderSense", true);

    /** The Reaper's aura/storm over your own body, seen in first person. */
    public static final ModConfigSpec.BooleanValue REAPER_AURA_SELF_FIRST = BUILDER
            .comment("Show your own Reaper aura in first person. Affects only your view.")
            .define("fx.reaperAuraSelfFirstPerson", true);

    /** The Reaper's aura/storm over your own body, seen in third person. */
    public static final ModConfigSpec.BooleanValue REAPER_AURA_SELF_THIRD = BUILDER
            .comment("Show your own Reaper aura in third person. Affects only your view.")
            .define("fx.reaperAuraSelfThirdPerson", true);

    // Ability-tray display mode: this only changes how the tray above the hotbar draws.
    public static final ModConfigSpec.BooleanValue HUD_ABILITY_NUMBER_ONLY = BUILDER
            .comment("Show only the slot number above the ability tray, not the ability name.")
            .define("hud.abilityNumberOnly", false);

    // Stamina bar: hide it while it is full, so it only shows while you are using it.
    public static final ModConfigSpec.BooleanValue HUD_HIDE_STAMINA_WHEN_FULL = BUILDER
            .comment("Hide the stamina bar while it is full.")
            .define("hud.hideStaminaWhenFull", false);

    // Ability HUD: on hides the full tray and shows only the current ability's icon
    // beside the hotbar.
    public static final ModConfigSpec.BooleanValue HUD_ICONS_OFF = BUILDER
            .comment("Hide the ability tray and show only the current ability's icon beside the hotbar.")
            .define("hud.iconsOff", false);

    /** In the HUD layout editor, moving one part of a multi-part element moves its other parts too. */
    public static final ModConfigSpec.BooleanValue HUD_MOVE_TOGETHER = BUILDER
            .comment("In the HUD layout editor, moving one part of a multi-part element moves the rest too.")
            .define("hud.moveTogether", true);

    // ---- Draggable HUD elements -----------------------------------------------------
    // Each element's settings are defined through HudSettings and edited in the HUD
    // layout editor.
    public static final HudSettings HUD_STAMINA = HudSettings.define(BUILDER,
            "powerHud", "the stamina bar (with a power's resource bar under it)", true);
    /**
     * Each HudSettings.define call adds its entries to the same BUILDER. Moving these calls
     * reorders the config file, and renaming the first string changes the saved keys.
     */
    public static final HudSettings HUD_ABILITY_BAR = HudSettings.define(BUILDER,
            "abilityHud", "the ability tray and the ability's name above it", true);
    public static final HudSettings HUD_ABILITY_ICON = HudSettings.define(BUILDER,
            "abilityIcon", "the selected ability's icon beside the hotbar (shown while the ability tray is off)", true);
    public static final HudSettings HUD_RESOURCE_GAUGE = HudSettings.define(BUILDER,
            "resourceGauge", "the tall power gauge on the right edge", true);
    /**
     * This is the only element that passes a fifth argument to define.
     */
    public static final HudSettings HUD_QUEST_TRACKER = HudSettings.define(BUILDER,
            "questTracker", "the pinned-quest tracker", true, true);
    public static final HudSettings HUD_GAMMA_RAGE = HudSettings.define(BUILDER,
            "gammaRage", "the Gamma rage meter", true);
    public static final HudSettings HUD_BRAWLER_COMBO = HudSettings.define(BUILDER,
            "brawlerCombo", "the Brawler combo counter", true);
    public static final HudSettings HUD_SHADOW_DARKNESS = HudSettings.define(BUILDER,
            "shadowDarkness", "the Shadow darkness gauge", true);
    public static final HudSettings HUD_SOUL_CHIP = HudSettings.define(BUILDER,
            "soulChip", "the Summoning active-soul chip", true);
    public static final HudSettings HUD_SOUL_ROSTER = HudSettings.define(BUILDER,
            "soulRoster", "the Summoning army roster", true);
    public static final HudSettings HUD_SPIDER_WEB = HudSettings.define(BUILDER,
            "spiderWeb", "the Spider loaded-web chip", true);
    public static final HudSettings HUD_SENTINEL_ARSENAL = HudSettings.define(BUILDER,
            "sentinelArsenal", "the Sentinel's absorbed-power arsenal readout", true);
    /**
     * The element is only described as showing while possessing a horse. The setting itself is
     * unconditional.
     */
    public static final HudSettings HUD_POSSESS_JUMP = HudSettings.define(BUILDER,
            "possessJump", "the jump-charge bar shown while possessing a horse", true);
    public static final HudSettings HUD_STONE_MECH_CONTROLS = HudSettings.define(BUILDER,
            "stoneMechControls", "the Stone Mech controls box shown while piloting", true);

    // Exosavant holo-visor HUD.
    public static final ModConfigSpec.BooleanValue EXO_STATUS_CLUSTER = BUILDER
            .comment("Show the Exosavant visor status cluster.")
            .define("exosavant.hudStatusCluster", true);
    /**
     * The dossier toggle is separate from its corner choice further down.
     */
    public static final ModConfigSpec.BooleanValue EXO_TARGET_DOSSIER = BUILDER
            .comment("Show the Exosavant visor target panel while a foe is locked.")
            .define("exosavant.hudTargetDossier", true);
    public static final ModConfigSpec.BooleanValue EXO_FLIGHT_INSTRUMENTS = BUILDER
            .comment("Show the Exosavant visor flight instruments, horizon and speed streaks while flying.")
            .define("exosavant.hudFlightInstruments", true);
    /**
     * The three visor panels default to three different corners, so they do not overlap out of the
     * box.
     */
    public static final ModConfigSpec.EnumValue<ExoCorner> EXO_STATUS_CLUSTER_CORNER = BUILDER
            .comment("Screen corner for the Exosavant status cluster.")
            .defineEnum("exosavant.hudStatusClusterCorner", ExoCorner.TOP_LEFT);
    /**
     * defineEnum stores the constant's name. Renaming a constant in ExoCorner drops saved corner
     * choices back to the default.
     */
    public static final ModConfigSpec.EnumValue<ExoCorner> EXO_TARGET_DOSSIER_CORNER = BUILDER
            .comment("Screen corner for the Exosavant target panel.")
            .defineEnum("exosavant.hudTargetDossierCorner", ExoCorner.BOTTOM_RIGHT);
    public static final ModConfigSpec.EnumValue<ExoCorner> EXO_FLIGHT_INSTRUMENTS_CORNER = BUILDER
            .comment("Screen corner for the Exosavant flight instruments.")
            .defineEnum("exosavant.hudFlightInstrumentsCorner", ExoCorner.TOP_RIGHT);

    /** The /awakened controlshint preference; on by default. */
    public static final ModConfigSpec.BooleanValue AWAKEN_CONTROLS_CHAT = BUILDER
            .comment("Show the controls reminder in chat when you join a world."
                    + " Also set by /awakened controlshint.")
            .define("hud.awakenControlsChat", true);

    /** Times the Exosavant flight hint has been shown. Set to 0 to re-show. */
    public static final ModConfigSpec.IntValue EXO_FLIGHT_HINTS_SHOWN = BUILDER
            .comment("Internal: times the Exosavant flight tip has been shown. Set to 0 to see it again.")
            .defineInRange("exosavant.flightHintsShown", 0, 0, 99);
    /**
     * True once the Aerokinetic flight hint has been shown; set it false to have it
     * shown again.
     */
    public static final ModConfigSpec.BooleanValue AERO_FLIGHT_HINT_SHOWN = BUILDER
            .comment("Internal: whether the Aerokinetic flight tip has been shown. Set to false to see it again.")
            .define("aero.flightHintShown", false);
    /** Times the Velocity gear hint has been shown. Set to 0 to re-show. */
    public static final ModConfigSpec.IntValue VELOCITY_GEAR_HINTS_SHOWN = BUILDER
            .comment("Internal: times the Velocity gear tip has been shown. Set to 0 to see it again.")
            .defineInRange("velocity.gearHintsShown", 0, 0, 99);
    /**
     * True once the Pyrokinetic overdrive hint has shown; set it false to have it
     * shown again.
     */
    public static final ModConfigSpec.BooleanValue PYRO_OVERDRIVE_HINT_SHOWN = BUILDER
            .comment("Internal: whether the Pyrokinetic overdrive tip has been shown. Set to false to see it again.")
            .define("pyrokinetic.overdriveHintShown", false);
    /**
     * True once the Pyrokinetic blue-fire hint has shown; set it false to have it
     * shown again.
     */
    public static final ModConfigSpec.BooleanValue PYRO_BLUE_HINT_SHOWN = BUILDER
            .comment("Internal: whether the Pyrokinetic blue fire tip has been shown. Set to false to see it again.")
            .define("pyrokinetic.blueHintShown", false);
    /**
     * True once the Command first-rule hint has shown; set it false to have it
     * shown again.
     */
    public static final ModConfigSpec.BooleanValue COMMAND_RULES_HINT_SHOWN = BUILDER
            .comment("Internal: whether the Command first-rule tip has been shown. Set to false to see it again.")
            .define("command.rulesHintShown", false);

    /** How the Limitless domain intro plays. */
    public static final ModConfigSpec.EnumValue<com.fensaro.awakened.client.voidview.VoidIntroMode> VOID_INTRO = BUILDER
            .comment("How the domain intro plays: FULL, SHORT, or STILL (no camera move).")
            .defineEnum("limitless.voidIntro", com.fensaro.awakened.client.voidview.VoidIntroMode.FULL);

    /**
     * Must stay after every definition. Static fields initialize top to bottom, so anything
     * defined after build() is not part of SPEC. The hint counters above are capped at 99 by their
     * ranges.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /** Writes {@link #SPEC} to disk, if it has been loaded. */
    public static void save() {
        // Before the config file is loaded there is nothing to write to, so the call is a no-op
        // until then.
        if (ClientConfig.SPEC.isLoaded()) {
            ClientConfig.SPEC.save();
        }
    }

    /**
     * This is a holder of static settings only and is never instantiated.
     */
    private ClientConfig() {
    }
}
