/*
 * Draws the Team card and handles its clicks and scrolling. The card shows a header, then pending
 * invites with accept and deny chips, then either member rows and a friendly-fire toggle or a
 * no-team line, then action chips, and below them an optional invite picker of online players.
 * height() repeats the vertical layout of draw() so the card gets the right amount of space. Both
 * read ClientTeamState and the OPEN/SCROLL entries in the card context's transient state. Those
 * entries are also changed by scrolled() and the chip callbacks, and clicks are passed on to
 * ClientTeamState actions.
 */
package com.fensaro.awakened.client.screen.card.faces;

import com.fensaro.awakened.client.ClientTeamState;
import com.fensaro.awakened.client.screen.card.CardContext;
import com.fensaro.awakened.client.screen.card.CardFace;
import com.fensaro.awakened.client.screen.card.CardGfx;
import com.fensaro.awakened.core.net.SyncTeamPayload;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;

/** The Team card face. */
public final class TeamFace implements CardFace {
    /**
     * Row heights used as y steps; height() and draw() must advance by the same amounts or the
     * drawn card overflows its reserved space.
     */
    private static final int HEAD = 14, MEMBER_ROW = 24, INVITE_ROW = 16, FF_ROW = 16;
    private static final int PICK_ROW = 14, PICK_ROWS = 6, PICK_ROWS_COMPACT = 4;
    /** The invite picker's open flag and scroll offset live in the card's transient state. */
    private static final String OPEN = "team.picker", SCROLL = "team.pickerScroll";

    @Override
    public int height(CardContext ctx, int w, boolean compact) {
        // The trailing 12 is the action chip row. For example, in a team of 3 with no invites the
        // height is 14+0+3*24+2+16+12 = 116, and outside a team it is 14+14+12 = 40.
        int h = HEAD + invitesH() + (ClientTeamState.inTeam()
                ? ClientTeamState.members().size() * MEMBER_ROW + 2 + FF_ROW : 14) + 12;
        if (pickerOpen(ctx)) {
            int n = invitablePlayers(ctx).size();
            int rows = Math.min(n, pickRows(compact));
            // 14 covers the gap and rule below the actions and 13 the picker header, which matches
            // the 20+6+13 offsets in draw(). The extra 10 is the "more" line. With 9 players and 6
            // rows this adds 13+14+84+10.
            h += 13 + 14 + rows * PICK_ROW + (n > rows ? 10 : 0);
        }
        return h;
    }

    @Override
    public void draw(CardGfx gfx, CardContext ctx, int x, int y, int w, boolean compact) {
        gfx.textBold(Component.translatable("awakened.screen.team_header"), x, y, 0xFFEDE8DF);
        int yy = y + HEAD;
        // invites() returns invitesH(), so this advance always equals what height() counted.
        yy += invites(gfx, x, yy, w);
        if (ClientTeamState.inTeam()) {
            yy += members(gfx, ctx, x, yy, w) + 2;
            yy += friendlyFire(gfx, x, yy, w);
        } else {
            gfx.text(Component.translatable("awakened.screen.team_none"), x, yy, 0xFFA39E96);
            yy += 14;
        }
        // Actions are drawn at yy without advancing it, so the picker offset below has to step
        // past the action row itself.
        actions(gfx, ctx, x, yy, w);
        if (pickerOpen(ctx)) {
            yy += PICK_ROW * 1 + 6;
            gfx.rule(x, yy, w);
            picker(gfx, ctx, x, yy + 6, w, pickRows(compact));
        }
    }

    @Override
    public boolean scrolled(CardContext ctx, double amount) {
        // Returning false leaves the scroll event for other handlers when the picker is closed or
        // the amount is zero.
        if (!pickerOpen(ctx) || amount == 0) return false;
        // The compact row count here is chosen from a screen height under 300, not from the draw
        // flag.
        int max = Math.max(0, invitablePlayers(ctx).size() - pickRows(ctx.screen.height < 300));
        // A positive amount moves one row toward the start of the list. For example, with 10
        // players and 6 rows the max is 4, so scrolling down from 4 gives 5, which is clamped back
        // to 4.
        int s = ctx.get(SCROLL, 0) + (amount > 0 ? -1 : 1);
        ctx.put(SCROLL, Math.max(0, Math.min(max, s)));
        return true;
    }

    /** Pending invites — a small section above the team, visible whether or not you're in one. */
    private static int invitesH() {
        int n = ClientTeamState.invites().size();
        // For example, two invites give 2*16+4 = 36. With no invites the section takes no space at
        // all.
        return n > 0 ? n * INVITE_ROW + 4 : 0;
    }

