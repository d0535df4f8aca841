/*
 * Indexes the mod's server and common config values by dotted path, turns what a player typed into
 * one of them, checks proposed entries, and writes new values back to disk. register appends each
 * spec to SPECS, and all() and entries() are rebuilt lazily from SPECS whenever register or hide
 * clears them. hide and moved retire old keys in favour of newer ones, and moved also copies a
 * player's setting across once the server starts. write picks between the shared file and a
 * per-world serverconfig copy; when it creates that copy, it has FML reopen the config by
 * reflection and fires a reload event.
 */
package com.fensaro.awakened.core;

import com.fensaro.awakened.Awakened;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileWatcher;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Access to the mod's configuration values by their dotted names, the way a command names them.
 * <p>
 * {@code /awakened config} writes a new value into the mod's config file and puts it on the live spec, so it survives a restart and reaches every reader of the value.
 */
public final class AwakenedConfigs {

    /**
     * One configurable value as it is named on the command line.
     */
    public record Entry(String key, ModConfigSpec spec, ModConfigSpec.ConfigValue<?> value) {
    }

    /**
     * Keyed by dotted path. Each function yields the accepted entries for a given sender, and a
     * key with no function takes any entry that parses.
     */
    private static final Map<String, Function<CommandSourceStack, Stream<String>>> CHOICES = new ConcurrentHashMap<>();
    /**
     * Per-key rules, tested first in accepts, before any name or choice check.
     */
    private static final Map<String, Predicate<String>> CHECKS = new ConcurrentHashMap<>();
    /**
     * A CopyOnWriteArrayList per spec, so a hook can be added while onReloading runs the list on
     * the server thread.
     */
    private static final Map<ModConfigSpec, List<Consumer<MinecraftServer>>> ON_RELOAD =
            new ConcurrentHashMap<>();
    /**
     * Names allowed before the '=' in keyed lists; registering names here also marks the key in
     * KEYED.
     */
    private static final Map<String, Function<CommandSourceStack, Stream<String>>> KEY_CHOICES =
            new ConcurrentHashMap<>();
    private static final Set<String> KEYED = ConcurrentHashMap.newKeySet();
    /**
     * Membership alone makes an entry hidden; the mapped value is only used by replacementOf to
     * name the key that took over.
     */
    private static final Map<ModConfigSpec.ConfigValue<?>, ModConfigSpec.ConfigValue<?>> HIDDEN =
            new ConcurrentHashMap<>();
    /**
     * A LinkedHashMap, so carry-overs run in the order moved was called.
     */
    private static final Map<ModConfigSpec.ConfigValue<?>, ModConfigSpec.ConfigValue<?>> MOVED =
            new LinkedHashMap<>();

    /**
     * Registration order decides both the order of entries() and which of two same-named keys is
     * kept.
     */
    private static final List<ModConfigSpec> SPECS = new ArrayList<>();

    private static @Nullable Method openConfig;
    /**
     * Set on the first lookup even when it fails, so the reflective lookup and its warning happen
     * at most once.
     */
    private static boolean openConfigLooked;

    /**
     * null means stale; register and hide clear it and entries() rebuilds it on the next read.
     */
    private static Map<String, Entry> entries;
    /**
     * Cleared only by register, since hiding a value does not change which values exist.
     */
    private static List<Entry> all;
    /**
     * Ensures the Reloading listener is added to only one mod event bus, however many specs are
     * registered.
     */
    private static boolean reloadListener;
    private static boolean movedListener;

    private AwakenedConfigs() {
    }

