/*
 * Chooses the view a vertical RecyclerView should settle on after a fling or drag, and how far to
 * scroll to reach it. findSnapView weighs the base helper's centre-closest view against a leading
 * view that is at least half visible, keeps whichever needs the shorter move, then drops views
 * that are nearly screen-tall or are inactive-product rows. calculateDistanceToFinalSnap then
 * aligns the chosen view to the padded top edge or to the centre, whichever is nearer. Both use
 * one cached OrientationHelper.
 */
package app.helper;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import net.payiq.korsisaari.R;

public class CenterSnapHelper extends LinearSnapHelper {

    /**
     * Created on first use from the first layout manager passed in and reused for every later
     * call; it is always a vertical helper.
     */
    private OrientationHelper orientationHelper;

    private OrientationHelper getOrientationHelper(RecyclerView.LayoutManager layoutManager) {
        if (orientationHelper == null) {
            orientationHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return orientationHelper;
    }

    /**
     * Signed offset from the container's midpoint to the target's midpoint. The container midpoint
     * uses one of two formulas, chosen by layoutManager.getClipToPadding().
     */
    private int calculateDistanceToCenter(RecyclerView.LayoutManager layoutManager, View targetView,
                                          OrientationHelper helper) {

        // Example: decorated start 100 and height 200 give a child centre of 200.
        final int childCenter = helper.getDecoratedStart(targetView)
                + (helper.getDecoratedMeasurement(targetView) / 2);

        int containerCenter;
        if (layoutManager.getClipToPadding()) {
            // Midpoint of the padded area: start-after-padding 16 and total space 800 give 416, so
            // the example child returns 200 - 416 = -216, meaning it sits above the centre.
            containerCenter = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
        } else {
            // Without clipping, the midpoint is half of the helper's end.
            containerCenter = helper.getEnd() / 2;
        }
        return childCenter - containerCenter;
    }

    private int distanceToStart(View targetView, OrientationHelper helper) {
        // Example: decorated start 30 and top padding 16 give 14; a negative value means the view
        // starts above the padded edge.
        return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
    }

    /**
     * Returns firstVisibleChild when helper.getDecoratedEnd() for it is positive and at least half its
     * helper.getDecoratedMeasurement(), otherwise the next child. Returns null when the last item is visible or the
     * manager is not linear.
     */
    private View findPartiallyVisibleView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linLayoutManager = (LinearLayoutManager) layoutManager;
            int firstVisibleChild = linLayoutManager.findFirstVisibleItemPosition();
            int lastVisibleChild = linLayoutManager.findLastCompletelyVisibleItemPosition();
            // When the last item is fully shown the list cannot scroll further, so no leading view
            // is offered.
            boolean isLastItem = lastVisibleChild == layoutManager.getItemCount() - 1;

            if (firstVisibleChild != RecyclerView.NO_POSITION && !isLastItem) {
                View firstChild = layoutManager.findViewByPosition(firstVisibleChild);

                // Example: a 200-pixel-tall first child whose decorated end is 120 has at least
                // half showing and is returned; with an end of 80 the next position is returned
                // instead.
                if ((helper.getDecoratedEnd(firstChild) >= helper.getDecoratedMeasurement(firstChild) / 2) && helper.getDecoratedEnd(firstChild) > 0) {
                    return firstChild;
                } else {
                    if (linLayoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1)
                        return null;
                    else
                        return layoutManager.findViewByPosition(firstVisibleChild + 1);
                }
            }
        }
        return null;
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        super.attachToRecyclerView(recyclerView);
    }

    @Nullable
    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        // Index 0 is the horizontal distance and stays 0; only the vertical component is computed.
        int[] out = new int[2];
        out[0] = 0;

        int distanceToStart = 0;
        int distanceToCenter;

        distanceToStart = distanceToStart(targetView, getOrientationHelper(layoutManager));
        distanceToCenter = calculateDistanceToCenter(layoutManager, targetView, getOrientationHelper(layoutManager));

        // The smaller magnitude wins; on a tie the centre distance is used. With 14 to start and
        // -216 to centre, the list scrolls by 14.
        if (Math.abs(distanceToStart) < Math.abs(distanceToCenter))
            out[1] = distanceToStart;
        else
            out[1] = distanceToCenter;

        return out;
    }

    @Nullable
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // The base LinearSnapHelper returns the child whose centre is closest to the container's
        // centre, or null.
        View centerView = super.findSnapView(layoutManager);
        View startView = findPartiallyVisibleView(layoutManager, getOrientationHelper(layoutManager));

        // With no centre candidate, the leading view becomes the only candidate.
        if(startView != null && centerView == null) centerView = startView;
        if(startView != null && centerView != null) {
            View result = centerView;
            int startDistance = distanceToStart(startView, getOrientationHelper(layoutManager));
            int centerDistance = calculateDistanceToCenter(layoutManager, centerView, getOrientationHelper(layoutManager));
            // Distances belong to different views: the leading view's offset to the top edge
            // against the centre view's offset to the middle, so the view needing less scroll
            // wins.
            if(Math.abs(startDistance) < Math.abs(centerDistance)) result = startView;
            centerView = result;

        }

        // With getHeight() of 1000, a view 920 or taller is not snapped.
        if(centerView != null && layoutManager.getHeight() > 0){
            if(centerView.getHeight() >= (layoutManager.getHeight()-80))
                centerView = null;
        }

        // Views for which getItemViewType() equals list_item_inactive_product are never snap targets.
        if(centerView != null && layoutManager.getItemCount() > 0){
            if(layoutManager.getItemViewType(centerView) == R.layout.list_item_inactive_product)
                centerView = null;
        }


        // Returning null leaves the list where it stopped without snapping.
        return centerView;
    }
}
