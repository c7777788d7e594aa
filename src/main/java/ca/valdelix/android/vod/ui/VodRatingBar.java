/*
 * Draws a rating from 0 to 5 as a row of five star images: a full star for each whole point, one
 * half star when the fraction is above 0.01, and grey stars for the rest. setRating clamps the
 * value, removes the old stars and adds the three groups in order. Examples: 3.4 gives three full,
 * one half and one grey; 5.0 gives five full. After clamping the counts always add up to five,
 * since a whole part of 5 only occurs at exactly 5.0.
 */
package ca.valdelix.android.vod.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ca.valdelix.android.vod.R;

public class VodRatingBar extends LinearLayout {


    public VodRatingBar(Context context) {
        super(context);
    }

    public VodRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int countFullStars(float rating) {
        // Whole part of the rating, 0 to 5 after clamping.
        return (int)Math.floor(rating);
    }

    private void addFullStars(int cnt) {
        for (int i = 0; i < cnt; i++) {
            this.addView(createStarView(R.drawable.star_full));
        }
    }

    private int countHalfStars(float rating) {
        // grab the number after the decimal point
        float num = (float)(rating - Math.floor(rating));

        // Anything greater than 0.01 is shown as a half star
        return (num > 0.01) ? 1 : 0;
    }

    private void addHalfStar(int cnt) {
        if (cnt == 1) {
            this.addView(createStarView(R.drawable.star_half));
        }
    }

    private int countGreyStars(float rating) {
        // Remainder to five; for 2.5 that is 5 - (2 + 1) = 2.
        return 5 - (countFullStars(rating) + countHalfStars(rating));
    }

    private void addGreyStars(int cnt) {
        for (int i = 0; i < cnt; i++) {
            this.addView(createStarView(R.drawable.star_grey));
        }
    }

    private ImageView createStarView(int drawableId) {
        // Each star decodes its bitmap anew and uses it as the view's background.
        Bitmap srcBM = BitmapFactory.decodeResource(this.getResources(), drawableId);
        BitmapDrawable bmd = new BitmapDrawable(srcBM);
        ImageView iw = new ImageView(this.getContext());
        iw.setBackgroundDrawable(bmd);
        iw.setImageLevel(1024 * 1024);
        return iw;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setRating(float rating) {
        // clamp to the valid range
        if (rating < 0.0f) rating = 0.0f;
        else if (rating > 5.0f) rating = 5.0f;

        // Adjust the existing rating
        this.removeAllViews();
        // Children are added left to right, so full stars come first and grey ones last.
        this.addFullStars(this.countFullStars(rating));
        this.addHalfStar(this.countHalfStars(rating));
        this.addGreyStars(this.countGreyStars(rating));
    }
}
