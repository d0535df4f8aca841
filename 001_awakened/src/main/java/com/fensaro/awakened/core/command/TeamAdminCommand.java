/*
 * Provides operator-only Brigadier commands under /awakened teamadmin that act on another player's
 * team without being its leader, plus a "why" diagnostic for the team harm check. Each team
 * subcommand resolves the target's team through TeamService and then either prints the roster or
 * calls a TeamActions force method. The outcome of each force method goes to report(), which turns
 * the boolean into a broadcast success or a generic failure. The "why" path asks Teams.explain for
 * a verdict and prints it as a verdict line, one line per side showing its resolved owner, and a
 * closing line naming the deciding step.
 */
package com.fensaro.awakened.core.command;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.team.TeamActions;
import com.fensaro.awakened.core.team.TeamService;
import com.fensaro.awakened.core.team.Teams;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Operator tooling for the team system, and the tool for answering "why was this harm blocked,
 * or allowed".
 *
 * <pre>
 * /awakened teamadmin list  &lt;player&gt;         show that player's team and its roster
 * /awakened teamadmin promote &lt;player&gt;       make them leader
 * /awakened teamadmin remove &lt;player&gt;        drop them from their team
 * /awakened teamadmin disband &lt;player&gt;       disband their team
 * /awakened teamadmin ff     &lt;player&gt; on|off force a team's friendly fire
 *
 * /awakened teamadmin why            explain the harm *you are looking at*
 * /awakened teamadmin why &lt;a&gt; &lt;v&gt;     explain any two entities, by selector
 * </pre>
 */
public final class TeamAdminCommand {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private TeamAdminCommand() {}

    public static void register(IEventBus gameBus) {
        // Commands are built only when the game bus fires RegisterCommandsEvent, so calling this
        // once at startup is enough. The tree is rebuilt each time the event fires.
        gameBus.addListener(TeamAdminCommand::onRegister);
    }

