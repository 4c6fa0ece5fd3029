// Stand-in for Minecraft's SyncedDataHolder (caravansconvoys test host): the owner told when a synced field changes.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    default void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}
}
