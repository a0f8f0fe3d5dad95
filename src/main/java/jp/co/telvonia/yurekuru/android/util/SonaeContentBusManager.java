/*
 * Another independent static Otto bus for sonae content events, so posts here never reach
 * BusManager subscribers.
 */
package jp.co.telvonia.yurekuru.android.util;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * イベントBus(SonaeContent用)
 */
public class SonaeContentBusManager {
    private static Bus BUS = new Bus(ThreadEnforcer.ANY);
    public static Bus getBus() {
        return BUS;
    }
}
