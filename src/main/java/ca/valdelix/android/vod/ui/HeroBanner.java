/*
 * A banner carousel of featured assets: a scrolling pager of screen-wide images above a row of
 * page dots, advancing every 5 seconds. The pager puts a copy of the last asset first and of the
 * first asset last, so sliding past either end lands on a copy and, 500 ms later, jumps instantly
 * to the real item with the same image. currentPage, dots, the timers and resetScrollX are
 * outer-class fields shared with the pager. Timer tasks run on background threads and post their
 * work through the activity's runOnUiThread. Touches cancel auto-scroll; flings and drag releases
 * slide one page.
 */
package ca.valdelix.android.vod.ui;

import com.squareup.picasso.Picasso;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ca.valdelix.android.vod.R;
import ca.valdelix.android.vod.Styleables;
import ca.valdelix.android.vod.helper.AssetSelectListener;
import ca.valdelix.android.vod.model.Asset;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class HeroBanner extends LinearLayout {
    private LinearLayout itemContainer;
    private BannerPager pager;
    /**
     * Index into the pager's children, not into the asset list: with more than one asset, child 0
     * is the copy of the last asset, so page 1 is the first asset. Example with assets A, B, C:
     * the children are C, A, B, C, A and the real pages are 1 to 3.
     */
    private int currentPage = 0;
    /**
     * Null means auto-scroll is not running; startAutoScroll only creates a timer when this is
     * null.
     */
    private Timer autoScrollTimer = null;
    /**
     * Created anew by each scheduleReset and cancelled by its own task.
     */
    private Timer resetTimer = null;
    private TimerTask autoScrollTask;
    private TimerTask resetScrollTask;
    private GestureDetector gestureDetector;
    /**
     * Last x offset that slide scrolled toward.
     */
    private int scrollPosition = 0;
    /**
     * One dot per asset; dot i belongs to page i + 1.
     */
    protected ArrayList<ImageView> dots = new ArrayList<ImageView>();
    /**
     * Offset the pending reset jumps to after a slide onto one of the end copies.
     */
    private int resetScrollX = 0;
    private Activity activity;
    /**
     * Set from the webImage attribute; picks the image height ratio and which image size is
     * loaded.
     */
    private boolean wideAspect = false;
    /**
     * Must be set before the user can tap an image, since the click handler calls it directly.
     */
    private AssetSelectListener bannerClickListener;
    private Context context;


    public HeroBanner(Context context) {
        super(context);
        this.context = context;
    }

    public HeroBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray array = context.obtainStyledAttributes(attrs, Styleables.HeroBannerStyleable.HeroBanner);
        // getIndexCount covers only attributes present in the XML, so unset ones keep their field
        // defaults.
        final int N = array.getIndexCount();
        for (int i = 0; i < N; ++i)
        {
            int attr = array.getIndex(i);
            switch (attr) {
                // webImage sets the wide aspect. Other attributes are ignored.
                case Styleables.HeroBannerStyleable.HeroBanner_webImage:
                    wideAspect = array.getBoolean(attr, false);
                    break;
                default:
                    break;
            }
        }
        array.recycle();
    }



    public void stopAutoScroll() {
        // Does nothing before the first setFeatureItems.
        if (pager != null) {
            pager.stopTimers();
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each call replaces the pager and dot row, stopping the old pager's timers. setActivity must
     * be called first, because the timer tasks post to that activity's UI thread.
     */
    public void setFeatureItems(ArrayList<Asset> assets) {
        // Old timers are stopped first so they don't keep sliding the pager that is about to be
        // removed.
        stopAutoScroll();
        removeAllViews();
        dots.clear();
        // setItems raises it to 1 when there is more than one asset.
        currentPage = 0;
        LinearLayout pageDots = new LinearLayout(context);
        pageDots.setGravity(Gravity.CENTER);
        pageDots.setPadding(0, 5, 0, 5);
        pager = new BannerPager(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pager.setLayoutParams(layoutParams);
        pager.setActivity(activity);
        // Must precede setItems, which creates dots only when a container is set.
        pager.setDotContainer(pageDots);
        pager.setItems(assets);
        addView(this.pager);
        addView(pageDots);
    }

    public void setOnBannerClickListener(AssetSelectListener listener) {
        this.bannerClickListener = listener;
    }

    class BannerPager extends HorizontalScrollView {
        private Activity activity;
        private ArrayList<Asset> items = null;
        private LinearLayout dotContainer = null;
        private Context context;

        private int itemWidth;

        public BannerPager(Context context) {
            super(context);
            this.context = context;
            initView();
        }

        private View createItemView(final Asset asset) {
            LinearLayout.LayoutParams imageParams;
            if (wideAspect) {
                // Height is a fixed fraction of the screen width: at 1080 px wide, 337 px for the
                // wide aspect and 518 px otherwise.
                imageParams = new LinearLayout.LayoutParams(itemWidth, (int) (itemWidth * 0.3125));
            } else {
                imageParams = new LinearLayout.LayoutParams(itemWidth, (int) (itemWidth * 0.48));
            }
            ImageView image = new ImageView(context);
            image.setLayoutParams(imageParams);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Wide banners load the medium image, others the large one.
            if (wideAspect) {
                Picasso.with(context).load(asset.getMediumImageUrl()).into(image);
            } else {
                Picasso.with(context).load(asset.getLargeImageUrl()).into(image);
            }
            image.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View view) {
                    bannerClickListener.onAssetSelected(asset);
                }
            });
            return image;
        }

        private void initView() {
            Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Every page is as wide as the display, and all scroll offsets in slide are multiples
            // of this width.
            itemWidth = display.getWidth();
            setHorizontalScrollBarEnabled(false);
        }

        /**
         * Each call creates a new timer whose one task runs once after 500 ms, leaving time for
         * the smooth scroll toward a copy before the jump.
         */
        private void scheduleReset() {
            resetTimer = new Timer();
            final Runnable resetRunnable = new Runnable() {
                public void run() {
                    // scrollTo is instant, and the copy and the real item show the same image, so
                    // the jump does not show.
                    scrollTo(resetScrollX, 0);
                    // Cancelling both task and timer lets the timer's thread end after this single
                    // run.
                    resetScrollTask.cancel();
                    resetTimer.cancel();
                }
            };

            resetScrollTask = new TimerTask()  {
                public void run()
                {
                    activity.runOnUiThread(resetRunnable);
                }
            };
            resetTimer.schedule(resetScrollTask, 500);
        }

        public void startAutoScroll() {
            // Only one auto-scroll timer runs at a time; cancelAutoScroll nulls the field so a
            // later call can start a new one.
            if (autoScrollTimer == null) {
                autoScrollTimer = new Timer();
                final Runnable slideRunnable = new Runnable() {
                    public void run() {
                        slide(false);
                    }
                };
                // Any task left over from an earlier timer is cancelled before a new one replaces
                // it.
                if (autoScrollTask != null) {
                    autoScrollTask.cancel();
                    autoScrollTask = null;
                }

                autoScrollTask = new TimerTask()  {
                    public void run()
                    {
                        // slide touches views, so the timer thread posts it to the UI thread
                        // instead of calling it directly.
                        activity.runOnUiThread(slideRunnable);
                    }
                };
                // First slide after 5 s, then every 5 s.
                autoScrollTimer.schedule(autoScrollTask, 5000, 5000);
            }
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        public void setDotContainer(LinearLayout dotContainer) {
            this.dotContainer = dotContainer;
        }

        public void setItems(final ArrayList<Asset> items) {
            this.items = items;
            FrameLayout.LayoutParams itemContainerParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            itemContainer = new LinearLayout(context);
            itemContainer.setLayoutParams(itemContainerParams);
            itemContainer.setOrientation(LinearLayout.HORIZONTAL);
            addView(itemContainer);
            // Waits for the first layout, since scrolling needs measured children; it removes
            // itself so it runs once, then with more than one asset scrolls to the first real item
            // at itemWidth and starts auto-scroll.
            itemContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout() {
                    itemContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    if (items.size() > 1) {
                        scrollTo(itemWidth, 0);
                        startAutoScroll();
                    }
                }
            });

            // With more than one item, the last item is placed first and the first item last so the banner can wrap around
            if (items.size() > 1) {
                Asset asset = items.get(items.size() - 1);
                itemContainer.addView(createItemView(asset));
                // Page 1 is the first real asset, matching the dot marked current below.
                currentPage = 1;
            }
            for (int i = 0; i < items.size(); i++) {
                Asset asset = items.get(i);

                View itemView = createItemView(asset);
                itemContainer.addView(itemView);
                if (dotContainer != null) {
                    final ImageView dot = new ImageView(context);
                    LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(8, 8);
                    dotParams.setMargins(5, 5, 5, 5);
                    dot.setLayoutParams(dotParams);
                    if (i == 0) {
                        dot.setBackgroundResource(R.drawable.dot_current);
                    } else {
                        dot.setBackgroundResource(R.drawable.dot_other);
                    }
                    dots.add(dot);
                    dotContainer.addView(dot);
                }
            }
            // Copy of the first asset at the end; a single asset gets no copies, so its only page
            // is 0.
            if (items.size() > 1) {
                Asset asset = items.get(0);
                View itemView = createItemView(asset);
                itemContainer.addView(itemView);
            }

            setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    boolean ret = false;
                    // Every touch event, down included, cancels the auto-scroll timer.
                    cancelAutoScroll();
                    // Flings are handled by the gesture detector; otherwise, on release or cancel,
                    // the offset is compared with where the current page sits.
                    if (gestureDetector.onTouchEvent(motionEvent)) {
                        ret = true;
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                            || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        // Returning true on release keeps the scroll view's own handling of the up
                        // event from running, so the pager moves only through slide.
                        ret = true;
                        int scrollX = getScrollX();
                        int featureWidth = view.getMeasuredWidth();
                        int factor = HeroBanner.this.currentPage;
                        // Example: 1080 px wide on page 2, the page sits at 2160; a release at
                        // 2500 slides forward, one at 1900 slides back, and within 5 px nothing
                        // moves.
                        int scrollPosition = featureWidth * factor;
                        if (Math.abs(scrollPosition - scrollX) > 5) {
                            if (scrollPosition > scrollX) {
                                Log.i("HeroBanner", "REVERSE TOUCH");
                                slide(true);
                            } else if (scrollPosition < scrollX) {
                                Log.i("HeroBanner", "FORWARD TOUCH");
                                slide(false);
                            }
                        }
                    }
                    return ret;
                }
            });

            // Flings move one page, handled by FlingListener.
            gestureDetector = new GestureDetector(new FlingListener());
        }

        public void slide(boolean reverse) {
            // A single item never scrolls.
            if (items.size() < 2) {
                return;
            }
            if (reverse) {
                currentPage--;
            } else {
                currentPage++;
            }
            // Target offset for the new page; with width 1080, page 3 is at 3240.
            scrollPosition = currentPage * itemWidth;

            // Forward onto the copy of the first asset: scroll there, then treat it as page 1 and
            // schedule an instant jump back to itemWidth. With three assets, going forward from
            // page 3 reaches page 4 and ends on page 1.
            if (currentPage == items.size() + 1) {
                smoothScrollTo(scrollPosition, 0);
                currentPage = 1;
                dots.get(0).setBackgroundResource(R.drawable.dot_current);
                dots.get(dots.size() - 1).setBackgroundResource(R.drawable.dot_other);
                resetScrollX = itemWidth;
                scheduleReset();
            } else if (currentPage == 0) {
                // Back onto the copy of the last asset at offset 0: it becomes the last real page,
                // and the reset jumps to itemWidth times the dot count.
                smoothScrollTo(0, 0);
                currentPage = dots.size();
                dots.get(dots.size() - 1).setBackgroundResource(R.drawable.dot_current);
                dots.get(0).setBackgroundResource(R.drawable.dot_other);
                resetScrollX = itemWidth * dots.size();
                scheduleReset();
            } else {
                // Normal step: dot currentPage - 1 becomes current and the dot of the page just
                // left is cleared, which is currentPage after a reverse step and currentPage - 2
                // after a forward one. Forward from page 1 to 2 marks dot 1 current and clears dot
                // 0.
                dots.get(currentPage - 1).setBackgroundResource(R.drawable.dot_current);
                if (reverse) {
                    dots.get(currentPage).setBackgroundResource(R.drawable.dot_other);
                } else {
                    dots.get(currentPage - 2).setBackgroundResource(R.drawable.dot_other);
                }
                smoothScrollTo(scrollPosition, 0);
            }
        }

        public void cancelAutoScroll() {
            if (autoScrollTimer != null) {
                // Cancelling the timer also drops its scheduled tasks.
                autoScrollTimer.cancel();
                autoScrollTimer = null;
            }
        }

        public void stopTimers() {
            // Clears both the task and the timer so startAutoScroll can create fresh ones.
            if (autoScrollTask != null){
                autoScrollTask.cancel();
                autoScrollTask = null;
            }
            cancelAutoScroll();
            autoScrollTask = null;
            autoScrollTimer = null;
        }

        class FlingListener extends GestureDetector.SimpleOnGestureListener {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                try {
                    // A fling counts only beyond 5 px of horizontal travel and 300 px/s of
                    // horizontal speed; moving the finger left, with start x greater than end x,
                    // slides forward.
                    if (e1.getX() - e2.getX() > 5 && Math.abs(velocityX) > 300) {
                        slide(false);
                        return true;
                    } else if (e2.getX() - e1.getX() > 5 && Math.abs(velocityX) > 300) {
                        slide(true);
                        return true;
                    }
                } catch (Exception e) {
                }
                return false;
            }

        }

        /**
         * Zero strength turns off the fading edges, so the image sides are not faded.
         */
        @Override
        protected float getLeftFadingEdgeStrength() {
            return 0.0f;
        }

        @Override
        protected float getRightFadingEdgeStrength() {
            return 0.0f;
        }
    }
}
