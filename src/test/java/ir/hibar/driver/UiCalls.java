/*
 * Sends one call on a named channel as the UI would and returns the handler's answer, or
 * NOT_IMPLEMENTED when no handler is registered or the handler declines the call.
 */
package ir.hibar.driver;

import channel.CallResult;
import channel.ChannelCall;
import channel.MethodChannel;

import java.util.Map;

/** Sends method calls through the Flutter stand-in as the UI does, and returns the answer. */
final class UiCalls {
    static final Object NOT_IMPLEMENTED = "not implemented";

    private UiCalls() {
    }

    static Object send(String channel, String method, Map<String, ?> arguments) {
        Object[] answer = {null};
        MethodChannel.send(channel, new ChannelCall(method, arguments), new CallResult() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void notImplemented() {
                answer[0] = NOT_IMPLEMENTED;
            }
        });
        // Only an answer given before onMethodCall returns is seen here; an answer given later, or
        // no answer at all, gives null.
        return answer[0];
    }
}
