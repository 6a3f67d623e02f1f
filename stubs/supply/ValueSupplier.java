// Stand-in for a library supplier interface.
package supply;

public interface ValueSupplier {
    Object get();
}
