package com.fensaro.awakened.content.pocket;

import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.context.ParsedCommandNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.border.WorldBorder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Keeps the Rift Dimension's {@link WorldBorder} at the maximum size, centred
 * on the origin.
 *
 * <p>The border is checked every server tick against its live state and
 * re-asserted whenever it drifts; occupants are sent the full border whenever
 * they are new to the dimension or it was just re-asserted. {@code /worldborder
 * add} is vetoed while the source stands in the dimension.
 */
public final class RiftBorder {

    /** The border size held in the rift. */
    private static final double MAX = 59_999_968.0;

    /** The absolute maximum size set on the rift's border. */
    private static final int ABSOLUTE_MAX = 30_000_000 - 16;

    /** Players already sent the border, keyed by UUID; entries for players no
     *  longer in the rift are swept each tick. */
    private static final Map<UUID, ServerPlayer> informed = new HashMap<>();

    private RiftBorder() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(RiftBorder::onServerTick);
        gameBus.addListener(RiftBorder::onServerStopped);
        gameBus.addListener(RiftBorder::onCommand);
    }

    /** Veto the vanilla {@code /worldborder add} while the source is standing
     *  in the dimension. */
    private static void onCommand(CommandEvent event) {
        ParseResults<CommandSourceStack> parse = event.getParseResults();
        List<ParsedCommandNode<CommandSourceStack>> nodes = parse.getContext().getNodes();
        // Needs both the "worldborder" and "add" literals. Other subcommands and a bare
        // "worldborder" pass through.
        if (nodes.size() < 2
                || !"worldborder".equals(nodes.get(0).getNode().getName())
                || !"add".equals(nodes.get(1).getNode().getName())) {
            return;
        }
        CommandSourceStack source = parse.getContext().getSource();
        // Judged by the source's own level, so a source in another dimension is not vetoed.
        if (!RiftSpace.DIMENSION.equals(source.getLevel().dimension())) {
            return;
        }
        source.sendFailure(Component.translatable("awakened.pocket.worldborder_add"));
        event.setCanceled(true);
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        informed.clear();
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        ServerLevel rift = RiftSpace.riftLevel(event.getServer());
        if (rift == null) {
            // No rift level means no occupants. Forgetting everyone makes returning players get
            // the border sent again.
            informed.clear();
            return;
        }
        WorldBorder border = rift.getWorldBorder();
        inform(rift, border, enforce(border));
    }

    /** Hold the border at the maximum, re-asserting only on drift.
     *  @return whether it was (re)set this tick. */
    private static boolean enforce(WorldBorder border) {
        // Exact comparisons hold because every value is written from these same constants below.
        if (border.getSize() == MAX
                && border.getLerpTarget() == MAX // no half-applied shrink underfoot
                && border.getCenterX() == 0
                && border.getCenterZ() == 0
                && border.getAbsoluteMaxSize() == ABSOLUTE_MAX) {
            return false;
        }
        // MAX is twice ABSOLUTE_MAX, so the border reaches ±ABSOLUTE_MAX from the origin on both
        // axes.
        border.setAbsoluteMaxSize(ABSOLUTE_MAX);
        border.setCenter(0, 0);
        // A plain setSize replaces any running lerp, so the lerp-target check passes on the next
        // tick.
        border.setSize(MAX);
        return true;
    }

    /** Send the border to every occupant who is new since last tick, or to
     *  everyone when it was just re-asserted. */
    private static void inform(ServerLevel rift, WorldBorder border, boolean resend) {
        List<ServerPlayer> occupants = rift.players();
        if (occupants.isEmpty()) {
            informed.clear();
            return;
        }
        // Drops players who left, so coming back later counts as new.
        informed.keySet().removeIf(id -> rift.getPlayerByUUID(id) == null);
        for (ServerPlayer player : occupants) {
            // put runs before the resend test, so every occupant is recorded each tick. A
            // different ServerPlayer instance under the same UUID also counts as new.
            if (informed.put(player.getUUID(), player) != player || resend) {
                player.connection.send(new ClientboundInitializeBorderPacket(border));
            }
        }
    }
}
