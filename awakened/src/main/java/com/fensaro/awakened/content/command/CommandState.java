/*
 * Keeps one ordered list of every holder of per-caster Command state, each pairing a one-caster
 * clear with a clear for all casters. clearCaster and clearAll walk the list in order and hand
 * each holder the server, which may be null, and names reports that same order. The effect_words
 * and swaps_with_me holders do nothing per caster, so their state is dropped only by clearAll.
 */
package com.fensaro.awakened.content.command;

import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.content.command.vocab.Trigger;
import com.fensaro.awakened.content.command.vocab.Vocabulary;
import com.fensaro.awakened.content.command.vocab.effect.ReturnsHereEffect;
import com.fensaro.awakened.content.command.vocab.effect.SwapsWithMeEffect;

import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

/**
 * One list of every holder of per-caster Command state, so teardown walks them all. Adding a stateful
 * component means adding a holder here.
 */
public final class CommandState
{
    /**
     * forCaster receives the server and caster UUID; forAll receives only the server.
     */
    private record Holder (String name, BiConsumer<MinecraftServer, UUID> forCaster, Consumer<MinecraftServer> forAll) {}

    /**
     * Only the landings holder passes the server on; the other holders ignore it.
     */
    private static final List<Holder> HOLDERS = List.of(
            new Holder("engine",        (s, id) -> RuleEngine.forgetCaster(id),                              server -> RuleEngine.forgetAll()),
            new Holder("landings",      Landings::clearCaster,                                               Landings::clearAll),
            new Holder("sealed",        (s, id) -> SealedRules.forget(id),                                   server -> SealedRules.forgetAll()),
            new Holder("feats",         (s, id) -> CommandFeats.forget(id),                                  server -> CommandFeats.forgetAll()),
            new Holder("trace",         (s, id) -> CommandTrace.forget(id),                                  server -> CommandTrace.forgetAll()),
            new Holder("trigger_words", (s, id) -> Vocabulary.triggers().forEach(t -> t.forget(id)),         server -> Vocabulary.triggers().forEach(Trigger::forgetAll)),
            new Holder("effect_words",  (s, id) -> {},                                                       server -> Vocabulary.effects().forEach(Effect::forgetAllBodies)),
            new Holder("returns_here",  (s, id) -> ReturnsHereEffect.forgetCaster(id),                       server -> ReturnsHereEffect.forgetAll()),
            new Holder("swaps_with_me", (s, id) -> {},                                                       server -> SwapsWithMeEffect.forgetAll()));

    private CommandState () {}

    /** Drops every holder's state for one caster. */
    public static void clearCaster (@Nullable MinecraftServer server, UUID casterId)
    { for (Holder h : HOLDERS) h.forCaster().accept(server, casterId); }

    /** Drops every holder's state for all casters. */
    public static void clearAll (@Nullable MinecraftServer server)
    { for (Holder h : HOLDERS) h.forAll().accept(server); }

    /** The holders' names, in teardown order. */
    public static List<String> names () { return HOLDERS.stream().map(Holder::name).toList(); }
}
