package com.fensaro.awakened.jobs;

import static com.fensaro.awakened.jobs.Game.player;
import static com.fensaro.awakened.jobs.Game.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensaro.awakened.client.SpiderSenseFx;
import com.fensaro.awakened.client.SpiderSwingController;
import com.fensaro.awakened.client.screen.RadialWheelScreen;
import com.fensaro.awakened.content.limitless.LimitlessPower;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.PassiveToggleService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Parts of the mod that nothing joined, each reached by the lines a user types. Dev works around x = 700. */
class JoinsJobsTest {
    @Test
    void masteryStopsAtTheCapAndGrowsByTheMultiplier() throws Exception {
        type("close", "/awakened power give Dev pyrokinetic", "/awakened mastery remove Dev");
        try {
            String said = type("/awakened config mastery.maxLevel 2", "/awakened mastery add Dev 100000");
            assertEquals(2, PowerService.data(player("Dev")).masteryLevel(), said);
            said = type("/awakened config mastery.maxLevel 0", "/awakened config mastery.gainMultiplier 0",
                    "/awakened mastery remove Dev", "/awakened mastery add Dev 100000");
            assertEquals(0, PowerService.data(player("Dev")).masteryLevel(), said);
        } finally {
            type("/awakened config mastery.maxLevel 0", "/awakened config mastery.gainMultiplier 1");
        }
    }

    /** A player who never had one makes the unlock advancement once an ability unlocks, and only once. */
    @Test
    void anUnlockedAbilityMakesTheAdvancementOnce() throws Exception {
        if (player("Joy") == null) type("join Joy");
        type("/tp Joy 700.5 64 20.5", "/awakened power give Joy pyrokinetic", "/awakened mastery remove Joy");
        String made = "Joy has made the advancement [Growing Stronger]";
        String said = type("/awakened mastery add Joy 100000");
        assertTrue(said.contains("[Dev] " + made), said);
        said = type("/awakened mastery remove Joy", "/awakened mastery add Joy 100000");
        assertFalse(said.contains(made), said);
    }

    /** A zombie targeting the Spider sets off the sense, drawn toward the zombie's side of the screen; gone, it fades. */
    @Test
    void spiderSenseTinglesTowardAMobTargetingTheHolder() throws Exception {
        type("close", "/tp Dev 700.5 64 0.5 0 0", "/awakened power give Dev spider", "/awakened mastery set Dev 30");
        AABB here = new AABB(690, 54, -10, 711, 74, 11);
        try {
            type("/summon minecraft:zombie 700.5 64 6.5");
            Zombie zombie = player("Dev").level().getEntitiesOfClass(Zombie.class, here).get(0);
            zombie.setNoAi(true);
            zombie.setTarget(player("Dev"));
            String said = type("tick 2");
            // Dev faces +z, so the zombie is straight ahead: the hot wedge sits on the top edge.
            assertTrue(overlay().contains("top"), said);
            zombie.discard();
            said = type("tick 15");
            assertEquals(List.of(), overlay(), said);
        } finally {
            player("Dev").level().getEntitiesOfClass(Zombie.class, here).forEach(Zombie::discard);
            type("/tp Dev 0.5 64 0.5 0 0");
        }
    }

    /** The sense overlay drawn once: "top" for a wedge at the top edge's middle, "edge" for any other band. */
    private static List<String> overlay() {
        List<String> bands = new ArrayList<>();
        GuiGraphics g = new GuiGraphics(480, 270) {
            @Override public void fill(int x1, int y1, int x2, int y2, int color) { bands.add("edge"); }
            @Override public void fillGradient(int x1, int y1, int x2, int y2, int top, int bottom) {
                bands.add(y1 == 0 && x1 == 480 / 2 - 480 / 6 ? "top" : "edge");
            }
        };
        new SpiderSenseFx.Overlay().render(g, new DeltaTracker());
        return bands;
    }

    /** Holding Web Swing moves the client player along the rope, tick by tick. */
    @Test
    void webSwingMovesTheClientPlayer() throws Exception {
        type("close", "/tp Dev 700.5 64 0.5 0 -30", "/awakened power give Dev spider", "/awakened mastery set Dev 30",
                "key key.awakened.slot_1");
        try {
            Vec3 before = Minecraft.getInstance().player.position();
            String said = type("hold key.awakened.activate", "tick 4");
            Vec3 moved = Minecraft.getInstance().player.position().subtract(before);
            assertTrue(moved.length() > 0.3, moved + " " + said);
            assertNotEquals(Vec3.ZERO, Minecraft.getInstance().player.getDeltaMovement(), said);
        } finally {
            type("release key.awakened.activate", "tick 2", "/tp Dev 0.5 64 0.5 0 0");
            SpiderSwingController.forceStop();
            Minecraft.getInstance().player.setDeltaMovement(Vec3.ZERO);
        }
    }

    /** Limitless: holding the secondary key opens the toggle wheel with Infinity; a tap flips Six Eyes and opens nothing. */
    @Test
    void holdingLimitlessSecondaryOpensTheToggleWheel() throws Exception {
        type("close", "/awakened power give Dev limitless");
        String said = type("hold key.awakened.secondary_ability", "tick 14");
        RadialWheelScreen wheel = assertInstanceOf(RadialWheelScreen.class, Minecraft.getInstance().screen, said);
        assertEquals("Toggles", wheel.getTitle().getString(), said);
        assertTrue(type("screen").contains("Infinity"));
        type("release key.awakened.secondary_ability", "close");
        boolean sixEyes = PassiveToggleService.enabled(player("Dev"), LimitlessPower.SIX_EYES.key());
        said = type("key key.awakened.secondary_ability", "tick 1");
        assertNull(Minecraft.getInstance().screen, said);
        assertEquals(!sixEyes, PassiveToggleService.enabled(player("Dev"), LimitlessPower.SIX_EYES.key()), said);
    }

    /** A powerless player hit to near death by Dev awakens only as the awakening rules allow. */
    @Test
    void nearDeathAwakeningFollowsTheRules() throws Exception {
        if (player("Kai") == null) type("join Kai");
        type("close", "/awakened power take Kai", "/tp Kai 700.5 64 -18.5", "/tp Dev 700.5 64 -20.5 0 0");
        try {
            for (String rule : List.of("awakening.chance 0", "awakening.fromPlayerDamage false")) {
                player("Kai").setHealth(6.5f);
                // Back in front of Dev: the blow before knocked him out of reach.
                String said = type("/tp Kai 700.5 64 -18.5", "/awakened config " + rule, "key key.attack", "tick 10");
                assertTrue(player("Kai").getHealth() < 6.5f, said);
                assertFalse(PowerService.data(player("Kai")).awakened(), rule + ": " + said);
                type("/awakened config awakening.chance 1", "/awakened config awakening.fromPlayerDamage true");
            }
            player("Kai").setHealth(6.5f);
            String said = type("/tp Kai 700.5 64 -18.5", "key key.attack", "tick 10");
            assertTrue(PowerService.data(player("Kai")).awakened(), said);
        } finally {
            // The awakening's cinematic runs its course (53 ticks) before the power is taken again.
            type("/tp Dev 0.5 64 0.5 0 0", "/awakened config awakening.chance 1", "/awakened config awakening.fromPlayerDamage true",
                    "tick 50", "/awakened power take Kai");
            player("Kai").setHealth(player("Kai").getMaxHealth());
            player("Dev").setHealth(player("Dev").getMaxHealth());
        }
    }
}
