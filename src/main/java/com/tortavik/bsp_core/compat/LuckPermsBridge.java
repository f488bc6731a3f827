/*
 * Finds LuckPerms once, either as a directly linked API or as the API object a Bukkit plugin
 * holds, and answers group, permission, membership and username queries through whichever route
 * was found. route() runs detection lazily and caches the outcome, including NONE, until reset()
 * clears it together with the Bukkit API object and the method cache. The Forge route calls the
 * API directly, while the Bukkit route reaches every method by name through call and find. Group
 * and permission lookups turn failures into empty results or null. membersOf and usernames return
 * futures, and errors raised while starting their work come back as failed futures.
 */
package com.tortavik.bsp_core.compat;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.score.VipList;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.matcher.NodeMatcher;
import net.luckperms.api.query.QueryOptions;

/**
 * Group and permission lookups against LuckPerms, reached either through the
 * Forge edition or, reflectively, through the edition a Bukkit plugin provides.
 */
public final class LuckPermsBridge {

    /**
     * Fully qualified name of the LuckPerms entry point, resolved both by this class's own loader
     * and by the Bukkit plugin's loader.
     */
    private static final String PROVIDER = "net.luckperms.api.LuckPermsProvider";

    /** Where LuckPerms was found, once looked for. */
    public enum Route { NONE, FORGE, BUKKIT }

    /**
     * Null means detection has not run yet. route() sets it and reset() clears it.
     */
    @Nullable private static Route route;
    /**
     * Set only when the Bukkit route is found. It is held as Object because its classes come from
     * the plugin's classloader rather than the types this class links against.
     */
    @Nullable private static Object bukkitApi;

    private LuckPermsBridge() {}

    /** Whether LuckPerms is reachable at all. */
    public static boolean isPresent() {
        return route() != Route.NONE;
    }

    /** Where LuckPerms was found. */
    public static Route route() {
        // The result is cached even when it is NONE, so a LuckPerms that appears later stays
        // unseen until reset() is called.
        if (route == null) {
            route = detect();
            if (route != Route.NONE) {
                BSPCore.LOGGER.info("LuckPerms reached through the {} edition",
                        route == Route.FORGE ? "Forge" : "Bukkit");
            }
        }
        return route;
    }

    private static Route detect() {
        try {
            // Throws ClassNotFoundException when the API is not on this classpath, or
            // NoClassDefFoundError when it cannot be linked.
            Class.forName(PROVIDER);
            // The class existing is not enough -- without LuckPerms the provider
            // has nothing to hand back.
            LuckPermsProvider.get();
            return Route.FORGE;
        } catch (ClassNotFoundException | NoClassDefFoundError | IllegalStateException notForge) {
            try {
                Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
                // Static method, so it is invoked with a null target.
                Object pluginManager = bukkit.getMethod("getPluginManager").invoke(null);
                if (pluginManager == null) return Route.NONE;

                Object plugin = pluginManager.getClass().getMethod("getPlugin", String.class)
                        .invoke(pluginManager, "LuckPerms");
                // getPlugin returns null when no plugin by that name is installed.
                if (plugin == null) return Route.NONE;

                // Load the provider through the plugin's own classloader, so it is
                // the same API the plugin sees.
                Class<?> provider = plugin.getClass().getClassLoader().loadClass(PROVIDER);
                // get() is static, so it is invoked with a null target. The result becomes the
                // handle that every Bukkit-route reflective call starts from.
                bukkitApi = provider.getMethod("get").invoke(null);
                return bukkitApi == null ? Route.NONE : Route.BUKKIT;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError notBukkit) {
                BSPCore.LOGGER.debug("LuckPerms not reachable through Bukkit: {}", notBukkit.toString());
                return Route.NONE;
            }
        }
    }

    /** Forgets where LuckPerms was found, so the next call looks again. */
    public static void reset() {
        // The Method cache is cleared as well, since its entries belong to the classes of the
        // previously found API.
        route = null;
        bukkitApi = null;
        FOUND.clear();
    }

