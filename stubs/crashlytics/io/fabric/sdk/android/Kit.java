// Stand-in for Fabric's Kit: a service Fabric.with starts. The crash-reporting service can't be had
// here; a kit is only a name.
package io.fabric.sdk.android;

public abstract class Kit {
}
