package com.branetia.app

import android.app.Application
import com.branetia.app.data.Account
import com.branetia.app.data.Catalog
import com.branetia.app.data.Player
import com.branetia.app.data.SongListens
import com.branetia.app.data.Store
import com.branetia.app.ui.L

/** The application: creates the app-wide singletons the screens read through [TovApp]'s companion. */
class TovApp : Application() {
    override fun onCreate() {
        super.onCreate()
        app = this
        L.init(this)
        store = Store(this)
        catalog = Catalog(this)
        account = Account(this, store)
        listens = SongListens(this)
        player = Player(this, catalog, store)
        // Every local change of saves, marks and playlists is handed to the account for sync.
        store.onChange = { account.onLocalChange(it) }
    }

    companion object {
        lateinit var app: TovApp; private set
        lateinit var store: Store; private set
        lateinit var catalog: Catalog; private set
        lateinit var account: Account; private set
        lateinit var listens: SongListens; private set
        lateinit var player: Player; private set
    }
}
