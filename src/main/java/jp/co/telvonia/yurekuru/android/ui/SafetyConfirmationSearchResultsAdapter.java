/*
 * Adapts a list of search results to ListView rows, each showing a status icon, full name and
 * phone number. It reuses recycled row views and sets every field again each time.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.SafetyConfirmationToSearchJson;

public class SafetyConfirmationSearchResultsAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater = null;

    // 安否確認結果のリスト
    private ArrayList<SafetyConfirmationToSearchJson.SafetyConfirmationData> mSafetyConfirmationDataArrayList = null;

    private Context mContext;

    /**
     * Keeps the caller's list itself, so the count and rows follow that list.
     */
    public SafetyConfirmationSearchResultsAdapter(Context context, ArrayList<SafetyConfirmationToSearchJson.SafetyConfirmationData> safetyConfirmationDataArrayList) {
        super();

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSafetyConfirmationDataArrayList = safetyConfirmationDataArrayList;

        mContext = context;
    }

    @Override
    public int getCount() {
        // リストの全アイテム数を返す
        return mSafetyConfirmationDataArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        // 指定された行のデータを返す
        return mSafetyConfirmationDataArrayList.get(position);
    }

    /**
     * The row position doubles as the id, which keeps ids in step with list order.
     */
    @Override
    public long getItemId(int position) {
        // 指定された行のIDを返す
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // 再利用できるViewが渡されない場合はレイアウトからViewを作成
        if (view == null) {
            // New rows are inflated only when ListView has no recycled view to pass in.
            view = mLayoutInflater.inflate(R.layout.safety_confirmation_search_cell, null);
        }

        // アイコン
        ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
        // 氏名
        TextView txtName = (TextView) view.findViewById(R.id.txtName);
        // 電話番号
        TextView txtPhoneNumber = (TextView) view.findViewById(R.id.txtPhoneNumber);

        // データ取得
        SafetyConfirmationToSearchJson.SafetyConfirmationData safetyConfirmationData = mSafetyConfirmationDataArrayList.get(position);

        // アイコン表示
        imgIcon.setImageResource(safetyConfirmationData.getSafetyConfirmation().onIcon());

        // 氏名表示,セット
        String name = safetyConfirmationData.getLastName() + " " + safetyConfirmationData.getFirstName();
        txtName.setText(name);

        // 電話番号表示,セット
        String phoneNumber = safetyConfirmationData.getDisplayedPhoneNumber();
        txtPhoneNumber.setText(phoneNumber);

        return view;
    }
}
