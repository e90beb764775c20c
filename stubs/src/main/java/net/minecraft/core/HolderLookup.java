// Stand-in for Minecraft's HolderLookup: find registry entries by key; Provider hands out the registries by key.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    interface RegistryLookup<T> extends HolderLookup<T> {
    }

    interface Provider {
        /** The built-in registries, as a level's registryAccess(). */
        Provider BUILT_IN = new Provider() {};

        @SuppressWarnings("unchecked")
        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            Registry<?> r = BuiltInRegistries.byKey(key);
            if (r == null) throw new IllegalStateException("Missing registry: " + key);
            return (RegistryLookup<T>) r;
        }
    }
}
