// Stand-in for Small Ships' Cog (caravansconvoys test host): the merchant ship, a sailing hull with a 54-slot hold and no cannons.
package com.talhanation.smallships.world.entity.ship;

import com.talhanation.smallships.world.entity.ship.hitbox.ShipPartEntity.Definition;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Cog extends ContainerShip {
    private static final List<Definition> PARTS = List.of(
            new Definition("stern", -3.0, 0.0, 3.0, 3.0, 1.5, false),
            new Definition("hull", 0.0, 0.0, 3.0, 3.0, 1.5, false),
            new Definition("bow", 3.0, 0.0, 3.0, 3.0, 1.5, false),
            new Definition("mast", 0.0, 0.0, 1.0, 1.0, 7.0, true));

    public Cog(EntityType<? extends Cog> type, Level level) {
        super(type, level, PARTS, 6, true, false, 0, 100.0F, 54);
    }
}
