package com.fensaro.awakened.jobs;

import static com.fensaro.awakened.jobs.Game.player;
import static com.fensaro.awakened.jobs.Game.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensaro.awakened.core.PowerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import org.junit.jupiter.api.Test;

/** The screens a player opens and clicks through, and the HUD layers drawn over the game. */
class ScreenJobsTest {
    @Test
    void eachTabOfTheCharacterCardShowsItsFace() throws Exception {
        type("close", "/awakened power give Dev pyrokinetic", "key key.awakened.open_screen");
        Map<String, String> shows = Map.of("Skills", "Max Stamina", "Relics", "Belt", "Quests", "Goals",
                "Recipes", "Catalysts", "Team", "Invite", "Power", "Fireball");
        for (String tab : List.of("Skills", "Relics", "Quests", "Recipes", "Team", "Power")) {
            String said = type("click " + tab, "screen");
            assertTrue(said.contains("[Dev]   " + shows.get(tab) + "\n"), tab + ": " + said);
        }
    }

    @Test
    void anAdminPanelButtonActsOnTheServer() throws Exception {
        type("close", "/awakened power give Dev pyrokinetic", "key key.awakened.open_admin");
        String said = type("click Set Teleporter", "screen");
        assertEquals("teleporter", PowerService.data(player("Dev")).powerId(), said);
        assertTrue(said.contains("Power: teleporter"), said);
    }

    @Test
    void everyHudLayerDraws() throws Exception {
        type("close", "/awakened power give Dev pyrokinetic", "key key.awakened.activate", "tick 5");
        Minecraft mc = Minecraft.getInstance();
        List<String> failed = new ArrayList<>();
        Map<Identifier, GuiLayer> layers = Game.registered(RegisterGuiLayersEvent.class).layers;
        assertFalse(layers.isEmpty());
        layers.forEach((id, layer) -> {
            try {
                layer.render(new GuiGraphics(mc.guiWidth(), mc.guiHeight()), new DeltaTracker());
            } catch (RuntimeException | LinkageError e) {
                failed.add(id + ": " + e);
            }
        });
        assertEquals(List.of(), failed);
    }
}
