// Stand-in for the Flutter engine's method channel and its registry of handlers; see README.md.
package channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A named channel. The app registers a handler on it; the UI's side sends calls through send. */
public final class MethodChannel {
    /**
     * One registry for the whole process, keyed by channel name alone, whereas Flutter registers
     * handlers per binary messenger.
     */
    private static final Map<String, CallHandler> HANDLERS = new ConcurrentHashMap<>();

    private final String name;

    public MethodChannel(String name) {
        this.name = name;
    }

    public void setMethodCallHandler(CallHandler handler) {
        if (handler == null) {
            HANDLERS.remove(name);
        } else {
            HANDLERS.put(name, handler);
        }
    }

    /** Sends a call, as the UI does, to the handler of the named channel. */
    public static void send(String name, ChannelCall call, CallResult result) {
        CallHandler handler = HANDLERS.get(name);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
