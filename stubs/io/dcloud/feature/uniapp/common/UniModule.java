/*
 * Stand-in for the uni-app SDK, which no registry serves: only the members that this plug-in uses.
 * The host that loads a module hands it its instances.
 */
package io.dcloud.feature.uniapp.common;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;
    public UniSDKInstance mWXSDKInstance;
}
