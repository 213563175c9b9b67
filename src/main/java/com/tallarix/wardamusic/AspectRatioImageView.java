/*
 * Sizes an ImageView to its drawable's aspect ratio, driven by the available width, the available
 * height or both, as the adjustMode attribute chooses. The attributes are read once in the
 * constructor. onMeasure can first narrow the available size to a fraction of a chosen ancestor's
 * size. It then derives the other dimension from the drawable's intrinsic size and passes exact
 * specs to ImageView. With no drawable, no mode, or a non-positive intrinsic size, the incoming
 * specs pass through unchanged.
 */
package com.tallarix.wardamusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean widthDriven;
	private final boolean heightDriven;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);        
        // adjustMode is a bit set: bit 1 makes width drive the height, bit 2 makes height drive
        // the width, and 3 sets both, so the image fits inside both limits.
        this.widthDriven = (a.getInt(R.styleable.AspectRatioImageView_adjustMode, 0) & 1) == 1;
        this.heightDriven = (a.getInt(R.styleable.AspectRatioImageView_adjustMode, 0) & 2) == 2;
        // The View.NO_ID default skips the ancestor search below when no id is given.
        this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentView, View.NO_ID);
        // Ratios of 1 on both axes keep the ancestor search in onMeasure turned off.
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingX = this.getPaddingLeft() + this.getPaddingRight();
		int paddingY = this.getPaddingTop() + this.getPaddingBottom();
		double proposedMaxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double proposedMaxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
		double proportionalWidth;
		double proportionalHeight;
		
		// Only the nearest ancestor with the given id is used. Its fixed layout size, or its
		// measured size when the layout size is MATCH_PARENT or WRAP_CONTENT, times the ratio
		// minus padding, caps the limits. Example: ancestor width 400, widthRatio 0.5 and padding
		// 20 give 180, which replaces a larger proposed 280.
		if (this.parentViewId != View.NO_ID && (this.widthRatio != 1 || this.heightRatio != 1)) {
			View parent = (View) this.getParent();
			while (parent != null) {
				if (parent.getId() == this.parentViewId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						proportionalWidth = (params.width > 0 ? params.width : parent.getMeasuredWidth()) * this.widthRatio;
						proportionalWidth -= paddingX;
						proportionalHeight = (params.height > 0 ? params.height : parent.getMeasuredHeight()) * this.heightRatio;
						proportionalHeight -= paddingY;
						if (proportionalWidth > 0 && proposedMaxWidth > proportionalWidth) {
							proposedMaxWidth = proportionalWidth;
						}
						if (proportionalHeight > 0 && proposedMaxHeight > proportionalHeight) {
							proposedMaxHeight = proportionalHeight;
						}
					}
					break;
				}
				else {
					parent = (View) parent.getParent();
				}
			}
		}
		
		Drawable d = this.getDrawable();

		if (d != null) {
			if (this.widthDriven && this.heightDriven) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();

				if (w > 0 && h > 0) {
					// Taking the smaller scale fits both limits: a 200x100 drawable in 300x300
					// gives scales 1.5 and 3, so 1.5 and a 300x150 content box. Adding 0.5 before
					// the int cast rounds to the nearest pixel.
					double scale = Math.min(Math.abs(proposedMaxWidth / w), Math.abs(proposedMaxHeight / h));
		        	
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(((int) ((w * scale) + 0.5)) + paddingX, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(((int) ((h * scale) + 0.5)) + paddingY, MeasureSpec.EXACTLY));
			    }
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.widthDriven) {
				double w = d.getIntrinsicWidth();

				if (w > 0) {
					// Height follows the full proposed width: 180 wide with a 200x100 drawable
					// gives 90 plus vertical padding, while the width spec is passed on as given.
					double scaledHeight = proposedMaxWidth * d.getIntrinsicHeight() / w;
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(((int) (scaledHeight + 0.5)) + paddingY, MeasureSpec.EXACTLY));
			    }
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.heightDriven) {
				double h = d.getIntrinsicHeight();

				if (h > 0) {
					double scaledWidth = proposedMaxHeight * d.getIntrinsicWidth() / h;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(((int) (scaledWidth + 0.5)) + paddingX, MeasureSpec.EXACTLY),
							heightMeasureSpec);
	        	}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}	

}
