// Stand-in for the gateway platform: a record field holding one value of type T, with a default.
package simpleorm.dataset;

public abstract class SFieldScalar<T> extends SFieldMeta {
    private T defaultValue;

    protected SFieldScalar(String fieldName, SFieldFlags... flags) {
        super(fieldName, flags);
    }

    public T getDefault() {
        return defaultValue;
    }

    protected void defaultValue(T value) {
        this.defaultValue = value;
    }
}
