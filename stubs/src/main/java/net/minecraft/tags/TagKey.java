// Stand-in for Minecraft's TagKey: a named set of registry ids, read from the classpath as a data pack is:
// data/<ns>/tags/<registry>/<name>.json with {"values": [...]} ("#ns:tag" entries include another tag).
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<String, Set<ResourceLocation>> LOADED = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    public boolean contains(ResourceLocation id) {
        return load(registry.location().getPath(), location, new HashSet<>()).contains(id);
    }

    private static Set<ResourceLocation> load(String dir, ResourceLocation tag, Set<ResourceLocation> seen) {
        String file = "data/" + tag.getNamespace() + "/tags/" + dir + "/" + tag.getPath() + ".json";
        // Cached for the whole process; Minecraft rebinds tags on each data reload.
        Set<ResourceLocation> cached = LOADED.get(file);
        if (cached != null) return cached;
        Set<ResourceLocation> out = new HashSet<>();
        // A tag already being included adds nothing; Minecraft reports circular references and
        // drops those tags.
        if (!seen.add(tag)) return out;
        try {
            ClassLoader cl = TagKey.class.getClassLoader();
            Enumeration<URL> urls = cl.getResources(file);
            while (urls.hasMoreElements()) {
                try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                    if (o.has("replace") && o.get("replace").getAsBoolean()) out.clear();
                    for (JsonElement e : o.getAsJsonArray("values")) {
                        String v = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                        if (v.startsWith("#")) {
                            ResourceLocation inner = ResourceLocation.tryParse(v.substring(1));
                            if (inner != null) out.addAll(load(dir, inner, seen));
                        } else {
                            // Unparseable ids are skipped; Minecraft rejects the whole tag file.
                            ResourceLocation id = ResourceLocation.tryParse(v);
                            if (id != null) out.add(id);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read tag " + file, e);
        }
        LOADED.put(file, out);
        return out;
    }
}
