// Stand-in for Minecraft's Block: its properties, default state and (for chests, barrels, hoppers) block entity.
package net.minecraft.world.level.block;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    public static final int UPDATE_ALL = 3;

    private final List<Property<?>> properties;
    private final BiFunction<BlockPos, BlockState, BlockEntity> entityFactory;
    /**
     * The game keeps all states in a StateDefinition; this stub keeps just the default.
     */
    private final BlockState defaultState;

    public Block(Property<?>... properties) {
        this(null, properties);
    }

    public Block(BiFunction<BlockPos, BlockState, BlockEntity> entityFactory, Property<?>... properties) {
        this.entityFactory = entityFactory;
        this.properties = Arrays.stream(properties).sorted(Comparator.comparing(Property::getName)).toList();
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : this.properties) values.put(p, p.defaultValue());
        this.defaultState = new BlockState(this, values);
    }

    public BlockState defaultBlockState() { return defaultState; }

    public Property<?> getProperty(String name) {
        for (Property<?> p : properties) if (p.getName().equals(name)) return p;
        return null;
    }

    /** A new block entity for this block at pos, or null when the block has none. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // In the game only EntityBlock blocks have this; here every block does, null without a
        // factory.
        return entityFactory == null ? null : entityFactory.apply(pos, state);
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
