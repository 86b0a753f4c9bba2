package com.xsyxsc.hotStore.android

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.startup.SplashView
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.offlinemodule.LoadMode

/**
 * The host app's launcher: the splash, then the home page from the built-in offline module.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(SplashView(this) {
            MiniProgramActivity.navigate(this, "home", offlineLoadType = LoadMode.LOCAL_FIRST)?.start()
        })
    }
}
