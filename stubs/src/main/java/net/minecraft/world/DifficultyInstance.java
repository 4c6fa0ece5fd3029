// Stand-in for Minecraft's DifficultyInstance (caravansconvoys test host): the local difficulty handed to finalizeSpawn (fixed, normal-like).
package net.minecraft.world;

public class DifficultyInstance {
    public DifficultyInstance(float effectiveDifficulty) {
    }
}
