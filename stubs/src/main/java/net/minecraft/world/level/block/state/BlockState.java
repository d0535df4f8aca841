/*
 * States here compare by value, not by identity as the game's shared state objects do, and the
 * codec works from the stub's own property map.
 */
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** Stand-in for net.minecraft.world.level.block.state.BlockState, the host's class of that name: a block and its property values. */
public class BlockState extends BlockBehaviour.BlockStateBase {
    /** As the game saves a state: the block's registry id (Name) and its property values by name (Properties). */
    public static final Codec<BlockState> CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockState state) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            if (id == null) return DataResult.error(() -> "Unregistered block " + state);
            Map<String, T> props = new LinkedHashMap<>(), out = new LinkedHashMap<>();
            state.getValues().forEach((p, v) -> props.put(p.getName(), ops.createString(v instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : v.toString())));
            out.put("Name", ops.createString(id.toString()));
            if (!props.isEmpty()) out.put("Properties", ops.createMap(props));
            return DataResult.success(ops.createMap(out));
        }

        public <T> DataResult<BlockState> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(m -> {
                String name = m.get("Name") == null ? "" : ops.getStringValue(m.get("Name")).result().orElse("");
                Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(name));
                if (block == null) return DataResult.error(() -> "Unknown block " + name);
                Map<String, T> props = m.get("Properties") == null ? Map.of() : ops.getMap(m.get("Properties")).result().orElse(Map.of());
                BlockState state = block.defaultBlockState();
                for (Property<?> p : state.getValues().keySet()) {
                    String v = props.get(p.getName()) == null ? null : ops.getStringValue(props.get(p.getName())).result().orElse(null);
                    if (v != null) state = with(state, p, v);
                }
                return DataResult.success(state);
            });
        }
    };

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

    /** The state with the property set to the value written as text (true/false, a number, an enum constant's name). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState with(BlockState state, Property p, String v) {
        Comparable<?> now = state.getValue(p);
        Comparable<?> value = now instanceof Boolean ? (Comparable<?>) Boolean.valueOf(v) : now instanceof Integer ? (Comparable<?>) Integer.valueOf(v) : now;
        if (now instanceof Enum<?> e) for (Object c : e.getDeclaringClass().getEnumConstants()) if (((Enum<?>) c).name().equalsIgnoreCase(v)) value = (Comparable<?>) c;
        return state.setValue(p, (Comparable) value);
    }
}
