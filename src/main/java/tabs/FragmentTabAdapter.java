/*
 * Supplies pages and tab titles to a fragment pager from two parallel lists that addFragment fills
 * in call order.
 */
package tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class FragmentTabAdapter extends FragmentPagerAdapter {

	private ArrayList<Fragment> fragments;
	private ArrayList<String> titles;
	
	public FragmentTabAdapter(FragmentManager supportFragmentManager) {		
		super(supportFragmentManager);
		fragments = new ArrayList<>();
		titles = new ArrayList<>();
	}

	/**
	 * Both lists grow together, so index i in each refers to the same tab, and the order of calls
	 * sets the tab order.
	 */
	public void addFragment(Fragment fragment, String title) {		
		this.fragments.add(fragment);
		this.titles.add(title);
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
