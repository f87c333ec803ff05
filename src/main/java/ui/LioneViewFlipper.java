package ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The editor's screen switcher, inflated from work_layout_container.
 */
public class LioneViewFlipper extends ViewFlipper {

	public LioneViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
