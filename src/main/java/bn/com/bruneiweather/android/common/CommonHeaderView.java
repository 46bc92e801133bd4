/*
 * Header bar view that inflates a fixed layout into itself and exposes its two tappable button
 * areas, their icons, a title, a subtitle and two text labels. Both constructors inflate and then
 * call initViews, so each child reference is looked up once, right after inflation. Callers style
 * the header through the returned views and attach click handlers with the listener setters, which
 * act on the button containers and not on the icons.
 */
package bn.com.bruneiweather.android.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bn.com.bruneiweather.android.R;

/**
 * Custom View
 */
public class CommonHeaderView extends LinearLayout {
	private	LinearLayout firstButton;
	private ImageView firstButtonImage;
	private LinearLayout secondButton;
	private ImageView secondButtonImage;
	private TextView titleText;
	private TextView subTitleText;
	private TextView firstText;
	private TextView secondText;

	public CommonHeaderView(Context context) {
		super(context);
		// Passing true adds the layout's views as children of this LinearLayout, which the
		// findViewById calls in initViews depend on.
		LayoutInflater.from(context).inflate(R.layout.ctrl_common_header_view,this,true);
		initViews();		
	}
	
	public CommonHeaderView(Context context,AttributeSet attrs) {
		super(context,attrs);
		LayoutInflater.from(context).inflate(R.layout.ctrl_common_header_view,this,true);
		initViews();		
	}
	
	/**
	 * Each id must exist in ctrl_common_header_view, or the matching field stays null. The two
	 * button containers are dereferenced right away, so a missing one throws here.
	 */
	private void initViews(){
		firstButton=(LinearLayout) findViewById(R.id.layout_common_header_first);
		secondButton=(LinearLayout) findViewById(R.id.button_common_header_second);
		firstButtonImage=(ImageView)findViewById(R.id.imageView_common_header_first);
		secondButtonImage=(ImageView)findViewById(R.id.imageView_common_header_second);
		// Marks the containers clickable from the start; setting a listener later does the same.
		firstButton.setClickable(true);
		secondButton.setClickable(true);
		
		firstText=(TextView) findViewById(R.id.textview_common_header_first);
		secondText=(TextView) findViewById(R.id.textview_common_header_second);
		titleText=(TextView)findViewById(R.id.textView_common_header_title);
		subTitleText=(TextView)findViewById(R.id.textView_common_header_title_sub);
	}
	public LinearLayout getFirstButton() {
		return firstButton;
	}
	public ImageView getFirstButtonImage() {
		return firstButtonImage;
	}

	/**
	 * Replaces only the stored reference. The icon shown in the layout stays in place, but
	 * getFirstButtonImage returns the new object afterwards.
	 */
	public void setFirstButtonImage(ImageView firstButtonImage) {
		this.firstButtonImage = firstButtonImage;
	}
	/**
	 * The listener goes on the container, so a tap anywhere in the first button area fires it.
	 */
	public void setFirstButtonListener(OnClickListener listener){
		firstButton.setOnClickListener(listener);		
	}
	public LinearLayout getSecondButton() {
		return secondButton;
	}
	public ImageView getSecondButtonImage() {
		return secondButtonImage;
	}
	/**
	 * The secondButton container and its listener are untouched.
	 */
	public void setSecondButtonImage(ImageView secondButtonImage) {
		this.secondButtonImage = secondButtonImage;
	}
	public void setSecondButtonListener(OnClickListener listener){
		secondButton.setOnClickListener(listener);
	}
	public TextView getTitleText() {
		return titleText;
	}
	/**
	 * Like the other view setters, this swaps only the field and leaves the displayed title view
	 * in place.
	 */
	public void setTitleText(TextView title) {
		this.titleText = title;
	}
	public TextView getFirstText() {
		return firstText;
	}
	public void setFirstText(TextView firstText) {
		this.firstText = firstText;
	}
	public TextView getSecondText() {
		return secondText;
	}
	public void setSecondText(TextView secondText) {
		this.secondText = secondText;
	}
	public TextView getSubTitleText() {
		return subTitleText;
	}
	/**
	 * Swaps the subtitle reference in the same way the title setter does.
	 */
	public void setSubTitleText(TextView subTitleText) {
		this.subTitleText = subTitleText;
	}


}
