// Stand-in for Minecraft's HolderSet (not served by Maven Central): written from this project's callers.
package net.minecraft.core;

import com.mojang.datafixers.util.Either;
import net.minecraft.tags.TagKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Some entries of one registry: a tag (read when used, so it follows tag reloads) or a fixed list. */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    /** The tag this set stands for, or its fixed entries. */
    Either<TagKey<T>, List<Holder<T>>> unwrap();

    boolean contains(Holder<T> holder);

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        return new Direct<>(List.copyOf(holders));
    }

    static <T> HolderSet<T> tag(Registry<T> registry, TagKey<T> tag) {
        return new Named<>(registry, tag);
    }

    final class Direct<T> implements HolderSet<T> {
        private final List<Holder<T>> holders;

        Direct(List<Holder<T>> holders) {
            this.holders = holders;
        }

        @Override public Either<TagKey<T>, List<Holder<T>>> unwrap() { return Either.right(holders); }

        @Override public boolean contains(Holder<T> holder) {
            for (Holder<T> h : holders) {
                if (h == holder || h.unwrapKey().isPresent() && h.unwrapKey().equals(holder.unwrapKey())) return true;
            }
            return false;
        }

        @Override public Iterator<Holder<T>> iterator() { return holders.iterator(); }
    }

    final class Named<T> implements HolderSet<T> {
        private final Registry<T> registry;
        private final TagKey<T> tag;

        Named(Registry<T> registry, TagKey<T> tag) {
            this.registry = registry;
            this.tag = tag;
        }

        @Override public Either<TagKey<T>, List<Holder<T>>> unwrap() { return Either.left(tag); }

        @Override public boolean contains(Holder<T> holder) { return holder.is(tag); }

        @Override public Iterator<Holder<T>> iterator() {
            List<Holder<T>> members = new ArrayList<>();
            registry.getTagOrEmpty(tag).forEach(members::add);
            return members.iterator();
        }
    }
}