    private static int invites(CardGfx gfx, int x, int y, int w) {
        int ry = y;
        for (String inviter : ClientTeamState.invites()) {
            String key = "team/answer/" + inviter;
            // Chips are placed by their right edge and return their width, which lets accept sit
            // left of deny. The inviter in the key keeps each row's hit targets distinct.
            int dw = gfx.chip(x + w, ry, Component.translatable("awakened.screen.team_deny").getString(), true,
                    key + "/deny", () -> ClientTeamState.denyInvite(inviter));
            int aw = gfx.chip(x + w - dw - 4, ry, Component.translatable("awakened.screen.team_accept").getString(),
                    true, key + "/accept", () -> ClientTeamState.acceptInvite(inviter));
            String t = Component.translatable("awakened.screen.team_invited_by", inviter).getString();
            // The invite text is clipped to the width left after both chips and a 12-unit margin.
            gfx.text(gfx.clip(t, w - dw - aw - 12), x, ry + 2, 0xFFEDE8DF);
            ry += INVITE_ROW;
        }
        return invitesH();
    }

    private static int members(CardGfx gfx, CardContext ctx, int x, int y, int w) {
        boolean lead = ClientTeamState.youLead();
        // When there is no local player, self is null, so no member matches and no power line is
        // drawn.
        UUID self = ctx.mc.player != null ? ctx.mc.player.getUUID() : null;
        List<SyncTeamPayload.Member> members = ClientTeamState.members();
        for (int i = 0; i < members.size(); i++) {
            SyncTeamPayload.Member m = members.get(i);
            int ry = y + i * MEMBER_ROW, tx = x + 16 + 6;
            head(gfx, ctx, m.id(), x, ry);
            // The leader's name is bold. The width returned by text() places the leader tag 6
            // units after the name.
            int nx = tx + (m.leader() ? gfx.textBold(m.name(), tx, ry, 0xFFEDE8DF) : gfx.text(m.name(), tx, ry, 0xFFEDE8DF));
            if (m.leader()) gfx.text(Component.translatable("awakened.screen.team_leader"), nx + 6, ry, 0xFFA9A39A);
            int px = tx;
            // Only your own row shows your power name on the second line, and the offline label
            // then shifts right past it.
            if (m.id().equals(self))
                px += gfx.text(ctx.power.displayName(), tx, ry + 10, 0xFFC9C3B8) + 6;
            if (!m.online()) gfx.text(Component.translatable("awakened.screen.team_offline"), px, ry + 10, 0xFFA39E96);
            // Kick chips appear only when you lead, and never on the leader's own row.
            if (lead && !m.leader()) {
                String name = m.name();
                gfx.chip(x + w, ry + 3, Component.translatable("awakened.screen.team_kick").getString(), true,
                        "team/kick/" + name, () -> ClientTeamState.kick(name));
            }
        }
        return members.size() * MEMBER_ROW;
    }

    private static void head(CardGfx gfx, CardContext ctx, UUID id, int x, int y) {
        ClientPacketListener conn = ctx.mc.getConnection();
        // Players missing from the connection's player list, or any player when there is no
        // connection, get the default skin for their UUID.
        PlayerInfo info = conn != null ? conn.getPlayerInfo(id) : null;
        PlayerFaceRenderer.draw(gfx.g, info != null ? info.getSkin() : DefaultPlayerSkin.get(id), x, y, 16);
    }

    private static int friendlyFire(CardGfx gfx, int x, int y, int w) {
        boolean ff = ClientTeamState.friendlyFire();
        boolean lead = ClientTeamState.youLead();
        gfx.text(Component.translatableWithFallback("awakened.card.team.friendly_fire", "Friendly fire"), x, y + 2, 0xFFEDE8DF);
        // The chip width is fixed to the wider of ON and OFF plus padding, so the chip keeps its
        // size when toggled.
        int cw = Math.max(gfx.width("ON"), gfx.width("OFF")) + 10;
        gfx.chip(x + w, y, ff ? "ON" : "OFF", cw, true, ff, false, !lead, "team/ff",
                ClientTeamState::toggleFriendlyFire);
        return FF_ROW;
    }

