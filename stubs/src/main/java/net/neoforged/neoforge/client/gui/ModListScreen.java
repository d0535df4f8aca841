/*
 * Lists the loaded mods as one unscrolled column of buttons sorted by mod id, without the search
 * field, sort buttons and details panel of NeoForge's mod list.
 */
package net.neoforged.neoforge.client.gui;

import java.util.Comparator;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

/** Stand-in for NeoForge's ModListScreen: the loaded mods, one button each to select it, and Config, which opens the selected mod's config screen (inactive when it gave no IConfigScreenFactory). */
public class ModListScreen extends Screen {
    private final Screen parent;
    private ModContainer selected;
    private Button config;

    public ModListScreen(Screen parent) {
        super(Component.literal("Mods"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        List<ModContainer> mods = ModList.get().getMods().stream().sorted(Comparator.comparing(ModContainer::getModId)).toList();
        if (selected == null && !mods.isEmpty()) selected = mods.get(0);
        for (int i = 0; i < mods.size(); i++) {
            ModContainer m = mods.get(i);
            addRenderableWidget(Button.builder(Component.literal(m.getModId()), b -> select(m)).bounds(6, 30 + i * 22, 120, 20).build());
        }
        config = addRenderableWidget(Button.builder(Component.literal("Config"), b -> openConfig()).bounds(width / 2 - 50, height - 28, 100, 20).build());
        select(selected);
    }

    private void select(ModContainer mod) {
        selected = mod;
        config.active = mod != null && mod.getCustomExtension(IConfigScreenFactory.class).isPresent();
    }

    private void openConfig() {
        selected.getCustomExtension(IConfigScreenFactory.class).ifPresent(f -> Minecraft.getInstance().setScreen(f.createScreen(selected, this)));
    }

    @Override
    public void onClose() { Minecraft.getInstance().setScreen(parent); }
}
