// Stand-in for Minecraft's EntityDataSerializer (caravansconvoys test host): the value kind of one synced entity field.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default T copy(T value) {
        return value;
    }

    default EntityDataAccessor<T> createAccessor(int id) {
        return new EntityDataAccessor<>(id, this);
    }
}
