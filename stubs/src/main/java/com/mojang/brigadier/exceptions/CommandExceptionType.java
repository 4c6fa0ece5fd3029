// Stand-in for Mojang brigadier's CommandExceptionType (caravansconvoys test host): marks a kind of command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