    /**
     * Registers an awakened config with NeoForge and brings it into the {@code /awakened config} index, which is the only reason to go through here instead of calling {@link ModContainer#registerConfig} directly.
     * <p>
     * Only the server and common sides feed the index; client configs are left out of it.
     * <p>
     * Also subscribes this mod to {@link ModConfigEvent.Reloading}, which is what {@link #onReload} rides on.
     *
     * @param type the config type, exactly as for {@link ModContainer#registerConfig}
     * @param path the file name, {@code null} for the type's default
     */
    public static void register(ModContainer container, ModConfig.Type type, ModConfigSpec spec, @Nullable String path) {
        if (path == null) {
            container.registerConfig(type, spec);
        } else {
            container.registerConfig(type, spec, path);
        }
        // Client specs still go to NeoForge but never reach SPECS, so they cannot be addressed,
        // written or found by entryOf.
        if (type != ModConfig.Type.CLIENT) {
            SPECS.add(spec);
            // Both caches are cleared because the new spec adds values to all() and may change
            // which duplicate key wins in entries().
            entries = null;
            all = null;
        }
        // The listener is added on the first call whose container has an event bus; later
        // registrations rely on it.
        if (!reloadListener && container.getEventBus() != null) {
            reloadListener = true;
            container.getEventBus().addListener(ModConfigEvent.Reloading.class, AwakenedConfigs::onReloading);
        }
    }

    /**
     * Runs {@code hook} on the server thread whenever {@code spec} is reloaded while a server is running, with that server.
     */
    public static void onReload(ModConfigSpec spec, Consumer<MinecraftServer> hook) {
        ON_RELOAD.computeIfAbsent(spec, s -> new CopyOnWriteArrayList<>()).add(hook);
    }

    private static void onReloading(ModConfigEvent.Reloading event) {
        // Looked up by the spec of the reloaded config, so hooks fire only for specs registered
        // through onReload.
        List<Consumer<MinecraftServer>> hooks = ON_RELOAD.get(event.getConfig().getSpec());
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (hooks != null && server != null) {
            // Hooks are queued onto the server thread with execute rather than run on the thread
            // delivering the event; nothing happens when no server is running.
            server.execute(() -> hooks.forEach(hook -> hook.accept(server)));
        }
    }

    /**
     * Every addressable value, keyed by its full dotted path, in the order the specs registered them. Built lazily and rebuilt after a spec is registered or a value hidden.
     */
    public static Map<String, Entry> entries() {
        if (entries == null) {
            Map<String, Entry> built = new LinkedHashMap<>();
            for (Entry e : all()) {
                Entry first = built.get(e.key());
                // The first entry stays unless it is hidden and the newcomer is not. Example: for
                // key a.b, listed then listed keeps the first and warns; listed then hidden drops
                // the hidden one; hidden then listed replaces it with the listed one; hidden then
                // hidden keeps the first without a warning.
                if (first != null && (!hidden(first) || hidden(e))) {
                    if (!hidden(first) && !hidden(e)) {
                        Awakened.LOGGER.warn("Config key {} is defined twice; /awakened config only reaches the first", e.key());
                    }
                    continue;
                }
                // Replacing an existing key in a LinkedHashMap keeps its original position, so a
                // listed value that displaces a hidden one inherits its slot.
                built.put(e.key(), e);
            }
            entries = Collections.unmodifiableMap(built);
        }
        return entries;
    }

    /**
     * Every registered value, deprecated ones included, in registration order.
     */
    private static List<Entry> all() {
        if (all == null) {
            List<Entry> added = new ArrayList<>();
            for (ModConfigSpec spec : SPECS) {
                // An empty prefix makes top-level values bare names and section values dotted,
                // such as dev.logLevel.
                collect(spec, spec.getValues(), "", added);
            }
            all = Collections.unmodifiableList(added);
        }
        return all;
    }

    /**
     * Looks a value up exactly, for when a saved name is known to be a current one. Use {@link #find} for anything a player typed.
     */
    public static @Nullable Entry get(String key) {
        return entries().get(key);
    }

    /**
     * Every addressable value that a player should be offered, which is everything except those taken out by {@link #hide}.
     */
    public static List<Entry> listed() {
        // Hidden entries are still in entries(), so get and replacementOf can reach them; only
        // this view filters them out.
        return entries().values().stream().filter(e -> !hidden(e)).toList();
    }

