package com.fensaro.awakened.jobs;

import static com.fensaro.awakened.jobs.Game.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensaro.awakened.core.trade.TradeRule;

import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.fml.startup.Start;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the game saves, over two runs of the start on one game folder: each run is its own java (the shared game's
 * buses and registries cannot start twice), started as the README's start does, with the lines on its standard input.
 */
class SaveJobsTest {
    private static final String DISCORD = "Join the community on Discord";
    /** The trials card, from its header to its reward line. */
    private static final Pattern TRIALS = Pattern.compile("(?s)\\[Dev]   Trials\\R.*?Reward:[^\\n]*");

    @TempDir
    Path dir;

    /** Runs the start on the game folder with the lines, then quit; returns what it printed. */
    private String run(String... lines) throws Exception {
        String agent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(a -> a.startsWith("-javaagent:")).findFirst().orElseThrow();
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), agent,
                "-cp", System.getProperty("java.class.path"), Start.class.getName(), dir.toString())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write((String.join("\n", lines) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0, out);
        assertFalse(out.contains("\tat ") || out.contains(" failed: ") || Pattern.compile("\\[host] .*fails to").matcher(out).find(), out);
        return out;
    }

    private static String trials(String out) {
        Matcher m = TRIALS.matcher(out);
        assertTrue(m.find(), out);
        return m.group();
    }

    @Test
    void aRestartKeepsPowerMasteryTeamTrialsAdvancementsTheAdvertsCooldownAndRestoresACarvedHole() throws Exception {
        List<String> card = List.of("key key.awakened.open_screen", "screen", "click Quests", "screen");
        String first = run(String.join("\n", "/awakened power give Dev ruin", "/awakened mastery set Dev 30",
                "join Bob", "/awakened team invite Bob", "as Bob /awakened team accept Dev",
                "/setblock 1000 63 2 minecraft:stone", "/setblock 1000 64 2 minecraft:stone", "/setblock 1000 65 2 minecraft:stone",
                "/tp Dev 1000.5 64 0.5 0 0", "key key.awakened.slot_4", "key key.awakened.activate", "tick 10",
                "/setblock 1000 64 2 minecraft:air"), String.join("\n", card));
        assertTrue(first.contains(DISCORD) && first.contains("[First Cast]"), first);
        assertTrue(first.contains("> /setblock 1000 64 2 minecraft:air\n[Dev] Could not set the block"), first);

        String second = run("/awakened team list", "/setblock 1000 64 2 minecraft:air", String.join("\n", card),
                "close", "/tp Dev 1000.5 64 0.5 0 0", "key key.awakened.activate");
        assertFalse(second.contains(DISCORD) || second.contains("[First Cast]"), second);
        assertTrue(second.contains("[Dev]   ★ Dev") && second.contains("Bob (offline)"), second);
        assertTrue(second.contains("[Dev] Changed the block at 1000, 64, 2"), second);
        assertTrue(second.contains("[Dev]   Ruin\n[Dev]   Mastery 30\n"), second);
        assertEquals(trials(first), trials(second));
    }

    /** The trading rule, set by its command in the shared game: the config's file changes, the game reloads it and tells the client. */
    @Nested
    class TradingJobs {
        @Test
        void tradingOffThenOnReSyncsTheClientEachTime() throws Exception {
            try {
                for (int i = 0; i < 2; i++) {
                    String said = type("/awakened trading off");
                    assertFalse(TradeRule.clientAllowed(), said);
                    said = type("/awakened trading on");
                    assertTrue(TradeRule.clientAllowed(), said);
                }
            } finally {
                type("/awakened trading on");
            }
        }
    }
}
