// Stand-in for the carousel library com.synnapps:carouselview, which no registry here serves:
// shows the page that the ViewListener makes for the current position and moves on to the
// next page every slide interval, back to the first after the last.
package com.synnapps.carouselview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CarouselView extends FrameLayout {
    private int pageCount;
    private int slideInterval;
    private int position;
    private ViewListener viewListener;

    private final Runnable slide = new Runnable() {
        @Override
        public void run() {
            position = (position + 1) % pageCount;
            show();
        }
    };

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        show();
    }

    public void setSlideInterval(int slideInterval) {
        this.slideInterval = slideInterval;
        show();
    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
        show();
    }

    private void show() {
        removeCallbacks(slide);
        removeAllViews();
        if (viewListener == null || pageCount == 0) return;
        addView(viewListener.setViewForPosition(position));
        if (slideInterval > 0) postDelayed(slide, slideInterval);
    }
}