    private static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Brigadier merges repeated register calls for the same "awakened" literal into one node,
        // so this subtree sits beside the other /awakened commands. The requires predicate on
        // "teamadmin" hides and blocks every child for sources that fail
        // RealisticMovementCommand.isOp.
        dispatcher.register(Commands.literal("awakened")

                .then(Commands.literal("teamadmin")
                        .requires(RealisticMovementCommand::isOp)

                        .then(Commands.literal("list")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> list(ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "player")))))

                        .then(Commands.literal("promote")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> promote(ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "player")))))

                        .then(Commands.literal("remove")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> remove(ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "player")))))

                        .then(Commands.literal("disband")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> disband(ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "player")))))

                        .then(Commands.literal("ff")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.literal("on")
                                                .executes(ctx -> ff(ctx.getSource(),
                                                        EntityArgument.getPlayer(ctx, "player"), true)))
                                        .then(Commands.literal("off")
                                                .executes(ctx -> ff(ctx.getSource(),
                                                        EntityArgument.getPlayer(ctx, "player"), false)))))

                        .then(Commands.literal("why")
                                .executes(ctx -> whyLookedAt(ctx.getSource()))
                                .then(Commands.argument("attacker", EntityArgument.entity())
                                        .then(Commands.argument("victim", EntityArgument.entity())
                                                .executes(ctx -> why(ctx.getSource(),
                                                        EntityArgument.getEntity(ctx, "attacker"),
                                                        EntityArgument.getEntity(ctx, "victim"))))))));
    }

    // ── Team administration ────────────────────────────────────────────────────────────────────

    private static int list(CommandSourceStack source, ServerPlayer target) {
        MinecraftServer server = source.getServer();
        // A null team id means the player belongs to no team, and that is the only case reported
        // as a failure here.
        java.util.UUID teamId = TeamService.teamOf(server, target.getUUID());
        if (teamId == null) {
            source.sendFailure(Component.translatable("commands.awakened.teamadmin.noteam",
                    target.getName().getString()));
            return 0;
        }
        // Leader, friendly-fire flag and roster are read once before any output, so every line of
        // one listing describes the same state.
        java.util.UUID leader = TeamService.leaderOf(server, teamId);
        boolean ff = TeamService.friendlyFire(server, teamId);
        List<java.util.UUID> members = TeamService.membersOf(server, teamId);

        // In the header, friendly fire ON is shown in red and OFF in green.
        source.sendSuccess(() -> Component.literal("Team " + teamId + "  |  friendly fire ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(ff ? "ON" : "OFF")
                        .withStyle(ff ? ChatFormatting.RED : ChatFormatting.GREEN)), false);
        for (java.util.UUID member : members) {
            // PlayerList.getPlayer returns null for a UUID with no connected player, which is how
            // offline members are detected.
            boolean online = server.getPlayerList().getPlayer(member) != null;
            // The leader's row gets a star prefix and other rows get two spaces, so names line up;
            // offline rows also end in " (offline)" and are dark grey.
            MutableComponent row = Component.literal("  " + (member.equals(leader) ? "★ " : "  ")
                            + TeamService.nameOf(server, member) + (online ? "" : " (offline)"))
                    .withStyle(online ? ChatFormatting.WHITE : ChatFormatting.DARK_GRAY);
            // row is effectively final, which lets the supplier lambda capture it; each member is
            // sent as a separate chat line.
            source.sendSuccess(() -> row, false);
        }
        // The result is 1 even for an empty roster, because the team exists.
        return 1;
    }

    private static int promote(CommandSourceStack source, ServerPlayer target) {
        MinecraftServer server = source.getServer();
        // The && short-circuits when the player has no team, so forceLeader is never called with a
        // null team id and report() shows the generic failure.
        java.util.UUID teamId = TeamService.teamOf(server, target.getUUID());
        return report(source,
                teamId != null && TeamActions.forceLeader(server, teamId, target.getUUID()),
                "commands.awakened.teamadmin.promoted", target.getName().getString());
    }

    private static int remove(CommandSourceStack source, ServerPlayer target) {
        // forceRemove takes only the player's UUID, so the team lookup, and any failure for a
        // teamless player, belong to TeamActions.
        return report(source,
                TeamActions.forceRemove(source.getServer(), target.getUUID()),
                "commands.awakened.teamadmin.removed", target.getName().getString());
    }

    private static int disband(CommandSourceStack source, ServerPlayer target) {
        MinecraftServer server = source.getServer();
        java.util.UUID teamId = TeamService.teamOf(server, target.getUUID());
        // Same pattern as promote: no team means failure without calling forceDisband.
        return report(source,
                teamId != null && TeamActions.forceDisband(server, teamId),
                "commands.awakened.teamadmin.disbanded", target.getName().getString());
    }

    private static int ff(CommandSourceStack source, ServerPlayer target, boolean on) {
        MinecraftServer server = source.getServer();
        java.util.UUID teamId = TeamService.teamOf(server, target.getUUID());
        // The team keys take no arguments, so report() is called with an empty args array.
        return report(source,
                teamId != null && TeamActions.forceFriendlyFire(server, teamId, on),
                on ? "commands.awakened.team.ff.on" : "commands.awakened.team.ff.off");
    }

    /** Shows the chat result, broadcast to other operators so they see what changed. */
    private static int report(CommandSourceStack source, boolean ok, String key, Object... args) {
        // Success is sent with broadcast on, so other operators and the log see the change. The
        // result is 1 on success and 0 otherwise, so Brigadier callers can tell them apart.
        if (ok) {
            source.sendSuccess(() -> Component.translatable(key, args), true);
            return 1;
        }
        source.sendFailure(Component.translatable("commands.awakened.teamadmin.failed"));
        return 0;
    }

    // ── Why ────────────────────────────────────────────────────────────────────────────────────

    private static int whyLookedAt(CommandSourceStack source) throws CommandSyntaxException {
        // Looking requires a player source; from the console or a command block this throws a
        // CommandSyntaxException, which Brigadier shows as an error.
        ServerPlayer self = source.getPlayerOrException();
        LivingEntity looked = AimUtil.aimedLivingEntity(self, 32.0);
        // When AimUtil finds no living entity the command fails with 0 and explains nothing.
        if (looked == null) {
            source.sendFailure(Component.translatable("commands.awakened.teamadmin.why.nothing"));
            return 0;
        }
        // The caller is treated as the attacker and the aimed entity as the victim, so this runs
        // the same explanation as the two-selector form.
        return why(source, self, looked);
    }

    /**
     * One chat block per causal question, so the verdict and both root causes are readable at a
     * glance. Owners are shown by *name*: a team is a name players know, a UUID is not.
     */
    private static int why(CommandSourceStack source, Entity attacker, Entity victim) {
        MinecraftServer server = source.getServer();
        // All the data comes from a single explain call, so the verdict line and the per-side
        // lines cannot disagree.
        Teams.Explanation x = Teams.explain(attacker, victim);

        // The verdict reads forbidden(): true prints BLOCKED in green, false prints ALLOWED in
        // red.
        source.sendSuccess(() -> Component.literal(name(attacker) + " → " + name(victim) + ": ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(x.forbidden() ? "BLOCKED" : "ALLOWED")
                        .withStyle(x.forbidden() ? ChatFormatting.GREEN : ChatFormatting.RED)), false);

        // The victim label is padded with two spaces to the length of "attacker", so both side
        // lines line up in chat.
        side(source, server, "attacker", x.attackerOwner(), x.attackerVia(), attacker);
        side(source, server, "victim  ", x.victimOwner(), x.victimVia(), victim);

        // The decisive steps, so the verdict is checkable rather than asserted.
        if (x.attackerOwner() != null && x.victimOwner() != null) {
            // The closing line is skipped when either side has no owner, because side() has
            // already said harm is allowed in that case. Matching owners are checked before the
            // team test, so self-harm gets its own line.
            if (x.attackerOwner().equals(x.victimOwner())) {
                line(source, "  both resolve to the same player, and self-harm is never blocked here",
                        ChatFormatting.DARK_GRAY);
            } else if (!x.sameTeam()) {
                line(source, "  not on the same team", ChatFormatting.DARK_GRAY);
            } else {
                line(source, "  same team, friendly fire " + (x.friendlyFire() ? "ON" : "OFF"),
                        ChatFormatting.DARK_GRAY);
            }
        }
        // The diagnostic always reports 1, even for a blocked verdict, because it only explains
        // and never fails.
        return 1;
    }

    /** Line 2/3: who this entity resolved to, and which resolver said so. */
    private static void side(CommandSourceStack source, MinecraftServer server, String label,
                             java.util.UUID owner, String via, Entity entity) {
        // A null owner is printed in gold, with the entity type's short name, to mark it as the
        // case that lets harm through.
        if (owner == null) {
            line(source, "  " + label + " resolves to nobody, no resolver claims "
                            + entity.getType().toShortString() + ", so harm is allowed",
                    ChatFormatting.GOLD);
        } else {
            // The owner is shown through TeamService.nameOf rather than as a UUID, and a null
            // resolver name is shown as "?".
            line(source, "  " + label + " resolves to " + TeamService.nameOf(server, owner)
                            + "  (resolver: " + (via == null ? "?" : via) + ")",
                    ChatFormatting.DARK_GRAY);
        }
    }

    private static void line(CommandSourceStack source, String text, ChatFormatting colour) {
        // Each line is a separate, non-broadcast message to the caller only.
        source.sendSuccess(() -> Component.literal(text).withStyle(colour), false);
    }

    private static String name(Entity entity) {
        // A null entity is printed as "nothing", so the verdict line never fails on a missing
        // entity.
        return entity == null ? "nothing" : entity.getName().getString();
    }
}
