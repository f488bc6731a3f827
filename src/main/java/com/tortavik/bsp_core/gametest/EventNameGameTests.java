package com.tortavik.bsp_core.gametest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.ModFileScanData;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.objectweb.asm.Type;

/**
 * Scans the mod's own classes for the {@link SubscribeEvent} annotation and builds, for every handler that
 * takes an argument, a listener name from its package, class, method and first parameter type. Two handlers
 * with the same name would be merged by Forge into one listener, so any clash fails here as one readable test.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class EventNameGameTests {

    /**
     * Drops the package and then any enclosing class, so "a.b.Outer$Inner" gives "Inner". With no
     * '.' or '$', the whole string comes back.
     */
    private static String simpleName(String binaryName) {
        String s = binaryName.substring(binaryName.lastIndexOf('.') + 1);
        return s.substring(s.lastIndexOf('$') + 1);
    }

    @GameTest(m_177046_ = "empty", m_177043_ = "event_names", m_177042_ = 20)
    public void event_handlers_have_names_of_their_own(GameTestHelper h) {
        IModFileInfo file = ModList.get().getModFileById("bsp_core");
        h.m_246336_(file != null, "BSP-Core's mod file is listed");

        Type subscribe = Type.getType(SubscribeEvent.class);
        Map<String, List<String>> byName = new HashMap<>();
        int handlers = 0;
        for (ModFileScanData.AnnotationData annotation : file.getFile().getScanResult().getAnnotations()) {
            if (!annotation.annotationType().equals(subscribe)) continue;
            String member = annotation.memberName();
            // memberName is the method name followed by its descriptor. For "onTick(Lx/Ev;)V",
            // paren is 6.
            int paren = member.indexOf('(');
            Type[] args = Type.getArgumentTypes(member.substring(paren));
            // Handlers with no parameter are skipped, since the name needs a first parameter type.
            if (args.length == 0) continue;

            String owner = annotation.clazz().getClassName();
            // A class in the default package gets an empty prefix, so its name starts with ".__".
            String pkg = owner.contains(".") ? owner.substring(0, owner.lastIndexOf('.')) : "";
            // For example, owner com.x.A$B, method onTick and parameter type p.T$E give
            // "com.x.__B_onTick_E". Enclosing classes are dropped, so same-named nested classes in
            // one package can clash.
            String name = pkg + ".__" + simpleName(owner)
                    + "_" + member.substring(0, paren)
                    + "_" + simpleName(args[0].getClassName());
            byName.computeIfAbsent(name, key -> new ArrayList<>()).add(owner + "." + member.substring(0, paren));
            handlers++;
        }
        // Requiring more than 100 handlers stops an empty scan from passing with no clashes.
        h.m_246336_(handlers > 100, "the scan found BSP-Core's event handlers (" + handlers + ")");

        List<String> clashes = new ArrayList<>();
        byName.forEach((entryName, owners) -> {
            if (owners.size() > 1) clashes.add(entryName + " " + owners);
        });
        h.m_246336_(clashes.isEmpty(), "event handlers that Forge would merge into one listener: " + clashes);
        h.m_177412_();
    }
}
