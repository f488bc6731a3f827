// Stand-in for brigadier's Message (text of an error): only the members bsp_core and the stand-in call.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
