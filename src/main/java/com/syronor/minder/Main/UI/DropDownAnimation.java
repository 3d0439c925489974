/*
 * Animates a view's height open from zero or closed to zero, optionally cross-fading background
 * drawables at the same time. Each constructor first measures the view at display width to find
 * its full height and stores it as EndHeight. For an expand, it also sets the height to zero and
 * makes the view visible. applyTransformation then scales the height on each frame. Background
 * transitions begin inside the constructor and share the 500 ms duration. Static helpers build
 * TransitionDrawables, one of them kept in a static field for the single-background constructor,
 * and rotate views to 180 or 90 degrees.
 */
package com.syronor.minder.Main.UI;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.util.Map;

public class DropDownAnimation extends Animation
{
    private View AnimatedView;
    /**
     * Full height in pixels, from measurement or a fixed value. An expand grows to it, a collapse
     * shrinks from it, and it is restored after a collapse.
     */
    private int EndHeight;
    private AnimationType Type;
    /**
     * Shared by every instance built with the single-background constructor and set by
     * initTransitionDrawable. While it is null, that constructor leaves backgrounds unchanged.
     */
    private static TransitionDrawable transitionDrawable;
    /**
     * Used for both the height animation and the background cross-fades so they finish together.
     */
    private final int animationDuration = 500;

    //Animate a View when the Height is set to WRAP_CONTENT
    public DropDownAnimation(View v, View BackgroundView, AnimationType type, Activity activity)
    {
        AnimatedView = v;

        setDuration(animationDuration);

        // Replaces the view's layout height, even WRAP_CONTENT, with a pixel value that EndHeight
        // then reads.
        setHeightForWrapContent(activity, AnimatedView);

        EndHeight = AnimatedView.getLayoutParams().height;

        this.Type = type;

        if (type == AnimationType.Expand)
        {
            // The height is zeroed before the view becomes visible, so an expand starts fully
            // closed.
            AnimatedView.getLayoutParams().height = 0;
            AnimatedView.setVisibility(View.VISIBLE);

            if (BackgroundView != null)
                beginTransitionParentView(BackgroundView);
        }
        else
        {
            if (BackgroundView != null)
                reverseTransitionParentView(BackgroundView);
        }
    }

    //Animate multi Backgrounds
    public DropDownAnimation(View v, ArrayMap<View, TransitionDrawable> BackgroundMap, AnimationType type, Activity activity)
    {
        // A null fixed height means the measured height is used.
        this(v, BackgroundMap, type, activity, null);
    }

    //Animate multi Backgrounds. Set a fixed Height.
    public DropDownAnimation(View v, ArrayMap<View, TransitionDrawable> BackgroundMap, AnimationType type, Activity activity, Integer fixedHeight)
    {
        AnimatedView = v;

        setDuration(animationDuration);

        setHeightForWrapContent(activity, AnimatedView, fixedHeight);

        EndHeight = AnimatedView.getLayoutParams().height;

        this.Type = type;

        if (type == AnimationType.Expand)
        {
            AnimatedView.getLayoutParams().height = 0;
            AnimatedView.setVisibility(View.VISIBLE);

            startAllTransition(BackgroundMap);
        }
        else
            reverseAllTransition(BackgroundMap);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation)
    {
        super.applyTransformation(interpolatedTime, transformation);

        // For example, with EndHeight 300 and interpolatedTime 0.25, the height is 75 px when
        // expanding and 300 − 75 = 225 px when collapsing.
        if (interpolatedTime < 1)
        {
            if (Type == AnimationType.Expand)
                AnimatedView.getLayoutParams().height = (int) (EndHeight * interpolatedTime);
            else
                AnimatedView.getLayoutParams().height = EndHeight - (int) (EndHeight * interpolatedTime);

            AnimatedView.requestLayout();
        }
        else
        {
            // The final frame sets the exact end value, because the int casts in earlier frames
            // truncate.
            if (Type == AnimationType.Expand)
            {
                AnimatedView.getLayoutParams().height = EndHeight;

                AnimatedView.requestLayout();
            }
            else
            {
                // A collapse ends GONE with zero height. The stored height is then written back
                // without another layout pass, so the hidden view's params again hold its full
                // height.
                AnimatedView.getLayoutParams().height = 0;
                AnimatedView.setVisibility(View.GONE);
                AnimatedView.requestLayout();

                AnimatedView.getLayoutParams().height = EndHeight;
            }
        }
    }

