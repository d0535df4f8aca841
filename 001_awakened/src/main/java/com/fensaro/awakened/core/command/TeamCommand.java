/*
 * Provides the player-facing /awakened team commands, each a thin adapter from a Brigadier node to
 * a TeamActions call. Every action path first passes through self(), which refuses while teams are
 * disabled in the config and otherwise requires a player source. The TeamActions.Result that comes
 * back is turned into chat by report(), using its translation key and arguments. list reads
 * TeamService directly to print the caller's roster. kick and promote take a plain word for the
 * name, with tab completion from SUGGEST_TEAMMATES. With no subcommand, help prints the translated
 * help lines.
 */
package com.fensaro.awakened.core.command;

import com.fensaro.awakened.Config;
import com.fensaro.awakened.core.team.TeamActions;
import com.fensaro.awakened.core.team.TeamService;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Team management commands.
 *
 * <pre>
 * /awakened team invite &lt;player&gt;     invite a player
 * /awakened team accept [&lt;player&gt;]   accept an invitation / join request
 * /awakened team deny   [&lt;player&gt;]   decline one
 * /awakened team kick   &lt;player&gt;     kick a member
 * /awakened team promote &lt;player&gt;    hand over leadership
 * /awakened team claim                 claim the team
 * /awakened team leave                 leave your team
 * /awakened team disband               disband the team
 * /awakened team list                  roster
 * /awakened team friendlyfire on|off   allow or forbid member damage
 * </pre>
 */
public final class TeamCommand {

    /**
     * All members are static, so the class is never instantiated.
     */
    private TeamCommand() {}

    public static void register(IEventBus gameBus) {
        // The tree is built only when RegisterCommandsEvent fires on the game bus.
        gameBus.addListener(TeamCommand::onRegister);
    }

    private static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // No requires predicate is set here, so every source sees these nodes, and self() decides
        // at run time whether the command may proceed. Brigadier merges this "awakened" literal
        // with the ones other commands register.
        dispatcher.register(Commands.literal("awakened")
                .then(Commands.literal("team")
                        // With no subcommand, shows the help.
                        .executes(ctx -> help(ctx.getSource()))

                        .then(Commands.literal("invite")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> report(ctx.getSource(),
                                                TeamActions.invite(self(ctx.getSource()),
                                                        EntityArgument.getPlayer(ctx, "player"))))))

