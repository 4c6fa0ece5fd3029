// Stand-in for Trotting Wagons' supply wagon (caravansconvoys test host): the one concrete inventory wagon.
package net.favouriteless.trotting_wagons.common.entities;

import net.favouriteless.trotting_wagons.common.entities.base.AbstractInventoryWagon;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SupplyWagon extends AbstractInventoryWagon {
    public SupplyWagon(EntityType<? extends SupplyWagon> type, Level level) {
        super(type, level);
    }
}