    /**
     * Every LuckPerms group {@code player} currently belongs to, lowercased so
     * callers can compare without caring about case.
     */
    public static Set<String> groupsOf(UUID player) {
        // Forge and Bukkit branches do the same work, one directly and one by reflection. Any
        // failure yields an empty set, so callers cannot tell "no groups" from "lookup failed".
        return switch (route()) {
            case FORGE -> {
                try {
                    User user = LuckPermsProvider.get().getUserManager().getUser(player);
                    // getUser returns null for users LuckPerms has not loaded, so such players get
                    // an empty set.
                    if (user == null) yield Collections.emptySet();
                    // A TreeSet sorts and de-duplicates. A primary group "VIP" that is also
                    // inherited as "vip", plus "default", ends as [default, vip].
                    Set<String> out = new TreeSet<>();
                    // The primary group is added alongside the inherited ones.
                    out.add(user.getPrimaryGroup().toLowerCase(Locale.ROOT));
                    // Uses the user's own query options, so the inherited groups reflect the
                    // contexts LuckPerms currently applies to that user.
                    for (Group g : user.getInheritedGroups(user.getQueryOptions())) {
                        out.add(g.getName().toLowerCase(Locale.ROOT));
                    }
                    yield out;
                } catch (RuntimeException e) {
                    BSPCore.LOGGER.warn("LuckPerms user lookup failed", e);
                    yield Collections.emptySet();
                }
            }
            case BUKKIT -> {
                try {
                    // A ClassCastException from any of the casts below is a RuntimeException and
                    // lands in the same catch.
                    Object userManager = call(bukkitApi, "getUserManager");
                    Object user = userManager.getClass().getMethod("getUser", UUID.class)
                            .invoke(userManager, player);
                    if (user == null) yield Collections.emptySet();
                    Set<String> out = new TreeSet<>();
                    out.add(((String) call(user, "getPrimaryGroup")).toLowerCase(Locale.ROOT));
                    Object queryOptions = call(user, "getQueryOptions");
                    // find matches by name alone, so the first public method called
                    // getInheritedGroups is the one invoked.
                    Method inherited = find(user.getClass(), "getInheritedGroups");
                    Collection<?> groups = (Collection<?>) inherited.invoke(user, queryOptions);
                    for (Object g : groups) {
                        out.add(((String) call(g, "getName")).toLowerCase(Locale.ROOT));
                    }
                    yield out;
                } catch (ReflectiveOperationException | RuntimeException e) {
                    BSPCore.LOGGER.warn("LuckPerms (Bukkit) user lookup failed", e);
                    yield Collections.emptySet();
                }
            }
            default -> Collections.emptySet();
        };
    }

    /**
     * Result of a LuckPerms permission check, or {@code null} when it cannot be
     * determined.
     */
    @Nullable
    public static Boolean hasPermission(UUID player, String node) {
        // The result has three states: true, false, or null when there is no route, the user is
        // not loaded, or the lookup throws. In LuckPerms an UNDEFINED tristate reads as false
        // through asBoolean, not null.
        return switch (route()) {
            case FORGE -> {
                try {
                    User user = LuckPermsProvider.get().getUserManager().getUser(player);
                    yield user == null ? null
                            : user.getCachedData().getPermissionData()
                                    .checkPermission(node).asBoolean();
                } catch (RuntimeException e) {
                    BSPCore.LOGGER.warn("LuckPerms permission lookup failed", e);
                    yield null;
                }
            }
            case BUKKIT -> {
                try {
                    Object userManager = call(bukkitApi, "getUserManager");
                    Object user = userManager.getClass().getMethod("getUser", UUID.class)
                            .invoke(userManager, player);
                    if (user == null) yield null;
                    // Chains two no-argument getters: user, then its cached data, then its
                    // permission data.
                    Object data = call(call(user, "getCachedData"), "getPermissionData");
                    // PermissionData.checkPermission(String) -> Tristate.
                    Object result = find(data.getClass(), "checkPermission").invoke(data, node);
                    // asBoolean returns a primitive, which reflection boxes, so the cast to
                    // Boolean holds.
                    yield (Boolean) call(result, "asBoolean");
                } catch (ReflectiveOperationException | RuntimeException e) {
                    BSPCore.LOGGER.warn("LuckPerms (Bukkit) permission lookup failed", e);
                    yield null;
                }
            }
            default -> null;
        };
    }

    /** Every group LuckPerms defines, sorted. */
    public static List<String> groupNames() {
        // Unlike groupsOf, names keep their original case. Both branches sort in natural,
        // case-sensitive String order.
        return switch (route()) {
            case FORGE -> {
                try {
                    // Only groups LuckPerms has loaded are listed.
                    yield LuckPermsProvider.get().getGroupManager().getLoadedGroups().stream()
                            .map(Group::getName)
                            .sorted()
                            .toList();
                } catch (RuntimeException e) {
                    BSPCore.LOGGER.warn("LuckPerms group lookup failed", e);
                    yield Collections.emptyList();
                }
            }
            case BUKKIT -> {
                try {
                    Object groupManager = call(bukkitApi, "getGroupManager");
                    Collection<?> groups = (Collection<?>) call(groupManager, "getLoadedGroups");
                    // A TreeSet gives the same sorted order as the Forge branch's sorted(), and it
                    // also drops duplicate names.
                    Set<String> out = new TreeSet<>();
                    for (Object g : groups) {
                        out.add((String) call(g, "getName"));
                    }
                    yield List.copyOf(out);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    BSPCore.LOGGER.warn("LuckPerms (Bukkit) group lookup failed", e);
                    yield Collections.emptyList();
                }
            }
            default -> Collections.emptyList();
        };
    }

