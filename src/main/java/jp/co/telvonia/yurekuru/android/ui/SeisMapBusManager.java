/*
 * Keeps one shared Otto Bus built with ThreadEnforcer.ANY, so any thread may use it; getBus
 * returns it.
 */
package jp.co.telvonia.yurekuru.android.ui;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * @Class EventBusの初期化をするクラス
 */
public class SeisMapBusManager {

	private static Bus BUS = new Bus(ThreadEnforcer.ANY);

	public static Bus getBus() {
		return BUS;
	}
}
