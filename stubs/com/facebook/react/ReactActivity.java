// Stand-in for React Native's ReactActivity (the real bridge needs native libraries that can't
// load on a JVM). It does the host's part at start: it builds the React context and the packages'
// modules, then "runs" the JS component by printing its name with the modules' names.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {

    protected abstract String getMainComponentName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReactInstanceManager manager = ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
        manager.createReactContextInBackground();
        System.out.println("Running \"" + getMainComponentName() + "\" with native modules "
                + manager.getCurrentReactContext().getNativeModuleNames());
    }
}
