/*
 * Holds one supplier per entity type, built once from the table, and types missing from the table
 * have none.
 */
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/** Stand-in for net.minecraft.world.entity.ai.attributes.DefaultAttributes, the host's default attributes per entity type. */
public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>(Map.of(EntityType.PLAYER, Player.createAttributes().build()));

    static {
        // The vanilla mobs' base values: max health, movement speed, attack damage, armour.
        Object[][] table = {
            {EntityType.ZOMBIE, 20, 0.23, 3, 2}, {EntityType.CREEPER, 20, 0.25, 2, 0}, {EntityType.SKELETON, 20, 0.25, 2, 0},
            {EntityType.STRAY, 20, 0.25, 2, 0}, {EntityType.BOGGED, 16, 0.25, 2, 0}, {EntityType.WITHER_SKELETON, 20, 0.25, 4, 0},
            {EntityType.SPIDER, 16, 0.3, 2, 0}, {EntityType.GUARDIAN, 30, 0.5, 6, 0}, {EntityType.ELDER_GUARDIAN, 80, 0.3, 8, 0},
            {EntityType.WARDEN, 500, 0.3, 30, 0}, {EntityType.WITHER, 300, 0.6, 2, 4}, {EntityType.EVOKER, 24, 0.5, 2, 0},
            {EntityType.VEX, 14, 0.7, 4, 0}, {EntityType.ILLUSIONER, 32, 0.5, 2, 0}, {EntityType.PILLAGER, 24, 0.35, 5, 0},
            {EntityType.VINDICATOR, 24, 0.35, 5, 0}, {EntityType.PIGLIN, 16, 0.35, 5, 0}, {EntityType.PIGLIN_BRUTE, 50, 0.35, 7, 0},
            {EntityType.ZOMBIFIED_PIGLIN, 20, 0.23, 5, 2}, {EntityType.BLAZE, 20, 0.23, 6, 0}, {EntityType.GHAST, 10, 0.7, 2, 0},
            {EntityType.PHANTOM, 20, 0.7, 6, 0}, {EntityType.ENDER_DRAGON, 200, 0.7, 2, 0}, {EntityType.BAT, 6, 0.7, 2, 0},
            {EntityType.CHICKEN, 4, 0.25, 2, 0}, {EntityType.COW, 10, 0.2, 2, 0}, {EntityType.HORSE, 22, 0.225, 2, 0},
            {EntityType.DONKEY, 22, 0.175, 2, 0}, {EntityType.MULE, 22, 0.175, 2, 0}, {EntityType.SKELETON_HORSE, 15, 0.2, 2, 0},
            {EntityType.ZOMBIE_HORSE, 15, 0.2, 2, 0}, {EntityType.STRIDER, 20, 0.175, 2, 0}, {EntityType.TURTLE, 30, 0.25, 2, 0},
            {EntityType.AXOLOTL, 14, 1.0, 2, 0}, {EntityType.DOLPHIN, 10, 1.2, 3, 0}, {EntityType.SQUID, 10, 0.7, 2, 0},
            {EntityType.GLOW_SQUID, 10, 0.7, 2, 0}, {EntityType.COD, 3, 0.7, 2, 0}, {EntityType.SALMON, 3, 0.7, 2, 0},
            {EntityType.PUFFERFISH, 3, 0.7, 2, 0}, {EntityType.TROPICAL_FISH, 3, 0.7, 2, 0}, {EntityType.TADPOLE, 6, 1.0, 2, 0},
        };
        // Each type gets only health, speed, damage and armour over the shared mob defaults, plus
        // knockback resistance for the warden; the game's suppliers set more per type, such as the
        // zombie's follow range of 35.
        for (Object[] row : table) {
            AttributeSupplier.Builder b = Mob.createMobAttributes().add(Attributes.MAX_HEALTH, ((Number) row[1]).doubleValue())
                    .add(Attributes.MOVEMENT_SPEED, (double) row[2]).add(Attributes.ATTACK_DAMAGE, ((Number) row[3]).doubleValue())
                    .add(Attributes.ARMOR, ((Number) row[4]).doubleValue());
            if (row[0] == EntityType.WARDEN) b.add(Attributes.KNOCKBACK_RESISTANCE, 1);
            SUPPLIERS.put((EntityType<?>) row[0], b.build());
        }
    }

    private DefaultAttributes() {}

    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
    public static boolean hasSupplier(EntityType<?> type) { return SUPPLIERS.containsKey(type); }
    public static AttributeSupplier getSupplier(EntityType<?> type) { return SUPPLIERS.get(type); }
}