    public static void setHeightForWrapContent(Activity activity, View v)
    {
        setHeightForWrapContent(activity, v, null);
    }

    /**
     * The view is measured at exactly the full display width with unlimited height, so the result
     * fits views that span the display width. A non-null height skips the measured value entirely.
     */
    public static void setHeightForWrapContent(Activity activity, View v, Integer height)
    {
        int w;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        w = displayMetrics.widthPixels;

        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // With no fixed height, the measured height is used; it already includes the padding.
        if (height == null)
            v.getLayoutParams().height = v.getMeasuredHeight();
        else
            v.getLayoutParams().height = height;
    }

    /**
     * Builds the static drawable used by the single-background constructor. With cross-fade on,
     * the first layer fades out while the second fades in.
     */
    public static void initTransitionDrawable(Activity activity, int id1, int id2)
    {
        Drawable[] layers = new Drawable[2];
        Resources resource = activity.getResources();
        layers[0] = ResourcesCompat.getDrawable(resource, id1, null);
        layers[1] = ResourcesCompat.getDrawable(resource, id2, null);

        transitionDrawable = new TransitionDrawable(layers);
        transitionDrawable.setCrossFadeEnabled(true);
    }

    private void beginTransitionParentView(View viewToBeTransitioned)
    {
        if (transitionDrawable != null)
        {
            viewToBeTransitioned.setBackground(transitionDrawable);
            transitionDrawable.startTransition(animationDuration);
        }
    }

    private void reverseTransitionParentView(View viewToBeTransitioned)
    {
        if (transitionDrawable != null)
        {
            viewToBeTransitioned.setBackground(transitionDrawable);
            // startTransition(0) jumps straight to the second layer, so the reverse fades from the
            // second layer back to the first over the animation duration.
            transitionDrawable.startTransition(0);
            transitionDrawable.reverseTransition(animationDuration);
        }
    }

    /**
     * Unlike initTransitionDrawable, this returns a new drawable on each call, suited to the
     * per-view background map.
     */
    public static TransitionDrawable createTransitionDrawable(@NonNull Context context, int id1, int id2)
    {
        Drawable[] layers = new Drawable[2];
        layers[0] = ContextCompat.getDrawable(context, id1);
        layers[1] = ContextCompat.getDrawable(context, id2);

        TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
        transitionDrawable.setCrossFadeEnabled(true);

        return transitionDrawable;
    }

    private void startAllTransition(ArrayMap<View, TransitionDrawable> map)
    {
        for (Map.Entry<View, TransitionDrawable> entry : map.entrySet())
        {
            View viewToBeTransitioned = entry.getKey();
            TransitionDrawable transitionDrawable = entry.getValue();

            if (viewToBeTransitioned != null && transitionDrawable != null)
            {
                viewToBeTransitioned.setBackground(transitionDrawable);
                transitionDrawable.startTransition(animationDuration);
            }
        }
    }

    private void reverseAllTransition(ArrayMap<View, TransitionDrawable> map)
    {
        for (Map.Entry<View, TransitionDrawable> entry : map.entrySet())
        {
            View viewToBeTransitioned = entry.getKey();
            TransitionDrawable transitionDrawable = entry.getValue();

            // Entries with a null view or drawable are skipped.
            if (viewToBeTransitioned != null && transitionDrawable != null)
            {
                viewToBeTransitioned.setBackground(transitionDrawable);
                transitionDrawable.startTransition(0);
                transitionDrawable.reverseTransition(animationDuration);
            }
        }
    }

    public enum AnimationType {Expand, Collapse }

    /**
     * toRotateType 0 rotates to 180 degrees and any other value rotates back to 0. Rotation is
     * absolute, so repeating the same call changes nothing.
     */
    public static void Rotate180Animation(View imageView, int toRotateType, int animationDuration)
    {
        int to180 = 0;

        if (toRotateType == 0)
            to180 = 180;

        imageView.animate().rotation(to180).setDuration(animationDuration).start();
    }

    /**
     * toRotateType 0 rotates to 90 degrees and any other value back to 0, as absolute angles.
     */
    public static void Rotate90Animation(View imageView, int toRotateType, int animationDuration)
    {
        int to90 = 0;

        if (toRotateType == 0)
            to90 = 90;

        imageView.animate().rotation(to90).setDuration(animationDuration).start();
    }
}
