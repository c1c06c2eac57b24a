package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit (Fabric is not served): a part that Fabric.with switches on.
 */
public abstract class Kit {
}
