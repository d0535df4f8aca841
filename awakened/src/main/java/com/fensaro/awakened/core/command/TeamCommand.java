/*
 * Registers the player-facing team subcommands under the awakened prefix. Each one resolves the
 * sender through self and hands off to a TeamActions method whose Result report turns into chat
 * feedback. self checks the teams-enabled flag first, so when teams are off every action stops
 * with the disabled error. Only help and list format their own output, reading team data from
 * TeamService. Kick and promote take a free-form name with teammate suggestions, while invite,
 * accept and deny take online player selectors.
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
 * Player team management: {@code /awakened team ...}
 *
 * <p>{@code /awakened} alone is the prefix everything hangs off, so this does not
 * collide with vanilla's top-level {@code /team}.</p>
 */
public final class TeamCommand {
    private TeamCommand() {}

    /** Suggests the names of the other players in the sender's own team (kick, promote). */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_TEAMMATES =
            (ctx, builder) -> {
                // getPlayer yields null for non-player sources such as the console, which then get
                // an empty suggestion list instead of an error.
                ServerPlayer self = ctx.getSource().getPlayer();
                if (self == null) return builder.buildFuture();
                MinecraftServer server = ctx.getSource().getServer();
                UUID teamId = TeamService.teamOf(server, self.getUUID());
                // The sender is filtered out so they are never offered themselves as a kick or
                // promote target. In a three-person team, for example, the other two names are
                // suggested, resolved through TeamService.
                return SharedSuggestionProvider.suggest(
                        TeamService.membersOf(server, teamId).stream()
                                .filter(m -> !m.equals(self.getUUID()))
                                .map(m -> TeamService.nameOf(server, m)),
                        builder);
            };

    public static void register(IEventBus gameBus) {
        gameBus.addListener(TeamCommand::onRegister);
    }

    private static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Accept and deny without an argument answer without naming an inviter. With one, the named
     * online player's UUID picks the specific invite. Kick and promote use a word argument, so the
     * parser accepts any name, offline teammates included, and TeamActions resolves it.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The bare team node runs help. Each action lambda calls self before its TeamActions call,
        // so the enabled check and the player requirement run before any team state is touched.
        dispatcher.register(Commands.literal("awakened")
                .then(Commands.literal("team")
                        // The bare /awakened team shows the help lines.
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
                                        // A specific inviter.
                                        .executes(ctx -> report(ctx.getSource(),
                                                TeamActions.accept(self(ctx.getSource()),
                                                        EntityArgument.getPlayer(ctx, "player").getUUID())))))
                        .then(Commands.literal("deny")
                                .executes(ctx -> report(ctx.getSource(),
                                        TeamActions.deny(self(ctx.getSource()))))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> report(ctx.getSource(),
                                                TeamActions.deny(self(ctx.getSource()),
                                                        EntityArgument.getPlayer(ctx, "player").getUUID())))))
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

    private static ServerPlayer self(CommandSourceStack source)
            throws CommandSyntaxException {
        // The config check comes before getPlayerOrException, so with teams disabled even a
        // console sender sees the disabled message rather than the player-required error.
        if (!Config.TEAMS_ENABLED.get()) throw DISABLED.create();
        return source.getPlayerOrException();
    }

    /**
     * Created once and reused; Brigadier shows the thrown exception's message as the command's
     * failure.
     */
    private static final SimpleCommandExceptionType DISABLED =
            new SimpleCommandExceptionType(
                    Component.translatable("commands.awakened.team.disabled"));

    private static int report(CommandSourceStack source, TeamActions.Result result) {
        // The same key and arguments form the message on both paths, so TeamActions decides the
        // wording. ok only picks success or failure output and the 1 or 0 result. Success is sent
        // without logging to operators.
        Component message = Component.translatable(result.key(), result.args());
        if (result.ok()) {
            source.sendSuccess(() -> message, false);
            return 1;
        }
        source.sendFailure(message);
        return 0;
    }

    /**
     * The bare {@code /awakened team}: so the shortest invocation documents the system
     * rather than erroring.
     */
    private static int help(CommandSourceStack source) {
        // help does not call self, so it repeats the enabled check itself but reports it as an
        // ordinary failure returning 0.
        if (!Config.TEAMS_ENABLED.get()) {
            source.sendFailure(Component.translatable("commands.awakened.team.disabled"));
            return 0;
        }
        // Each help line is a translation key.
        source.sendSuccess(() -> Component.translatable("commands.awakened.team.help.header")
                .withStyle(ChatFormatting.GOLD), false);
        // Help lines follow the array's order, each dimmed below the gold header.
        for (String key : HELP_KEYS) {
            source.sendSuccess(() -> Component.translatable(key)
                    .withStyle(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    private static final String[] HELP_KEYS = {
            "commands.awakened.team.help.invite", "commands.awakened.team.help.answer",
            "commands.awakened.team.help.kick", "commands.awakened.team.help.leave",
            "commands.awakened.team.help.promote", "commands.awakened.team.help.list",
            "commands.awakened.team.help.friendlyfire",
    };

    private static int list(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer self = self(source);
        MinecraftServer server = source.getServer();
        // Reached through self, so disabled teams or a non-player sender throw before this lookup.
        // A sender with no team gets team.none and 0.
        UUID teamId = TeamService.teamOf(server, self.getUUID());
        if (teamId == null) {
            source.sendFailure(Component.translatable("commands.awakened.team.none"));
            return 0;
        }
        List<UUID> members = TeamService.membersOf(server, teamId);
        UUID leader = TeamService.leaderOf(server, teamId);
        boolean ff = TeamService.friendlyFire(server, teamId);

        // The header shows current size against the configured maximum, for example 3 members with
        // a limit of 5 gives Team (3/5). Friendly fire ON is red and OFF green.
        MutableComponent header = Component.literal("Team (" + members.size() + "/" + Config.TEAM_MAX_MEMBERS.get() + ")"
                        + "  |  friendly fire ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(ff ? "ON" : "OFF")
                        .withStyle(ff ? ChatFormatting.RED : ChatFormatting.GREEN));
        source.sendSuccess(() -> header, false);

        for (UUID member : members) {
            String name = TeamService.nameOf(server, member);
            boolean online = server.getPlayerList().getPlayer(member) != null;
            // Offline members keep the star or padding but are dimmed and get an appended offline
            // tag, checked against the live player list.
            MutableComponent row = Component.literal("  " + (member.equals(leader) ? "★ " : "  ") + name)
                    .withStyle(online ? ChatFormatting.WHITE : ChatFormatting.DARK_GRAY);
            if (!online) row.append(Component.literal(" (offline)").withStyle(ChatFormatting.DARK_GRAY));
            source.sendSuccess(() -> row, false);
        }
        return 1;
    }
}
