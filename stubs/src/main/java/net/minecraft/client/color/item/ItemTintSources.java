package net.minecraft.client.color.item;

import com.mojang.serialization.MapCodec;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** Stand-in for net.minecraft.client.color.item.ItemTintSources: the tint source types item models name, by id. */
public final class ItemTintSources {
    public static final Map<Identifier, MapCodec<? extends ItemTintSource>> ID_MAPPER = new HashMap<>();

    private ItemTintSources() {}
}
