package com.fensaro.awakened.content.ruin;

import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** The Ruin quest feats: rotted, deepened, slammed, collapsed — kills under specific conditions. */
public final class RuinFeats {
    /**
     * Keys passed to QuestSystem.feat; renaming one changes which feat is recorded.
     */
    public static final String ROT_FEAT = "ruin_rot";
    public static final String DEEP_FEAT = "ruin_deep";
    public static final String SLAM_FEAT = "ruin_slam";
    public static final String COLLAPSE_FEAT = "ruin_collapse";

    private RuinFeats() {
    }

    /**
     * A body died to RUIN decay: the caster the decay came from earns the rot feat, if the
     * body counts as defeated by them.
     */
    static void died(LivingEntity body, DamageSource source) {
        if (source.is(RuinStacks.DECAY_TYPE) && source.getEntity() instanceof ServerPlayer caster
                && Foes.defeatedBy(body, caster)) {
            QuestSystem.feat(caster, ROT_FEAT);
        }
    }

    /**
     * A body's stacks crossed twenty: the caster earns the deep feat, if the body counts as
     * a kill for them.
     */
    static void stacked(ServerPlayer caster, LivingEntity body, int before, int after) {
        // Only the crossing counts: 19 to 21 earns it, 20 to 25 does not. Dropping under 20 and
        // crossing again calls feat again.
        if (before < 20 && after >= 20
                && Foes.countsAsKill(caster, body)) {
            QuestSystem.feat(caster, DEEP_FEAT);
        }
    }

    /** A slammed body that counts as a kill for the caster earns the slam feat. */
    static void slammed(ServerPlayer caster, LivingEntity body) {
        if (Foes.countsAsKill(caster, body)) {
            QuestSystem.feat(caster, SLAM_FEAT);
        }
    }

    /** A collapse that catches 3 or more bodies counting as kills earns the collapse feat. */
    static void collapsed(ServerPlayer caster, List<LivingEntity> caught) {
        // Only bodies counting as kills are tallied: 3 caught with 2 countable earns nothing.
        long dropped = caught.stream().filter(b -> Foes.countsAsKill(caster, b)).count();
        if (dropped >= 3) {
            QuestSystem.feat(caster, COLLAPSE_FEAT);
        }
    }
}
