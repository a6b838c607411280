// Stand-in for NeoForge's AttachmentHolder (not served by Maven Central): the attachments an entity carries.
package net.neoforged.neoforge.attachment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Holds attachment values by type, creating the default on first read. */
public abstract class AttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getData(Supplier<AttachmentType<T>> type) {
        AttachmentType<T> t = type.get();
        return (T) attachments.computeIfAbsent(t, k -> t.defaultValue.get());
    }

    @SuppressWarnings("unchecked")
    public <T> T setData(Supplier<AttachmentType<T>> type, T value) {
        AttachmentType<T> t = type.get();
        T old = (T) attachments.put(t, value);
        if (t.streamCodec != null) syncAttachment(t);
        return old;
    }

    /** Sends every synced attachment on, as when the holder is first seen (a player logging in). */
    public void syncAttachments() {
        for (AttachmentType<?> t : java.util.List.copyOf(attachments.keySet())) if (t.streamCodec != null) syncAttachment(t);
    }

    /** Called when a synced attachment changes; the server side sends it on. */
    protected void syncAttachment(AttachmentType<?> type) {}

    /** Writes a synced attachment's value with its stream codec. */
    @SuppressWarnings("unchecked")
    public <T> void encodeAttachment(AttachmentType<T> type, RegistryFriendlyByteBuf buf) {
        ((net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, T>) type.streamCodec).encode(buf, getData(() -> type));
    }

    /** Reads a synced attachment's value with its stream codec. */
    @SuppressWarnings("unchecked")
    public <T> void decodeAttachment(AttachmentType<T> type, RegistryFriendlyByteBuf buf) {
        attachments.put(type, ((net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, T>) type.streamCodec).decode(buf));
    }

    /** The serializable attachments, as JSON keyed by the type's id. */
    @SuppressWarnings("unchecked")
    public JsonObject saveAttachments() {
        JsonObject out = new JsonObject();
        attachments.forEach((type, value) -> {
            AttachmentType<Object> t = (AttachmentType<Object>) type;
            if (t.codec == null || !t.shouldSerialize.test(value)) return;
            JsonElement json = t.codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow();
            out.add(NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type).toString(), json);
        });
        return out;
    }

    public void loadAttachments(JsonObject json) {
        json.entrySet().forEach(e -> {
            AttachmentType<?> type = NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.parse(e.getKey()));
            if (type != null && type.codec != null) {
                attachments.put(type, type.codec.parse(JsonOps.INSTANCE, e.getValue()).getOrThrow());
            }
        });
    }

    /** Carries the attachments over to a respawned holder: all of them, or on death only the copyOnDeath ones. */
    public void copyAttachmentsTo(AttachmentHolder to, boolean death) {
        attachments.forEach((type, value) -> {
            if (!death || type.copyOnDeath) to.attachments.put(type, value);
        });
    }
}
