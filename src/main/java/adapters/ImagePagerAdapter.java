/*
 * Supplies a ViewPager with one page per drawable resource id in images. Each page inflates
 * viewpager_item, shows the image and is added to the container, and destroyItem removes that same
 * view. Because instantiateItem returns the page view itself as its key, isViewFromObject is a
 * reference comparison.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.ril.rilpass.R;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {

    Context context;
    ArrayList<Integer> images;
    LayoutInflater inflater;

    public ImagePagerAdapter(Context context, ArrayList<Integer> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The inflater is fetched again for every page; the field keeps only the latest one.
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.viewpager_item, container,
                false);
        ImageView imgView = itemView
                .findViewById(R.id.imageview);
        imgView.setImageResource(images.get(position));
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
