/*
 * Gives operators a teamadmin branch under the awakened prefix for inspecting and overriding any
 * player's team, and for explaining whether one entity may harm another. The list branch reads the
 * team id, leader, friendly-fire flag and members from TeamService. Promote, remove, disband and
 * ff pass the change to the force methods of TeamActions and send the boolean outcome through
 * report. The why branch asks Teams.explain for a verdict and prints it line by line through side
 * and line. It works either for two named entities or for the sender against whatever they aim at.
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

/** Op tools: {@code /awakened teamadmin}. Force actions and friendly-fire permission checks. */
public final class TeamAdminCommand {
    private TeamAdminCommand() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(TeamAdminCommand::onRegister);
    }

    private static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The operator check sits on the teamadmin node, so every subcommand below inherits it.
        // Each player argument is an online-player selector, so offline members cannot be targeted
        // through these forms. The why branch takes any entities instead.
        dispatcher.register(Commands.literal("awakened")
                .then(Commands.literal("teamadmin")
                        .requires(RealisticMovementCommand::isOp)

                        .then(Commands.literal("list")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> list(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))

                        .then(Commands.literal("promote")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> promote(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))

                        .then(Commands.literal("remove")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> remove(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))

                        .then(Commands.literal("disband")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> disband(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))

                        .then(Commands.literal("ff")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.literal("on")
                                                .executes(ctx -> ff(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), true)))
                                        .then(Commands.literal("off")
                                                .executes(ctx -> ff(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), false)))))

                        .then(Commands.literal("why")
                                // No arguments means "what am I looking at".
                                .executes(ctx -> whyLookedAt(ctx.getSource()))
                                .then(Commands.argument("attacker", EntityArgument.entity())
                                        .then(Commands.argument("victim", EntityArgument.entity())
                                                .executes(ctx -> why(ctx.getSource(),
                                                        EntityArgument.getEntity(ctx, "attacker"),
                                                        EntityArgument.getEntity(ctx, "victim"))))))));
    }

    /** {@code /awakened teamadmin list <player>}: any player's team, not just your own. */
    private static int list(CommandSourceStack source, ServerPlayer target) {
        MinecraftServer server = source.getServer();
        UUID teamId = TeamService.teamOf(server, target.getUUID());
        // A target without a team gets the noteam failure naming them, and the command returns 0
        // before the leader, flag or members are looked up.
        if (teamId == null) {
            source.sendFailure(Component.translatable("commands.awakened.teamadmin.noteam",
                    target.getName().getString()));
            return 0;
        }
        UUID leader = TeamService.leaderOf(server, teamId);
        boolean ff = TeamService.friendlyFire(server, teamId);
        List<UUID> members = TeamService.membersOf(server, teamId);
        source.sendSuccess(() -> Component.literal("Team " + teamId + "  |  friendly fire ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(ff ? "ON" : "OFF")
                        .withStyle(ff ? ChatFormatting.RED : ChatFormatting.GREEN)), false);
        // Each member gets its own chat line. The leader has a star prefix and others two spaces
        // so names line up. Online status comes from the live player list, and offline members are
        // dimmed with an offline suffix.
        for (UUID member : members) {
            boolean online = server.getPlayerList().getPlayer(member) != null;
            MutableComponent row = Component.literal("  " + (member.equals(leader) ? "\u2605 " : "  ")
                            + TeamService.nameOf(server, member) + (online ? "" : " (offline)"))
                    .withStyle(online ? ChatFormatting.WHITE : ChatFormatting.DARK_GRAY);
            source.sendSuccess(() -> row, false);
        }
        return 1;
    }

    private static int promote(CommandSourceStack source, ServerPlayer target) {
        UUID teamId = TeamService.teamOf(source.getServer(), target.getUUID());
        // If the target has no team the && short-circuits, so forceLeader is never called and
        // report sends the generic failure.
        return report(source, teamId != null
                && TeamActions.forceLeader(source.getServer(), teamId, target.getUUID()),
                "commands.awakened.teamadmin.promoted", target.getName().getString());
    }

    private static int remove(CommandSourceStack source, ServerPlayer target) {
        // Remove needs no team lookup here: forceRemove gets the player id directly and its
        // boolean alone decides success.
        return report(source, TeamActions.forceRemove(source.getServer(), target.getUUID()),
                "commands.awakened.teamadmin.removed", target.getName().getString());
    }

    private static int disband(CommandSourceStack source, ServerPlayer target) {
        UUID teamId = TeamService.teamOf(source.getServer(), target.getUUID());
        return report(source, teamId != null && TeamActions.forceDisband(source.getServer(), teamId),
                "commands.awakened.teamadmin.disbanded", target.getName().getString());
    }

    private static int ff(CommandSourceStack source, ServerPlayer target, boolean on) {
        UUID teamId = TeamService.teamOf(source.getServer(), target.getUUID());
        // The on/off keys are shared with the player-facing team command and get no arguments, so
        // the target's name is not part of the message.
        return report(source,
                teamId != null && TeamActions.forceFriendlyFire(source.getServer(), teamId, on),
                on ? "commands.awakened.team.ff.on" : "commands.awakened.team.ff.off");
    }

    /**
     * Success is sent with logging enabled, so other operators see admin changes. Every failure,
     * whatever its cause, becomes the single teamadmin.failed message. The return code 1 or 0
     * mirrors ok.
     */
    private static int report(CommandSourceStack source, boolean ok, String key, Object... args) {
        if (ok) {
            source.sendSuccess(() -> Component.translatable(key, args), true);
            return 1;
        }
        source.sendFailure(Component.translatable("commands.awakened.teamadmin.failed"));
        return 0;
    }

    /**
     * No-argument form: explain what the command sender is looking at against themselves.
     */
    private static int whyLookedAt(CommandSourceStack source) throws CommandSyntaxException {
        // Only a player can aim, so a console sender fails here with the standard player-required
        // error. 32.0 is the range passed to AimUtil. The sender becomes the harming side and the
        // aimed entity the victim.
        ServerPlayer self = source.getPlayerOrException();
        LivingEntity looked = AimUtil.aimedLivingEntity(self, 32.0);
        if (looked == null) {
            source.sendFailure(Component.translatable("commands.awakened.teamadmin.why.nothing"));
            return 0;
        }
        return why(source, self, looked);
    }

    /**
     * {@code /awakened teamadmin why <attacker> <victim>}.
     *
     * <p>Asks {@link Teams} whether the attacker may harm the victim and shows
     * which player and resolver each side resolves to.</p>
     */
    private static int why(CommandSourceStack source, Entity attacker, Entity victim) {
        MinecraftServer server = source.getServer();
        // The explanation is computed once and every line below reads from it, so the verdict and
        // the per-side details agree.
        Teams.Explanation e = Teams.explain(attacker, victim);

        // The header reads BLOCKED when the explanation is forbidden and ALLOWED otherwise, each
        // with its own colour.
        source.sendSuccess(() -> Component.literal(name(attacker) + " \u2192 " + name(victim) + ": ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(e.forbidden() ? "BLOCKED" : "ALLOWED")
                        .withStyle(e.forbidden() ? ChatFormatting.GREEN : ChatFormatting.RED)), false);

        side(source, server, "attacker", e.attackerOwner(), e.attackerVia(), attacker);
        // The victim label is padded to the width of the first label so both side lines align in
        // chat.
        side(source, server, "victim  ", e.victimOwner(), e.victimVia(), victim);

        // The closing reason appears only when both sides resolved to a player. Checks run in
        // order, so the same-player case is reported before team membership or friendly fire is
        // considered.
        if (e.attackerOwner() != null && e.victimOwner() != null) {
            if (e.attackerOwner().equals(e.victimOwner())) {
                line(source, "  both resolve to the same player, and self-harm is never blocked here",
                        ChatFormatting.DARK_GRAY);
            } else if (!e.sameTeam()) {
                line(source, "  not on the same team", ChatFormatting.DARK_GRAY);
            } else {
                line(source, "  same team, friendly fire " + (e.friendlyFire() ? "ON" : "OFF"),
                        ChatFormatting.DARK_GRAY);
            }
        }
        // Returns 1 whatever the verdict, so the result code does not encode blocked or allowed.
        return 1;
    }

    private static void side(CommandSourceStack source, MinecraftServer server, String label,
            UUID owner, String via, Entity entity) {
        // A null owner means no resolver claimed the entity. The line then names its entity type,
        // states that harm is allowed and is shown in gold to stand out.
        if (owner == null) {
            line(source, "  " + label + " resolves to nobody, no resolver claims "
                    + entity.getType().toShortString() + ", so harm is allowed", ChatFormatting.GOLD);
        } else {
            // `via` is the resolver that matched, or "?" when none is known.
            line(source, "  " + label + " resolves to " + TeamService.nameOf(server, owner)
                    + "  (resolver: " + (via == null ? "?" : via) + ")", ChatFormatting.DARK_GRAY);
        }
    }

    private static void line(CommandSourceStack source, String text, ChatFormatting colour) {
        source.sendSuccess(() -> Component.literal(text).withStyle(colour), false);
    }

    /**
     * Tolerates null so the header can still be built, printing nothing in place of a name.
     */
    private static String name(Entity e) {
        return e == null ? "nothing" : e.getName().getString();
    }
}
