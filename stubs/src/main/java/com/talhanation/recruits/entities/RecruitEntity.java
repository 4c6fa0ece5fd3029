// Stand-in for Recruits' basic recruit (caravansconvoys test host): the one concrete recruit type.
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class RecruitEntity extends AbstractRecruitEntity {
    public RecruitEntity(EntityType<? extends RecruitEntity> type, Level level) {
        super(type, level);
    }
}
