package com.xsyxsc.hotStore.android

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.startup.SplashView

/**
 * The host app's launcher: the splash, then the home page.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(SplashView(this) {})
    }
}
