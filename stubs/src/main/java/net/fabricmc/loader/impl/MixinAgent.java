// Stand-in for the Fabric loader: a java agent that applies the mods' mixins with the real Mixin library.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Collections;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Plays the part of Fabric's class loading: every mixin config named under "mixins" in a
 * fabric.mod.json on the class path is applied to classes as the JVM loads them.
 */
public final class MixinAgent {
    /** Classes never handed to Mixin: its own, ASM's and ours, or transforming them would recurse. */
    private static final String[] SKIP = {"org/spongepowered/", "org/objectweb/asm/", "net/fabricmc/loader/impl/"};
    /** The process's own stderr: surefire replaces System.err with a buffered channel that a halt cuts off. */
    static final PrintStream ERR = new PrintStream(new FileOutputStream(FileDescriptor.err), true);

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        // Chosen before MixinBootstrap is touched: Mixin's own service list starts with LaunchWrapper.
        System.setProperty("mixin.service", AgentService.class.getName());
        MixinBootstrap.init();
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                if (mod.has("mixins")) for (JsonElement config : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
            }
        }
        // Without the side, the configs' "client" mixins are skipped.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        AgentService service = (AgentService) MixinService.getService();
        service.phase(MixinEnvironment.Phase.INIT);
        service.phase(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = service.transformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader owner, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (owner == null || name == null || skip(name)) return null;
                try {
                    String dotted = name.replace('/', '.');
                    byte[] result = transformer.transformClassBytes(dotted, dotted, bytes);
                    return result == bytes ? null : result;
                } catch (Throwable error) {
                    // The JVM swallows what a transformer throws, so a failed mixin ends the run here.
                    ERR.println("Mixin failed on " + name + ":");
                    error.printStackTrace(ERR);
                    Runtime.getRuntime().halt(1);
                    return null;
                }
            }
        });
    }

    private static boolean skip(String name) {
        for (String prefix : SKIP) if (name.startsWith(prefix)) return true;
        return false;
    }
}
