/*
 * Runs the chat choice for a player whose power is "velocity" and who carries the kinetic_bank
 * var: prompt shows buttons, each button runs an ask subcommand that shows a yes/no confirmation,
 * and yes runs keep, back or fresh under "awakened kineticchoice". Every command handler goes
 * through self, which rejects callers whose choice is not pending, so once keep or a switch clears
 * the marker, later clicks fail with NOT_PENDING. The fresh path is gated by
 * CatalystConfig.bankProgress() in the prompt, in ask and in switchBack. register(IEventBus) must
 * run for the commands to exist, and onLogin repeats the prompt while the choice is pending.
 */
package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.core.CatalystConfig;
import com.fensaro.awakened.core.ChatFx;
import com.fensaro.awakened.core.PowerOwnershipRegistry;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.awaken.AwakeningCinematic;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.PassiveToggleService;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The choice offered to a player on the "velocity" power who carries the marker var: keep
 * Velocity, switch back to Kinetic Charger with mastery carried, or (when bank progress is
 * enabled) switch back fresh.
 */
public final class KineticChoice {

    /**
     * The presence of this var, not its value, marks the choice as pending; MOVE_KEY is removed
     * together with it whenever the choice is settled.
     */
    private static final String MARKER_KEY = "kinetic_bank";
    private static final String MOVE_KEY = "kinetic_move";
    private static final String COMMAND = "awakened kineticchoice";

    /**
     * Thrown by self when the caller's choice is not pending, and by switchBack when the power id
     * migration fails.
     */
    private static final SimpleCommandExceptionType NOT_PENDING =
            new SimpleCommandExceptionType(Component.translatable("commands.awakened.kineticchoice.none"));
    /** The fresh start is only offered while bank progress is enabled. */
    private static final SimpleCommandExceptionType NO_FRESH =
            new SimpleCommandExceptionType(Component.translatable("commands.awakened.kineticchoice.no_fresh"));

    /**
     * Each id is used three ways: as the "ask" subcommand literal, as the final command literal,
     * and as the suffix of the confirm text key; for example FRESH gives "ask fresh",
     * "confirm_fresh" and "awakened kineticchoice fresh".
     */
    private enum Answer {
        KEEP("keep"), BACK("back"), FRESH("fresh");
        final String id;
        Answer(String id) { this.id = id; }
    }

