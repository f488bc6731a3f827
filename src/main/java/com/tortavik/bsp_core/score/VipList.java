package com.tortavik.bsp_core.score;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The VIPs: the members of the configured LuckPerms groups.
 */
public final class VipList {

    private VipList() {}

    /**
     * The groups plus every group that inherits one of them, directly or through other groups.
     * {@code parents} maps each group to the groups it inherits; a group missing from it has no
     * heirs.
     */
    public static Set<String> withHeirs(Set<String> groups, Map<String, Set<String>> parents) {
        Set<String> out = new HashSet<>(groups);
        Deque<String> todo = new ArrayDeque<>(groups);
        while (!todo.isEmpty()) {
            String g = todo.pop();
            parents.forEach((heir, up) -> {
                if (up.contains(g) && out.add(heir)) todo.push(heir);
            });
        }
        return out;
    }
}