                        .then(Commands.literal("accept")
                                .executes(ctx -> report(ctx.getSource(),
                                        TeamActions.accept(self(ctx.getSource()))))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> report(ctx.getSource(),
                                                TeamActions.accept(self(ctx.getSource()),
                                                        EntityArgument.getPlayer(ctx, "player")
                                                                .getUUID())))))

                        .then(Commands.literal("deny")
                                .executes(ctx -> report(ctx.getSource(),
                                        TeamActions.deny(self(ctx.getSource()))))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> report(ctx.getSource(),
                                                TeamActions.deny(self(ctx.getSource()),
                                                        EntityArgument.getPlayer(ctx, "player")
                                                                .getUUID())))))

                        // Names, not entities, suggested from the caller's teammates.
                        .then(Commands.literal("kick")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .suggests(SUGGEST_TEAMMATES)
                                        .executes(ctx -> report(ctx.getSource(),
                                                TeamActions.kick(self(ctx.getSource()),
                                                        StringArgumentType.getString(ctx, "name"))))))
                        .then(Commands.literal("promote")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .suggests(SUGGEST_TEAMMATES)
                                        .executes(ctx -> report(ctx.getSource(),
                                                TeamActions.promote(self(ctx.getSource()),
                                                        StringArgumentType.getString(ctx, "name"))))))
                        .then(Commands.literal("claim")
                                .executes(ctx -> report(ctx.getSource(),
                                        TeamActions.claim(self(ctx.getSource())))))
                        .then(Commands.literal("leave")
                                .executes(ctx -> report(ctx.getSource(),
                                        TeamActions.leave(self(ctx.getSource())))))
                        .then(Commands.literal("disband")
                                .executes(ctx -> report(ctx.getSource(),
                                        TeamActions.disband(self(ctx.getSource())))))
                        .then(Commands.literal("list")
                                .executes(ctx -> list(ctx.getSource())))

                        .then(Commands.literal("friendlyfire")
                                .then(Commands.literal("on")
                                        .executes(ctx -> report(ctx.getSource(),
                                                TeamActions.setFriendlyFire(self(ctx.getSource()), true))))
                                .then(Commands.literal("off")
                                        .executes(ctx -> report(ctx.getSource(),
                                                TeamActions.setFriendlyFire(self(ctx.getSource()), false)))))));
    }

    // ── Invocation ─────────────────────────────────────────────────────────────────────────────

    private static ServerPlayer self(CommandSourceStack source) throws CommandSyntaxException {
        // Refuses every team command while teams are switched off in the config.
        if (!Config.TEAMS_ENABLED.get()) throw DISABLED.create();
        // Java evaluates arguments left to right, so in invite, accept and deny self() runs before
        // the target player is read, and a disabled config is reported before any selector error.
        return source.getPlayerOrException();
    }

    /** Thrown when teams are disabled in the config. */
    private static final SimpleCommandExceptionType DISABLED =
            new SimpleCommandExceptionType(
                    Component.translatable("commands.awakened.team.disabled"));

    /** Speaks an action's result to the caller. */
    private static int report(CommandSourceStack source, TeamActions.Result result) {
        // The message is built once and used for both outcomes, so TeamActions decides the wording
        // of success and failure alike.
        Component message = Component.translatable(result.key(), result.args());
        if (result.ok()) {
            // Unlike the admin command, success goes only to the caller and is not broadcast to
            // operators.
            source.sendSuccess(() -> message, false);
            return 1;
        }
        source.sendFailure(message);
        return 0;
    }

    /** Translation keys of the help lines, in display order. */
    private static final String[] HELP_KEYS = {
            "commands.awakened.team.help.invite",
            "commands.awakened.team.help.answer",
            "commands.awakened.team.help.kick",
            "commands.awakened.team.help.leave",
            "commands.awakened.team.help.promote",
            "commands.awakened.team.help.list",
            "commands.awakened.team.help.friendlyfire"
    };

    /** Gold header, grey body. */
    private static int help(CommandSourceStack source) {
        // help never calls self(), so it repeats the disabled check here. While teams are enabled
        // it then works for any source, including the console.
        if (!Config.TEAMS_ENABLED.get()) {
            source.sendFailure(Component.translatable("commands.awakened.team.disabled"));
            return 0;
        }
        // The header comes first, then each HELP_KEYS entry in array order, each as its own grey
        // line.
        source.sendSuccess(() -> Component.translatable("commands.awakened.team.help.header")
                .withStyle(ChatFormatting.GOLD), false);
        for (String key : HELP_KEYS) {
            source.sendSuccess(() -> Component.translatable(key).withStyle(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    private static int list(CommandSourceStack source) throws CommandSyntaxException {
        // self() must run first so that a disabled config or a non-player source fails before any
        // team lookup.
        ServerPlayer self = self(source);
        MinecraftServer server = source.getServer();
        java.util.UUID teamId = TeamService.teamOf(server, self.getUUID());
        // A caller with no team gets the "none" failure and a 0 result.
        if (teamId == null) {
            source.sendFailure(Component.translatable("commands.awakened.team.none"));
            return 0;
        }

        List<java.util.UUID> members = TeamService.membersOf(server, teamId);
        java.util.UUID leader = TeamService.leaderOf(server, teamId);
        boolean ff = TeamService.friendlyFire(server, teamId);

        // The header shows the member count against the configured maximum, for example three
        // members with a limit of 5 read "Team (3/5)"; friendly fire ON is red and OFF is green.
        MutableComponent header = Component.literal(
                        "Team (" + members.size() + "/" + Config.TEAM_MAX_MEMBERS.get() + ")  |  friendly fire ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(ff ? "ON" : "OFF")
                        .withStyle(ff ? ChatFormatting.RED : ChatFormatting.GREEN));
        source.sendSuccess(() -> header, false);

        for (java.util.UUID member : members) {
            String name = TeamService.nameOf(server, member);
            // Online status comes from the connected-player list; a null lookup means offline.
            boolean online = server.getPlayerList().getPlayer(member) != null;
            MutableComponent row = Component.literal("  " + (member.equals(leader) ? "★ " : "  ") + name)
                    .withStyle(online ? ChatFormatting.WHITE : ChatFormatting.DARK_GRAY);
            // The offline suffix is appended as its own dark-grey component, so it stays grey
            // whatever the row colour is.
            if (!online) {
                row.append(Component.literal(" (offline)").withStyle(ChatFormatting.DARK_GRAY));
            }
            source.sendSuccess(() -> row, false);
        }
        return 1;
    }

    // ── Completion ─────────────────────────────────────────────────────────────────────────────

    /** Suggests the names of the source's own teammates, leaving out the source itself. */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_TEAMMATES = (ctx, builder) -> {
        // getPlayer returns null for non-player sources such as the console, and those get an
        // empty suggestion list.
        ServerPlayer self = ctx.getSource().getPlayer();
        if (self == null) return builder.buildFuture();
        MinecraftServer server = ctx.getSource().getServer();
        java.util.UUID teamId = TeamService.teamOf(server, self.getUUID());
        // The caller's own UUID is filtered out, so the names offered are only teammates that kick
        // or promote could target. Names come from TeamService.nameOf, so members who are offline
        // are suggested as well.
        return SharedSuggestionProvider.suggest(
                TeamService.membersOf(server, teamId).stream()
                        .filter(member -> !member.equals(self.getUUID()))
                        .map(member -> TeamService.nameOf(server, member)),
                builder);
    };
}
