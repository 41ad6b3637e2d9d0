// Stand-in for Google Play services (com.google.android.gms.tagmanager.Container; not served by any
// registry here): a loaded Tag Manager container.
package com.google.android.gms.tagmanager;

public class Container {
    private final String aContainerId;

    Container(String containerId) {
        aContainerId = containerId;
    }
}
