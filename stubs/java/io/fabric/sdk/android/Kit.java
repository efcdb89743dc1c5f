// Stand-in for Fabric (io.fabric.sdk.android.Kit): a component handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit<Result> {
    public abstract String getIdentifier();

    public abstract String getVersion();
}
