// Stand-in for NeoForge's mod loader (not served by Maven Central): finds each mod by its
// META-INF/neoforge.mods.toml, constructs its @Mod classes with the mod's event bus, and posts the
// registration and setup events.
package net.neoforged.fml;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.mixin.MixinHost;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DataPackRegistryEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Unlike NeoForge, which discovers mod files and parses their TOML fully, this stub scans the
 * classpath for mods.toml resources and picks out only the modId entries by pattern. It also posts
 * every lifecycle event in one pass on the calling thread, where NeoForge dispatches its setup
 * events to mods in parallel.
 */
public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final Map<String, IEventBus> MOD_BUSES = new LinkedHashMap<>();

    private ModLoader() {}

    /** Loads every mod once per JVM; later calls do nothing. */
    public static synchronized void load() {
        if (!MOD_BUSES.isEmpty()) return;
        MixinHost.start(); // the mods' mixins, before any of their targets loads
        // Vanilla's bootstrap: its own entries come first.
        List.of(Items.AIR, DataComponents.MAX_STACK_SIZE, NeoForgeRegistries.ATTACHMENT_TYPES).size();
        try {
            Enumeration<URL> tomls = ModLoader.class.getClassLoader().getResources(MODS_TOML);
            while (tomls.hasMoreElements()) {
                URL toml = tomls.nextElement();
                String text = new String(toml.openStream().readAllBytes(), StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("modId\\s*=\\s*\"([a-z0-9_]+)\"").matcher(text);
                while (m.find()) {
                    IEventBus bus = new IEventBus();
                    MOD_BUSES.put(m.group(1), bus);
                    for (Class<?> c : modClasses(toml, m.group(1))) construct(c, bus);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (IEventBus bus : MOD_BUSES.values()) {
            BuiltInRegistries.REGISTRY.values().forEach(r -> bus.post(new RegisterEvent(r)));
            bus.post(new DataPackRegistryEvent.NewRegistry());
            bus.post(new RegisterPayloadHandlersEvent());
            bus.post(new FMLCommonSetupEvent());
            if (FMLEnvironment.dist.isClient()) bus.post(new FMLClientSetupEvent());
        }
    }

    /** Posts an event on every mod's bus (client setup that happens once the game window exists). */
    public static void postEvent(Event event) {
        for (IEventBus bus : MOD_BUSES.values()) bus.post(event);
    }

    private static void construct(Class<?> modClass, IEventBus bus) {
        try {
            for (Constructor<?> c : modClass.getConstructors()) {
                Class<?>[] params = c.getParameterTypes();
                Object[] args = new Object[params.length];
                for (int i = 0; i < params.length; i++) {
                    // Any other parameter type gets null here, whereas NeoForge can also hand the
                    // constructor the mod's ModContainer.
                    args[i] = params[i] == IEventBus.class ? bus : params[i] == Dist.class ? FMLEnvironment.dist : null;
                }
                c.newInstance(args);
                return;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + modClass.getName(), e);
        }
    }

    /** The classes beside the mod's toml annotated @Mod with its id and this side. */
    private static List<Class<?>> modClasses(URL toml, String modId) throws IOException {
        List<String> names = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            ((JarURLConnection) toml.openConnection()).getJarFile().stream()
                    .filter(e -> e.getName().endsWith(".class")).forEach(e -> names.add(e.getName()));
        } else {
            Path root;
            try {
                root = Paths.get(toml.toURI()).getParent().getParent();
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(f -> f.toString().endsWith(".class"))
                        .forEach(f -> names.add(root.relativize(f).toString().replace('\\', '/')));
            }
        }
        List<Class<?>> out = new ArrayList<>();
        for (String name : names) {
            if (name.contains("module-info") || name.contains("package-info") || MixinHost.isMixinClass(name)) continue;
            try {
                Class<?> c = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, ModLoader.class.getClassLoader());
                Mod mod = c.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId) && List.of(mod.dist()).contains(FMLEnvironment.dist)) out.add(c);
            } catch (ClassNotFoundException | LinkageError e) {
                // not loadable on this side: not a mod class
            }
        }
        return out;
    }
}
