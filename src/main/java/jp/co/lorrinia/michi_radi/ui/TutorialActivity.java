/*
 * Shows a swipeable tutorial: onCreate reads the image resource ids from the tutorial_images array
 * into static fields. The static nested adapter reads those fields to build one image page per id,
 * followed by a single terms-and-conditions page. A TabLayout tied to the ViewPager2 serves as the
 * page indicator.
 */
package jp.co.lorrinia.michi_radi.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import jp.co.lorrinia.michi_radi.R;
import jp.co.lorrinia.michi_radi.util.LocaleManager;

public class TutorialActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is passed through LocaleManager before the superclass stores it, so
        // resources loaded later come from the returned context.
        super.attachBaseContext(LocaleManager.attachBaseContext(base));
    }
    /**
     * Static so the static nested adapter can read it; it must be filled in onCreate before the
     * adapter is set, since createFragment indexes into it.
     */
    private static int[] TUTORIAL_IMAGE_RESOURCE_IDS;

    private static int NUM_PAGES;

    private ViewPager2 viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        //チュートリアル画像群のリソースidを配列で取得
        TypedArray typedArray = getResources().obtainTypedArray(R.array.tutorial_images);
        int[] temp = new int[typedArray.length()];
        for (int i = 0; i < typedArray.length(); ++i) {
            // getResourceId returns the default 0 for an entry that is not a resource reference,
            // and that 0 is stored as is.
            temp[i] = typedArray.getResourceId(i, 0);
        }
        typedArray.recycle();
        TUTORIAL_IMAGE_RESOURCE_IDS = temp;

        // One extra page for the terms: with 4 images, positions 0 to 3 show images and position 4
        // shows the terms page.
        NUM_PAGES = TUTORIAL_IMAGE_RESOURCE_IDS.length + 1;

        viewPager = findViewById(R.id.pager);
        TabLayout tabLayout = findViewById(R.id.tabLayout);

        // The pager adapter, which provides the pages to the view pager widget.
        FragmentStateAdapter pagerAdapter = new ScreenSlidePagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            // Making each tab view non-clickable leaves the tabs as a position indicator only, so
            // pages change by swiping or Back.
            tab.view.setClickable(false);
        }).attach();


    }

    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {
        ScreenSlidePagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            Fragment fragment;
            if (position < TUTORIAL_IMAGE_RESOURCE_IDS.length) {
                fragment = TutorialPageFragment.newInstance(position, TUTORIAL_IMAGE_RESOURCE_IDS[position]);
            } else {
                fragment = TermsAndConditionsFragment.newInstance();
            }
            return fragment;
        }

        @Override
        public int getItemCount() {
            return NUM_PAGES;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so Back does not close this activity from any page.
        if (this.viewPager.getCurrentItem() == 0) {
            // On the first page the Back button does nothing.
            return;
        } else {
            // Otherwise, select the previous step.
            this.viewPager.setCurrentItem(this.viewPager.getCurrentItem() - 1);
        }
    }
}
