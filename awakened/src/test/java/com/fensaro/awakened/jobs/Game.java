package com.fensaro.awakened.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.startup.Start;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * One game for the whole test run, as a user starts it: the host stand-in loads the mod once (its buses and
 * registries are static) and reads the lines the tests type into its standard input; what it prints is
 * collected. Between two calls of {@link #type} the host waits for input, so a test reads the game's state then.
 */
final class Game {
    /** The host's answer to "keys", typed after each batch of lines: once it shows, the batch has run. */
    private static final String DONE = "[host] key mappings";
    private static final ByteArrayOutputStream SEEN = new ByteArrayOutputStream();
    /** -Djobs.echo=true shows the game's output while the tests run. */
    private static final boolean ECHO = Boolean.getBoolean("jobs.echo");
    private static PipedOutputStream lines;
    private static volatile List<Start.Loaded> mods;
    private static Thread game;

    private Game() {}

    private static synchronized void start() throws IOException {
        if (lines != null) return;
        PrintStream out = System.out;
        lines = new PipedOutputStream();
        PipedInputStream in = new PipedInputStream(lines, 1 << 16);
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { synchronized (SEEN) { SEEN.write(b); } if (ECHO) out.write(b); }
            @Override public void write(byte[] b, int off, int len) { synchronized (SEEN) { SEEN.write(b, off, len); } if (ECHO) out.write(b, off, len); }
        }, true, StandardCharsets.UTF_8));
        Path dir = Files.createTempDirectory("awakened-jobs");
        game = new Thread(() -> {
            try {
                // What Start.main does, keeping the loaded mods and the client registrations they made.
                FMLPaths.gameDir = dir;
                mods = Start.load(Dist.CLIENT);
                Start.play(mods, in);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }, "host");
        game.setDaemon(true);
        game.start();
    }

    private static String seen() {
        synchronized (SEEN) { return SEEN.toString(StandardCharsets.UTF_8); }
    }

    private static boolean waitingForInput() {
        return Arrays.stream(game.getStackTrace()).anyMatch(f -> f.getClassName().equals(PipedInputStream.class.getName()));
    }

    private static int answers(String s) {
        return s.split(Pattern.quote(DONE), -1).length - 1;
    }

    /**
     * Types the lines, waits until the host has run them and returns what it printed meanwhile; fails when the
     * host reports an exception (a stack trace, a failed line, a command's unexpected error, a screen that fails to draw).
     */
    static String type(String... typed) throws IOException, InterruptedException {
        start();
        String before = seen();
        lines.write((String.join("\n", typed) + (typed.length > 0 ? "\n" : "") + "keys\n").getBytes(StandardCharsets.UTF_8));
        lines.flush();
        for (int i = 0; i < 2400 && game.isAlive() && answers(seen().substring(before.length())) == 0; i++) Thread.sleep(10);
        // The host runs one more tick after answering: the test reads the game only once it waits for the next line.
        for (int i = 0; i < 200 && game.isAlive() && !waitingForInput(); i++) Thread.sleep(5);
        String said = seen().substring(before.length()).replaceAll("(?m)^(> keys|" + Pattern.quote(DONE) + ".*)\\R", "");
        assertTrue(answers(seen().substring(before.length())) > 0, (game.isAlive() ? "the host did not answer: " : "the host stopped: ") + said);
        assertFalse(said.contains("\tat ") || said.contains(" failed: ") || said.contains("An unexpected error")
                || said.contains("fails to draw"), said);
        return said;
    }

    /** The event the mod was given at its start to register into (its HUD layers, its menu screens …). */
    static <E extends Event> E registered(Class<E> type) throws IOException, InterruptedException {
        type();
        return type.cast(mods.get(0).events().get(type));
    }

    static ServerPlayer player(String name) {
        return ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayerByName(name);
    }
}
