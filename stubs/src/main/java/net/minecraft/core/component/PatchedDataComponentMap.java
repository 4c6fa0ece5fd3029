// Stand-in for Minecraft's PatchedDataComponentMap (caravansconvoys test host): an item's prototype components plus its own changes.
package net.minecraft.core.component;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

public final class PatchedDataComponentMap implements DataComponentMap {
    private static final Object REMOVED = new Object();
    private final DataComponentMap prototype;
    private final Map<DataComponentType<?>, Object> patch = new HashMap<>();

    public PatchedDataComponentMap(DataComponentMap prototype) {
        this.prototype = prototype;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        Object v = patch.get(type);
        if (v == REMOVED) return null;
        return v != null ? (T) v : prototype.get(type);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        Object old = get(type);
        patch.put(type, value == null ? REMOVED : value);
        return (T) old;
    }

    @Nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        patch.put(type, REMOVED);
        return old;
    }

    @Override
    public Set<DataComponentType<?>> keySet() {
        Set<DataComponentType<?>> out = new LinkedHashSet<>(prototype.keySet());
        patch.forEach((k, v) -> {
            if (v == REMOVED) out.remove(k);
            else out.add(k);
        });
        return out;
    }

    public PatchedDataComponentMap copy() {
        PatchedDataComponentMap c = new PatchedDataComponentMap(prototype);
        c.patch.putAll(patch);
        return c;
    }

    /** Equal when both hold the same types with equal values. */
    @Override
    public boolean equals(Object o) {
        // Any DataComponentMap is compared here by its resolved contents. The game's patched map
        // instead compares its prototype and patch with another patched map's, so maps equal here
        // can differ there.
        if (!(o instanceof DataComponentMap other)) return false;
        Set<DataComponentType<?>> keys = keySet();
        if (!keys.equals(other.keySet())) return false;
        for (DataComponentType<?> k : keys) if (!Objects.equals(get(k), other.get(k))) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (DataComponentType<?> k : keySet()) h += k.hashCode() ^ Objects.hashCode(get(k));
        return h;
    }
}
