// Stand-in for NeoForge's NeoForge class (caravansconvoys test host): holds the game event bus, a real net.neoforged:bus bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    static {
        // the bus logs through log4j-api; without log4j-core use its simple logger quietly
        System.getProperties().putIfAbsent("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
