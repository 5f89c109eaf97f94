package com.peltevan.relax.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltevan.relax.R;

/**
 * A sound's button: its image above its label, from R.layout.sound_button.
 */
public class SoundButton extends LinearLayout {

	/**
	 * Public so callers read the label directly.
	 */
	public TextView textView;
	private ImageView imageView;

	public SoundButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Vertical, so the image sits above the label.
		setOrientation(VERTICAL);
		// Attached to this view, so the layout's views become this button's children, which
		// getChildAt below counts on.
		LayoutInflater.from(context).inflate(R.layout.sound_button, this, true);
		imageView = (ImageView) findViewById(R.id.iv_sound);
		// the label follows the image in the layout
		textView = (TextView) getChildAt(1);
	}

	public void setImageViewSrc(int resId) {
		imageView.setImageResource(resId);
	}
}
