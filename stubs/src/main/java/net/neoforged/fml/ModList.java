// Stand-in for FML's ModList (caravansconvoys test host): the ids of the @Mod classes the launcher found; null before the launcher sets it.
package net.neoforged.fml;

import java.util.List;
import java.util.Set;

public class ModList {
    private static ModList instance;
    private final Set<String> ids;

    private ModList(Set<String> ids) { this.ids = Set.copyOf(ids); }

    public static ModList get() { return instance; }

    public static void set(Set<String> modIds) { instance = new ModList(modIds); }

    public boolean isLoaded(String modId) { return ids.contains(modId); }

    public List<String> getModIds() { return ids.stream().sorted().toList(); }
}
