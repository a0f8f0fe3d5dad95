/*
 * Binds each SeismicIntensityScaleData to a row inflated from the seismicintensityscale layout,
 * showing its level label, an optional illustration and its explanation text. Rows are recycled
 * through convertView, so every field is set again on each call.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.SeismicIntensityScaleData;

/**
 * 震度階級の説明リスト用アダプタ
 */
public class SeismicIntensityScaleAdapter extends ArrayAdapter<SeismicIntensityScaleData> {
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public SeismicIntensityScaleAdapter(Context context, int resource,
                                        List<SeismicIntensityScaleData> data) {
        super(context, resource, data);
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    /**
     * 画面表示
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A view is inflated only when none is recycled; a recycled row already holds the same
        // child views that are looked up below.
        if(convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.seismicintensityscale, null);
        }

        final SeismicIntensityScaleData data = getItem(position);

        TextView seisScaleText = (TextView) convertView.findViewById(R.id.seisScaleText);
        ImageView explainImage = (ImageView) convertView.findViewById(R.id.explainImage);
        TextView explainText1 = (TextView) convertView.findViewById(R.id.explainText1);

         seisScaleText.setText(data.getSeisScale());

        // An id of 0 means no image. The drawable is cleared on purpose: without that, a recycled
        // row from level 7 would keep showing the level 7 picture when reused for level 2.
        if(data.getExplainImageId() != 0){
            explainImage.setImageResource(data.getExplainImageId());
        } else {
            explainImage.setImageDrawable(null);
        }

        explainText1.setText(data.getExplainText1());

        return convertView;
    }
}
