package com.fensaro.awakened.content.spider;

import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * The web <b>webbing</b> mechanic — a silk hit on a target webs it:
 *
 * <ul>
 *   <li><b>Up to {@value #MAX_STACKS} stacks.</b> Each hit adds a stack and refreshes the window; more stacks mean a
 *       stronger slow.</li>
 *   <li><b>Full wrap.</b> At the cap the target is wrapped once (a single burst of silk). If a fully wrapped target
 *       dies while webbed and counts as defeated by the webbing player ({@link Foes#defeatedBy}), that player earns
 *       the full-wrap feat.</li>
 *   <li><b>Expires.</b> The web lasts {@value #LIFETIME} ticks after the last stack; {@link #tickAll} re-applies the
 *       slow every tick and plays the wrap fx every 10 ticks.</li>
 * </ul>
 *
 * Server-side; targets must pass {@link Harm#allowed}. {@link #tickAll} runs once per {@code ServerTickEvent}.
 */
@EventBusSubscriber(modid = "awakened")
public final class Webbing {
    private static final int MAX_STACKS = 5;   // full wrap at the cap
    private static final int LIFETIME = 80;    // ticks the web lasts after the last stack
    private static final int SLOW_TICKS = 30;  // duration of each slow application; refreshed every tick while webbed

    /**
     * Keyed by the entity object; the tick removes entries through the iterator while it walks
     * them.
     */
    private static final Map<LivingEntity, Web> WEBBED = new ConcurrentHashMap<>();
    /**
     * Remembers the last processed server tick so repeated calls in the same tick do nothing.
     */
    private static int lastTick = -1;

    private Webbing() {}

    /** A silk hit on {@code hit}: add a stack (refreshing the window), slow it, and at the cap play the full wrap once;
     *  otherwise play the wrap fx. Skips the caster and targets {@link Harm#allowed} rejects. */
    public static void splat(ServerPlayer source, ServerLevel level, @Nullable LivingEntity hit, Vec3 pos) {
        // The impact effect plays even when nothing valid was hit.
        impactFx(level, pos);
        if (hit == null || hit == source || !hit.isAlive() || hit.isRemoved() || !Harm.allowed(source, hit)) return;
        Web w = WEBBED.computeIfAbsent(hit, t -> new Web(source.getUUID()));
        // A re-hit by a different player takes over the web, so the full-wrap feat goes to the
        // most recent webber.
        w.source = source.getUUID();
        // Past the cap, a hit only refreshes the expiry and slow.
        w.stacks = Math.min(MAX_STACKS, w.stacks + 1);
        w.expiry = level.getGameTime() + LIFETIME;
        slow(hit, w.stacks);
        // After the full wrap has fired, later hits at the cap fall through to the ordinary wrap
        // effect.
        if (w.stacks >= MAX_STACKS && !w.peaked) {
            w.peaked = true;   // one full-wrap beat per web, not per re-hit
            SpiderFx.webUp(level, hit.position().add(0, hit.getBbHeight() * 0.5, 0),
                    Math.max(hit.getBbWidth(), hit.getBbHeight()) * 0.5);
        } else {
            wrapFx(level, hit, w.stacks);
        }
    }

    /** Current web stacks on {@code target} (0 = unwebbed). */
    public static int stacks(LivingEntity target) {
        Web w = WEBBED.get(target);
        return w == null ? 0 : w.stacks;
    }

    private static void slow(LivingEntity t, int stacks) {
        // Stacks 1 to 5 give amplifiers 1 to 4 (Slowness II to V), so the fourth and fifth stacks
        // slow equally.
        t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, SLOW_TICKS, Math.min(4, stacks), false, false));
    }

    /** Once per server tick (idempotent per tick): refresh each webbed target's slow and wrap fx, and drop any whose
     *  death, removal or expiry ended the web (crediting the full-wrap feat on death or removal). */
    public static void tickAll(MinecraftServer server) {
        int now = server.getTickCount();
        if (now == lastTick) return;
        lastTick = now;
        Iterator<Map.Entry<LivingEntity, Web>> it = WEBBED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, Web> e = it.next();
            LivingEntity t = e.getKey();
            Web w = e.getValue();
            // Death or removal ends the web and may credit the full-wrap feat.
            if (!t.isAlive() || t.isRemoved()) {
                creditFullWrap(server, t, w);
                it.remove();
            } else if (t.level() instanceof ServerLevel level && level.getGameTime() < w.expiry) {
                slow(t, w.stacks);
                // The 10-tick rhythm follows the server tick count, so all webs pulse together.
                if (now % 10 == 0) wrapFx(level, t, w.stacks);
            } else {
                it.remove();   // the web expired
            }
        }
    }

    /** Full-wrap feat for one ended entry: only a fully wrapped target counts, and only if the webbing player is online
     *  and the target counts as defeated by them ({@link Foes#defeatedBy}). */
    private static void creditFullWrap(MinecraftServer server, LivingEntity target, Web web) {
        if (!web.peaked) return;   // only a fully wrapped target confers the full-wrap feat
        // If the webbing player is offline the lookup yields null and no feat is given.
        ServerPlayer weaver = server.getPlayerList().getPlayer(web.source);
        if (weaver != null && Foes.defeatedBy(target, weaver)) QuestSystem.feat(weaver, "web_full_wrap");
    }

    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post e) {
        tickAll(e.getServer());
    }

    @SubscribeEvent
    static void onServerStopped(ServerStoppedEvent e) {
        WEBBED.clear(); // prevent stale state across world reloads
        lastTick = -1;
    }

    /** Drop any webbing whose source is {@code player}. */
    public static void clear(ServerPlayer player) {
        java.util.UUID id = player.getUUID();
        // Webs whose most recent source is another player are kept.
        WEBBED.entrySet().removeIf(e -> id.equals(e.getValue().source));
    }

    /** A silk splat at the impact point. */
    private static void impactFx(ServerLevel level, Vec3 pos) {
        SpiderFx.splatImpact(level, pos);
    }

    /** Wrapping silk around the target — low on the body at the first stack, higher once more stacks build up, with
     *  more particles per stack. */
    private static void wrapFx(ServerLevel level, LivingEntity t, int stacks) {
        double w = t.getBbWidth() * 0.35, h = t.getBbHeight();
        // One stack wraps at 25% of the body height and two or more at 65%; the particle count
        // runs from 2 to 6.
        double band = stacks <= 1 ? 0.25 : 0.65;
        Vec3 c = t.position().add(0, h * band, 0);
        Fx.burst(level, SpiderFx.SILK, c, 1 + stacks, w, 0.005);
    }

    private static final class Web {
        private java.util.UUID source;   // mutable: the most recent player to web this target
        private int stacks;
        private long expiry;
        private boolean peaked;          // the full wrap already fired its beat

        private Web(java.util.UUID source) {
            this.source = source;
        }
    }
}
