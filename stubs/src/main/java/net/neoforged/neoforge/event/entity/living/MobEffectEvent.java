/*
 * Carries the effect instance; Applicable adds the effect's source entity and a listener-set
 * result that starts as DEFAULT.
 */
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for NeoForge's MobEffectEvent: a potion effect on a living entity. */
public abstract class MobEffectEvent extends LivingEvent {
    private final MobEffectInstance effectInstance;

    protected MobEffectEvent(LivingEntity entity, MobEffectInstance effectInstance) {
        super(entity);
        this.effectInstance = effectInstance;
    }

    public MobEffectInstance getEffectInstance() { return effectInstance; }

    /** Whether the effect may be applied; listeners decide through the result. */
    public static class Applicable extends MobEffectEvent {
        private final Entity source;
        private Result result = Result.DEFAULT;

        public Applicable(LivingEntity entity, MobEffectInstance effect, Entity source) {
            super(entity, effect);
            this.source = source;
        }

        public Entity getEffectSource() { return source; }
        public Result getResult() { return result; }
        public void setResult(Result result) { this.result = result; }

        public enum Result { APPLY, DEFAULT, DO_NOT_APPLY }
    }
}
