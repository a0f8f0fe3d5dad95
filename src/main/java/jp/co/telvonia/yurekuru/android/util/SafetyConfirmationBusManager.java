/*
 * Holds a separate static Otto bus for safety confirmation events, apart from BusManager's, and
 * accepts posts from any thread.
 */
package jp.co.telvonia.yurekuru.android.util;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * イベントBus(SafetyConfirmation用)
 */
public class SafetyConfirmationBusManager {

    private static Bus BUS = new Bus(ThreadEnforcer.ANY);

    public static Bus getBus() {
        return BUS;
    }

}
