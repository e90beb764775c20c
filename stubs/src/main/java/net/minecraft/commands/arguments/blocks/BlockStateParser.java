// Stand-in for Minecraft's BlockStateParser: writes a state as "ns:id[prop=value,...]" and reads it back.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Map;
import java.util.StringJoiner;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockStateParser {
    private BlockStateParser() {}

    /**
     * In this stub the record holds only the state; Minecraft's BlockResult also carries the given
     * properties and any NBT.
     */
    public record BlockResult(BlockState blockState) {}

    public static String serialize(BlockState state) {
        String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        if (state.getValues().isEmpty()) return id;
        StringJoiner props = new StringJoiner(",", "[", "]");
        for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet())
            props.add(e.getKey().getName() + "=" + e.getValue());
        return id + props;
    }

    public static BlockResult parseForBlock(HolderLookup<Block> lookup, String input, boolean allowNbt)
            throws CommandSyntaxException {
        String s = input.trim();
        int end = s.length();
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == '[' || s.charAt(i) == '{') { end = i; break; }
        ResourceLocation id = ResourceLocation.tryParse(s.substring(0, end));
        if (id == null) throw new CommandSyntaxException("Invalid ID '" + s.substring(0, end) + "'");
        Block block = lookup.get(ResourceKey.create(Registries.BLOCK, id)).map(Holder::value)
                .orElseThrow(() -> new CommandSyntaxException("Unknown block type '" + id + "'"));
        BlockState state = block.defaultBlockState();
        String rest = s.substring(end);
        if (rest.startsWith("[")) {
            int close = rest.indexOf(']');
            if (close < 0) throw new CommandSyntaxException("Expected closing ] for block state properties");
            for (String pair : rest.substring(1, close).split(",")) {
                if (pair.isBlank()) continue;
                String[] kv = pair.split("=", 2);
                Property<?> prop = block.getProperty(kv[0].trim());
                if (prop == null) throw new CommandSyntaxException("Block " + id + " does not have property '" + kv[0].trim() + "'");
                if (kv.length < 2) throw new CommandSyntaxException("Expected value for property '" + kv[0].trim() + "'");
                // A property given twice is silently overwritten here, whereas Minecraft rejects
                // it as already set.
                state = with(state, prop, kv[1].trim(), id);
            }
            rest = rest.substring(close + 1);
        }
        // Even with allowNbt true, a '{...}' part fails below as trailing data in this stub;
        // Minecraft parses it as NBT.
        if (rest.startsWith("{") && !allowNbt) throw new CommandSyntaxException("NBT is not allowed here");
        if (!rest.isEmpty()) throw new CommandSyntaxException("Unexpected trailing data '" + rest + "'");
        return new BlockResult(state);
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> prop, String value,
                                                             ResourceLocation id) throws CommandSyntaxException {
        T v = prop.getValue(value).orElse(null);
        if (v == null) throw new CommandSyntaxException("Block " + id + " does not accept '" + value + "' for " + prop.getName() + " property");
        return state.setValue(prop, v);
    }
}
