/*
 * Converts block states to and from the canonical string that the block-state command parser reads
 * and writes, and tile-entity NBT to and from compressed byte arrays. toCanonical and parseState
 * are paired, as are captureNbt and readNbt, so what is captured here can be turned back into
 * world data on rollback. Every failure path logs a warning and returns null instead of throwing,
 * so callers treat null as nothing to restore.
 */
package io.github.jalrovia.manaslogger.rollback;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Tiny NBT/state ser-de helpers. TEs can be null; we just no-op for them. */
public class BlockStateCapture {
    /**
     * Same logger name as the rollback engine, so capture and parse warnings land in one log
     * category.
     */
    private static final Logger LOG = LoggerFactory.getLogger("manaslogger.rollback");

    /** Canonical string form of a BlockState. */
    public static String toCanonical(BlockState state) {
        // A null state passes through as null, so callers need no separate check.
        if (state == null) return null;
        return BlockStateParser.serialize(state);
    }

    /** Serialize a tile entity's saved NBT to compressed bytes, or null if there is no entity or writing fails. */
    public static byte[] captureNbt(BlockEntity be, ServerLevel level) {
        if (be == null) return null;
        try {
            // The registry access is needed to encode registry-backed values inside the tag.
            CompoundTag tag = be.saveWithFullMetadata(level.registryAccess());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            NbtIo.writeCompressed(tag, baos);
            return baos.toByteArray();
        } catch (IOException e) {
            // Returning null gives the caller the same result as a position with no block entity.
            LOG.warn("Failed to capture tile-entity NBT at {}: {}", be.getBlockPos(), e.toString());
            return null;
        }
    }

    /** Parse a canonical {@link BlockState} string back to a state, or null on failure. */
    public static BlockState parseState(ServerLevel level, String stateString) {
        // A null or empty string returns before any registry lookup.
        if (stateString == null || stateString.isEmpty()) return null;
        HolderLookup.RegistryLookup<Block> lookup =
                level.registryAccess().lookupOrThrow(Registries.BLOCK);
        try {
            // Passing false rejects a trailing NBT block, so only an id with properties is
            // accepted, e.g. "minecraft:oak_stairs[facing=north]".
            BlockStateParser.BlockResult result = BlockStateParser.parseForBlock(lookup, stateString, false);
            return result.blockState();
        } catch (CommandSyntaxException e) {
            // An id whose block is no longer registered lands here; restoreBlock then falls back
            // to the row's material id.
            LOG.warn("Failed to parse BlockState '{}' (mod removed?): {}", stateString, e.getMessage());
            return null;
        }
    }

    /**
     * Inverse of captureNbt: decompresses the bytes back into a tag, or returns null.
     */
    public static CompoundTag readNbt(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return null;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // The unlimited accounter puts no size cap on the decoded tag.
            return NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            LOG.warn("Failed to decompress tile-entity NBT ({} bytes): {}", bytes.length, e.toString());
            return null;
        }
    }
}
