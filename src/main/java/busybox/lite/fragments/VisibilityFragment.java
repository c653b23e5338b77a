/*
 * Maps the user-visible hint and the resume and pause lifecycle onto onVisible and onHidden; the
 * overrides are final so subclasses cannot skip these calls.
 */
package busybox.lite.fragments;

import android.support.v4.app.Fragment;

/**
 * Reports when the fragment becomes visible or hidden to the user.
 */
public abstract class VisibilityFragment extends Fragment {
	private boolean resumed;

	@Override
	public final void setUserVisibleHint(boolean isVisibleToUser) {
		// Checked before super stores the new hint, and only while resumed; onResume reports the
		// current hint itself.
		boolean visibilityChanged = resumed
				&& (isVisibleToUser != getUserVisibleHint());
		super.setUserVisibleHint(isVisibleToUser);
		if (visibilityChanged) {
			if (isVisibleToUser) {
				onVisible();
			} else {
				onHidden();
			}
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		resumed = true;
		if (getUserVisibleHint()) {
			onVisible();
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		resumed = false;
		onHidden();
	}

	protected abstract void onVisible();

	protected abstract void onHidden();
}
