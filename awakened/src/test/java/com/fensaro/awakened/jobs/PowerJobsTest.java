package com.fensaro.awakened.jobs;

import static com.fensaro.awakened.jobs.Game.player;
import static com.fensaro.awakened.jobs.Game.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensaro.awakened.client.ClientPowerState;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.QuestData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;
import com.fensaro.awakened.core.quest.Quest;
import com.fensaro.awakened.core.quest.QuestRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The powers and the systems around them: every ability casts, the client learns the power, the goals follow it. */
class PowerJobsTest {
    /**
     * Each power's every slot, unlocked and cast by the server's activation (as the activate key asks it to), then let
     * go, with Dev back in place facing a fresh zombie before each power: no cast throws, and each power has a cast that
     * runs (spends its resource, starts a cooldown or stays active), but those whose casts need more first.
     */
    @Test
    void everyAbilityOfEveryPowerCasts() throws Exception {
        // Souls, a deployed suit, written rules and built-up charge come first for these.
        Set<String> needMore = Set.of("summoning", "exosavant", "command", "kinetic_charger");
        List<String> failed = new ArrayList<>();
        type("close");
        assertFalse(PowerRegistry.all().isEmpty());
        ServerLevel level = player("Dev").level();
        for (Power power : PowerRegistry.all()) {
            player("Dev").snapTo(0.5, 64, 0.5, 0f, 0f);
            player("Dev").setDeltaMovement(Vec3.ZERO);
            Zombie target = new Zombie(level);
            target.setPos(0.5, 64, 5.5);
            level.addFreshEntity(target);
            String at = power.id();
            try {
                type("/awakened power give Dev " + power.id(), "/awakened mastery set Dev 30");
                boolean ran = false;
                for (int slot = 0; slot < power.abilityCount(); slot++) {
                    ServerPlayer dev = player("Dev");
                    Ability ability = power.ability(slot);
                    at = power.id() + ":" + ability.id();
                    PowerService.data(dev).setStamina(1000f);
                    float before = power.resource().current(dev);
                    PowerService.activate(dev, slot);
                    ran |= power.resource().current(dev) != before || ability.cooldownRemainingTicks(dev) > 0 || ability.isActive(dev);
                    type("tick 1");
                    PowerService.release(dev, slot);
                }
                if (!ran && !needMore.contains(power.id())) failed.add(power.id() + ": no cast ran");
            } catch (Throwable e) {
                failed.add(at + ": " + String.valueOf(e.getMessage()).lines().filter(l -> l.contains("Exception") || l.contains("Error"))
                        .findFirst().orElse(e.toString()));
            }
            level.getEntities((Entity) null, null, e -> !(e instanceof Player)).forEach(Entity::discard);
        }
        type("close", "tick 1");
        // The rift's casts send the players standing by into Dev's pocket cell: they come home.
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            if (p.level() != level) p.teleportTo(level, 0.5, 64, 0.5, Set.of(), 0f, 0f, true);
        }
        assertEquals(List.of(), failed);
    }

    @Test
    void theClientLearnsAGivenPower() throws Exception {
        String said = type("/awakened power give Dev teleporter", "/awakened power give Dev hydrokinetic");
        assertEquals("hydrokinetic", ClientPowerState.get().powerId(), said);
        assertTrue(ClientPowerState.get().awakened(), said);
    }

    @Test
    void aGivenPowerBringsItsGoalChain() throws Exception {
        type("/awakened power give Dev teleporter", "/awakened power give Dev pyrokinetic", "/awakened mastery remove Dev");
        List<Quest> goals = QuestRegistry.goalsFor("pyrokinetic");
        Quest first = goals.stream().filter(q -> q.prereq() == null && q.trigger().threshold()).findFirst().orElseThrow();
        Quest next = goals.stream().filter(q -> first.id().equals(q.prereq())).findFirst().orElseThrow();
        assertFalse(AwakenedAttachments.quests(player("Dev")).isComplete(first.id()));
        String said = type("/awakened mastery set Dev " + first.required(), "tick 2");
        QuestData quests = AwakenedAttachments.quests(player("Dev"));
        assertTrue(quests.isComplete(first.id()), said);
        assertFalse(quests.isComplete(next.id()), said);
        assertTrue(ClientPowerState.get().quest(first.id()).complete(), said);
    }
}
