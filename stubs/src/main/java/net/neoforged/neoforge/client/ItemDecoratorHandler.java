package net.neoforged.neoforge.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Stand-in for NeoForge's ItemDecoratorHandler: the decorators registered for each item, run on its slot after the count. */
public final class ItemDecoratorHandler {
    private static final Map<Item, List<IItemDecorator>> DECORATORS = new HashMap<>();

    private ItemDecoratorHandler() {}

    public static void register(Item item, IItemDecorator decorator) { DECORATORS.computeIfAbsent(item, i -> new ArrayList<>()).add(decorator); }

    /** Each decorator draws with its own pose, as the game resets it between them. */
    public static void render(GuiGraphics g, Font font, ItemStack stack, int x, int y) {
        for (IItemDecorator d : DECORATORS.getOrDefault(stack.getItem(), List.of())) {
            g.pose().pushMatrix();
            d.render(g, font, stack, x, y);
            g.pose().popMatrix();
        }
    }
}
