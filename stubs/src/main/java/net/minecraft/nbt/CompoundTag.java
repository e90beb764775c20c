// Stand-in for Minecraft's CompoundTag: named values (int, string, list of compounds).
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only ints, strings and compound lists; Minecraft's CompoundTag holds every tag type.
 */
public class CompoundTag {
    final Map<String, Object> values = new LinkedHashMap<>();

    public void putInt(String key, int v) { values.put(key, v); }

    public void putString(String key, String v) { values.put(key, v); }

    public void putList(String key, List<CompoundTag> v) { values.put(key, new ArrayList<>(v)); }

    public int getInt(String key) { return values.get(key) instanceof Integer i ? i : 0; }

    public String getString(String key) { return values.get(key) instanceof String s ? s : ""; }

    @SuppressWarnings("unchecked")
    public List<CompoundTag> getList(String key) {
        return values.get(key) instanceof List<?> l ? (List<CompoundTag>) l : new ArrayList<>();
    }
}
