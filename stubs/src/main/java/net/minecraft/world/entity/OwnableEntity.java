// Stand-in for Minecraft's OwnableEntity (caravansconvoys test host): an entity that may name an owner by UUID.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

public interface OwnableEntity {
    @Nullable
    UUID getOwnerUUID();
}
