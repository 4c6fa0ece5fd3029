// Stand-in for FML's IModBusEvent (caravansconvoys test host): marker for events that only a mod bus carries.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