    /**
     * LuckPerms UUIDs of every member of the given groups.
     *
     * <p>Expanded through the group tree: groups inheriting one of the given groups
     * count their members too (see {@link VipList#withHeirs}). Only group nodes that
     * are set true and have not expired count as membership.
     */
    public static CompletableFuture<Set<UUID>> membersOf(Set<String> groups) {
        // Only errors thrown while building the searches are caught here. Failures of the searches
        // themselves travel inside the returned future.
        try {
            return switch (route()) {
                case FORGE -> forgeMembers(groups);
                case BUKKIT -> bukkitMembers(groups);
                default -> CompletableFuture.completedFuture(Set.of());
            };
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private static CompletableFuture<Set<UUID>> forgeMembers(Set<String> groups) {
        LuckPerms lp = LuckPermsProvider.get();

        // Maps each lowercased group name to the lowercased names it directly inherits. This is
        // the tree VipList.withHeirs expands the requested groups through.
        Map<String, Set<String>> parents = new HashMap<>();
        for (Group g : lp.getGroupManager().getLoadedGroups()) {
            Set<String> up = new TreeSet<>();
            // Non-contextual options read parent links regardless of server or world context.
            for (Group p : g.getInheritedGroups(QueryOptions.nonContextual())) {
                up.add(p.getName().toLowerCase(Locale.ROOT));
            }
            parents.put(g.getName().toLowerCase(Locale.ROOT), up);
        }

        UserManager users = lp.getUserManager();
        List<CompletableFuture<Map<UUID, Collection<Node>>>> searches = new ArrayList<>();
        for (String g : VipList.withHeirs(groups, parents)) {
            // searchAll looks in LuckPerms' stored data, so offline users holding the inheritance
            // node are found as well.
            searches.add(users.searchAll(NodeMatcher.key("group." + g)));
        }

        // allOf completes only when every search has. join() inside thenApply therefore does not
        // block, and a single failed search fails the whole result.
        return CompletableFuture.allOf(searches.toArray(new CompletableFuture[0])).thenApply(done -> {
            // A HashSet keeps a user who matches several groups to a single entry.
            Set<UUID> ids = new HashSet<>();
            for (CompletableFuture<Map<UUID, Collection<Node>>> search : searches) {
                search.join().forEach((id, nodes) -> {
                    // A node that has expired is not membership.
                    for (Node n : nodes) {
                        // A negated node (value false) or a lapsed temporary one does not count.
                        // One valid node is enough, so the loop breaks at once.
                        if (n.getValue() && !n.hasExpired()) { ids.add(id); break; }
                    }
                });
            }
            return ids;
        });
    }

    /**
     * Mirrors forgeMembers through reflection on the plugin's API object.
     */
    private static CompletableFuture<Set<UUID>> bukkitMembers(Set<String> groups)
            throws ReflectiveOperationException {
        // The plugin's own NodeMatcher and QueryOptions, loaded through its classloader.
        ClassLoader loader = bukkitApi.getClass().getClassLoader();
        // NodeMatcher.key is static, so it is invoked below with a null target.
        Method key = loader.loadClass("net.luckperms.api.node.matcher.NodeMatcher")
                .getMethod("key", String.class);
        Object noContext = loader.loadClass("net.luckperms.api.query.QueryOptions")
                .getMethod("nonContextual").invoke(null);

        Map<String, Set<String>> parents = new HashMap<>();
        // Builds the same lowercased name-to-parents map as the Forge branch.
        for (Object g : (Collection<?>) call(call(bukkitApi, "getGroupManager"), "getLoadedGroups")) {
            Set<String> up = new TreeSet<>();
            for (Object p : (Collection<?>) find(g.getClass(), "getInheritedGroups")
                    .invoke(g, noContext)) {
                up.add(((String) call(p, "getName")).toLowerCase(Locale.ROOT));
            }
            parents.put(((String) call(g, "getName")).toLowerCase(Locale.ROOT), up);
        }

        Object users = call(bukkitApi, "getUserManager");
        Method searchAll = find(users.getClass(), "searchAll");
        List<CompletableFuture<?>> searches = new ArrayList<>();
        for (String g : VipList.withHeirs(groups, parents)) {
            // Each searchAll result is a CompletableFuture of a map from UUID to that user's
            // matching nodes.
            searches.add((CompletableFuture<?>) searchAll.invoke(users, key.invoke(null, "group." + g)));
        }

        return CompletableFuture.allOf(searches.toArray(new CompletableFuture[0])).thenApply(done -> {
            try {
                Set<UUID> ids = new HashSet<>();
                for (CompletableFuture<?> search : searches) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) search.join()).entrySet()) {
                        for (Object n : (Collection<?>) e.getValue()) {
                            // Boolean.TRUE.equals treats a null result as false instead of
                            // throwing.
                            if (Boolean.TRUE.equals(call(n, "getValue"))
                                    && !Boolean.TRUE.equals(call(n, "hasExpired"))) {
                                ids.add((UUID) e.getKey());
                                break;
                            }
                        }
                    }
                }
                return ids;
            } catch (ReflectiveOperationException e) {
                // Checked reflective errors cannot escape the lambda, so they are wrapped, and the
                // returned future completes exceptionally with them.
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Current usernames for the given UUIDs, from LuckPerms' own records.
     * An empty string means LuckPerms has no name for that id.
     */
    public static CompletableFuture<Map<UUID, String>> usernames(Set<UUID> ids) {
        // Returns before route detection when there is nothing to look up.
        if (ids.isEmpty()) return CompletableFuture.completedFuture(Map.of());
        try {
            Map<UUID, CompletableFuture<String>> names = new HashMap<>();
            switch (route()) {
                case FORGE -> {
                    // Each lookup is started at once, and all of them run concurrently.
                    UserManager users = LuckPermsProvider.get().getUserManager();
                    for (UUID id : ids) {
                        // A failed lookup names that one person as unknown instead of
                        // failing the answer as a whole.
                        names.put(id, users.lookupUsername(id).exceptionally(e -> null));
                    }
                }
                case BUKKIT -> {
                    Object users = call(bukkitApi, "getUserManager");
                    Method lookup = find(users.getClass(), "lookupUsername");
                    for (UUID id : ids) {
                        // The reflective call returns a raw Object. The cast assumes
                        // lookupUsername yields a CompletableFuture of String, as in the Forge
                        // API.
                        @SuppressWarnings("unchecked")
                        CompletableFuture<String> name = (CompletableFuture<String>)
                                lookup.invoke(users, id);
                        names.put(id, name.exceptionally(e -> null));
                    }
                }
                // With no route, every id is left out rather than mapped to "".
                default -> { return CompletableFuture.completedFuture(Map.of()); }
            }
            // Both routes leave one future per id in names, and namesOf gathers them.
            return namesOf(names);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private static CompletableFuture<Map<UUID, String>> namesOf(
            Map<UUID, CompletableFuture<String>> names) {
        // Every future here already has exceptionally attached, so allOf does not fail. A failed
        // lookup and an unknown name both join as null and become "", so {a→"Alex", b→null} yields
        // {a:"Alex", b:""}.
        return CompletableFuture.allOf(names.values().toArray(new CompletableFuture[0]))
                .thenApply(done -> {
                    Map<UUID, String> out = new HashMap<>();
                    names.forEach((id, f) -> {
                        String n = f.join();
                        out.put(id, n == null ? "" : n);
                    });
                    return out;
                });
    }

    /*
     * The Bukkit edition is reached reflectively: its public methods are looked up
     * by name and cached per class.
     */

    private static Object call(Object target, String method) throws ReflectiveOperationException {
        // Invokes with no arguments, so it serves only no-argument getters.
        Method m = find(target.getClass(), method);
        return m.invoke(target);
    }

    /** Methods already looked up, keyed by class name and method name. */
    private static final Map<String, Method> FOUND = new ConcurrentHashMap<>();
    /**
     * Cache keys are "className#methodName", such as "SomeUser#getPrimaryGroup". The first hit
     * searches the class's public methods, inherited ones included.
     */
    private static Method find(Class<?> type, String name) throws NoSuchMethodException {
        Method known = FOUND.get(type.getName() + "#" + name);
        if (known != null) return known;
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name)) {
                // A public method declared on a non-public implementation class cannot be invoked
                // reflectively without this call.
                m.setAccessible(true);
                FOUND.put(type.getName() + "#" + name, m);
                return m;
            }
        }
        // NoSuchMethodException is a ReflectiveOperationException, so every caller's existing
        // catch handles a missing method.
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
