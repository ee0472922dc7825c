// Stand-in for the ad SDK's listener interface, which cannot be had here. PPLActivity implements
// it and hands itself to AdView.a; it declares no methods, as PPLActivity implements none.
package com.tencent.mobwin;

public interface a {
}
