/*
 * Defines the block tag key that the right-click listener checks, so tag data rather than code
 * decides which blocks have their right-clicks logged.
 */
package io.github.jalrovia.manaslogger.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/**
 * Block-Tag {@code manaslogger:click_loggable} — Blöcke, deren Rechtsklick geloggt wird.
 */
public class ManasLoggerBlockTags {
	public static final TagKey<Block> CLICK_LOGGABLE = modTag("click_loggable");

	/**
	 * Ties the name to the manaslogger namespace and the block registry.
	 */
	private static TagKey<Block> modTag(final String name) {
		return TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("manaslogger", name));
	}
}
