// Stand-in for the ProgressFragment library's list fragment, whose served build needs the old
// support library. The app's only subclass inflates its own layout, so this is the androidx list
// fragment as it is.
package com.devspark.progressfragment;

import androidx.fragment.app.ListFragment;

public class ProgressListFragment extends ListFragment {
}
