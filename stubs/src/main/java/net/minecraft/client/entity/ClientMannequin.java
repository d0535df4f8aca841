package net.minecraft.client.entity;

import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.client.entity.ClientMannequin: a mannequin as the client sees it. */
public class ClientMannequin extends Avatar {
    public ClientMannequin(EntityType<ClientMannequin> type, Level level) { super(type, level); }
}
