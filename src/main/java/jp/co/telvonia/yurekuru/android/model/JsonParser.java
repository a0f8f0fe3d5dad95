/*
 * Generic contract for turning a JSON string into a value of type T.
 */
package jp.co.telvonia.yurekuru.android.model;

/**
 * ストリームのデータを処理するインターフェース
 */
public interface JsonParser<T> {
    T parseJson(String str);

}
