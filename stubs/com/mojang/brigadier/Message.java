// Stand-in for Brigadier's Message (not the real library): a text that an error carries.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
