// Stand-in for the Flutter engine's method call type; see README.md.
package channel;

import java.util.Map;

/** One call from the UI: a method name and its named arguments. */
public final class ChannelCall {
    public final String method;
    private final Map<String, ?> arguments;

    public ChannelCall(String method, Map<String, ?> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument of that name, or null when there is none. */
    public Object argument(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
