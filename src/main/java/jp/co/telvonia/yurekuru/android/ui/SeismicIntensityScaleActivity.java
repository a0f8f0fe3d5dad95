/*
 * Shows a fixed explanation of the seismic intensity scale as a scrolling list. onCreate inflates
 * the layout, sets up the action bar with a close-style home icon and a custom title view, then
 * fills the list through setAdapter. setAdapter builds one SeismicIntensityScaleData per level
 * from string and drawable resources and hands them to SeismicIntensityScaleAdapter. Orientation
 * is locked to portrait on phones and left free on tablets, judged from the WebView user agent.
 * Pressing the home item finishes the activity.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.SeismicIntensityScaleData;

/**
 * 震度階級の説明画面
 */
public class SeismicIntensityScaleActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content layout must be set before setAdapter runs, because setAdapter finds
        // seisScaleList in it by id.
        setContentView(R.layout.seismicintensityscalelist_activity);

        putActionBar();

        setAdapter();

        // A WebView is created here only to read the default user agent: a string containing
        // "Mobile" is treated as a phone, anything else as a tablet.
        WebView wv = new WebView(this);
        String ua=wv.getSettings().getUserAgentString();
        if(ua.indexOf("Mobile") != -1){
            //スマートフォンのみの処理
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            //タブレットのみの処理
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * The custom view replaces the standard title, so the title text is set on its
     * action_bar_title TextView. setDisplayShowCustomEnabled must be true or the custom view would
     * not be shown.
     */
    public void putActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // header_close makes the up arrow look like a close button; a press arrives in
        // onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.header_close);
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);

        getSupportActionBar().setDisplayShowCustomEnabled(true);

        TextView actionBarTitle = (TextView) findViewById(R.id.action_bar_title);
        actionBarTitle.setText(R.string.seisScaleTitle);
    }

    /**
     * リスト表示
     */
    private void setAdapter() {

        // Entries are added from the strongest level down, so the list shows level 7 at the top
        // and level 0 at the bottom; the adapter keeps this order.
        List<SeismicIntensityScaleData> disp = new ArrayList<SeismicIntensityScaleData>();
            //震度７
            SeismicIntensityScaleData data7 = new SeismicIntensityScaleData();
            data7.setSeisScale(getString(R.string.seisScale7));
            data7.setExplainImageId(R.drawable.seis7);
            // Each part is joined with a newline before, between and after, so three strings a, b
            // and c become "\na\nb\nc\n", which pads the text view with blank lines.
            data7.setExplainText1("\n"+getString(R.string.seis7explain1)+"\n"+getString(R.string.seis7explain2)+"\n"+getString(R.string.seis7explain3)+"\n");
            disp.add(data7);
            //震度6強
            SeismicIntensityScaleData data6u = new SeismicIntensityScaleData();
            data6u.setSeisScale(getString(R.string.seisScale6u));
            data6u.setExplainImageId(R.drawable.seis6u);
            data6u.setExplainText1("\n"+getString(R.string.seis6uexplain1)+"\n"+getString(R.string.seis6uexplain2)+"\n"+getString(R.string.seis6uexplain3)+"\n"+getString(R.string.seis6uexplain4)+"\n");
            disp.add(data6u);
            //震度6弱
            SeismicIntensityScaleData data6l = new SeismicIntensityScaleData();
            data6l.setSeisScale(getString(R.string.seisScale6l));
            data6l.setExplainImageId(R.drawable.seis6l);
            data6l.setExplainText1("\n"+getString(R.string.seis6lexplain1)+"\n"+getString(R.string.seis6lexplain2)+"\n"+getString(R.string.seis6lexplain3)+"\n"+getString(R.string.seis6lexplain4)+"\n");
            disp.add(data6l);
            //震度5強
            SeismicIntensityScaleData data5u = new SeismicIntensityScaleData();
            data5u.setSeisScale(getString(R.string.seisScale5u));
            data5u.setExplainImageId(R.drawable.seis_5u);
            data5u.setExplainText1("\n"+getString(R.string.seis5uexplain1)+"\n"+getString(R.string.seis5uexplain2)+"\n"+getString(R.string.seis5uexplain3)+"\n"+getString(R.string.seis5uexplain4)+"\n");
            disp.add(data5u);
            //震度5弱
            SeismicIntensityScaleData data5l = new SeismicIntensityScaleData();
            data5l.setSeisScale(getString(R.string.seisScale5l));
            data5l.setExplainImageId(R.drawable.seis_5l);
            data5l.setExplainText1("\n"+getString(R.string.seis5lexplain1)+"\n"+getString(R.string.seis5lexplain2)+"\n"+getString(R.string.seis5lexplain3)+"\n");
            disp.add(data5l);
            //震度4
            SeismicIntensityScaleData data4 = new SeismicIntensityScaleData();
            data4.setSeisScale(getString(R.string.seisScale4));
            data4.setExplainImageId(R.drawable.seis_4);
            data4.setExplainText1("\n"+getString(R.string.seis4explain1)+"\n"+getString(R.string.seis4explain2)+"\n"+getString(R.string.seis4explain3)+"\n");
            disp.add(data4);
            //震度3
            SeismicIntensityScaleData data3 = new SeismicIntensityScaleData();
            data3.setSeisScale(getString(R.string.seisScale3));
            data3.setExplainImageId(R.drawable.seis_3);
            data3.setExplainText1("\n"+getString(R.string.seis3explain1)+"\n");
            disp.add(data3);
            //震度2
            SeismicIntensityScaleData data2 = new SeismicIntensityScaleData();
            data2.setSeisScale(getString(R.string.seisScale2));
            // Levels 2, 1 and 0 have no illustration. Image id 0 tells the adapter to clear the
            // ImageView instead of loading a resource.
            data2.setExplainImageId(0);
            data2.setExplainText1("\n"+getString(R.string.seis2explain1)+"\n");
            disp.add(data2);
            //震度1
            SeismicIntensityScaleData data1 = new SeismicIntensityScaleData();
            data1.setSeisScale(getString(R.string.seisScale1));
            data1.setExplainImageId(0);
            data1.setExplainText1("\n"+getString(R.string.seis1explain1)+"\n");
            disp.add(data1);
            //震度0
            SeismicIntensityScaleData data0 = new SeismicIntensityScaleData();
            data0.setSeisScale(getString(R.string.seisScale0));
            data0.setExplainImageId(0);
            data0.setExplainText1("\n"+getString(R.string.seis0explain1)+"\n");
            disp.add(data0);

        // Resource 0 is passed because the adapter's getView inflates its own row layout and never
        // uses the ArrayAdapter resource.
        SeismicIntensityScaleAdapter adapter = new SeismicIntensityScaleAdapter(this, 0, disp);
        ListView seisScaleList = (ListView) findViewById(R.id.seisScaleList);
        seisScaleList.setAdapter(adapter);

    }

    /**
     * Returns true for every item, so each menu event counts as consumed. Only the home (close)
     * item has an effect, which is to finish the screen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }

        return true;
    }
}
