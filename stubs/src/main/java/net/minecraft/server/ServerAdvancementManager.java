package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

/** Stand-in for net.minecraft.server.ServerAdvancementManager: advancements are the data/<ns>/advancement/<path>.json files on the class path. */
public class ServerAdvancementManager {
    public AdvancementHolder get(Identifier id) {
        String file = "data/" + id.getNamespace() + "/advancement/" + id.getPath() + ".json";
        return getClass().getClassLoader().getResource(file) != null ? new AdvancementHolder(id) : null;
    }
}
