// Stand-in for React Native's ReactActivity (its engine can't run on the JVM): only the members
// the project calls. onCreate makes the delegate through createReactActivityDelegate() and starts
// it; Back goes to invokeDefaultOnBackPressed(), whose default is the Activity's own Back.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The delegate is not kept; React Native's ReactActivity also hands it pause, resume and
    // destroy.
    createReactActivityDelegate().onCreate(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    invokeDefaultOnBackPressed();
  }

  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
