// Stand-in for jp.wasabeef.recyclerview.animators.ScaleInAnimator (recyclerview-animators), whose
// build for the support library is not served. Written over support RecyclerView 23.2.1.
package jp.wasabeef.recyclerview.animators;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Item animator whose added items grow from nothing to full size and whose removed items shrink
 * away; moves and changes are animated as by {@link DefaultItemAnimator}.
 */
public class ScaleInAnimator extends DefaultItemAnimator {

    /**
     * Unlike the library's animator, which queues each add and starts it in runPendingAnimations
     * after removals, moves and changes, this starts scaling at once and returns false, so adds
     * may overlap the other animations.
     */
    @Override
    public boolean animateAdd(final RecyclerView.ViewHolder holder) {
        final View view = holder.itemView;
        ViewCompat.animate(view).cancel();
        ViewCompat.setScaleX(view, 0f);
        ViewCompat.setScaleY(view, 0f);
        dispatchAddStarting(holder);
        ViewCompat.animate(view).scaleX(1f).scaleY(1f).setDuration(getAddDuration())
                .setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(View v) {
                        ViewCompat.setScaleX(v, 1f);
                        ViewCompat.setScaleY(v, 1f);
                    }

                    @Override
                    public void onAnimationEnd(View v) {
                        ViewCompat.animate(v).setListener(null);
                        dispatchAddFinished(holder);
                    }
                }).start();
        return false;
    }

    @Override
    public boolean animateRemove(final RecyclerView.ViewHolder holder) {
        final View view = holder.itemView;
        ViewCompat.animate(view).cancel();
        dispatchRemoveStarting(holder);
        ViewCompat.animate(view).scaleX(0f).scaleY(0f).setDuration(getRemoveDuration())
                .setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(View v) {
                        ViewCompat.animate(v).setListener(null);
                        ViewCompat.setScaleX(v, 1f);
                        ViewCompat.setScaleY(v, 1f);
                        dispatchRemoveFinished(holder);
                    }
                }).start();
        return false;
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        ViewCompat.animate(item.itemView).cancel();
        ViewCompat.setScaleX(item.itemView, 1f);
        ViewCompat.setScaleY(item.itemView, 1f);
        super.endAnimation(item);
    }
}
