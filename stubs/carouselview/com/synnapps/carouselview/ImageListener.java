// Stand-in for the carousel library com.synnapps:carouselview, which no registry here serves.
package com.synnapps.carouselview;

import android.widget.ImageView;

public interface ImageListener {
    void setImageForPosition(int position, ImageView imageView);
}
