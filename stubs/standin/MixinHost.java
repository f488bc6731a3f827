// The stand-in host's mod launcher: loads the game with the mod's mixin configs applied, as Forge's launcher does.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

/**
 * A game of its own in this JVM, as Forge's launcher starts one: a class loader over the launcher's class
 * path sharing nothing but the JDK, in which the Mixin library applies the mixin configs the mod's mods.toml
 * names (the client lists too on a client) to the classes it loads. Code runs in it through {@link #call};
 * the stand-in host started there is a client or a dedicated server once for that loader.
 */
public final class MixinHost {

    private static final String PROPERTY_SERVICE = "META-INF/services/" + IGlobalPropertyService.class.getName();
    /** Only the game's and the mod's classes are handed to Mixin; the mixin classes themselves never are. */
    private static final Pattern TRANSFORMED = Pattern.compile("(net\\.minecraft|com\\.tortavik)\\..*");
    private static final String MIXINS = "com.tortavik.bsp_core.mixin.";

    private final Loader loader;

    private MixinHost(boolean client) throws IOException {
        // Under exec:java the class path is the plugin's class loader's, not java.class.path (Maven's boot jar).
        List<URL> urls = new ArrayList<>();
        if (MixinHost.class.getClassLoader() instanceof URLClassLoader own) urls.addAll(List.of(own.getURLs()));
        else for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        loader = new Loader(urls.toArray(URL[]::new));
        call(Boot.class, "boot", client);
    }

    /** A new game whose mixins are applied; {@code client}: as a client, with the client mixins too. */
    public static MixinHost start(boolean client) {
        try {
            return new MixinHost(client);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs {@code type}'s public static method of that name, as loaded in this game, with JDK-typed arguments. */
    public Object call(Class<?> type, String method, Object... args) {
        try {
            for (Method m : loader.loadClass(type.getName()).getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(null, args);
            }
            throw new NoSuchMethodException(type.getName() + "." + method);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Defines the classes of the class path itself, handing their bytes to the transformer once one is set. */
    private static final class Loader extends URLClassLoader implements Consumer<BiFunction<String, byte[], byte[]>> {

        private volatile BiFunction<String, byte[], byte[]> transformer;
        private URL propertyService;

        Loader(URL[] urls) {
            super(urls, ClassLoader.getPlatformClassLoader());
        }

        @Override
        public void accept(BiFunction<String, byte[], byte[]> transformer) {
            this.transformer = transformer;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            BiFunction<String, byte[], byte[]> mixins = transformer;
            if (mixins == null || !TRANSFORMED.matcher(name).matches() || name.startsWith(MIXINS)) return super.findClass(name);
            byte[] bytes;
            try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) throw new ClassNotFoundException(name);
                bytes = mixins.apply(name, in.readAllBytes());
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
            return defineClass(name, bytes, 0, bytes.length);
        }

        /** The Mixin library finds its property service here, as no launcher of its own is present. */
        @Override
        public Enumeration<URL> findResources(String name) throws IOException {
            Enumeration<URL> found = super.findResources(name);
            if (!name.equals(PROPERTY_SERVICE)) return found;
            if (propertyService == null) {
                Path file = Files.createTempFile("bsp-mixin-properties", ".txt");
                file.toFile().deleteOnExit();
                Files.writeString(file, Properties.class.getName(), StandardCharsets.UTF_8);
                propertyService = file.toUri().toURL();
            }
            List<URL> all = Collections.list(found);
            all.add(propertyService);
            return Collections.enumeration(all);
        }
    }

    /** Runs inside the game's loader: Mixin started on the configs mods.toml names, its transformer handed to the loader. */
    public static final class Boot {

        private Boot() {}

        @SuppressWarnings("unchecked")
        public static void boot(boolean client) throws Exception {
            System.setProperty("mixin.service", Service.class.getName());
            MixinBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
            for (String config : configs()) Mixins.addConfiguration(config);
            Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            phase.setAccessible(true);
            phase.invoke(null, MixinEnvironment.Phase.INIT);
            phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            IMixinTransformer transformer = Service.transformer();
            ((Consumer<BiFunction<String, byte[], byte[]>>) Boot.class.getClassLoader())
                .accept((name, bytes) -> transformer.transformClassBytes(name, name, bytes));
        }

        /** The mixin configs the mod's mods.toml names ({@code [[mixins]] config="..."}). */
        static List<String> configs() throws IOException {
            List<String> out = new ArrayList<>();
            try (InputStream in = Boot.class.getClassLoader().getResourceAsStream("META-INF/mods.toml")) {
                Matcher m = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"")
                    .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) out.add(m.group(1));
            }
            return out;
        }
    }

    /** The Mixin service of this game: classes and their bytes come from the game's loader. */
    public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {

        private static Service instance;

        public Service() {
            instance = this;
        }

        static IMixinTransformer transformer() {
            return instance.getInternal(IMixinTransformerFactory.class).createTransformer();
        }

        private static ClassLoader loader() {
            return Service.class.getClassLoader();
        }

        @Override public String getName() { return "bsp_core stand-in launcher"; }
        @Override public boolean isValid() { return true; }
        @Override public IClassProvider getClassProvider() { return this; }
        @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
        @Override public ITransformerProvider getTransformerProvider() { return null; }
        @Override public IClassTracker getClassTracker() { return null; }
        @Override public IMixinAuditTrail getAuditTrail() { return null; }
        @Override public Collection<String> getPlatformAgents() { return List.of(); }
        @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
        @Override public InputStream getResourceAsStream(String name) { return loader().getResourceAsStream(name); }

        @Override public URL[] getClassPath() { return new URL[0]; }
        @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, loader()); }
        @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, loader()); }
        @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException { return findClass(name, init); }

        @Override
        public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
            return getClassNode(name, true);
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
            return getClassNode(name, runTransformers, 0);
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers, int flags) throws ClassNotFoundException, IOException {
            try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) throw new ClassNotFoundException(name);
                ClassNode node = new ClassNode();
                new ClassReader(in.readAllBytes()).accept(node, flags);
                return node;
            }
        }
    }

    /** Mixin's global properties, kept in this game. */
    public static final class Properties implements IGlobalPropertyService {

        private final Map<String, Object> values = new HashMap<>();

        private record Key(String name) implements IPropertyKey {}

        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }

        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key) { return (T) values.get(((Key) key).name()); }

        @Override public void setProperty(IPropertyKey key, Object value) { values.put(((Key) key).name(), value); }

        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key, T otherwise) {
            return (T) values.getOrDefault(((Key) key).name(), otherwise);
        }

        @Override public String getPropertyString(IPropertyKey key, String otherwise) {
            Object value = values.get(((Key) key).name());
            return value == null ? otherwise : value.toString();
        }
    }
}
