/*
 * Hosts the React Native app, rendering the JavaScript component named "DradaRel".
 */
package com.dradarel.mobile;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "DradaRel";
    }

}
