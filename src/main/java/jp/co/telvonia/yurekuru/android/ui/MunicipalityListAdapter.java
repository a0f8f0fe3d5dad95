/*
 * Feeds a list view from a list of MunicipalityValueData. Each row is inflated from the
 * municipality layout and shows the entry's title in its idTop text view, and the row's position
 * serves as its item id.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.MunicipalityValueData;

/**
 * 都道府県をリスト表示するためのクラス
 */
public class MunicipalityListAdapter extends BaseAdapter {

    private ArrayList<MunicipalityValueData> mMunicipalityDataList;
    private LayoutInflater mLayoutInflater = null;

    public MunicipalityListAdapter(Context context,ArrayList<MunicipalityValueData> municipalityDataList) {
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list is kept by reference, not copied, so the adapter reads whatever the caller
        // later stores in it.
        mMunicipalityDataList = municipalityDataList;
    }

    @Override
    public int getCount() {
        return mMunicipalityDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mMunicipalityDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so the same entry gets a different id if the list is
        // reordered.
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and only a missing one is inflated, with no parent.
        // The title is then set on either kind, so a reused row never keeps a stale title.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.municipality, null);
        }

        TextView id = (TextView) convertView.findViewById(R.id.idTop);
        id.setText((mMunicipalityDataList.get(position)).getTitle());


        return convertView;

    }
}
