package com.fensaro.awakened.content.spider;

import com.fensaro.awakened.core.data.PowerData;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The four web shot types. Each has its own stamina cost, its own mastery
 * unlock level, an optional gauntlet requirement, a flight profile, a theme
 * colour and a selector icon. What happens on contact is the type's
 * {@link #apply} override.
 */
public enum WebType {
    /**
     * Arguments are key, stamina cost, mastery unlock level, gauntlet gate, flight look, ARGB
     * colour and icon. SPLAT is the only type with no gate and unlock level 0.
     */
    SPLAT("splat", 3F, 0, false, Flight.GLOB, 0xFFE8ECF5, Items.COBWEB) {
        @Override
        public void apply(ServerPlayer caster, ServerLevel level, @Nullable LivingEntity hit, Vec3 pos) {
            // Delegated so WebType stays free of the deployment logic.
            Webbing.splat(caster, level, hit, pos);
        }
    },
    /**
     * Zero gravity plus the highest speed makes this a straight, fast shot; contactRadius widens
     * the hit to 0.4 blocks.
     */
    RAZOR("razor", 15F, 2, true, Flight.RAZOR, 0xFFE23B3B, Items.IRON_SWORD) {
        @Override
        public float velocity() {
            return 3.4F; // a blade, not a glob: flatter and much faster
        }

        @Override
        public double gravity() {
            return 0; // flies straight
        }

        @Override
        public double contactRadius() {
            return 0.4; // a blade's blur, not a glob's bulk
        }

        @Override
        public void apply(ServerPlayer caster, ServerLevel level, @Nullable LivingEntity hit, Vec3 pos) {
            SpiderDeployables.razor(caster, level, hit, pos);
        }
    },
    /**
     * Gravity 0.05 is five times the default 0.01, and velocity 1.6 is below the default 2.4.
     */
    IMPACT("impact", 30F, 3, true, Flight.BALL, 0xFFE0A030, Items.TNT) {
        @Override
        public float velocity() {
            return 1.6F; // a lobbed ball: slowest, highest arc
        }

        @Override
        public double gravity() {
            return 0.05; // heavy: the lobbed ball drops fast
        }

        @Override
        public double contactRadius() {
            return 0.9; // a ball gets a generous catch
        }

        @Override
        public void apply(ServerPlayer caster, ServerLevel level, @Nullable LivingEntity hit, Vec3 pos) {
            SpiderDeployables.impact(caster, level, hit, pos);
        }
    },
    /**
     * WALL has the highest cost (50) and level (4), but it keeps the default zero contact radius.
     */
    WALL("wall", 50F, 4, true, Flight.GLOB, 0xFF9AA2B4, Items.IRON_BARS) {
        @Override
        public float velocity() {
            // Fired along the look, fast and flat.
            return 3.0F;
        }

        @Override
        public double gravity() {
            // The wall should land where the player points it.
            return 0;
        }

        @Override
        public void apply(ServerPlayer caster, ServerLevel level, @Nullable LivingEntity hit, Vec3 pos) {
            SpiderDeployables.wall(caster, level, hit, pos);
        }
    };

    /**
     * Used by SPLAT, the one type that overrides neither velocity nor gravity.
     */
    private static final float DEFAULT_VELOCITY = 2.4F;
    /** Per-tick gravity for types that do not override it. */
    private static final double DEFAULT_GRAVITY = 0.01;

    private final String key;
    private final float cost;
    private final int unlockLevel;
    /** Needs the gauntlets worn (see {@link SpiderTypeSync}). */
    private final boolean gauntletGated;
    private final Flight flight;
    /** The type's signature colour. */
    private final int themeColor;
    /** The selector icon for this type. */
    private final net.minecraft.world.item.Item icon;

    /** How the thrown body looks in flight. */
    public enum Flight { GLOB, RAZOR, BALL }

    /** Thrown-body speed. */
    public float velocity() {
        return DEFAULT_VELOCITY;
    }

    /** Thrown-body gravity. */
    public double gravity() {
        return DEFAULT_GRAVITY;
    }

    /**
     * Blocks of capture reach around the projectile. Zero keeps bare contact;
     * types that want a wider catch override it.
     */
    public double contactRadius() {
        // Zero means only direct contact counts.
        return 0;
    }

    /** In-flight particles for the thrown body. */
    public void flightFx(ServerLevel level, Vec3 pos, Vec3 velocity) {
        SpiderFx.shotInFlight(level, flight, themeColor, pos, velocity);
    }

    /** What the shot does on contact, with the entity hit if any. */
    public abstract void apply(ServerPlayer caster, ServerLevel level, @Nullable LivingEntity hit, Vec3 pos);

    WebType(String key, float cost, int unlockLevel, boolean gauntletGated, Flight flight, int themeColor,
            net.minecraft.world.item.Item icon) {
        this.key = key;
        this.cost = cost;
        this.unlockLevel = unlockLevel;
        this.gauntletGated = gauntletGated;
        this.flight = flight;
        this.themeColor = themeColor;
        this.icon = icon;
    }

    /** The selector slot icon for this type. */
    public net.minecraft.world.item.Item icon() {
        return icon;
    }

    /** The type's signature colour as a packed ARGB int. */
    public int themeColor() {
        return themeColor;
    }

    public String key() {
        return key;
    }

    public float cost() {
        return cost;
    }

    public int unlockLevel() {
        return unlockLevel;
    }

    public boolean gauntletGated() {
        return gauntletGated;
    }

    /** Unlocked once the mastery level is reached and, if gated, gauntlets are worn. */
    public boolean isUnlocked(PowerData data, boolean hasGauntlets) {
        // Both conditions must hold. A gated type at a high enough level stays locked without
        // gauntlets.
        return (!gauntletGated || hasGauntlets) && data.masteryLevel() >= unlockLevel;
    }

    public Component displayName() {
        return Component.translatable("awakened.spider.webtype." + key);
    }

    /**
     * An unknown or null key falls back to SPLAT rather than failing.
     */
    public static WebType byKey(String key) {
        for (WebType type : values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return SPLAT;
    }

    /** Clamps, so a stale or hostile ordinal can never index past the end. */
    public static WebType byOrdinal(int ordinal) {
        WebType[] all = values();
        // For example, −1 maps to SPLAT and 9 maps to WALL.
        return all[net.minecraft.util.Mth.clamp(ordinal, 0, all.length - 1)];
    }

    public static int count() {
        return values().length;
    }
}
