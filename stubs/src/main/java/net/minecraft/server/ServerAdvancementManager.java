package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Stand-in for net.minecraft.server.ServerAdvancementManager: advancements are the data/<ns>/advancement/<path>.json
 * files on the class path, each read once, when first asked for: its criteria and its display title.
 */
public class ServerAdvancementManager {
    private final Map<Identifier, Optional<AdvancementHolder>> loaded = new ConcurrentHashMap<>();

    /**
     * Unlike the game, which loads every advancement from data packs at reload, this stub reads
     * one class-path file when it is first asked for and caches the outcome, a missing file
     * included.
     */
    public AdvancementHolder get(Identifier id) { return loaded.computeIfAbsent(id, ServerAdvancementManager::load).orElse(null); }

    private static Optional<AdvancementHolder> load(Identifier id) {
        String file = "data/" + id.getNamespace() + "/advancement/" + id.getPath() + ".json";
        try (InputStream in = ServerAdvancementManager.class.getClassLoader().getResourceAsStream(file)) {
            if (in == null) return Optional.empty();
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject display = json.getAsJsonObject("display");
            // The name is only the title in square brackets, without the frame colour and hover
            // text that the game adds to an advancement's name.
            Optional<Component> name = display == null ? Optional.empty() : Optional.of(Component.literal("[").append(text(display.get("title"))).append("]"));
            return Optional.of(new AdvancementHolder(id, new Advancement(Set.copyOf(json.getAsJsonObject("criteria").keySet()), name)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A text component in its JSON form: a plain string, or an object with "translate" or "text". */
    private static Component text(JsonElement e) {
        if (e.isJsonPrimitive()) return Component.literal(e.getAsString());
        JsonObject o = e.getAsJsonObject();
        return o.has("translate") ? Component.translatable(o.get("translate").getAsString()) : Component.literal(o.get("text").getAsString());
    }
}
