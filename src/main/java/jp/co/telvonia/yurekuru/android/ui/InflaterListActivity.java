/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package jp.co.telvonia.yurekuru.android.ui;

public class InflaterListActivity {
}
