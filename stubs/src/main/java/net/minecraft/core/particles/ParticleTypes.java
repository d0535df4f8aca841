package net.minecraft.core.particles;

import java.lang.reflect.Field;

/** Stand-in for net.minecraft.core.particles.ParticleTypes: the vanilla particle types the mod names. */
public final class ParticleTypes {
    public static SimpleParticleType ANGRY_VILLAGER, ASH, BUBBLE, BUBBLE_COLUMN_UP, BUBBLE_POP, CAMPFIRE_COSY_SMOKE, CLOUD, COMPOSTER, CRIT,
        DAMAGE_INDICATOR, DRIPPING_WATER, ELECTRIC_SPARK, ENCHANT, END_ROD, EXPLOSION, EXPLOSION_EMITTER, FALLING_WATER,
        FIREFLY, FLAME, GUST, HAPPY_VILLAGER, HEART, ITEM_SNOWBALL, LARGE_SMOKE, LAVA, POOF, PORTAL, REVERSE_PORTAL,
        SCULK_SOUL, SMALL_FLAME, SMOKE, SNOWFLAKE, SONIC_BOOM, SOUL, SOUL_FIRE_FLAME, SPLASH, SPORE_BLOSSOM_AIR, SQUID_INK,
        SWEEP_ATTACK, TOTEM_OF_UNDYING, WHITE_ASH, WHITE_SMOKE, WITCH;
    public static ParticleType<BlockParticleOption> BLOCK, DUST_PILLAR, FALLING_DUST;
    public static ParticleType<ColorParticleOption> TINTED_LEAVES;
    public static ParticleType<DustParticleOptions> DUST;
    public static ParticleType<ItemParticleOption> ITEM;
    public static ParticleType<PowerParticleOption> DRAGON_BREATH;

    static {
        try {
            // Each public field gets a new type with overrideLimiter false, and the non-simple
            // kinds get null codecs, whereas some of the game's registered types override the
            // limiter.
            for (Field f : ParticleTypes.class.getFields())
                f.set(null, f.getType() == SimpleParticleType.class ? new SimpleParticleType(false) : new ParticleType<>(false));
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private ParticleTypes() {}
}
