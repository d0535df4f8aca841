package net.minecraft.server;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;

/** Stand-in for net.minecraft.server.PlayerAdvancements: the advancement criteria a player was awarded. */
public class PlayerAdvancements {
    private final Set<String> awarded = new HashSet<>();

    public boolean award(AdvancementHolder advancement, String criterion) { return awarded.add(advancement.id() + "/" + criterion); }
}
