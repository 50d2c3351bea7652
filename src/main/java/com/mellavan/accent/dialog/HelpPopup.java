package com.mellavan.accent.dialog;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellavan.accent.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows HTML help text in a QuickAction popup anchored to a view; inline image sources are
 * resolved to drawables through mImagesMap.
 */
public class HelpPopup {

	private final Activity mContext;
	private final Map<String, Integer> mImagesMap = new HashMap<String, Integer>();

	private final Html.ImageGetter mImageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(final String imageId) {
			Drawable drawable = null;

			// The image key is the source without its last character
			final String id = imageId.substring(0, imageId.length() - 1);

			// Ids that are not in the map return null, which leaves the image to Html's default
			// handling.
			if (mImagesMap.containsKey(id)) {
				final Integer resourceId = mImagesMap.get(id);
				drawable = mContext.getResources().getDrawable(resourceId);
				// The bounds have to be set, or the image span draws with zero size.
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			}
			return drawable;
		}
	};

	public HelpPopup(final Activity context) {
		mContext = context;

		// Keys are image sources as written in the help strings, minus their last character.
		mImagesMap.put("marker_start", R.drawable.marker_left_normal);
		mImagesMap.put("marker_end", R.drawable.marker_right_normal);
		mImagesMap.put("zoom_out", R.drawable.zoom_out_gesture);
		mImagesMap.put("start_marker_button", android.R.drawable.ic_media_previous);
		mImagesMap.put("end_marker_button", android.R.drawable.ic_media_next);
		mImagesMap.put("play_button", android.R.drawable.ic_media_play);
		mImagesMap.put("record", R.drawable.ic_action_record);
	}

	/**
	 * Show help tip with the passed resource ID of HTML formatted text.
	 * 
	 * @param htmlTextIdentifier
	 * @param anchorView
	 * @param dismissListener
	 */
	public void Show(final int htmlTextIdentifier, final View anchorView, PopupWindow.OnDismissListener dismissListener) {
		// Retrieve corresponding custom layout and the TextView
		LayoutInflater inflater = mContext.getLayoutInflater();
		// Inflated without a parent because the layout becomes the popup's content.
		RelativeLayout customLayout = (RelativeLayout) inflater.inflate(R.layout.popup_custom_layout, null);
		TextView textView = (TextView) customLayout.findViewById(R.id.popup_text);

		// Set up custom HTML text
		final String htmlHelp = mContext.getString(htmlTextIdentifier);
		textView.setText(Html.fromHtml(htmlHelp, mImageGetter, null));

		// Instantiate quick-action view and bind it with the custom layout
		QuickAction customQuickAction = new QuickAction(mContext, R.style.popup_animation, customLayout);

		customQuickAction.setOnDismissListener(dismissListener);

		customQuickAction.show(anchorView);
	}
}
