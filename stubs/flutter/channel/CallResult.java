// Stand-in for the Flutter engine's method-channel result type; see README.md.
package channel;

/** Where a handler sends its answer to one call. */
public interface CallResult {
    /**
     * Flutter's Result also has an error method; this stub has none.
     */
    void success(Object result);

    void notImplemented();
}
