// Stand-in for Small Ships' Paddleable ability (caravansconvoys test host): marks hulls that can be rowed with oars.
package com.talhanation.smallships.world.entity.ship.abilities;

public interface Paddleable {
}
