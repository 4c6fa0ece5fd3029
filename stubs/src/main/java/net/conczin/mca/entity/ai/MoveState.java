// Stand-in for MCA's MoveState (caravansconvoys test host): how a villager moves on orders.
package net.conczin.mca.entity.ai;

public enum MoveState {
    MOVE, STAY, FOLLOW
}
