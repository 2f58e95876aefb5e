package ch.abacus.abaclient.lib.proxy;

import java.util.Objects;

import javax.annotation.Nonnull;

public abstract class AbstractProxy {
    private final Type mType;

    /**
     * Constructs a new proxy with a given type. For creating the concrete
     * types of proxies please use one of the subclasses.
     *
     * @param type Type of the proxy
     */
    public AbstractProxy(@Nonnull Type type) {
        mType = type;
    }

    @Nonnull
    public Type getType() {
        return mType;
    }

    @Override
    public boolean equals(Object obj) {
        // getClass rather than instanceof: proxies of different classes are never equal, even with
        // the same Type.
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        } else {
            final AbstractProxy otherProxy = (AbstractProxy) obj;
            return this.mType == otherProxy.mType;

        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(mType);
    }

    public enum Type {Direct, Manual, System, Pac}
}
