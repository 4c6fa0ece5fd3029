// Stand-in for Minecraft's EntityDataAccessor (caravansconvoys test host): the id and kind of one synced entity field.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
    public int getId() {
        return id;
    }
}
