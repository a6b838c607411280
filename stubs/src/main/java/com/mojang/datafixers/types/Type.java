// Stand-in for DataFixerUpper's Type (not served by Maven Central): the data-fixer type a block entity
// type may name; the stand-in fixes no data, so callers pass null.
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
