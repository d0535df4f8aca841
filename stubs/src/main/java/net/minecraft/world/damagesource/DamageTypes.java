package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Stand-in for net.minecraft.world.damagesource.DamageTypes, the host's class of that name: the damage type keys the mod names. */
public final class DamageTypes {
    public static final ResourceKey<DamageType> CACTUS = key("cactus"), CRAMMING = key("cramming"), DROWN = key("drown"), FALL = key("fall"),
            FALLING_ANVIL = key("falling_anvil"), FALLING_BLOCK = key("falling_block"), FALLING_STALACTITE = key("falling_stalactite"), FLY_INTO_WALL = key("fly_into_wall"),
            FREEZE = key("freeze"), GENERIC = key("generic"), GENERIC_KILL = key("generic_kill"), HOT_FLOOR = key("hot_floor"),
            IN_FIRE = key("in_fire"), IN_WALL = key("in_wall"), LAVA = key("lava"), LIGHTNING_BOLT = key("lightning_bolt"),
            MAGIC = key("magic"), MOB_ATTACK = key("mob_attack"), ON_FIRE = key("on_fire"), PLAYER_ATTACK = key("player_attack"),
            PLAYER_EXPLOSION = key("player_explosion"), SONIC_BOOM = key("sonic_boom"), STALAGMITE = key("stalagmite"), SWEET_BERRY_BUSH = key("sweet_berry_bush"),
            THORNS = key("thorns"), EXPLOSION = key("explosion"), ARROW = key("arrow"), THROWN = key("thrown"),
            MOB_PROJECTILE = key("mob_projectile"), INDIRECT_MAGIC = key("indirect_magic");

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
    }
}