    /**
     * Resolves what a player typed to a value: an exact path first, else the first case-insensitive match, so {@code dev.LOGLEVEL} edits {@code dev.logLevel}.
     */
    public static @Nullable Entry find(String typed) {
        Entry exact = entries().get(typed);
        if (exact != null) {
            // An exact hit on a hidden key yields null rather than falling through to the
            // case-insensitive search, so a retired key is never edited, even through a different
            // casing.
            return hidden(exact) ? null : exact;
        }
        // Searches in registration order, so when two listed keys differ only in case, the earlier
        // one is returned.
        for (Entry e : listed()) {
            if (e.key().equalsIgnoreCase(typed)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Takes values out of the index because {@code kept} carries their meaning now.
     */
    public static void hide(ModConfigSpec.ConfigValue<?> kept, ModConfigSpec.ConfigValue<?>... old) {
        for (ModConfigSpec.ConfigValue<?> value : old) {
            // The same kept value may replace several old ones; a second hide of the same old
            // value re-points it.
            HIDDEN.put(value, kept);
        }
        // Only entries() depends on HIDDEN, so all() is left intact.
        entries = null;
    }

    /**
     * Hides {@code old} in favour of {@code kept} and, once the server has started, carries a value the player set on {@code old} over to {@code kept}.
     */
    public static <T> void moved(ModConfigSpec.ConfigValue<T> kept, ModConfigSpec.ConfigValue<T> old) {
        // Hiding comes first, so the old key disappears from listings even when no server ever
        // starts.
        hide(kept, old);
        MOVED.put(old, kept);
        if (!movedListener) {
            movedListener = true;
            // HIGH priority runs the carry-over before normal-priority ServerStartedEvent
            // listeners read the values. The catch keeps a failure from reaching the event bus.
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, (ServerStartedEvent event) -> {
                try {
                    carryOverMoved(event.getServer());
                } catch (RuntimeException e) {
                    Awakened.LOGGER.error("Could not carry moved config settings over", e);
                }
            });
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void carryOverMoved(MinecraftServer server) {
        // moved pairs two values of one type, so the raw call is safe.
        MOVED.forEach((old, kept) -> carryOver((ModConfigSpec.ConfigValue) kept, (ModConfigSpec.ConfigValue) old, server));
    }

    private static <T> void carryOver(ModConfigSpec.ConfigValue<T> kept, ModConfigSpec.ConfigValue<T> old, MinecraftServer server) {
        Entry oldEntry = entryOf(old);
        Entry keptEntry = entryOf(kept);
        // Both values must be indexed by register and their configs loaded; otherwise the
        // carry-over is skipped silently.
        if (oldEntry == null || keptEntry == null
                || !oldEntry.spec().isLoaded() || !keptEntry.spec().isLoaded()) {
            return; // not registered here, or its config is not loaded
        }
        // A value equal to its default counts as never chosen, even when a player typed the
        // default in explicitly.
        if (Objects.equals(old.get(), old.getDefault())) {
            return; // the player never chose one
        }
        T carried = old.get();
        if (Objects.equals(carried, kept.get())) {
            return;
        }
        // A kept value that differs from its default wins. Example: old = 5, kept = 8, kept's
        // default = 3 leads to a warning and no change; with kept still at 3, 5 is carried over.
        if (!Objects.equals(kept.get(), kept.getDefault())) {
            Awakened.LOGGER.warn("Ignoring old setting {} = {} in {}: {} in {} is already set",
                    oldEntry.key(), carried, fileName(old), keptEntry.key(), fileName(kept));
            return;
        }
        if (!writeShared(keptEntry, kept, carried)) {
            return;
        }
        Awakened.LOGGER.info("Carried {} = {} over from {} to {}",
                oldEntry.key(), carried, fileName(old), fileName(kept));
    }

    /**
     * Sets {@code carried} on the live value and saves it. When FML read the file from somewhere other than the config directory, the value is first also written into the shared copy there.
     */
    private static <T> boolean writeShared(Entry keptEntry, ModConfigSpec.ConfigValue<T> kept, T carried) {
        ModConfig shard = fileOf(keptEntry.spec());
        if (shard == null) {
            return false;
        }
        // The file in the config directory shared by all worlds; the file FML actually read may be
        // a world's serverconfig copy.
        Path sharedFile = FMLPaths.CONFIGDIR.get().resolve(shard.getFileName());
        if (!sharedFile.equals(shard.getFullPath())) {
            try (CommentedFileConfig onDisk = CommentedFileConfig.builder(sharedFile, TomlFormat.instance())
                    .writingMode(WritingMode.REPLACE_ATOMIC).build()) {
                // Loading an existing file first preserves its other settings; when the file is
                // missing, a new one holding only this key is written.
                if (Files.exists(sharedFile)) {
                    onDisk.load();
                }
                // The dotted key places the value inside its nested TOML table, matching the path
                // collect built.
                onDisk.set(keptEntry.key(), carried);
                onDisk.save();
            } catch (RuntimeException e) {
                Awakened.LOGGER.warn("Could not write {} to config/{}", keptEntry.key(), shard.getFileName(), e);
                return false;
            }
        }
        // The live value is changed only after any shared-file write succeeded, and save restores
        // it if the save fails.
        T previous = kept.get();
        kept.set(carried);
        return save(keptEntry, kept, previous);
    }

    // Saves the value; when that fails, the previous value is put back on the spec.
    private static <T> boolean save(Entry citation, ModConfigSpec.ConfigValue<T> kept, T previous) {
        try {
            // The live value has already been set by the caller, so a failure here leaves memory
            // and disk disagreeing until the rollback below.
            kept.save();
            return true;
        } catch (RuntimeException e) {
            try {
                // An exception from the rollback is dropped, so the caller still gets false and
                // the log shows the save failure.
                kept.set(previous);
            } catch (RuntimeException rollback) {
                // The save's own failure is the one logged.
            }
            Awakened.LOGGER.warn("Could not save config setting {}", citation.key(), e);
            return false;
        }
    }

    private static boolean hidden(Entry e) {
        return HIDDEN.containsKey(e.value());
    }

    /**
     * The key that took over from a hidden key, for naming it in a refusal; {@code "?"} when that key is unknown, {@code null} for a key that is not hidden.
     */
    public static @Nullable String replacementOf(String typed) {
        // Scans entries() rather than listed(), because a hidden entry must be found here. A
        // hidden entry is in entries() only when no listed entry shares its key.
        for (Entry e : entries().values()) {
            if (e.key().equalsIgnoreCase(typed) && hidden(e)) {
                Entry kept = entryOf(HIDDEN.get(e.value()));
                // "?" means the replacing value is not indexed, for example because its spec was
                // registered as client or not through register.
                return kept == null ? "?" : kept.key();
            }
        }
        return null;
    }

    /**
     * Where a value was written.
     */
    public enum Saved {
        /**
         * The file in the config directory that every world shares.
         */
        SHARED_FILE,
        /**
         * This world's existing copy of a {@code SERVER}-scoped config.
         */
        THIS_WORLD,
        /**
         * A new copy of a {@code SERVER}-scoped config, created for this world.
         */
        NEW_WORLD_COPY,
        /**
         * The value already had the new value; nothing was written.
         */
        UNCHANGED,
        /**
         * The value is unknown here or its config is not loaded.
         */
        NOT_LOADED,
        /**
         * The value could not be written.
         */
        FAILED;

        public boolean saved() {
            // UNCHANGED, NOT_LOADED and FAILED all report false, so a caller treats them alike as
            // nothing written.
            return this == SHARED_FILE || this == THIS_WORLD || this == NEW_WORLD_COPY;
        }
    }

    /**
     * The name FML gives the file a value lives in, or {@code "?"} when unknown.
     */
    public static String fileName(ModConfigSpec.ConfigValue<?> value) {
        Entry entry = entryOf(value);
        ModConfig file = entry == null ? null : fileOf(entry.spec());
        return file == null ? "?" : file.getFileName();
    }

    /**
     * Whether the value lives in a {@code SERVER} config.
     */
    public static boolean reachesPlayers(ModConfigSpec.ConfigValue<?> value) {
        Entry entry = entryOf(value);
        ModConfig file = entry == null ? null : fileOf(entry.spec());
        // False for common and client values and for any value not indexed here.
        return file != null && file.getType() == ModConfig.Type.SERVER;
    }

    /**
     * Sets a value and saves it.
     * <p>
     * A {@code SERVER}-scoped value set on an integrated server is written into that world's {@code serverconfig} copy of the file, which is created when FML read the shared file instead. Everything else is saved to the file it was read from. When the write fails, the previous value is put back.
     *
     * @return where the value was written
     */
    public static <T> Saved write(ModConfigSpec.ConfigValue<T> value, T newValue, @Nullable MinecraftServer server) {
        Entry entry = entryOf(value);
        // Nothing is touched when the value is unknown or its config not loaded.
        if (entry == null || !entry.spec().isLoaded()) {
            return Saved.NOT_LOADED;
        }
        T previous = value.get();
        // Compared with Objects.equals, so an equal but distinct object writes nothing and reports
        // UNCHANGED.
        if (Objects.equals(previous, newValue)) {
            return Saved.UNCHANGED;
        }
        // The new value goes onto the live spec before any saving, so every reader sees it at
        // once, and each failure path below restores previous.
        value.set(newValue);
        ModConfig file = fileOf(entry.spec());
        Saved target = Saved.SHARED_FILE;
        // Only a SERVER config on an integrated server is redirected to the world. A dedicated
        // server, a missing server or any other type saves to the file the value was read from.
        if (file != null && file.getType() == ModConfig.Type.SERVER && server != null && !server.isDedicatedServer()) {
            // The world's serverconfig directory joined with FML's file name for this config.
            Path thisWorld = server.getWorldPath(new LevelResource("serverconfig")).resolve(file.getFileName());
            // FML already reads this world's copy, so saving in place is enough.
            if (thisWorld.equals(file.getFullPath())) {
                if (!save(entry, value, previous)) {
                    return Saved.FAILED;
                }
                target = Saved.THIS_WORLD;
            } else if (makeWorldCopy(server, thisWorld, file)) {
                target = Saved.NEW_WORLD_COPY;
            } else {
                // No copy was made, so the live value is put back to match what is on disk.
                value.set(previous);
                return Saved.FAILED;
            }
        } else if (!save(entry, value, previous)) {
            return Saved.FAILED;
        }
        return target;
    }

    /**
     * Adopts a value a world saved on its own into the config, then runs {@code clearSaved}. A config that already sets a value other than the default wins, and the saved value is kept.
     */
    public static <T> void adopt(ModConfigSpec.ConfigValue<T> value, @Nullable T saved, MinecraftServer server, Runnable clearSaved) {
        Entry entry = entryOf(value);
        // A null saved value means the world has nothing stored, and clearSaved is not run.
        if (saved == null || entry == null || !entry.spec().isLoaded()) {
            return;
        }
        // The config already agrees, so only the world's stored value needs clearing.
        if (saved.equals(value.get())) {
            clearSaved.run();
            return;
        }
        // The config's non-default setting wins, and the world keeps its stored value, untouched.
        if (!Objects.equals(value.get(), value.getDefault())) {
            Awakened.LOGGER.warn("Ignoring this world's old saved value {} for {}: the config already sets it", saved, entry.key());
            return;
        }
        // clearSaved runs only when the value reached a file, so a failed write leaves the world's
        // value for the next attempt.
        if (write(value, saved, server).saved()) {
            clearSaved.run();
        }
    }

    private static @Nullable Entry entryOf(ModConfigSpec.ConfigValue<?> value) {
        for (Entry e : all()) {
            // Matched by identity against all(), which still holds hidden and duplicate-key
            // values, so retired values are found too. Each call is a linear scan.
            if (e.value() == value) {
                return e;
            }
        }
        return null;
    }

    private static @Nullable ModConfig fileOf(ModConfigSpec spec) {
        // Matched by spec identity among the configs FML holds for the mod id awakened; null when
        // the spec was never registered there.
        for (ModConfig config : ModConfigs.getModConfigs("awakened")) {
            if (config.getSpec() == spec) {
                return config;
            }
        }
        return null;
    }

    private static boolean makeWorldCopy(MinecraftServer server, Path thisWorld, ModConfig file) {
        IConfigSpec.ILoadedConfig loaded = file.getLoadedConfig();
        // Without a loaded config there is nothing to copy, and write reports FAILED.
        if (loaded == null) {
            return false;
        }
        try {
            Files.createDirectories(thisWorld.getParent());
            // The whole loaded config is written, not just the changed value, so the world copy
            // starts as a full snapshot. REPLACE_ATOMIC replaces the file in one step.
            TomlFormat.instance().createWriter().write(loaded.config(), thisWorld, WritingMode.REPLACE_ATOMIC);
        } catch (IOException | RuntimeException e) {
            Awakened.LOGGER.warn("Could not write this world's copy of {}", file.getFileName(), e);
            return false;
        }
        // Called even when the reflective method is unavailable; reopen then returns at once and
        // the copy is used from the next world start.
        reopen(file, thisWorld.getParent());
        try {
            // A Reloading event is posted to the mod's own container so onReload hooks and other
            // listeners learn of the change. A listener's failure is only logged, because the copy
            // already exists and write still reports NEW_WORLD_COPY.
            ModList.get().getModContainerById("awakened")
                    .ifPresent(container -> container.acceptEvent(new ModConfigEvent.Reloading(file)));
        } catch (RuntimeException e) {
            Awakened.LOGGER.warn("A listener failed on the reload of {}", file.getFileName(), e);
        }
        return true;
    }

    /**
     * Has FML open {@code file} again with {@code worldsDir} as its override directory, so it is read from the world copy just written.
     * <p>
     * Reached by reflection on {@code ConfigTracker.openConfig}. When that cannot be reached, a warning is logged and the copy is used from the next world start.
     */
    private static void reopen(ModConfig file, Path worldsDir) {
        Method open = openConfigMethod();
        if (open == null) {
            return;
        }
        try {
            // Stop watching the shared file before the world copy takes its place.
            FileWatcher.defaultInstance().removeWatch(FMLPaths.CONFIGDIR.get().resolve(file.getFileName()));
        } catch (RuntimeException e) {
            Awakened.LOGGER.warn("Could not stop watching config/{}", file.getFileName(), e);
        }
        try {
            // Static invocation with the config, the shared config directory and the world's
            // serverconfig directory, in the order the looked-up signature declares.
            open.invoke(null, file, FMLPaths.CONFIGDIR.get(), worldsDir);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            Awakened.LOGGER.warn("Could not have FML reload {} from this world's copy; it is used from the next world start", file.getFileName(), e);
        }
    }

    /**
     * synchronized so concurrent callers cannot both perform the lookup or read a half-set field.
     */
    private static synchronized @Nullable Method openConfigMethod() {
        if (!openConfigLooked) {
            openConfigLooked = true;
            try {
                // The parameter types must match openConfig's declaration exactly, or the lookup
                // fails and openConfig stays null.
                Method m = ConfigTracker.class.getDeclaredMethod("openConfig", ModConfig.class, Path.class, Path.class);
                // setAccessible allows a non-public method to be invoked.
                m.setAccessible(true);
                openConfig = m;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                Awakened.LOGGER.warn("Cannot reach FML's ConfigTracker.openConfig; a new world copy of a config is used from the next world start", e);
            }
        }
        return openConfig;
    }

    /**
     * Supplies the entries a value may take, evaluated against the sender whenever it is asked, so the list can name what is available right now. A value without choices accepts whatever parses.
     */
    public static void choices(String key, Function<CommandSourceStack, Stream<String>> source) {
        // A later call for the same key replaces the earlier supplier.
        CHOICES.put(key, source);
    }

    /**
     * A rule an entry must satisfy to be accepted.
     */
    public static void check(String key, Predicate<String> valid) {
        CHECKS.put(key, valid);
    }

    /**
     * Marks a list whose entries are {@code <name>=<value>} pairs, so a name is checked rather than read as free text.
     */
    public static void keyed(String key) {
        KEYED.add(key);
    }

    /**
     * Whether a list holds {@code <name>=<value>} pairs.
     */
    public static boolean isKeyed(String key) {
        return KEYED.contains(key);
    }

    /**
     * The names a {@code <name>=<value>} list may key, so a typo is refused where it was made rather than sitting in a file no world will ever read.
     */
    public static void keyChoices(String key, Function<CommandSourceStack, Stream<String>> names) {
        // Supplying names implies the list is keyed, so a separate keyed call is not needed.
        keyed(key);
        KEY_CHOICES.put(key, names);
    }

    /**
     * The names a sender may key in a {@code <name>=<value>} list, or {@code null} when any name is accepted.
     */
    public static @Nullable Stream<String> keyChoices(String key, CommandSourceStack source) {
        Function<CommandSourceStack, Stream<String>> names = KEY_CHOICES.get(key);
        return names == null ? null : names.apply(source);
    }

    /**
     * The entries to offer a sender for a list's next entry, or {@code null} when it is open and anything that parses is accepted.
     */
    public static @Nullable Stream<String> choices(String key, CommandSourceStack source) {
        Function<CommandSourceStack, Stream<String>> choices = CHOICES.get(key);
        return choices == null ? null : choices.apply(source);
    }

    /**
     * Which name a {@code <name>=<value>} entry keys, or {@code null} when it has no name.
     */
    public static @Nullable String nameOf(String entry) {
        int split = entry.indexOf('=');
        // Examples: "fire=3" yields fire, " fire = 3" yields fire, "=3" and " =3" yield null, and
        // "fire" without '=' yields null.
        String name = split > 0 ? entry.substring(0, split).trim() : "";
        return name.isEmpty() ? null : name;
    }

    /**
     * Whether {@code entry} is one of a list's accepted values, for the set command.
     */
    public static boolean accepts(String key, String entry, CommandSourceStack source) {
        // Tests run in order: the rule, then the name for keyed lists, then the fixed choices. The
        // first failure refuses the entry.
        Predicate<String> check = CHECKS.get(key);
        if (check != null && !check.test(entry)) {
            return false;
        }
        if (isKeyed(key) && !knownName(key, nameOf(entry), source)) {
            return false;
        }
        Stream<String> choices = choices(key, source);
        // Choices are compared with the whole entry, so a keyed list that also has choices must
        // list complete name=value strings. Each call builds a fresh stream, so it is consumed
        // only once.
        return choices == null || choices.anyMatch(entry::equals);
    }

    /**
     * Whether {@code name} may be keyed in the list. A malformed entry carries no name and is refused.
     */
    public static boolean knownName(String key, @Nullable String name, CommandSourceStack source) {
        if (name == null) {
            return false;
        }
        Stream<String> names = keyChoices(key, source);
        // With no registered names, any well-formed name is accepted.
        return names == null || names.anyMatch(name::equals);
    }

    private static void collect(ModConfigSpec spec, UnmodifiableConfig tree, String prefix, List<Entry> added) {
        for (UnmodifiableConfig.Entry child : tree.entrySet()) {
            // Example: inside section dev, the child logLevel gets the key "dev.logLevel".
            String key = prefix + child.getKey();
            Object value = child.getRawValue();
            // Subsections recurse with a dotted prefix; raw values that are neither sections nor
            // ConfigValues are skipped.
            if (value instanceof UnmodifiableConfig nested) {
                collect(spec, nested, key + ".", added);
            } else if (value instanceof ModConfigSpec.ConfigValue<?> config) {
                added.add(new Entry(key, spec, config));
            }
        }
    }
}
