/*
 * Checks how Clash.of judges a target, effect and trigger together, and how AfterIKillTrigger
 * keeps its live window. The first two tests pass fixed vocabulary pieces and compare the clash
 * returned, or null for none. The third builds a server, a level and a player, records a kill,
 * then advances the level one tick at a time to find the exact tick where the window closes.
 */
package com.fensaro.awakened.content.command.vocab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensaro.awakened.content.command.vocab.effect.DigsFasterEffect;
import com.fensaro.awakened.content.command.vocab.effect.JumpsHigherEffect;
import com.fensaro.awakened.content.command.vocab.effect.WeighsNothingEffect;
import com.fensaro.awakened.content.command.vocab.target.MeTarget;
import com.fensaro.awakened.content.command.vocab.target.WhatIHitTarget;
import com.fensaro.awakened.content.command.vocab.target.WhatIRideTarget;
import com.fensaro.awakened.content.command.vocab.trigger.AfterIKillTrigger;
import com.fensaro.awakened.content.command.vocab.trigger.WhileAirborneTrigger;
import com.fensaro.awakened.content.command.vocab.trigger.WhileSneakingTrigger;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class ClashTest {
    @Test
    void playersOnlyWinsThenTargetThenEffect() {
        Trigger sneaking = new WhileSneakingTrigger();
        // Digging faster on a ridden mount while sneaking yields ONLY_PLAYERS, even though
        // sneaking on a mount is also a clash, so that check wins first.
        assertEquals(Clash.ONLY_PLAYERS, Clash.of(new WhatIRideTarget(), new DigsFasterEffect(), sneaking));
        assertEquals(Clash.SNEAK_DISMOUNTS, Clash.of(new WhatIRideTarget(), new WeighsNothingEffect(), sneaking));
        // With the caster as target, weighing nothing while sneaking gives the sinking clash
        // instead of the dismount one.
        assertEquals(Clash.SNEAK_SINKS, Clash.of(new MeTarget(), new WeighsNothingEffect(), sneaking));
    }

    @Test
    void postureClashesOnlyForBodiesThatMoveWithTheCaster() {
        Trigger airborne = new WhileAirborneTrigger();
        assertEquals(Clash.JUMPS_FROM_GROUND, Clash.of(new WhatIRideTarget(), new JumpsHigherEffect(), airborne));
        // What the caster hits does not move with the caster, so the airborne trigger raises no
        // clash.
        assertNull(Clash.of(new WhatIHitTarget(), new JumpsHigherEffect(), airborne));
    }

    @Test
    void afterAKillTheRuleIsLiveForItsWindowInclusive() {
        ServerLevel level = new ServerLevel(new MinecraftServer());
        ServerPlayer caster = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "c"));
        AfterIKillTrigger trigger = new AfterIKillTrigger();
        assertFalse(trigger.live(caster));
        // The caster is passed as both killer and victim, so no second entity is needed.
        trigger.onCasterKill(caster, caster);
        // After 80 ticks the rule is still live; one more tick turns it off, so the 80th tick is
        // inside the window.
        for (int t = 0; t < 80; t++) level.tick(() -> true);
        assertTrue(trigger.live(caster));
        level.tick(() -> true);
        assertFalse(trigger.live(caster));
        trigger.onCasterKill(caster, caster);
        // forget drops the kill just recorded, so the rule is off at once for both the server and
        // the client check.
        trigger.forget(caster.getUUID());
        assertFalse(trigger.live(caster));
        assertFalse(trigger.liveOnClient(caster));
    }
}
