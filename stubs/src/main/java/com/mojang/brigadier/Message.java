// Stand-in for Mojang brigadier's Message (caravansconvoys test host): text carried by command errors.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
