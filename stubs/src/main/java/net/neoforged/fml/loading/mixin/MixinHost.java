// Stand-in for NeoForge's mixin launch (not served by Maven Central): boots the Mixin library with the
// host's service, adds each mod's mixin configs ([[mixins]] config = "..." in META-INF/neoforge.mods.toml)
// and applies the mixins as classes load, through a class file transformer.
package net.neoforged.fml.loading.mixin;

import net.bytebuddy.agent.ByteBuddyAgent;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigSource;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MixinHost {
    private static final Pattern MIXINS_TABLE = Pattern.compile("(?m)^\\s*\\[\\[mixins]]([^\\[]*)");
    private static final Pattern CONFIG = Pattern.compile("config\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([a-z0-9_]+)\"");
    private static final ClassLoader LOADER = MixinHost.class.getClassLoader();
    /** Set while Mixin itself works, so the classes it loads meanwhile pass untouched. */
    private static final ThreadLocal<Boolean> BUSY = ThreadLocal.withInitial(() -> false);
    private static final List<String> PACKAGES = new ArrayList<>();
    private static Instrumentation instrumentation;
    private static IMixinTransformer transformer;
    private static RuntimeException failure;

    private MixinHost() {}

    /** The -javaagent entry (the tests): mixins are set up before any game class loads. */
    public static void premain(String args, Instrumentation inst) {
        instrumentation = inst;
        try {
            start();
        } catch (RuntimeException e) {
            // kept in failure: thrown again when the game loads its mods
        }
    }

    /**
     * Boots Mixin once per JVM, with the mixin configs of every mod on the class path, and applies
     * them from now on. Without a -javaagent the JVM's instrumentation is got by attaching to itself.
     * Fails if a mixin's target class was loaded already (it could no longer be changed).
     */
    public static synchronized void start() {
        if (failure != null) throw failure;
        if (transformer != null) return;
        try {
            if (instrumentation == null) instrumentation = ByteBuddyAgent.install();
            MixinBootstrap.init();
            for (ModConfig config : configs()) Mixins.addConfiguration(config.file(), config);
            for (Config handle : Mixins.getConfigs()) {
                IMixinConfig config = handle.getConfig();
                if (config.getSource() != null) config.decorate(FabricUtil.KEY_MOD_ID, config.getSource().getId());
                String pkg = config.getMixinPackage();
                PACKAGES.add(pkg.endsWith(".") ? pkg : pkg + ".");
            }
            HostPlatformAgent.phases.accept(MixinEnvironment.Phase.DEFAULT);
            transformer = HostMixinService.transformerFactory.createTransformer();
            instrumentation.addTransformer(new Transformer());
            // Prepares the configs now: reads every mixin and checks that no target is loaded yet.
            BUSY.set(true);
            try {
                transformer.couldTransformClass(MixinEnvironment.getCurrentEnvironment(), MixinHost.class.getName());
            } finally {
                BUSY.set(false);
            }
        } catch (RuntimeException | Error e) {
            failure = new IllegalStateException("Mixins could not be set up: " + e.getMessage(), e);
            throw failure;
        }
    }

    /** A class in a mixin package: never loaded as itself (Mixin forbids it). Dotted or path name. */
    public static boolean isMixinClass(String name) {
        String dotted = name.replace('/', '.');
        return PACKAGES.stream().anyMatch(dotted::startsWith);
    }

    /** Whether the host's class loader has loaded the class (for Mixin's already-loaded check). */
    static boolean isLoaded(String name) {
        String dotted = name.replace('/', '.');
        for (Class<?> c : instrumentation.getAllLoadedClasses()) {
            if (c.getClassLoader() == LOADER && c.getName().equals(dotted)) return true;
        }
        return false;
    }

    /** A mixin config file and the mod whose toml names it (for Mixin's messages). */
    private record ModConfig(String file, String modId) implements IMixinConfigSource {
        @Override public String getId() { return modId; }
        @Override public String getDescription() { return modId; }
    }

    private static List<ModConfig> configs() {
        List<ModConfig> out = new ArrayList<>();
        try {
            Enumeration<URL> tomls = LOADER.getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                String text = new String(tomls.nextElement().openStream().readAllBytes(), StandardCharsets.UTF_8);
                Matcher modId = MOD_ID.matcher(text);
                String mod = modId.find() ? modId.group(1) : "(unknown)";
                Matcher table = MIXINS_TABLE.matcher(text);
                while (table.find()) {
                    Matcher config = CONFIG.matcher(table.group(1));
                    if (config.find()) out.add(new ModConfig(config.group(1), mod));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    private static final class Transformer implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
            if (loader != LOADER || className == null || redefined != null || BUSY.get()) return null;
            String name = className.replace('/', '.');
            BUSY.set(true);
            try {
                byte[] out = transformer.transformClassBytes(name, name, bytes);
                return out == bytes ? null : out;
            } catch (Throwable t) {
                // As on NeoForge, a mixin that cannot apply stops the game. The JVM ignores a
                // transformer's exception and would load the class unchanged, so the class is given
                // bytes it cannot define: loading it fails with a ClassFormatError naming it.
                System.err.println("Mixin failed to apply to " + name + ":");
                t.printStackTrace();
                return new byte[16];
            } finally {
                BUSY.set(false);
            }
        }
    }
}
