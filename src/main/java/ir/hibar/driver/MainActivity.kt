/*
 * Activity that, when created, binds each of its three channel names to its own
 * PlatformChannelHandler, which holds this activity and a distinct number from 0 to 2.
 */
package ir.hibar.driver

import android.app.Activity
import android.os.Bundle
import app.bridge.PlatformChannelHandler
import channel.MethodChannel

/** Hosts the Flutter UI and answers its three method channels. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MethodChannel("ir.hibar.driver/open").setMethodCallHandler(PlatformChannelHandler(this, 0))
        MethodChannel("ir.hibar.driver/downloads").setMethodCallHandler(PlatformChannelHandler(this, 1))
        MethodChannel("ir.hibar.driver/trip").setMethodCallHandler(PlatformChannelHandler(this, 2))
    }
}
