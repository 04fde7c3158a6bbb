/*
 * Application whose start wraps the existing default uncaught-exception handler in a CrashHandler
 * and installs that as the new default.
 */
package ir.hibar.driver

import android.app.Application
import app.bridge.CrashHandler

class CargoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Saves every uncaught exception to files/crash_native before the previous handler runs.
        Thread.setDefaultUncaughtExceptionHandler(
            CrashHandler(this, Thread.getDefaultUncaughtExceptionHandler())
        )
    }
}
