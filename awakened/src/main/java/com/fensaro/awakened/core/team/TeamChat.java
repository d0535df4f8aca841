/*
 * Builds and sends the team's chat lines, each starting with the shared prefix from ChatFx. An
 * invite line carries accept and deny buttons whose commands name the inviter, so clicking one
 * runs "awakened team accept <name>" or "awakened team deny <name>"; the picker sends one such row
 * for each inviter. broadcast sends a single prebuilt line to every online member of a team,
 * leaving out one optional UUID.
 */
package com.fensaro.awakened.core.team;

import com.fensaro.awakened.core.ChatFx;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Clickable team messages. */
public final class TeamChat {
    private TeamChat() {}

    /** The shared chat prefix. */
    private static MutableComponent prefix() {
        return ChatFx.prefix();
    }

    /**
     * The invitee gets the text with buttons, and the inviter gets a plain confirmation that names
     * the invitee.
     */
    public static void sendInvite(ServerPlayer inviter, ServerPlayer invitee) {
        String inviterName = inviter.getName().getString();
        invitee.sendSystemMessage(prefix()
            .append(note("awakened.team.invited_you", inviterName))
            .append(buttons(inviterName)));
        tell(inviter, "awakened.team.invite_sent", invitee.getName().getString());
    }

    /** Several open invites and no name given: don't guess, list them. */
    public static void sendInvitePicker(MinecraftServer server, ServerPlayer invitee, List<UUID> inviters) {
        invitee.sendSystemMessage(prefix().append(note("awakened.team.invite_pick")));
        // Each row is the inviter's name, indented by two spaces in gray, followed by the same
        // buttons a single invite carries.
        for (UUID inviter : inviters) {
            String name = TeamActions.nameOf(server, inviter);
            invitee.sendSystemMessage(Component.literal("  " + name + " ")
                .withStyle(ChatFormatting.GRAY)
                .append(buttons(name)));
        }
    }

    public static void tell(ServerPlayer target, String key, Object... args) {
        target.sendSystemMessage(prefix().append(note(key, args)));
    }

    /**
     * The commands carry the inviter's name rather than a UUID, so they run through the name-based
     * accept and deny commands.
     */
    private static MutableComponent buttons(String inviterName) {
        return button("awakened.team.button_accept", ChatFormatting.GREEN, "awakened team accept " + inviterName,
                "awakened.team.button_accept_tip", inviterName)
            .append(Component.literal(" "))
            .append(button("awakened.team.button_deny", ChatFormatting.RED, "awakened team deny " + inviterName,
                "awakened.team.button_deny_tip", inviterName));
    }

    private static MutableComponent button(String labelKey, ChatFormatting color, String command,
                                           String tipKey, Object... tipArgs) {
        return ChatFx.button(labelKey, color, command, tipKey, tipArgs);
    }

    public static void broadcast(MinecraftServer server, UUID teamId, UUID except, Component message) {
        // Returns quietly when there is no server or no team. The line is built once and sent
        // as-is to each member. When except is null, member.equals(null) is always false, so every
        // online member receives it.
        if (server == null || teamId == null) return;
        MutableComponent line = prefix().append(message);
        for (UUID member : TeamService.membersOf(server, teamId)) {
            if (member.equals(except)) continue;
            ServerPlayer online = server.getPlayerList().getPlayer(member);
            if (online != null) online.sendSystemMessage(line);
        }
    }

    /** The shared note style. */
    public static Component note(String key, Object... args) {
        return ChatFx.note(key, args);
    }
}
