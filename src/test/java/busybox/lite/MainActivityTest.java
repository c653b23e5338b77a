/*
 * Robolectric tests of MainActivity's first screen: the install tab and its five labelled buttons,
 * and the launch event. They also cover FragmentTabAdapter's mapping of index to fragment and
 * title, when VisibilityFragment reports visible and hidden, and ActivityNavigator's start of
 * MainActivity.
 */
package busybox.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import busybox.lite.fragments.InstallFragment;
import busybox.lite.fragments.VisibilityFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import tabs.FragmentTabAdapter;
import ui.ActivityNavigator;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsInstallTabWithFiveButtonsAndTracksLaunch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals("Install", pager.getAdapter().getPageTitle(0));
        assertTrue(((FragmentTabAdapter) pager.getAdapter()).getItem(0) instanceof InstallFragment);
        int[] ids = {R.id.btnInstall, R.id.btnBusyBoxShell, R.id.btnUninstall, R.id.btnSupport, R.id.btnDonation};
        String[] labels = {"Install", "BusyBox shell", "Uninstall", "Support", "Donation"};
        for (int i = 0; i < ids.length; i++) {
            // Each button is a view group whose first child holds the label.
            TextView label = (TextView) ((android.view.ViewGroup) activity.findViewById(ids[i])).getChildAt(0);
            assertEquals(labels[i], label.getText().toString());
        }
        // The launch event from onCreate is the first Tracker line.
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.startsWith("App Launch {"));
    }

    @Test
    public void adapterGivesEachIndexItsOwnFragmentAndTitle() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh adapter keeps the pager's own adapter untouched.
        FragmentTabAdapter adapter = new FragmentTabAdapter(activity.getSupportFragmentManager());
        Fragment first = new Fragment();
        Fragment second = new Fragment();
        adapter.addFragment(first, "One");
        adapter.addFragment(second, "Two");
        assertEquals(2, adapter.getCount());
        // Reading index 1 before index 0 shows that each index keeps its own fragment and title,
        // not the last one added.
        assertSame(second, adapter.getItem(1));
        assertEquals("Two", adapter.getPageTitle(1));
        assertSame(first, adapter.getItem(0));
        assertEquals("One", adapter.getPageTitle(0));
    }

    /**
     * Records the callbacks in the order they arrive.
     */
    public static class RecordingFragment extends VisibilityFragment {
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onVisible() {
            calls.add("visible");
        }

        @Override
        protected void onHidden() {
            calls.add("hidden");
        }
    }

    @Test
    public void visibilityFragmentReportsOnlyWhileResumed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecordingFragment fragment = new RecordingFragment();
        // With the hint false before the add, adding the fragment reports nothing.
        fragment.setUserVisibleHint(false);
        controller.get().getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        assertEquals(List.of(), fragment.calls);
        fragment.setUserVisibleHint(true);
        // The repeated true adds no second visible.
        fragment.setUserVisibleHint(true);
        // Pausing while visible reports hidden; the two toggles made while paused report nothing.
        controller.pause();
        fragment.setUserVisibleHint(false);
        fragment.setUserVisibleHint(true);
        assertEquals(List.of("visible", "hidden"), fragment.calls);
        // Resuming with the hint still true reports visible again, and the next false reports
        // hidden.
        controller.resume();
        fragment.setUserVisibleHint(false);
        assertEquals(List.of("visible", "hidden", "visible", "hidden"), fragment.calls);
    }

    @Test
    public void navigatorOpensMainActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shadow only records the start, so no second MainActivity is created.
        new ActivityNavigator(activity).openMainActivity();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
