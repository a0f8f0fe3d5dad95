/*
 * Holds one static Otto bus that accepts posts from any thread; getBus always returns that
 * instance.
 */
package jp.co.telvonia.yurekuru.android.ui;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * 震度情報のイベントを一元管理する
 */
public class SeisInfoBusManager {
    // 任意のスレッドから投稿できるバス
    private static Bus BUS = new Bus(ThreadEnforcer.ANY);

    /**
     * バスマネージャを返す
     * @return 実体となるOTTOバス
     */
    public static Bus getBus() {
        return BUS;
    }
}
