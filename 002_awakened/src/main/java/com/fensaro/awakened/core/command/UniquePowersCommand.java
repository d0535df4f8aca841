/*
 * Builds an op-only Brigadier command tree under awakened uniquepowers that reads and changes the
 * unique-powers rule and how many players may hold each Power. register(IEventBus) adds onRegister
 * to the game bus, and the tree is built each time a RegisterCommandsEvent hands over its
 * dispatcher; every leaf runs a handler that takes the command source. Handlers read and write
 * state through UniquePowerRoll (the on/off flag) and PowerLimits (per-power and default limits),
 * both keyed by the server. PowerService.holderCounts supplies how many players hold each power.
 * Shared helpers format limits and states, and several handlers add a gray note while the rule is
 * off.
 */
package com.fensaro.awakened.core.command;

import com.fensaro.awakened.core.PowerLimits;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.UniquePowerRoll;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Comparator;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /awakened uniquepowers ...} — toggle the unique-powers rule and set
 * how many players may hold a Power at once.
 *
 * <pre>
 *   /awakened uniquepowers                     (report; op)
 *   /awakened uniquepowers on | off | toggle   (op)
 *   /awakened uniquepowers limits              (op; every power + how many hold it)
 *   /awakened uniquepowers limit &lt;power&gt;           (op; report one power)
 *   /awakened uniquepowers limit &lt;power&gt; &lt;n&gt;    (op; set that power; 0 = any number)
 *   /awakened uniquepowers limit &lt;power&gt; reset        (op; drop that power's own limit)
 *   /awakened uniquepowers defaultlimit        (op; the limit powers without their own get)
 *   /awakened uniquepowers defaultlimit &lt;n&gt;         (op; set the default)
 *   /awakened uniquepowers defaultlimit reset  (op; clear the default)
 * </pre>
 *
 * <p>All subcommands are op-only.
 */
public final class UniquePowersCommand {

    /**
     * Only static members are used, so no instance is ever made.
     */
    private UniquePowersCommand() {}

    /** Highest accepted limit. */
    private static final int MAX_LIMIT = 1000;

    /** Every registered, rollable power id. */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_POWERS =
            (ctx, builder) -> SharedSuggestionProvider.suggest(
                    PowerRegistry.rollable().stream().map(Power::id), builder);

    /**
     * The listener only sees RegisterCommandsEvent firings that happen after it is added, so this
     * must be called during setup before commands are registered.
     */
    public static void register(IEventBus gameBus) {
        gameBus.addListener(UniquePowersCommand::onRegister);
    }

    /**
     * Passes the event's dispatcher to the private overload, which is chosen by its
     * CommandDispatcher parameter type.
     */
    private static void onRegister(final RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * The requires on the uniquepowers node gates every child below it, because Brigadier checks a
     * node's requirement before reaching its children. The power argument accepts any single word,
     * and suggestions list only rollable ids, so handlers must still check the id. The count
     * arguments reject values outside 0..MAX_LIMIT before any handler runs. The reset literal sits
     * beside count without a clash, since reset cannot parse as an integer.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> node =
                Commands.literal("awakened")
                        .then(Commands.literal("uniquepowers")
                                .requires(RealisticMovementCommand::isOp)
                                .executes(ctx -> report(ctx.getSource()))
                                .then(Commands.literal("on").executes(ctx -> set(ctx.getSource(), true)))
                                .then(Commands.literal("off").executes(ctx -> set(ctx.getSource(), false)))
                                .then(Commands.literal("toggle").executes(ctx -> toggle(ctx.getSource())))
                                .then(Commands.literal("limits").executes(ctx -> listLimits(ctx.getSource())))
                                .then(Commands.literal("limit")
                                        .then(Commands.argument("power", StringArgumentType.word())
                                                .suggests(SUGGEST_POWERS)
                                                .executes(ctx -> reportLimit(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "power")))
                                                .then(Commands.literal("reset")
                                                        .executes(ctx -> resetLimit(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "power"))))
                                                .then(Commands.argument("count",
                                                                IntegerArgumentType.integer(0, MAX_LIMIT))
                                                        .executes(ctx -> setLimit(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "power"),
                                                                IntegerArgumentType.getInteger(ctx, "count"))))))
                                .then(Commands.literal("defaultlimit")
                                        .executes(ctx -> reportDefaultLimit(ctx.getSource()))
                                        .then(Commands.literal("reset")
                                                .executes(ctx -> resetDefaultLimit(ctx.getSource())))
                                        .then(Commands.argument("count", IntegerArgumentType.integer(0, MAX_LIMIT))
                                                .executes(ctx -> setDefaultLimit(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "count"))))));
        // Brigadier merges a literal with an existing node of the same name, so other commands can
        // add their own children under awakened.
        dispatcher.register(node);
    }

    /**
     * The command result is 1 when the rule is on and 0 when it is off, so a stored result shows
     * the rule's state.
     */
    private static int report(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        boolean on = UniquePowerRoll.enabled(server);
        source.sendSuccess(() -> Component.translatable(
                "commands.awakened.uniquepowers.status", state(on)), false);
        // The standing limits are shown with every report, whether the rule is on or off.
        describeLimits(source, server);
        noteIfInactive(source, server, "commands.awakened.uniquepowers.limits.inactive");
        return on ? 1 : 0;
    }

    /** Reports the default limit; the command result is that limit. */
    private static int reportDefaultLimit(CommandSourceStack source) {
        // The limit is read twice, once for the message and once for the result; a default of 0
        // (any number) gives result 0.
        MinecraftServer server = source.getServer();
        source.sendSuccess(() -> Component.translatable(
                "commands.awakened.uniquepowers.defaultlimit.status",
                limitText(PowerLimits.defaultLimit(server))), false);
        noteIfInactive(source, server, "commands.awakened.uniquepowers.limits.inactive");
        return PowerLimits.defaultLimit(server);
    }

    private static int toggle(CommandSourceStack source) {
        // Reads the current flag and passes its inverse to set, so toggle sends the same messages
        // as an explicit on or off.
        return set(source, !UniquePowerRoll.enabled(source.getServer()));
    }

    private static int set(CommandSourceStack source, boolean value) {
        MinecraftServer server = source.getServer();
        UniquePowerRoll.set(server, value);
        // Passing true lets the change be logged and relayed to other ops, whereas the read-only
        // reports pass false.
        source.sendSuccess(() -> Component.translatable(
                "commands.awakened.uniquepowers.set", state(value)), true);
        // Restate the standing limits after the change.
        describeLimits(source, server);
        // When turning the rule off, note that stored overrides and the world default are kept.
        if (!value && (customLimits(server) > 0 || PowerLimits.hasWorldDefault(server))) {
            // For example, turning the rule off with two per-power overrides stored shows this
            // note; with no overrides and no world default, nothing extra is sent.
            source.sendSuccess(() -> Component
                    .translatable("commands.awakened.uniquepowers.set.off.kept")
                    .withStyle(ChatFormatting.GRAY), false);
        }
        return value ? 1 : 0;
    }

    /**
     * The standing limits worth naming: the default, and how many powers
     * have a limit of their own.
     */
    private static void describeLimits(CommandSourceStack source, MinecraftServer server) {
        source.sendSuccess(() -> Component.translatable(
                "commands.awakened.uniquepowers.defaultlimit.status",
                limitText(PowerLimits.defaultLimit(server))), false);
        // The count is worked out once and captured by the lambda; 1 picks the singular key and,
        // for example, 3 picks the plural key with 3 as its argument.
        int own = customLimits(server);
        if (own > 0) {
            source.sendSuccess(() -> Component
                    .translatable(own == 1 ? "commands.awakened.uniquepowers.overrides.one"
                            : "commands.awakened.uniquepowers.overrides",
                            own)
                    .withStyle(ChatFormatting.GRAY), false);
        }
    }

    /** How many rollable powers carry a per-power limit of their own. */
    private static int customLimits(MinecraftServer server) {
        // Only rollable powers are counted, so a stored limit for an id outside rollable() does
        // not add to the total; the long from count() is narrowed to int.
        return (int) PowerRegistry.rollable().stream()
                .filter(power -> PowerLimits.hasOwnLimit(server, power.id()))
                .count();
    }

    // ---------------------------------------------------------------- limits

    private static int listLimits(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        // Holder counts are fetched once and shared by every entry line, keyed by power id.
        Map<String, Integer> holders = PowerService.holderCounts(server, null);
        source.sendSuccess(() -> Component.translatable("commands.awakened.uniquepowers.limits.header")
                .withStyle(ChatFormatting.GOLD), false);
        // Sorting by id gives a stable listing whatever order the registry returns.
        for (Power power : PowerRegistry.rollable().stream()
                .sorted(Comparator.comparing(Power::id)).toList()) {
            source.sendSuccess(() -> entry(server, power, holders), false);
        }
        noteIfInactive(source, server, "commands.awakened.uniquepowers.limits.inactive");
        // The result is how many rollable powers were listed.
        return PowerRegistry.rollable().size();
    }

    private static int reportLimit(CommandSourceStack source, String powerId) {
        MinecraftServer server = source.getServer();
        // Lookup goes through PowerRegistry.get rather than the rollable list used for
        // suggestions; a null result is reported as unknown with the typed id and gives result 0.
        Power power = PowerRegistry.get(powerId);
        if (power == null) {
            source.sendFailure(
                    Component.translatable("commands.awakened.uniquepowers.unknown", powerId));
            return 0;
        }
        Map<String, Integer> holders = PowerService.holderCounts(server, null);
        source.sendSuccess(() -> entry(server, power, holders), false);
        // The result is the limit that applies now, which may come from the default; 0 means any
        // number.
        return PowerLimits.limit(server, powerId);
    }

    private static int setLimit(CommandSourceStack source, String powerId, int count) {
        MinecraftServer server = source.getServer();
        Power power = PowerRegistry.get(powerId);
        if (power == null) {
            source.sendFailure(
                    Component.translatable("commands.awakened.uniquepowers.unknown", powerId));
            return 0;
        }
        // count is already bounded to 0..MAX_LIMIT by the argument type.
        PowerLimits.set(server, powerId, count);
        source.sendSuccess(() -> Component.translatable("commands.awakened.uniquepowers.limit.set",
                power.displayName(), limitText(count)), true);
        // The limit is saved either way; note when the rule is currently off.
        noteIfInactive(source, server, "commands.awakened.uniquepowers.limit.saved");
        // A limit of 0 (any number) still returns 1 so the command counts as a success; a limit of
        // 5 returns 5.
        return Math.max(1, count);
    }

    private static int resetLimit(CommandSourceStack source, String powerId) {
        MinecraftServer server = source.getServer();
        Power power = PowerRegistry.get(powerId);
        if (power == null) {
            source.sendFailure(
                    Component.translatable("commands.awakened.uniquepowers.unknown", powerId));
            return 0;
        }
        // After clearing, PowerLimits.limit falls back to whatever applies without a per-power
        // limit, and the message shows that value.
        PowerLimits.clear(server, powerId);
        // Report the limit that applies to the power now.
        source.sendSuccess(() -> Component.translatable("commands.awakened.uniquepowers.limit.reset",
                power.displayName(), limitText(PowerLimits.limit(server, powerId))), true);
        // Returns 1 even when the power had no limit of its own to clear.
        return 1;
    }

    /** {@code <count>} — what every power with no limit of its own gets. */
    private static int setDefaultLimit(CommandSourceStack source, int count) {
        MinecraftServer server = source.getServer();
        // Result works like setLimit: 0 gives 1, any other count gives itself.
        PowerLimits.setDefault(server, count);
        source.sendSuccess(() -> Component.translatable(
                "commands.awakened.uniquepowers.defaultlimit.set", limitText(count)), true);
        noteIfInactive(source, server, "commands.awakened.uniquepowers.limit.saved");
        return Math.max(1, count);
    }

    private static int resetDefaultLimit(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        // The message shows the default as PowerLimits reports it once the stored value is
        // cleared.
        PowerLimits.clearDefault(server);
        source.sendSuccess(() -> Component.translatable(
                "commands.awakened.uniquepowers.defaultlimit.reset",
                limitText(PowerLimits.defaultLimit(server))), true);
        return 1;
    }

    private static Component entry(MinecraftServer server, Power power, Map<String, Integer> holders) {
        // Powers nobody holds are missing from the map and count as 0 holders.
        int held = holders.getOrDefault(power.id(), 0);
        // Whether the power is full is decided by PowerLimits.atCapacity, not by comparing held
        // with limit here; a full power's line is shown in red.
        boolean full = PowerLimits.atCapacity(server, power.id(), held);
        int limit = PowerLimits.limit(server, power.id());
        // Limit 0 uses the any wording with no limit argument; for example, limit 3 with 2 holders
        // gives the entry key with 2 and the text for 3 players.
        MutableComponent line = limit == 0
                ? Component.translatable("commands.awakened.uniquepowers.limits.entry.any",
                        power.displayName(), held)
                : Component.translatable("commands.awakened.uniquepowers.limits.entry",
                        power.displayName(), held, limitText(limit));
        return line.withStyle(full ? ChatFormatting.RED : ChatFormatting.WHITE);
    }

    /**
     * A limit as text.
     *
     * <p>{@code 0} means any number of players and gets its own wording.
     */
    private static Component limitText(int limit) {
        // 0 gives the any wording, 1 the singular, and for example 7 gives the plural key with 7.
        if (limit == 0) return Component.translatable("commands.awakened.uniquepowers.players.any");
        return limit == 1
                ? Component.translatable("commands.awakened.uniquepowers.players.one")
                : Component.translatable("commands.awakened.uniquepowers.players.many", limit);
    }

    /**
     * Sends a gray note with the given key when the unique-powers rule is off.
     */
    private static void noteIfInactive(CommandSourceStack source, MinecraftServer server, String key) {
        // The flag is read fresh on each call, so the note reflects the rule as it stands when the
        // message is built.
        if (!UniquePowerRoll.enabled(server)) {
            source.sendSuccess(() -> Component.translatable(key).withStyle(ChatFormatting.GRAY), false);
        }
    }

    /**
     * On is styled green and off red, matching the red used for full entries as the warning
     * colour.
     */
    private static Component state(boolean on) {
        return on
                ? Component.translatable("commands.awakened.uniquepowers.on").withStyle(ChatFormatting.GREEN)
                : Component.translatable("commands.awakened.uniquepowers.off").withStyle(ChatFormatting.RED);
    }
}
