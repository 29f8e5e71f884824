// Stand-in for Fabric (crash reporting): a kit that Fabric starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
