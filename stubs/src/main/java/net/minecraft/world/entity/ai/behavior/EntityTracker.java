// Stand-in for Minecraft's EntityTracker (caravansconvoys test host): a PositionTracker following an entity.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class EntityTracker implements PositionTracker {
    private final Entity entity;
    private final boolean trackEyeHeight;

    public EntityTracker(Entity entity, boolean trackEyeHeight) {
        this.entity = entity;
        this.trackEyeHeight = trackEyeHeight;
    }

    @Override
    public Vec3 currentPosition() {
        Vec3 p = entity.position();
        return trackEyeHeight ? p.add(0.0, entity.getEyeHeight(), 0.0) : p;
    }

    @Override
    public BlockPos currentBlockPosition() {
        return entity.blockPosition();
    }

    @Override
    public boolean isVisibleBy(LivingEntity viewer) {
        // Ignores the viewer. Minecraft also needs the target in the viewer's
        // nearest-visible-entities memory.
        return entity.isAlive();
    }

    public Entity getEntity() {
        return entity;
    }
}
