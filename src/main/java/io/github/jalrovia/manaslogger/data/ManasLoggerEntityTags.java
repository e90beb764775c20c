/*
 * Builds two entity-type tag keys in the manaslogger namespace through one private helper, so both
 * share the namespace and registry and differ only in path.
 */
package io.github.jalrovia.manaslogger.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

/**
 * Entity-Tags {@code manaslogger:hanging_loggable} und
 * {@code manaslogger:projectile_launch_loggable}.
 */
public class ManasLoggerEntityTags {
	public static final TagKey<EntityType<?>> HANGING_LOGGABLE = modTag("hanging_loggable");
	public static final TagKey<EntityType<?>> PROJECTILE_LOGGABLE = modTag("projectile_launch_loggable");

	/**
	 * Keys are created against the entity-type registry, so they can only match entity types,
	 * never blocks or items.
	 */
	private static TagKey<EntityType<?>> modTag(final String name) {
		return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("manaslogger", name));
	}
}
