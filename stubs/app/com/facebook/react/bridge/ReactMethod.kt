// Stand-in for React Native's ReactMethod: marks the methods that JS may call.
package com.facebook.react.bridge

annotation class ReactMethod
