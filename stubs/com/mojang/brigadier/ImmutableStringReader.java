// Stand-in for brigadier's ImmutableStringReader (read-only view of a StringReader).
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();

    String getRemaining();

    boolean canRead();

    char peek();
}
