// Stand-in (stubs/) for the Pollfish survey SDK: only the members this app calls.
package com.pollfish.interfaces;

public interface PollfishOpenedListener {
    void onPollfishOpened();
}
