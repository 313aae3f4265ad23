/*
 * Base for registration pages that stores the page's pager position, -1 until one is assigned.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.registration;

import androidx.fragment.app.Fragment;

abstract class PagedFragment extends Fragment
{
    // Position of fragment in ViewPager
    private int position = -1;

    int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }
}
