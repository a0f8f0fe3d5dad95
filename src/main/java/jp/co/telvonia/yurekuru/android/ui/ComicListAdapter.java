/*
 * Adapter that shows episodes from a ComicInfoDetail list in rows inflated from comiccell. Each
 * row gets a title built from the episode number and title, and a thumbnail loaded through
 * ImageLoader from comic_thumb_url + thumb + ".png". A read flag string in the "comicList"
 * preferences greys out read rows. That string is ordered oldest first, while the list is in the
 * reverse order. A one-shot layout listener cuts titles longer than two lines and ends them with
 * "...".
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fedorvlasov.lazylist.ImageLoader;

import java.util.ArrayList;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.ComicInfoDetail;

/**
 * コミックリストアダプター
 */
public class ComicListAdapter extends BaseAdapter {

	private static final String PREF_COMIC_LIST = "comicList";
	/**
	 * Holds one character per episode, oldest first. "1" marks the episode as read.
	 */
	private static final String PREF_COMIC_READ_FLAG = "readFlag";
	private Context mContext;
	private LayoutInflater mLayoutInflater = null;
	private ArrayList<ComicInfoDetail> mListComicInfoDetail = null;

	public ComicListAdapter(Context context, ArrayList<ComicInfoDetail> listComicInfoDetail) {
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListComicInfoDetail = listComicInfoDetail;
		mContext = context;
	}



	@Override
	public int getCount() {
		return mListComicInfoDetail.size();
	}

	@Override
	public Object getItem(int position) {
		return mListComicInfoDetail.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are, so the background and text are always reset below
		// rather than assumed fresh.
		if(null==convertView) {
			convertView = mLayoutInflater.inflate(R.layout.comiccell, null);
		}
		final TextView title = (TextView)convertView.findViewById(R.id.comicCellTitle);
		final ImageView thumb = (ImageView)convertView.findViewById(R.id.comicListThumb);

		SharedPreferences pref = mContext.getSharedPreferences(PREF_COMIC_LIST, Context.MODE_PRIVATE);
		String readFlag = pref.getString(PREF_COMIC_READ_FLAG,"");
		// 既読フラグは古い順に並んでいるため、逆順の位置で判定する
		int listPosition = getCount() - position - 1;
		// An empty or too-short flag string, or any character other than "1", leaves the row
		// white. Grey is used only for a "1" at the mapped index.
		if((0<readFlag.length())&&(readFlag.length() > listPosition)&&readFlag.substring(listPosition, listPosition+1).equals("1")){
			convertView.setBackgroundColor(Color.argb(0xff, 210, 210, 210));
		}else{
			convertView.setBackgroundColor(0xffffffff);
		}
		title.setText(String.format("\u7b2c%s\u8a71 %s", mListComicInfoDetail.get(position).getEpsNum(), mListComicInfoDetail.get(position).getTitle()));

		// A new ImageLoader is created for every row each time getView runs.
		ImageLoader il = new ImageLoader(mContext);
		il.DisplayImage(mContext.getString(R.string.comic_thumb_url) + mListComicInfoDetail.get(position).getThumb() + ".png", thumb);

		// タイトルが2行を超える場合は省略表示にする
		ViewTreeObserver vto = title.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (title.getLineCount() > 2) {
					// Example: if the second line ends at index 40, the first 39 characters are
					// kept and "..." is appended. The new text is expected to fit within two
					// lines.
					final int lineEndIndex = title.getLayout().getLineEnd(1);
					final String text = title.getText().subSequence(0, lineEndIndex - 1) + "...";
					title.setText(text);
				}
				// The listener removes itself after its first layout pass, so the cut is applied
				// once per getView call and does not loop on the text it just set.
				title.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
		return convertView;
	}
}
