// Stand-in for NeoForge's Mixin platform agent (not served by Maven Central): tells Mixin the side
// (the stand-in runs the client, with the integrated server, so "client" mixins apply too) and hands
// the host the switch to Mixin's next phase.
package net.neoforged.fml.loading.mixin;

import net.neoforged.fml.loading.FMLEnvironment;
import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.util.Constants;
import org.spongepowered.asm.util.IConsumer;

import java.util.Collection;

public final class HostPlatformAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
    static IConsumer<Phase> phases;

    @Override public void init() {}
    @Override public String getSideName() { return FMLEnvironment.dist.isClient() ? Constants.SIDE_CLIENT : Constants.SIDE_SERVER; }
    @Override public Collection<IContainerHandle> getMixinContainers() { return null; }
    @Override public void wire(Phase phase, IConsumer<Phase> phaseConsumer) { phases = phaseConsumer; }
}
