// Stand-in for NeoForge's IAttachmentHolder (not served by Maven Central): written from this project's callers.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

public interface IAttachmentHolder {
    <T> T getData(Supplier<AttachmentType<T>> type);

    <T> T setData(Supplier<AttachmentType<T>> type, T value);

    boolean hasData(Supplier<? extends AttachmentType<?>> type);
}
