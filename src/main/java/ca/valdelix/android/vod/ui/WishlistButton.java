/*
 * A button that puts a content item on the wishlist or takes it off, showing an add or remove
 * icon. setToAdd and setToRemove each swap the icon and the click listener; a click logs an
 * analytics event, sends the gateway request and flips the button at once, before any response. On
 * success the wishlist is fetched again through VodAdapterGateway.getWishlist; on error the
 * callback puts the button back in the state it started from. The button is always sized to the
 * add icon.
 */
package ca.valdelix.android.vod.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import ca.valdelix.android.vod.R;
import ca.valdelix.android.vod.gateway.ApiCallback;
import ca.valdelix.android.vod.gateway.SodApiClient;
import ca.valdelix.android.vod.gateway.VodAdapterGateway;
import ca.valdelix.android.vod.helper.Analytics;
import ca.valdelix.android.vod.subscription.content.Content;
import ca.valdelix.android.vod.subscription.content.Episode;

import java.util.HashMap;

public class WishlistButton extends Button {

    /**
     * Field initializers run after the Button superclass constructor, so getResources is usable
     * here; both icons are loaded once per button.
     */
    public final Drawable addIcon = getResources().getDrawable(R.drawable.button_add);
    public final Drawable removeIcon = getResources().getDrawable(R.drawable.button_remove);

    public WishlistButton(Context context) {
        super(context);

        setBackgroundDrawable(addIcon);
    }

    public WishlistButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundDrawable(addIcon);
    }

    public WishlistButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setBackgroundDrawable(addIcon);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs: both states take the add icon's intrinsic size, so the remove
        // icon is drawn at that size too.
        setMeasuredDimension(addIcon.getIntrinsicWidth(), addIcon.getIntrinsicHeight());
    }

    /**
     * Until one of the two setters is called, the button shows the add icon with no wishlist click
     * listener.
     */
    public void setToAdd(final Content content) {
        setBackgroundDrawable(addIcon);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(content instanceof Episode) {
                    Analytics.getInstance().trackEventWithParams("AddToWishList", new HashMap<String, Object>() {{
                        put("Type", "TV");
                        // Episodes are logged as TV with the parent name, a colon and the episode
                        // name, for example "Series:Pilot"; anything else is logged as Movie.
                        put("Name", ((Episode) content).getParent().getName() + ":" + content.getName());
                    }});
                } else {
                    Analytics.getInstance().trackEventWithParams("AddToWishList", new HashMap<String, Object>() {{
                        put("Type", "Movie");
                        put("Name", content.getName());
                    }});
                }

                // Uses the customer held in the static SodApiClient.customer field.
                VodAdapterGateway.addToWishlist(getContext(),
                        SodApiClient.customer,
                        content,
                        new ApiCallback() {
                            @Override
                            public void onComplete() {
                                super.onComplete();
                                // Success refreshes the wishlist; the button already shows the
                                // remove state.
                                VodAdapterGateway.getWishlist(WishlistButton.this.getContext(),
                                        SodApiClient.customer);
                            }

                            @Override
                            public void onError(Throwable error, String message) {
                                super.onError(error, message);
                                // Failure returns the button to the add state.
                                setToAdd(content);
                            }
                        });
                // The flip happens right away, so a second tap before the response sends a remove
                // request.
                setToRemove(content);
            }
        });
    }

    public void setToRemove(final Content content) {
        setBackgroundDrawable(removeIcon);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(content instanceof Episode) {
                    Analytics.getInstance().trackEventWithParams("RemoveFromWishList", new HashMap<String, Object>() {{
                        put("Type", "TV");
                        put("Name", ((Episode) content).getParent().getName() + ":" + content.getName());
                    }});
                } else {
                    Analytics.getInstance().trackEventWithParams("RemoveFromWishList", new HashMap<String, Object>() {{
                        put("Type", "Movie");
                        put("Name", content.getName());
                    }});
                }
                VodAdapterGateway.removeFromWishlist(getContext(),
                        SodApiClient.customer,
                        content,
                        new ApiCallback() {
                            @Override
                            public void onComplete() {
                                super.onComplete();
                                // Success keeps the add state and refreshes the wishlist.
                                setToAdd(content);
                                VodAdapterGateway.getWishlist(WishlistButton.this.getContext(),
                                        SodApiClient.customer);
                            }

                            @Override
                            public void onError(Throwable error, String message) {
                                super.onError(error, message);
                                // Failure returns the button to the remove state.
                                setToRemove(content);
                            }
                        });
                // Same immediate flip as in setToAdd, so a second tap sends an add request.
                setToAdd(content);
            }
        });
    }

}
