package com.fensaro.awakened;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensaro.awakened.core.PowerService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.startup.Start;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs as a player meets them: lines typed into the host, then the game's state read back. */
class HostJobsTest {
    private static final String DONE = "[host] key mappings";
    private static final ByteArrayOutputStream SEEN = new ByteArrayOutputStream();
    private static PipedOutputStream lines;
    private static PrintStream stdout;
    private static InputStream stdin;
    private static Thread game;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        stdout = System.out;
        stdin = System.in;
        lines = new PipedOutputStream();
        System.setIn(new PipedInputStream(lines, 1 << 16));
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { synchronized (SEEN) { SEEN.write(b); } }
            @Override public void write(byte[] b, int off, int len) { synchronized (SEEN) { SEEN.write(b, off, len); } }
        }, true, StandardCharsets.UTF_8));
        game = new Thread(() -> {
            try {
                Start.main(new String[] {dir.toString()});
            } catch (Exception e) {
                e.printStackTrace(stdout);
            }
        });
        game.start();
        type();
    }

    @AfterAll
    static void stop() throws Exception {
        lines.write("quit\n".getBytes(StandardCharsets.UTF_8));
        lines.flush();
        game.join(30_000);
        System.setOut(stdout);
        System.setIn(stdin);
    }

    private static String seen() {
        synchronized (SEEN) { return SEEN.toString(StandardCharsets.UTF_8); }
    }

    /** Types the lines, then waits until the host has run them; returns what it printed meanwhile. */
    private static String type(String... typed) throws IOException, InterruptedException {
        String before = seen();
        int done = before.split(java.util.regex.Pattern.quote(DONE), -1).length;
        lines.write((String.join("\n", typed) + (typed.length > 0 ? "\n" : "") + "keys\n").getBytes(StandardCharsets.UTF_8));
        lines.flush();
        for (int i = 0; i < 1200 && seen().split(java.util.regex.Pattern.quote(DONE), -1).length <= done; i++) Thread.sleep(50);
        String now = seen();
        assertTrue(now.split(java.util.regex.Pattern.quote(DONE), -1).length > done, "the host did not answer: " + now.substring(before.length()));
        return now.substring(before.length());
    }

    private static ServerPlayer player(String name) {
        return ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayerByName(name);
    }

    @Test
    void aGivenPowerIsActivatedByItsKey() throws Exception {
        String said = type("/awakened power give Dev pyrokinetic");
        ServerPlayer dev = player("Dev");
        assertEquals("pyrokinetic", PowerService.data(dev).powerId(), said);
        float before = PowerService.data(dev).stamina();
        said = type("key key.awakened.activate", "tick 5");
        stdout.println(said + " stamina " + before + " -> " + PowerService.data(dev).stamina());
    }
}
