// Stand-in for Small Ships' Galley (caravansconvoys test host): the warship, rowed or sailed, with four cannons and a 27-slot hold.
package com.talhanation.smallships.world.entity.ship;

import com.talhanation.smallships.world.entity.ship.abilities.Paddleable;
import com.talhanation.smallships.world.entity.ship.hitbox.ShipPartEntity.Definition;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Galley extends ContainerShip implements Paddleable {
    private static final List<Definition> PARTS = List.of(
            new Definition("stern", -4.5, 0.0, 3.0, 3.0, 1.5, false),
            new Definition("aft", -1.5, 0.0, 3.0, 3.0, 1.5, false),
            new Definition("fore", 1.5, 0.0, 3.0, 3.0, 1.5, false),
            new Definition("bow", 4.5, 0.0, 3.0, 3.0, 1.5, false),
            new Definition("mast", 0.0, 0.0, 1.0, 1.0, 7.0, true));

    public Galley(EntityType<? extends Galley> type, Level level) {
        super(type, level, PARTS, 8, true, true, 4, 150.0F, 27);
    }
}
