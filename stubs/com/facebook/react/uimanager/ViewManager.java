// Stand-in for React Native's ViewManager, named by ReactPackage's signature; no view is drawn.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
