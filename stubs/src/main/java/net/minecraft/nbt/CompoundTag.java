// Stand-in for Minecraft's CompoundTag: named values (int, long, string, compound, list of compounds).
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CompoundTag {
    final Map<String, Object> values = new LinkedHashMap<>();

    public void putInt(String key, int v) { values.put(key, v); }

    public void putLong(String key, long v) { values.put(key, v); }

    public void putString(String key, String v) { values.put(key, v); }

    public void put(String key, CompoundTag v) { values.put(key, v); }

    public void putList(String key, List<CompoundTag> v) { values.put(key, new ArrayList<>(v)); }

    public int getInt(String key) { return values.get(key) instanceof Integer i ? i : 0; }

    public long getLong(String key) { return values.get(key) instanceof Long l ? l : 0L; }

    public String getString(String key) { return values.get(key) instanceof String s ? s : ""; }

    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @SuppressWarnings("unchecked")
    public List<CompoundTag> getList(String key) {
        return values.get(key) instanceof List<?> l ? (List<CompoundTag>) l : new ArrayList<>();
    }

    public boolean contains(String key) { return values.containsKey(key); }

    public Set<String> getAllKeys() { return values.keySet(); }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.values.equals(values); }

    @Override public int hashCode() { return values.hashCode(); }

    @Override public String toString() { return values.toString(); }
}
