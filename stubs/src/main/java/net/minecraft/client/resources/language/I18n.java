// Stand-in for Minecraft's I18n (caravansconvoys test host): formats a translation from the loaded Language.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public class I18n {
    private I18n() {}

    public static String get(String key, Object... args) {
        return Language.format(Language.getInstance().getOrDefault(key), args);
    }
}
