// Stand-in for the Flutter embedding's method call: a method name and its argument map.
package channel;

import java.util.Map;

public final class PlatformCall {
    public final String method;
    private final Map<String, Object> arguments;

    public PlatformCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named argument, or null when it is absent. */
    public Object argument(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
