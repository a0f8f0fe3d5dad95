/*
 * Adapts a flat list of SettingListElement objects into a settings list in which section headers
 * and rows use different layouts and colours. The list is held by reference, so the owner changes
 * the elements and then calls notifyDataSetChanged to redraw.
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
import jp.co.telvonia.yurekuru.android.model.SettingListElement;
import jp.co.telvonia.yurekuru.android.model.SettingListRow;
import jp.co.telvonia.yurekuru.android.model.SettingListSection;

public class SettingsAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private ArrayList<SettingListElement> mElements;

    public SettingsAdapter(Context context, ArrayList<SettingListElement> aElements) {
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mElements = aElements;
    }

    /**
     * A fresh layout is inflated on every call because headers and rows use different layouts and
     * the adapter declares no view types for recycling. An element that is neither type gets back
     * the incoming convertView unchanged.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        SettingListElement element = mElements.get(position);

        if (element instanceof SettingListSection) {

            convertView = mLayoutInflater.inflate(R.layout.setting_section, null);

            TextView sectionView = (TextView) convertView.findViewById(R.id.txtSectionTitle);
            sectionView.setText(element.getName());
            sectionView.setTextColor(element.getTextColor());

            convertView.setBackgroundColor(element.getColor());

        } else if (element instanceof SettingListRow) {

            convertView = mLayoutInflater.inflate(R.layout.setting_row, null);

            ImageView imgView = (ImageView) convertView.findViewById(R.id.imgRow);
            TextView txtView = (TextView) convertView.findViewById(R.id.txtRowTitle);
            // The icon and colours come from the element. A text colour of 0 leaves the layout's
            // default colour in place.
            imgView.setImageResource(((SettingListRow)element).getIcon());
            txtView.setText(element.getName());
            int textColor = element.getTextColor();
            if(textColor != 0){
                txtView.setTextColor(textColor);
            }

            convertView.setBackgroundColor(element.getColor());

        }

        return convertView;
    }

    @Override
    public int getCount() {
        return mElements.size();
    }

    @Override
    public Object getItem(int position) {
        return mElements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since the list has no other stable key.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only rows are enabled, so taps on section headers are ignored and onItemClick receives
        // only row positions.
        return (mElements.get(position)) instanceof SettingListRow;
    }

}
