// Stand-in for React Native's ReactApplication.
package com.facebook.react

interface ReactApplication {
    val reactHost: ReactHost
}