    private static void actions(CardGfx gfx, CardContext ctx, int x, int y, int w) {
        gfx.chip(x, y, Component.translatable(pickerOpen(ctx) ? "awakened.screen.team_invite_close"
                : "awakened.screen.team_invite").getString(), false, "team/invite",
                () -> togglePicker(ctx));
        // Outside a team only the invite chip is shown.
        if (!ClientTeamState.inTeam()) return;
        int right = x + w;
        // When you lead, Disband takes the right edge and Leave shifts left by Disband's width
        // plus 6.
        if (ClientTeamState.youLead())
            right -= gfx.chip(right, y, Component.translatable("awakened.screen.team_disband").getString(), 0, true,
                    false, true, false, "team/disband", ClientTeamState::disband) + 6;
        gfx.chip(right, y, Component.translatable("awakened.screen.team_leave").getString(), true, "team/leave",
                ClientTeamState::leave);
    }

    private static boolean pickerOpen(CardContext ctx) {
        // A missing entry reads as false, so the picker starts closed.
        return ctx.get(OPEN, false);
    }

    private static void togglePicker(CardContext ctx) {
        // Closing stores null in place of false. Every toggle also clears the scroll entry, so the
        // list reopens at the top.
        ctx.put(OPEN, pickerOpen(ctx) ? null : Boolean.TRUE);
        ctx.put(SCROLL, null);
    }

    private static int pickRows(boolean compact) {
        return compact ? PICK_ROWS_COMPACT : PICK_ROWS;
    }

    /**
     * The invite picker — one click on a row sends the invite; the typed route stays available too.
     * The list is every online player who can still be invited; the team's members and yourself never
     * appear in it.
     */
    private static void picker(CardGfx gfx, CardContext ctx, int x, int y, int w, int rows) {
        List<String> names = invitablePlayers(ctx);
        // The stored scroll is clamped again here because the player list can shrink between
        // scroll events.
        int max = Math.max(0, names.size() - rows);
        int scroll = Math.min(ctx.get(SCROLL, 0), max);

        Component header = names.isEmpty() ? Component.translatable("awakened.screen.team_invite_nobody")
                : Component.translatable("awakened.screen.team_invite_pick", names.size());
        gfx.text(header, x, y, 0xFFC9C3B8);
        gfx.chip(x + w, y - 2, Component.translatable("awakened.screen.team_invite_type").getString(), true,
                "team/type", () -> promptInvite(ctx));

        int ry = y + 13;
        String label = Component.translatable("awakened.screen.team_invite_do").getString();
        // Only the window from scroll to scroll+rows is drawn.
        for (int i = scroll; i < Math.min(names.size(), scroll + rows); i++) {
            String name = names.get(i);
            String key = "team/pick/" + name;
            // The row hit area and its chip share this action. After sending the invite it closes
            // the picker and resets the scroll.
            Runnable invite = () -> {
                ClientTeamState.invite(name);
                ctx.put(OPEN, null);
                ctx.put(SCROLL, null);
            };
            boolean hov = gfx.hover(key);
            // The hover fill is drawn before the row's text, so the name shows on top of it.
            if (hov) gfx.fill(x - 4, ry - 1, w + 8, PICK_ROW, 0xFF363330);
            gfx.hit(x - 4, ry - 1, w + 8, PICK_ROW, key, invite);
            gfx.text(name, x, ry + 2, hov ? 0xFFEDE8DF : 0xFFC9C3B8);
            gfx.chip(x + w, ry, label, true, key + "/chip", invite);
            ry += PICK_ROW;
        }
        // The hidden count is the total minus visible rows, whatever the scroll position. For
        // example, 9 names and 6 rows give 3.
        if (max > 0)
            gfx.text(Component.translatable("awakened.screen.team_invite_more", names.size() - rows), x, ry, 0xFFA39E96);
    }

    /** Every online player except the team's own members and yourself, alphabetical. */
    private static List<String> invitablePlayers(CardContext ctx) {
        ClientPacketListener conn = ctx.mc.getConnection();
        // With no connection or no player the list is empty, and the picker shows its nobody
        // header.
        if (conn == null || ctx.mc.player == null) return List.of();

        Set<String> exclude = new HashSet<>();
        // Exclusion matches exact name strings, while the sort below ignores case.
        exclude.add(ctx.mc.player.getName().getString());
        for (SyncTeamPayload.Member m : ClientTeamState.members()) exclude.add(m.name());

        List<String> names = new ArrayList<>();
        for (PlayerInfo info : conn.getOnlinePlayers()) {
            String name = profileName(info.getProfile());
            if (!exclude.contains(name)) names.add(name);
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    private static String profileName(GameProfile profile) {
        return profile.name();
    }

    private static void promptInvite(CardContext ctx) {
        // Opens chat prefilled with the invite command, so any name can be typed, including one
        // not in the list.
        ctx.mc.setScreen(new ChatScreen("/awakened team invite ", false));
    }
}
