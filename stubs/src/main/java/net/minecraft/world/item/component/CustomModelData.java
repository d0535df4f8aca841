package net.minecraft.world.item.component;

import java.util.List;

/** Stand-in for net.minecraft.world.item.component.CustomModelData, the host's record of that name: only what the mod calls. */
public record CustomModelData(List<Float> floats, List<Boolean> flags, List<String> strings, List<Integer> colors) {
    public Float getFloat(int index) { return index < floats.size() ? floats.get(index) : null; }
}
