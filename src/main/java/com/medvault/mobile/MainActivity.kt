package com.medvault.mobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import app.widget.bridge.DispatchHandler
import channel.PlatformChannel

/**
 * Hosts the app's UI, which talks to the widgets through the "com.medvault.mobile/widgets" channel.
 * A widget tap opens it with a "widget_route" extra that the UI asks for once via
 * consumeLaunchRoute; a tap while it runs arrives through onNewIntent (singleTop).
 */
class MainActivity : Activity() {
    @JvmField
    var pendingLaunchRoute: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pendingLaunchRoute = intent?.getStringExtra("widget_route")
        PlatformChannel("com.medvault.mobile/widgets").setCallHandler(DispatchHandler(this, 0))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        pendingLaunchRoute = intent.getStringExtra("widget_route")
    }
}
