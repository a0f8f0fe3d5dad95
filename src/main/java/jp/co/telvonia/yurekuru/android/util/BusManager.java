/*
 * Holds one static Otto event bus whose ThreadEnforcer.ANY allows posting from any thread.
 */
package jp.co.telvonia.yurekuru.android.util;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * イベントBus
 */
public class BusManager {

    private static Bus BUS = new Bus(ThreadEnforcer.ANY);

    public static Bus getBus() {
        return BUS;
    }

}