    private KineticChoice() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(KineticChoice::onRegister);
    }

    /**
     * Both conditions are needed, so a player who still has the var but holds another power is not
     * offered the choice.
     */
    private static boolean pending(PowerData data) {
        return "velocity".equals(data.powerId()) && data.hasVar(MARKER_KEY);
    }

    /** On login, show the prompt again if the choice is still pending. */
    public static void onLogin(ServerPlayer player) {
        if (pending(PowerService.data(player))) {
            prompt(player);
        }
    }

    /** The prompt: clickable Keep / Back buttons, plus Fresh when bank progress is enabled. Each
     *  button runs the {@code ask} step, which asks for confirmation. */
    private static void prompt(ServerPlayer player) {
        var line = ChatFx.prefix()
                .append(ChatFx.note("awakened.kinetic_charger.choice_prompt"))
                .append(ChatFx.button("awakened.kinetic_charger.choice_keep", ChatFormatting.GREEN,
                        COMMAND + " ask keep", "awakened.kinetic_charger.choice_keep_tip"))
                .append(Component.literal(" "))
                .append(ChatFx.button("awakened.kinetic_charger.choice_back", ChatFormatting.LIGHT_PURPLE,
                        COMMAND + " ask back", "awakened.kinetic_charger.choice_back_tip"));
        // Hiding the button is not enough on its own, since the commands can be typed; ask and
        // switchBack repeat this check.
        if (CatalystConfig.bankProgress()) {
            line = line.append(Component.literal(" "))
                    .append(ChatFx.button("awakened.kinetic_charger.choice_fresh", ChatFormatting.AQUA,
                            COMMAND + " ask fresh", "awakened.kinetic_charger.choice_fresh_tip"));
        }
        player.sendSystemMessage(line);
    }

    private static void onRegister(RegisterCommandsEvent event) { register(event.getDispatcher()); }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The plain keep/back/fresh literals act at once; the ask literals only show a
        // confirmation; choose shows the prompt again and is the target of the confirmation's no
        // button.
        dispatcher.register(Commands.literal("awakened")
                .then(Commands.literal("kineticchoice")
                        .then(Commands.literal("keep").executes(ctx -> keep(ctx.getSource())))
                        .then(Commands.literal("back").executes(ctx -> switchBack(ctx.getSource(), true)))
                        .then(Commands.literal("fresh").executes(ctx -> switchBack(ctx.getSource(), false)))
                        .then(Commands.literal("ask")
                                .then(Commands.literal("keep").executes(ctx -> ask(ctx.getSource(), Answer.KEEP)))
                                .then(Commands.literal("back").executes(ctx -> ask(ctx.getSource(), Answer.BACK)))
                                .then(Commands.literal("fresh").executes(ctx -> ask(ctx.getSource(), Answer.FRESH))))
                        // re-shows the prompt
                        .then(Commands.literal("choose").executes(ctx -> choose(ctx.getSource())))));
    }

    /** The confirm step: yes runs the chosen command, no shows the prompt again. */
    private static int ask(CommandSourceStack source, Answer answer) throws CommandSyntaxException {
        ServerPlayer player = self(source);
        // Checked before any message is sent, so a typed "ask fresh" with bank progress off shows
        // no confirmation.
        if (answer == Answer.FRESH && !CatalystConfig.bankProgress()) throw NO_FRESH.create();
        // The yes button runs the bare answer command, e.g. BACK runs "awakened kineticchoice
        // back", which calls switchBack with carryMastery true; the no button runs choose.
        player.sendSystemMessage(ChatFx.prefix()
                .append(ChatFx.note("awakened.kinetic_charger.confirm_" + answer.id))
                .append(ChatFx.button("awakened.kinetic_charger.confirm_yes", ChatFormatting.GREEN,
                        COMMAND + " " + answer.id, "awakened.kinetic_charger.confirm_yes_tip"))
                .append(Component.literal(" "))
                .append(ChatFx.button("awakened.kinetic_charger.confirm_no", ChatFormatting.GRAY,
                        COMMAND + " choose", "awakened.kinetic_charger.confirm_no_tip")));
        return 1;
    }

    private static int choose(CommandSourceStack source) throws CommandSyntaxException {
        prompt(self(source));
        return 1;
    }

    private static int keep(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = self(source);
        PowerData data = PowerService.data(player);
        // Keeping Velocity only removes the vars, and the power id stays "velocity"; sync then
        // sends the changed data to the client.
        clearMarker(data);
        PowerService.sync(player);
        source.sendSuccess(() -> Component.translatable("commands.awakened.kineticchoice.kept"), false);
        return 1;
    }

    /**
     * Moves the player from Velocity to Kinetic Charger; {@code carryMastery} keeps the mastery,
     * otherwise the switch starts fresh (only while bank progress is enabled).
     */
    private static int switchBack(CommandSourceStack source, boolean carryMastery) throws CommandSyntaxException {
        ServerPlayer player = self(source);
        // The config check runs before any state is touched, so a refused fresh start changes
        // nothing.
        if (!carryMastery && !CatalystConfig.bankProgress()) throw NO_FRESH.create();
        PowerData data = PowerService.data(player);
        // The pending cinematic is flushed and the current power torn down while the power id is
        // still "velocity", before migration swaps it.
        AwakeningCinematic.flushPending(player);
        PowerService.tearDownPower(player);
        // The migration's false result surfaces as NOT_PENDING, and in that case clearMarker does
        // not run.
        if (!data.migratePowerId("velocity", KineticChargerPower.ID, carryMastery)) throw NOT_PENDING.create();
        clearMarker(data);
        PowerOwnershipRegistry.set(player.level().getServer(), player.getUUID(), KineticChargerPower.ID);
        Power kinetic = PowerRegistry.get(KineticChargerPower.ID);
        // The registry lookup is null-checked; when found, onAwaken plays the charger's awakening
        // effects.
        if (kinetic != null) kinetic.onAwaken(player);
        // Quest progress is reset for the new power before the three syncs send power, quest and
        // passive toggle state to the client.
        QuestSystem.resetForPowerChange(player);
        PowerService.sync(player);
        QuestSystem.sync(player);
        PassiveToggleService.sync(player);
        String done = carryMastery ? "commands.awakened.kineticchoice.back" : "commands.awakened.kineticchoice.fresh";
        source.sendSuccess(() -> Component.translatable(done), false);
        return 1;
    }

    /**
     * Test helper: puts the caller on Velocity if needed, sets the marker and shows the prompt.
     */
    public static int test(CommandSourceStack source) throws CommandSyntaxException {
        // Uses getPlayerOrException instead of self, because the marker is not set yet and self
        // would reject the caller.
        ServerPlayer player = source.getPlayerOrException();
        // The power and quests change only when the caller is not already on Velocity, so a repeat
        // run just sets the marker and shows the prompt again.
        if (!"velocity".equals(PowerService.data(player).powerId())) {
            PowerService.setPower(player, "velocity");
            QuestSystem.resetForPowerChange(player);
            QuestSystem.sync(player);
        }
        // Any value works here, since pending only checks that the var exists.
        PowerService.data(player).setVar(MARKER_KEY, 1f);
        PowerService.sync(player);
        prompt(player);
        return 1;
    }

    private static void clearMarker(PowerData data) {
        data.removeVar(MARKER_KEY);
        data.removeVar(MOVE_KEY);
    }

    /** The calling player, only while their choice is pending. */
    private static ServerPlayer self(CommandSourceStack source) throws CommandSyntaxException {
        // Throws when the command source is not a player, e.g. the console.
        ServerPlayer player = source.getPlayerOrException();
        if (!pending(PowerService.data(player))) throw NOT_PENDING.create();
        return player;
    }
}
