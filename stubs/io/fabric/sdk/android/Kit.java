// Stand-in for Fabric (io.fabric.sdk.android.Kit; not served by any registry here): a kit that
// Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
