/*
 * Creates looping animated-vector drawables and keeps them in a set so they can be found by
 * position and released. allocAnimation uses the support-library drawable below API 24 and the
 * platform drawable from API 24 on. run starts the drawable and registers an end callback that
 * starts it again. hold clears that loop and stops it. systemAnimationsEnabled reports, apart from
 * all this, whether the device's animation scales allow animation.
 */
package tv.lanvalix.unicableclient.helper;

import android.content.Context;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import java.util.HashSet;

public class AnimHelper {

    /**
     * Entries handed out by allocAnimation and not yet released; getAnimation searches only these.
     */
    private HashSet<AnimEntry> mAnimAllocations = new HashSet<>();

    public AnimEntry allocAnimation(Context context, int resId, ResourceHelper resHelper) {

        AnimEntry animation = null;
        // From API 24 the drawable comes through resHelper and is wrapped only if it is a platform
        // AnimatedVectorDrawable, so a null resHelper or another drawable type returns null and
        // nothing is tracked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            animation = new AnimEntry(AnimatedVectorDrawableCompat.create(context, resId));
        else if (resHelper != null) {
            Drawable dr = resHelper.getDrawableForResource(resId);
            if (dr instanceof AnimatedVectorDrawable)
                animation = new NougatAnimEntry((AnimatedVectorDrawable) dr);
        }

        if (animation != null)
            mAnimAllocations.add(animation);

        return animation;
    }

    /**
     * Set iteration order is unspecified, so if two entries share a position either may be
     * returned; no match gives null.
     */
    public AnimEntry getAnimation(int position) {
        for (AnimEntry animEntry : mAnimAllocations) {
            if (animEntry.position == position)
                return animEntry;
        }
        return null;
    }

    public void releaseAnimation(AnimEntry anim) {
        // Only an entry still in the set is stopped, so releasing null, a foreign entry or the
        // same entry twice does nothing.
        if (anim != null && mAnimAllocations.remove(anim))
        {
            anim.hold();
            anim.unsetCallback();
        }
    }

    /**
     * Every method casts anim to AnimatedVectorDrawableCompat, so this base type must be built
     * with one; the subclass overrides all four for the platform type.
     */
    public static class AnimEntry {
        Drawable anim;            // Either AnimatedVectorDrawableCompat or AnimatedVectorDrawable
        protected int position;
        boolean animating;
        Animatable2Compat.AnimationCallback animCbkCompat;

        public Drawable getAnim() {
            return anim;
        }

        public AnimEntry()
        { }

        public AnimEntry(AnimatedVectorDrawableCompat anim) {
            this.anim = anim;
        }

        public void run() {
            AnimatedVectorDrawableCompat animation = ((AnimatedVectorDrawableCompat)anim);
            // Starting only when not running keeps a second run call from restarting mid-cycle.
            if (!animation.isRunning()) {
                setCallback();
                animation.start();
            }
        }

        public void hold() {
            AnimatedVectorDrawableCompat animation = ((AnimatedVectorDrawableCompat)anim);
            // The flag is cleared before stopping so that an end event raised by the stop does not
            // start the drawable again.
            unsetCallback();
            animation.stop();
        }
        protected void setCallback() {

            // The callback is built once per entry and reused across run/hold cycles. The Handler
            // binds to the looper of the thread making the first call, and restarts are posted
            // there.
            if (animCbkCompat == null) {
                final Handler handler = new Handler();
                animCbkCompat = new Animatable2Compat.AnimationCallback() {

                    @Override
                    public void onAnimationEnd(Drawable drawable) {
                        final AnimatedVectorDrawableCompat anim = (AnimatedVectorDrawableCompat) drawable;
                        // Restarting through a posted message lets the end dispatch finish first;
                        // the loop goes on until animating is cleared.
                        if (animating)
                            handler.post(anim::start);
                    }
                };
            }

            animating = true;
            ((AnimatedVectorDrawableCompat) anim).registerAnimationCallback(animCbkCompat);
        }

        protected void unsetCallback() {

            animating = false;
            ((AnimatedVectorDrawableCompat)anim).unregisterAnimationCallback(animCbkCompat);
        }
    }

    public static class NougatAnimEntry extends AnimEntry {
        Animatable2.AnimationCallback animCbk;

        public NougatAnimEntry(AnimatedVectorDrawable anim) {
            this.anim = anim;
        }

        public void run() {
            AnimatedVectorDrawable animation = ((AnimatedVectorDrawable)anim);
            if (!animation.isRunning()) {
                setCallback();
                animation.start();
            }
        }

        public void hold() {
            AnimatedVectorDrawable animation = ((AnimatedVectorDrawable)anim);
            unsetCallback();
            animation.stop();
        }
        protected void setCallback() {

            if (animCbk == null) {
                final Handler handler = new Handler();
                animCbk = new Animatable2.AnimationCallback() {

                    @Override
                    public void onAnimationEnd(Drawable drawable) {
                        final AnimatedVectorDrawable anim = (AnimatedVectorDrawable) drawable;
                        if (animating)
                            handler.post(anim::start);
                    }
                };
            }

            animating = true;
            ((AnimatedVectorDrawable) anim).registerAnimationCallback(animCbk);
        }

        protected void unsetCallback() {

            animating = false;
            ((AnimatedVectorDrawable)anim).unregisterAnimationCallback(animCbk);
        }
    }

    public static boolean systemAnimationsEnabled(Context context) {
        // Missing settings default to 1, so absent keys count as enabled; either scale at 0 makes
        // the result false.
        float animator = Settings.Global.getFloat(
                context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1);
        float transition = Settings.Global.getFloat(
                context.getContentResolver(),
                Settings.Global.TRANSITION_ANIMATION_SCALE,
                1);

        return (animator != 0 && transition != 0);
    }
}
