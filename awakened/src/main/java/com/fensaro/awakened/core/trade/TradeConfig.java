package com.fensaro.awakened.core.trade;

import net.neoforged.neoforge.common.ModConfigSpec;

/** The power-trading switch, in awakened-trading-server.toml. Defaults to <em>on</em>. */
public final class TradeConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    private static final boolean DEFAULT_ALLOWED = true;

    public static final ModConfigSpec.BooleanValue ALLOW_POWER_TRADING = BUILDER
            .comment("Players can trade their powers with each other.")
            .define("trading.allowPowerTrading", DEFAULT_ALLOWED);

    public static final ModConfigSpec SPEC = BUILDER.build();

    private TradeConfig() {}

    /** The configured rule; the default until the spec is loaded. */
    public static boolean allowedByDefault() {
        return SPEC.isLoaded() ? ALLOW_POWER_TRADING.get() : DEFAULT_ALLOWED;
    }
}
