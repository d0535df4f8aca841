package net.neoforged.fml.startup;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** The host's hand on a container screen: slots clicked by number, and the slots listed with their stacks. */
final class Containers {
    private final Minecraft mc = Minecraft.getInstance();
    private final Mouse mouse;

    Containers(Mouse mouse) { this.mouse = mouse; }

    /** slot <n> [shift|right]: the mouse clicks slot n of the open container screen (left; shift-click; right: half, or one put down). */
    void slot(String arg) {
        String[] w = arg.split("\\s+");
        String how = w.length > 1 ? w[1] : "";
        if (!(mc.screen instanceof AbstractContainerScreen<?> screen)) {
            System.out.println("[host] no container screen is open");
            return;
        }
        List<Slot> slots = screen.getMenu().slots;
        int n;
        try {
            n = Integer.parseInt(w[0]);
        } catch (NumberFormatException e) {
            n = -1;
        }
        if (n < 0 || n >= slots.size() || w.length > 2 || !List.of("", "shift", "right").contains(how)) {
            System.out.println("[host] slot <0-" + (slots.size() - 1) + "> [shift|right]");
            return;
        }
        Slot s = slots.get(n);
        mouse.clickAt(screen.getGuiLeft() + s.x + 8, screen.getGuiTop() + s.y + 8, how.equals("right") ? 1 : 0, how.equals("shift") ? 1 : 0);
    }

    /** Lists the menu's slots that hold a stack, the empty ones as ranges, and the stack the mouse carries. */
    static void print(String name, AbstractContainerMenu menu) {
        List<String> empty = new ArrayList<>();
        for (int i = 0; i < menu.slots.size(); i++) {
            ItemStack stack = menu.slots.get(i).getItem();
            if (!stack.isEmpty()) {
                System.out.println(name + "  slot " + i + ": " + count(stack));
                continue;
            }
            int from = i;
            while (i + 1 < menu.slots.size() && menu.slots.get(i + 1).getItem().isEmpty()) i++;
            empty.add(from == i ? "" + i : from + "-" + i);
        }
        if (!empty.isEmpty()) System.out.println(name + "  empty slots: " + String.join(", ", empty));
        if (!menu.getCarried().isEmpty()) System.out.println(name + "  carried: " + count(menu.getCarried()));
    }

    private static String count(ItemStack stack) { return stack.getCount() + " " + stack.getHoverName().getString(); }
}
