package com.dordeza

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {

  /** Nom du composant JS principal, enregistré côté JS avec AppRegistry. */
  override fun getMainComponentName(): String = "Torren"
}
