// Stand-in for Minecraft's Leashable (caravansconvoys test host): an entity that can be tied to a leash holder.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

public interface Leashable {
    boolean isLeashed();

    @Nullable
    Entity getLeashHolder();

    void setLeashedTo(Entity holder, boolean broadcastPacket);

    /** Unties the leash; the stand-in drops no lead item. */
    void dropLeash(boolean broadcastPacket, boolean dropItem);
}
