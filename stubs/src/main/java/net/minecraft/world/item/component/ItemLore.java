package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.network.chat.Component;

/** Stand-in for net.minecraft.world.item.component.ItemLore, the host's record of that name: only what the mod calls. */
public record ItemLore(List<Component> lines) {
}
