/*
 * Home screen with four swipeable tabs; their titles come from TITLES and their fragments are
 * chosen by position in getItem.
 */
package in.fenlatia.fullytalk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import in.fenlatia.fullytalk.fragments.MyPageFragment;
import in.fenlatia.fullytalk.fragments.NotificationsFragment;
import in.fenlatia.fullytalk.fragments.PollsFragment;
import in.fenlatia.fullytalk.fragments.TalkFragment;

public class Home extends AppCompatActivity {

    /**
     * The order here must match the switch in getItem, and the length sets the page count, so
     * adding a tab means changing both places.
     */
    private static final String[] TITLES = {"TALK", "POLLS", "NOTIFICATIONS", "MY PAGE"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // FragmentPagerAdapter calls getItem only the first time a page is needed and keeps that
        // fragment afterwards.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return TalkFragment.newInstance();
                    case 1:
                        return PollsFragment.newInstance();
                    case 2:
                        return NotificationsFragment.newInstance();
                    // Position 3 lands here and gives the MY PAGE fragment, as would any higher
                    // position.
                    default:
                        return MyPageFragment.newInstance();
                }
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });
    }
}
