// Stand-in for Hundred Years War's SiegeEngineer (caravansconvoys test host): marks units that crew siege weapons and warships.
package ydmsama.hundred_years_war.main.entity.utils;

public interface SiegeEngineer {
}
