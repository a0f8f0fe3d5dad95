/*
 * Lists keyword search results passed in the "results" extra and opens one on a map when tapped.
 * The same list feeds the adapter, the count in the title and the lookup on tap.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.SafetyConfirmationToSearchJson;

public class SafetyConfirmationSearchResultsActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Read once from the intent in onCreate; the adapter, title and tap handler all use this same
     * list.
     */
    ArrayList<SafetyConfirmationToSearchJson.SafetyConfirmationData> safetyConfirmationDataList;

    ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.safety_confirmation_search_results_activity);

        // 安否情報リスト
        safetyConfirmationDataList = (ArrayList<SafetyConfirmationToSearchJson.SafetyConfirmationData>) getIntent().getSerializableExtra("results");

        // Needs the list loaded above; putActionBar likewise reads its size.
        setList();

        putActionBar();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFirebaseAnalytics.setCurrentScreen(this, "安否確認検索結果一覧画面", null);
    }
    private void setList() {
        ListView listView = (ListView) findViewById(R.id.safetyConfirmationList);
        // リストにアダプター設定
        listView.setAdapter(new SafetyConfirmationSearchResultsAdapter(getApplicationContext(), safetyConfirmationDataList));
        // Taps go to onItemClick in this activity.
        listView.setOnItemClickListener(this);
    }
    private void putActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.actionbar_white_layout);
            actionBar.setDisplayShowCustomEnabled(true);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.header_back_white);

            TextView title = (TextView) findViewById(R.id.action_bar_title);
            // The result count fills the format argument in the title string, e.g. three results
            // pass 3.
            String message = getResources().getString(R.string.safety_confirmation_results_title, safetyConfirmationDataList.size());
            title.setText(message);
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        Bundle params = new Bundle();
        params.putString("item_category", "ui_action");
        params.putString("item_id", "button_press");
        params.putString("item_name", "SafetyConfirmationList");
        // Logs the tap as a select_content analytics event before opening the map.
        mFirebaseAnalytics.logEvent("select_content", params);

        Intent intent = new Intent(this, SafetyConfirmationSearchMapActivity.class);
        // The tapped position indexes the list directly, because the adapter shows the rows in
        // list order.
        intent.putExtra("result", safetyConfirmationDataList.get(position));
        startActivity(intent);
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }
}
