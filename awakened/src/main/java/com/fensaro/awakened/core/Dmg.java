/*
 * Routes damage through one gate that checks team rules, tags the hit as an ability or weapon hit,
 * lets an installed watcher observe it, and then calls the vanilla hurt. The hit kind and the
 * knockback-suppression target are static fields set around a call and restored in finally blocks,
 * so nested calls see the inner value and the outer one returns afterward. Variants reset the hurt
 * cooldown or cancel knockback. Event handlers cancel knockback for the flagged target and read
 * Looting as 0 during ability hits on the server thread.
 */
package com.fensaro.awakened.core;

import com.fensaro.awakened.core.team.Teams;
import com.fensaro.awakened.mixin.LivingHurtCooldownAccessor;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

@EventBusSubscriber(modid = "awakened")
public final class Dmg {
    private enum HitKind {NONE, ABILITY, WEAPON}

    @FunctionalInterface
    public interface Watcher {
        /**
         * Called before damage is applied; the returned consumer, when not null, receives whether
         * the hit landed.
         */
        Consumer<Boolean> before(Entity target, DamageSource src, float amount);
    }

    /**
     * Set only through within, which puts the outer kind back when its body ends.
     */
    private static HitKind hitKind = HitKind.NONE;

    /**
     * Entity id whose knockback is cancelled while hurtNoKnockback runs; -1 means none.
     */
    private static int suppressKnockbackFor = -1;

    private static volatile Watcher watcher;

    private static final int VANILLA_HURT_WINDOW = 20;

    private Dmg() {
    }

    public static DamageSource by(ServerPlayer source, ResourceKey<DamageType> type) {
        return by((Entity) source, type);
    }

    public static DamageSource by(Entity source, ResourceKey<DamageType> type) {
        Holder<DamageType> holder = source.level().registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(type);
        // The given entity becomes the causing entity, so src.getEntity() returns it for the team
        // check and for tagging in hurt.
        return new DamageSource(holder, null, source);
    }

    public static boolean hurt(Entity target, ServerLevel level, DamageSource src, float amount) {
        // An enclosing kind wins; otherwise a player-caused source counts as an ability hit, and
        // anything else stays NONE.
        HitKind kind = hitKind != HitKind.NONE ? hitKind
                : (src.getEntity() instanceof Player ? HitKind.ABILITY : hitKind);
        return within(kind, () -> apply(target, level, src, amount));
    }

    public static boolean weaponHurt(Entity target, ServerLevel level, DamageSource src, float amount) {
        return within(HitKind.WEAPON, () -> apply(target, level, src, amount));
    }

    public static void ridingHit(Runnable rider) {
        // Inside an existing hit the rider keeps that kind; otherwise it runs as a weapon hit.
        within(hitKind != HitKind.NONE ? hitKind : HitKind.WEAPON, () -> {
            rider.run();
            return null;
        });
    }

    public static boolean inAbilityHit() {
        return hitKind == HitKind.ABILITY;
    }

    public static void asAbilityHit(Runnable drop) {
        within(HitKind.ABILITY, () -> {
            drop.run();
            return null;
        });
    }

    private static <T> T within(HitKind kind, Supplier<T> body) {
        HitKind outer = hitKind;
        hitKind = kind;
        try {
            return body.get();
        } finally {
            hitKind = outer;
        }
    }

    public static void watch(Watcher installed) {
        watcher = installed;
    }

    private static boolean apply(Entity target, ServerLevel level, DamageSource src, float amount) {
        // Team rules are checked before the watcher, so forbidden hits are never reported to it.
        if (Teams.harmForbidden(src.getEntity(), target)) return false;
        Watcher watching = watcher;
        // The volatile watcher is read once, so before and after come from the same watcher.
        Consumer<Boolean> after = watching == null ? null : watching.before(target, src, amount);
        boolean landed = hurtVanilla(target, level, src, amount);
        if (after != null) after.accept(landed);
        return landed;
    }

    private static boolean hurtVanilla(Entity target, ServerLevel level,
                                       DamageSource src, float amount) {
        return target.hurtServer(level, src, amount);
    }

    public static float weaponBonus(ServerLevel level, ItemStack weapon, Entity target, DamageSource src, float base) {
        return EnchantmentHelper.modifyDamage(level, weapon, target, src, base);
    }

    public static boolean hurtRapid(Entity target, ServerLevel level, DamageSource src, float amount) {
        if (Teams.harmForbidden(src.getEntity(), target)) return false;
        if (target instanceof LivingEntity living) {
            ((LivingHurtCooldownAccessor) living).awakened$setLastHurt(0f);
        }
        return hurt(target, level, src, amount);
    }

    public static boolean hurtThrough(Entity target, ServerLevel level, DamageSource src, float amount) {
        if (Teams.harmForbidden(src.getEntity(), target)) return false;

        int had = target.invulnerableTime;
        target.invulnerableTime = 0;
        boolean dealt = hurtNoKnockback(target, level, src, amount);
        // On a miss the window goes back to at least its old value; on a landed hit the fresh
        // window set by the damage stays.
        if (!dealt) target.invulnerableTime = Math.max(target.invulnerableTime, had);
        return dealt;
    }

    public static boolean hurtTick(LivingEntity target, ServerLevel level, DamageSource src, float amount) {
        if (Teams.harmForbidden(src.getEntity(), target)) return false;

        LivingHurtCooldownAccessor cooldown = (LivingHurtCooldownAccessor) target;
        int hadWindow = target.invulnerableTime;
        float hadBaseline = cooldown.awakened$getLastHurt();
        target.invulnerableTime = 0;
        try {
            return hurtNoKnockback(target, level, src, amount);
        } finally {
            int after = target.invulnerableTime;
            // A window longer than 20 ticks did not come from a normal hit and is kept: after 20
            // with 7 before restores 7, so tick damage does not extend the window, while after 40
            // stays 40.
            target.invulnerableTime = after > VANILLA_HURT_WINDOW ? Math.max(after, hadWindow) : hadWindow;
            // The old last-hurt baseline is restored too, so a tick hit does not change how the
            // next regular hit is compared.
            cooldown.awakened$setLastHurt(hadBaseline);
        }
    }

    public static boolean hurtNoKnockback(Entity target, ServerLevel level, DamageSource src, float amount) {
        int outer = suppressKnockbackFor;
        // Nested calls save and restore the outer id, so only the innermost target loses
        // knockback.
        suppressKnockbackFor = target.getId();
        try {
            return hurt(target, level, src, amount);
        } finally {
            suppressKnockbackFor = outer;
        }
    }

    public static void creditTo(LivingEntity victim, Player player) {
        // Marks the player as the last player attacker for the next 100 ticks.
        victim.setLastHurtByPlayer(player, 100);
    }

    @SubscribeEvent
    public static void onKnockBack(LivingKnockBackEvent event) {
        if (suppressKnockbackFor >= 0 && event.getEntity().getId() == suppressKnockbackFor) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onEnchantmentLevel(GetEnchantmentLevelEvent event) {
        // Looting reads as 0 during ability hits; the server-thread check keeps the shared static
        // kind from affecting lookups made on other threads.
        if (hitKind == HitKind.ABILITY
                && event.isTargetting(Enchantments.LOOTING)
                && onServerThread()) {
            event.getHolder(Enchantments.LOOTING)
                    .ifPresent(looting -> event.getEnchantments().set(looting, 0));
        }
    }

    private static boolean onServerThread() {
        var server = ServerLifecycleHooks.getCurrentServer();
        return server != null && server.isSameThread();
    }

    public static ServerLevel serverLevel(ServerPlayer player) {
        return player.level();
    }
}
