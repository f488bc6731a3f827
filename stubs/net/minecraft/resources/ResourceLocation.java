// Stand-in for Minecraft's ResourceLocation (a namespaced id such as "bsp_core:bank_atm"): only the members bsp_core calls.
package net.minecraft.resources;

import java.util.Objects;

import javax.annotation.Nullable;

public final class ResourceLocation implements Comparable<ResourceLocation> {

    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        if (!valid(namespace, false) || !valid(path, true)) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in id " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    /** "ns:path", or a bare path in the "minecraft" namespace. */
    public ResourceLocation(String id) {
        this(namespaceOf(id), pathOf(id));
    }

    /** tryParse: the id, or null when it is not a valid one. */
    @Nullable
    public static ResourceLocation m_135820_(String id) {
        if (id == null || !valid(namespaceOf(id), false) || !valid(pathOf(id), true)) return null;
        return new ResourceLocation(id);
    }

    /** The namespace (the mod id). */
    public String m_135827_() { return namespace; }

    /** The path after the colon. */
    public String m_135815_() { return path; }

    private static String namespaceOf(String id) {
        int c = id.indexOf(':');
        return c > 0 ? id.substring(0, c) : "minecraft";
    }

    private static String pathOf(String id) {
        int c = id.indexOf(':');
        return c >= 0 ? id.substring(c + 1) : id;
    }

    private static boolean valid(String s, boolean slash) {
        if (s.isEmpty()) return slash;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-'
                    || slash && c == '/';
            if (!ok) return false;
        }
        return true;
    }

    @Override
    public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() { return Objects.hash(namespace, path); }

    @Override
    public String toString() { return namespace + ":" + path; }
}
