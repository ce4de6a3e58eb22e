// Stand-in for Bukkit's org.bukkit.persistence.PersistentDataType (the primitive types the plug-in stores).
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {

    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    Class<C> getComplexType();

    final class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> type;

        PrimitivePersistentDataType(Class<P> type) {
            this.type = type;
        }

        @Override
        public Class<P> getComplexType() {
            return type;
        }
    }
}
