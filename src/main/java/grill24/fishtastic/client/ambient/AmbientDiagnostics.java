/*
 * Turns a runtime's state into text. debugState reads the budget, stats, discovery, retained set
 * and per-domain state into one line. rebuilding logs why a domain is rebuilt, setting the
 * columns, version and player position recorded at its last build beside the current ones. It
 * keeps no state beyond the runtime it reads.
 */
package grill24.fishtastic.client.ambient;

import grill24.fishtastic.Fishtastic;

/** The runtime's readout: a one-line dump for {@code /fishtasticambient debug}, and the rebuild log. */
public final class AmbientDiagnostics {
    /**
     * Only read, never changed here, so each call reflects the runtime's fields at that moment.
     */
    private final AmbientFishRuntime runtime;

    public AmbientDiagnostics(AmbientFishRuntime runtime) {
        this.runtime = runtime;
    }

    /** Budget, domains, population, spawn and retire counts, discovery and world reads, the last spawn skip. */
    public String debugState() {
        AmbientFishRuntime.Stats s = runtime.stats;
        AmbientBudget b = runtime.budget;
        // 256 is only the starting capacity; the builder grows as per-domain entries are added.
        StringBuilder sb = new StringBuilder(256);
        sb.append("ambient armed=").append(runtime.armed)
                .append(" budget[density=").append(b.density()).append(" radius=").append(b.radius())
                .append(" domains=").append(b.domains()).append(" individuals=").append(b.individuals()).append(']')
                .append(" fish=").append(s.individuals).append(" (active=").append(s.active)
                .append(" retiring=").append(s.retiring).append(')')
                .append(" spawns=").append(s.spawns).append(" omissions=").append(s.omissions)
                .append(" retired[face=").append(s.retireOpenFace).append(" invalid=").append(s.retireInvalid)
                .append(" lost=").append(s.retireDomainLost).append(" excluded=").append(s.retireExcluded)
                .append(" expired=").append(s.retireExpired).append(']')
                .append(" builds=").append(s.domainBuilds).append(" rejected=").append(s.buildRejections)
                .append(" discovery[columns=").append(runtime.discovery.columnCount())
                .append(" patches=").append(runtime.discovery.patchCount())
                .append(" cells=").append(s.discoveryCells).append(" unloaded=").append(s.unloadedScans).append(']')
                .append(" reads=").append(s.worldReads)
                .append(" retained=").append(runtime.retained.size())
                .append(" drawn=").append(runtime.worldSubmitsThisFrame)
                .append(" skip=").append(runtime.lastSpawnSkip);
        // Adds one bracketed entry per domain, in the map's iteration order. A domain reads as
        // dying first, otherwise unbuilt while it has no domain yet, otherwise built. species is 0
        // before a sampler exists.
        for (AmbientFishRuntime.DomainState st : runtime.domains.values()) {
            sb.append(" [patch=").append(st.patchKey)
                    .append(st.dying ? " dying" : st.domain == null ? " unbuilt" : " built")
                    .append(" fish=").append(st.members.size()).append('/').append(runtime.targetFor(st))
                    .append(" ctx=").append(st.contextOk ? "ok" : "none")
                    .append(" species=").append(st.sampler == null ? 0 : st.sampler.size()).append(']');
        }
        return sb.toString();
    }

    /** Logs why a domain is being rebuilt (invariant stats only). */
    public void rebuilding(AmbientFishRuntime.DomainState st, long time, int px, int py, int pz) {
        // Columns and version are logged as built-then-now pairs, e.g. columns 12->14 when the
        // patch grew since its last build, followed by the player's position now and at build
        // time.
        Fishtastic.LOGGER.info("[ambient-invariant] rebuild patch={} at {} columns {}->{} version {}->{} player {},{},{} (built at {},{},{}) members={}",
                st.patchKey, time, st.builtColumns, st.patch.columns(), st.builtVersion,
                runtime.discovery.patchVersion(st.patchKey), px, py, pz, st.builtPx, st.builtPy, st.builtPz,
                st.members.size());
    }
}
