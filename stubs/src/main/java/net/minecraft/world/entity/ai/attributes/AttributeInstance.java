// Stand-in for Minecraft's AttributeInstance (caravansconvoys test host): one attribute's base value on one entity (no modifiers).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final double baseValue;

    public AttributeInstance(Holder<Attribute> attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public double getBaseValue() { return baseValue; }

    public double getValue() { return attribute.value().sanitizeValue(baseValue); }
}
