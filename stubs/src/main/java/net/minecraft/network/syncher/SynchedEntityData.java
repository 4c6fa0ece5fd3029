// Stand-in for Minecraft's SynchedEntityData (caravansconvoys test host): an entity's defined synced fields with get/set (one JVM, so no wire sync).
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final Object owner;
    private final Map<Integer, Object> values;
    private boolean dirty;

    private SynchedEntityData(Object owner, Map<Integer, Object> values) {
        this.owner = owner;
        this.values = values;
    }

    /** Ids are unique across all classes in this stand-in, so a subclass never collides with its parents. */
    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        // No upper bound is checked here, whereas Minecraft throws once an id passes 254.
        return serializer.createAccessor(NEXT_ID.getAndIncrement());
    }

    public boolean hasItem(EntityDataAccessor<?> accessor) {
        return values.containsKey(accessor.id());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.id()))
            throw new IllegalArgumentException("Data value id not defined: " + accessor.id() + " on " + owner.getClass().getName());
        return (T) values.get(accessor.id());
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        T old = get(accessor);
        if (force || !Objects.equals(old, value)) {
            values.put(accessor.id(), accessor.serializer().copy(value));
            dirty = true;
            if (owner instanceof SyncedDataHolder h) h.onSyncedDataUpdated(accessor);
        }
    }

    /**
     * Nothing here resets the flag once it is set; in Minecraft, packing the dirty values clears
     * it.
     */
    public boolean isDirty() {
        return dirty;
    }

    public static class Builder {
        private final Object owner;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Object owner) {
            this.owner = owner;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            values.put(accessor.id(), value);
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(owner, values);
        }
    }
}
