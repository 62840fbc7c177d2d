/*
 * Shows a swipeable run of onboarding images and closes with RESULT_OK when the start button is
 * tapped. onCreate marks onboarding as shown in local storage, attaches an ImagePagerAdapter that
 * builds one OnboardImage fragment per entry in imageResIds, and swaps the pager's scroller for a
 * FixedSpeedScroller. A page listener replaces the Next button and dot indicator with the start
 * button on the last page, and Next advances one page at a time.
 */
package com.branenor.controllers.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;

import com.branenor.controllers.fragments.OnboardImage;
import com.branenor.customviews.FixedSpeedScroller;
import com.branenor.flextownapp.R;
import com.branenor.models.LocalOperations;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.Field;

public class OnBoarding extends FragmentActivity{

	
	private CirclePageIndicator circleIndicator;
	
	/**
	 * The length of this array sets the page count and the last page index that both the page
	 * listener and the Next button check.
	 */
	public final static Integer[] imageResIds = new Integer[] {
		R.drawable.your_old_card,
		R.drawable.your_new_card,
		R.drawable.sharing,
		R.drawable.recievers,
		R.drawable.collect_contacts
	};
	
	public static final String EXTRA_IMAGE = "extra_image";
	private ViewPager mPager;
    private ImagePagerAdapter mAdapter;
    private Button btnNext;
    private Button btnGetStarted;

	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    	setContentView(R.layout.activity_onboarding);
    	// Onboarding is marked as shown on entry, before any page is viewed, so leaving early
    	// still counts.
    	LocalOperations.setOnBoadingShown(this, true);
    	
		btnGetStarted = (Button) findViewById(R.id.a_onboard_lets_start);
		btnGetStarted.setOnClickListener(starterLstn);
		btnNext = (Button) findViewById(R.id.a_onboard_next_onboard);
		btnNext.setOnClickListener(nextLstn);
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), imageResIds.length);
        mPager = (ViewPager)findViewById(R.id.a_onboard_viewpager);
        mPager.setPageMargin(0);
        mPager.setAdapter(mAdapter);
        // Replace the pager's scroller to get a fixed page change speed
        try {
	        Field mScroller;
	        // ViewPager's private mScroller field is replaced through reflection with a
	        // FixedSpeedScroller built with an ease-in-out interpolator and 400; if the field is
	        // missing or inaccessible, the exceptions are swallowed and the default scroller
	        // stays.
	        mScroller = ViewPager.class.getDeclaredField("mScroller");
	        mScroller.setAccessible(true);
	        FixedSpeedScroller scroller = new FixedSpeedScroller(mPager.getContext(),
	                new AccelerateDecelerateInterpolator(), 400);
	        mScroller.set(mPager, scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
        circleIndicator = (CirclePageIndicator) findViewById(R.id.a_onboard_indicator);
        circleIndicator.setViewPager(mPager);
        
        // The listener is set on the indicator, which is attached to the pager, so page changes
        // reach it through the indicator.
        circleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int page) {
				// With five images the last page is index 4: there Next and the dots hide and the
				// start button shows, and any other page restores them.
				if(page == imageResIds.length-1){
					btnNext.setVisibility(View.INVISIBLE);
					circleIndicator.setVisibility(View.GONE);
					btnGetStarted.setVisibility(View.VISIBLE);
				}else{
					btnNext.setVisibility(View.VISIBLE);
					circleIndicator.setVisibility(View.VISIBLE);
					btnGetStarted.setVisibility(View.GONE);
				}
			}
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			public void onPageScrollStateChanged(int arg0) {
			}
		});
        
        ActionBar actionBar = getActionBar();
        actionBar.hide();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    };

    /**
     * FragmentStatePagerAdapter keeps only saved state for pages that leave view, and each page
     * gets a new OnboardImage for its position.
     */
    public static class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private final int mSize;

        public ImagePagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            return OnboardImage.newInstance(position);
        }
    }
    
    public View.OnClickListener starterLstn = new View.OnClickListener() {
		
    	public void onClick(View v) {
    		// RESULT_OK tells the launching activity that onboarding finished; fade animations
    		// replace the default closing transition.
    		setResult(RESULT_OK);
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	};
	
	public View.OnClickListener nextLstn = new View.OnClickListener() {
		
		public void onClick(View v) {
			int currentpage = mPager.getCurrentItem();
			// Advances only while a next page exists, so on page 4 of 0 to 4 nothing happens.
			if(currentpage +1 <= imageResIds.length-1){
				mPager.setCurrentItem(currentpage +1);
			}
		}
	};
}
