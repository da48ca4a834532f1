package com.branetia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.branetia.app.ui.Root
import com.branetia.app.ui.TovTheme

/** The launcher activity: the whole app is the [Root] composable. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TovTheme { Root() } }
        UpdateChecker.checkThrottled(this)
    }
}
