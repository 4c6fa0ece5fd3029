// Stand-in for Hundred Years War's siege engineer (caravansconvoys test host): an owned soldier who crews warships (SiegeEngineer).
package ydmsama.hundred_years_war.main.entity.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import ydmsama.hundred_years_war.main.entity.utils.SiegeEngineer;

public class SiegeEngineerEntity extends BaseCombatEntity implements SiegeEngineer {
    public SiegeEngineerEntity(EntityType<? extends SiegeEngineerEntity> type, Level level) {
        super(type, level);
    }
}
