// Stand-in for the Flutter engine's method-channel handler type (the engine and its Dart UI
// can't be had here); see README.md.
package channel;

/** Answers the calls that the UI sends on one method channel. */
public interface CallHandler {
    void onMethodCall(ChannelCall call, CallResult result);
}
