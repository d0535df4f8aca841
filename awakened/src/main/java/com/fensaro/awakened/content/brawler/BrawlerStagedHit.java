package com.fensaro.awakened.content.brawler;

import com.fensaro.awakened.content.entity.SuppressorEntity;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Harm;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * The dojo's hits, one per shape, dealt to a target from a given attacker.
 */
final class BrawlerStagedHit {

    /** Launch speed of the staged arrow. */
    private static final float ARROW_SPEED = 2.4f;

    /** How long the nuke sets its target on fire, in seconds. */
    private static final int NUKE_FIRE_SECONDS = 5;

    /**
     * Poison length in ticks, 60 being three seconds. It is applied at amplifier 1.
     */
    private static final int NUKE_POISON_TICKS = 60;

    /** Push applied by the nuke. */
    private static final double NUKE_PUSH = 0.6;

    private BrawlerStagedHit() {}

    /** The hit shapes, with their damage and whether they add fire, poison and a push. */
    enum Shape {
        /**
         * Damage is in health points, so 6 is three hearts. Only NUKE has side effects.
         */
        MELEE(6f, false),
        ARROW(5f, false),
        BALL(4f, false),
        BLAST(12f, false),
        NUKE(34f, true);

        final float damage;
        final boolean sideEffects;

        Shape(float damage, boolean sideEffects) {
            this.damage = damage;
            this.sideEffects = sideEffects;
        }

        /** Whether this shape is a projectile rather than an immediate hit. */
        boolean shot() {
            // These spawn an entity and return with hurtLanded false. Their damage comes later,
            // when the projectile hits.
            return this == ARROW || this == BALL;
        }

        /**
         * Matching ignores case. An unknown or null name falls back to MELEE.
         */
        static Shape of(String name) {
            for (Shape s : values()) if (s.name().equalsIgnoreCase(name)) return s;
            return MELEE;
        }

        String lower() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * What {@link #stage} hands back: whether an immediate hit landed, or the projectile that was fired.
     */
    record Result(boolean hurtLanded, Projectile shot) {}

    /**
     * Delivers one hit of the given shape from {@code from} to {@code target}. Projectile shapes spawn their
     * projectile and report no landed hit; the others deal their damage at once.
     */
    static Result stage(LivingEntity target, LivingEntity from, Shape shape) {
        ServerLevel level = (ServerLevel) from.level();
        if (shape == Shape.BALL) {
            var bolt = SuppressorEntity.bolt(from, level, target, 0f);
            level.addFreshEntity(bolt);
            return new Result(false, bolt);
        }
        if (shape == Shape.ARROW) {
            Arrow arrow = new Arrow(level, from, new ItemStack(Items.ARROW), null);
            // Fired from the attacker's eyes straight at the target's eyes.
            Vec3 at = from.getEyePosition();
            arrow.setPos(at.x, at.y, at.z);
            Vec3 to = target.getEyePosition().subtract(at).normalize();
            // An inaccuracy of 0 sends the arrow exactly along the eye-to-eye line.
            arrow.shoot(to.x, to.y, to.z, ARROW_SPEED, 0f);
            level.addFreshEntity(arrow);
            return new Result(false, arrow);
        }
        if (shape == Shape.MELEE) {
            // The attacker is both the direct and the causing entity of a mob-attack hit.
            return new Result(Dmg.hurt(target, level, source(level, DamageTypes.MOB_ATTACK, from, from), shape.damage), null);
        }
        // Only BLAST and NUKE reach this point.
        boolean landed = Dmg.hurt(target, level, sourceFor(level, from, shape), shape.damage);
        // Fire, poison and the push apply even when the damage did not land.
        if (shape.sideEffects) {
            target.igniteForSeconds(NUKE_FIRE_SECONDS);
            Harm.effect(from, target, new MobEffectInstance(MobEffects.POISON, NUKE_POISON_TICKS, 1));
            Harm.push(from, target, 0, NUKE_PUSH, 0);
        }
        return new Result(landed, null);
    }

    private static DamageSource sourceFor(ServerLevel level, LivingEntity from, Shape shape) {
        // BLAST counts as an explosion from the attacker. NUKE is magic with no direct entity,
        // only a causing one.
        return shape == Shape.BLAST
                ? level.damageSources().explosion(from, from)
                : source(level, DamageTypes.MAGIC, null, from);
    }

    /** A damage source of the given type with the given direct and causing entities. */
    static DamageSource source(ServerLevel level, ResourceKey<DamageType> type, Entity direct, Entity causing) {
        // Throws if the damage type is missing from the registry.
        Holder<DamageType> holder = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(type);
        return new DamageSource(holder, direct, causing);
    }
}
