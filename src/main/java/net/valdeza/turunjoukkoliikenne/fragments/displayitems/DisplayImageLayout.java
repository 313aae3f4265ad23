/*
 * Shows one image whose source, size, animation and visibility schedule come from a JSON config.
 * applyConfig is the entry point: it first sets the animations, then loads by "content-type" a
 * local drawable, a Picasso download through loadFromUrl, or a file through UrlImageLoader.
 * applyStyle and setImage then size the view: the "security" style forces a square
 * qr_code_image_size, and other styles restore the size captured in onFinishInflate. The stored
 * config decides whether a repeated call reloads and drives isScheduledVisible. Started animators
 * gather in a list until a null animation array stops them.
 */
package net.valdeza.turunjoukkoliikenne.fragments.displayitems;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import display.DisplayItem;

import app.helper.UrlImageLoader;

import java.lang.reflect.Method;
import java.util.ArrayList;

import net.payiq.korsisaari.R;

import org.json.JSONArray;
import org.json.JSONObject;

import util.Clock;

import androidx.core.util.Pair;

public class DisplayImageLayout extends LinearLayout implements DisplayItem {
	final private String logTag = DisplayImageLayout.class.getSimpleName();
	private ImageView imageView;
	/**
	 * Set only to 2 in this class; setPlaceHolderImageFromAssets shows the view only in this mode.
	 */
	private int fitMode = 2;
	private JSONObject config = null;
	/**
	 * Starts true, so a placeholder set before the first show does not make the image visible.
	 */
	private boolean hidden = true;
    /**
     * The inflated width and height, captured once and used to undo the square "security" size.
     */
    private Pair<Integer, Integer> originalSize = null;

    /**
     * Kept in a field because Picasso holds Target objects only weakly; without a strong reference
     * the callbacks could be collected before the bitmap arrives.
     */
    public Target target = null;
    /**
     * The last array applied, compared with the new one so that passing the same array again does
     * not start a second set of animators.
     */
    private JSONArray animation = null;
    private final ArrayList<ObjectAnimator> animators = new ArrayList<>();

	public DisplayImageLayout(Context context) {
		super(context);
	}

	public DisplayImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DisplayImageLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    private void animateMove(View v) {
        // CycleInterpolator(1) maps time t to sin(2πt), so the value swings to both sides of the
        // start. For example, with getX() 0 and a width of 200 the view moves between -100 and 100
        // every 5000 ms.
        ObjectAnimator moveAnimator = ObjectAnimator.ofFloat(v, "translationX", getX(), v.getWidth() / 2.0f);
        moveAnimator.setDuration(5000);
        moveAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        moveAnimator.setInterpolator(new CycleInterpolator(1));
        moveAnimator.start();
        animators.add(moveAnimator);
    }

    private void animateRotate(View v) {
        // One full linear turn every 3000 ms, repeated forever.
        ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(v, "rotation", 0, 90, 180, 270, 360);
        rotateAnimator.setDuration(3000);
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.start();
        animators.add(rotateAnimator);
    }

    private void animateScale(View v) {
        // With the sine cycle the scale is 0.7 + 0.2·sin, so it moves between 0.5 and 0.9 every
        // 2000 ms on both axes together.
        float minScale = 0.7f, maxScale = 0.9f;
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(v, "scaleX", minScale, maxScale);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(v, "scaleY", minScale, maxScale);
        scaleXAnimator.setDuration(2000);
        scaleYAnimator.setDuration(2000);
        scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scaleXAnimator.setInterpolator(new CycleInterpolator(1));
        scaleYAnimator.setInterpolator(new CycleInterpolator(1));
        scaleXAnimator.start();
        scaleYAnimator.start();
        animators.add(scaleXAnimator);
        animators.add(scaleYAnimator);
    }

    private void enableAnimations() {
        // Reads the system animator duration scale, with 0 when the setting is absent, and returns
        // when it is exactly 1.0. Otherwise it looks up ValueAnimator.setDurationScale by
        // reflection; lookup failures are logged and ignored.
        float durationScale = Settings.Global.getFloat(
                getContext().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE,
                0.0f);

        if (durationScale == 1.0f)
            return;
        
        try {
            Class valueAnimator = Class.forName("android.animation.ValueAnimator");
            Method setDurationScale = valueAnimator.getMethod("setDurationScale", float.class);
        } catch (Exception e) {
            Log.e("DisplayImageLayout", "Exception in forcing the animations, ignored", e);
        }
    }

    private void resetScale(View v) {
        // Sets both scales of imageView to 1.0 over 1 ms; the animators join the list, so the stop
        // loop in setAnimation ends them as well.
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(imageView, "scaleX", 1.0f, 1.0f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(imageView, "scaleY", 1.0f, 1.0f);
        scaleXAnimator.setDuration(1L);
        scaleYAnimator.setDuration(1L);
        scaleXAnimator.setInterpolator(new CycleInterpolator(1));
        scaleYAnimator.setInterpolator(new CycleInterpolator(1));
        scaleXAnimator.start();
        scaleYAnimator.start();
        animators.add(scaleXAnimator);
        animators.add(scaleYAnimator);
    }

	@Override
	public void hide() {
		hidden = true;
		this.setVisibility(View.GONE);
		imageView.setVisibility(View.GONE);
	}

	@Override
	public void show() {
		hidden = false;
		this.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.VISIBLE);
	}

    @Override
    public boolean shouldShow() {
        return isScheduledVisible();
    }

    /**
     * Synchronized so that concurrent calls do not change the animator list at the same time.
     */
    public synchronized void setAnimation(final JSONArray animations) {
        if (animations != null && animations.equals(animation))
            return;

        if (animations == null) {
            // Resets the scale first, then reverses, ends and cancels every animator and empties
            // the list. A non-null array takes the other branch, which does not stop the animators
            // of the previous array; only a null array clears them.
            resetScale(imageView);
            for (ObjectAnimator animator : animators) {
                animator.reverse();
                animator.end();
                animator.cancel();
            }
            animators.clear();
            animation = null;
            imageView.clearAnimation();
            imageView.setAnimation(null);
        }
        else {
            enableAnimations();
            imageView.clearAnimation();
            animation = animations;
            // Unknown effect names are skipped, and a name listed twice starts two animators.
            for (int i = 0; i < animations.length(); i++) {
                String effect = animations.optString(i, "");

                if (effect.equals("move"))
                    animateMove(imageView);

                if (effect.equals("rotate"))
                    animateRotate(imageView);

                if (effect.equals("scale"))
                    animateScale(imageView);
            }
        }
    }

	public View getCurrentTarget() {
		return imageView;
	}

	public int getCurrentType() {
		return 2;
	}

	public ImageView getImageView() {
		return imageView;
	}

	/**
	 * Forgetting config makes the next applyConfig treat any config as new and load it.
	 */
	public void clearImage() {
	    imageView.setImageBitmap(null);
	    config = null;
	    setAnimation((JSONArray) null);
	    imageView.clearAnimation();
        imageView.setAnimation(null);
    }

	/**
	 * Unlike the icon set's loader, this drawable is not tinted.
	 */
	public Drawable loadDrawable(String fileName) {
		int id = getContext().getResources().getIdentifier(
				fileName, "drawable", getContext().getPackageName());
		if(id > 0) {
			return ContextCompat.getDrawable(getContext(), id);
		}
		return null;
	}

	/**
	 * The style is applied before the download starts. The placeholder is set when loading begins,
	 * a failure leaves the placeholder in place, and the callback runs only after a successful
	 * load.
	 */
	public void loadFromUrl(final DisplayImageLayout instance, String url, String style, final UrlImageLoader.LoadCallback callback) {
        instance.applyStyle(style);
        instance.target = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                instance.setPlaceHolderImageFromAssets();
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable d) {
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Log.d(logTag, "Picasso - onBitmapLoaded from " + from);
                instance.setImage(bitmap, style);

                if (callback != null)
                    callback.onLoaded();
            }
        };

        Log.d(logTag, "Picasso - start downloading " + url);
        Picasso.get()
            .load(url)
            .into(instance.target);
    }

	public void applyConfig(final JSONObject cfg, final UrlImageLoader loader, final UrlImageLoader.LoadCallback callback) {
		// A null config removes the image, the stored config and every animation.
		if (cfg == null) {
			clearImage();
			return;
		}

		final String contentType = cfg.optString("content-type");
        // Stays true for a new config object; passing the same object again clears it, so a
        // consumer file is then refetched only after its refresh time.
        boolean forced = true;

        // Runs before the identity check, so even a repeated config updates the animations.
        setAnimation(cfg.optJSONArray("animation"));

        try {
            // Style
            String style = cfg.optString("style");
			// The same object with "x-url" only re-applies the style and does not download again.
			if (config == cfg) {
			    if (contentType.equals("x-url")) {
                    applyStyle(style);
                    return;
                }
                forced = false;
			}

			config = cfg;
			String expireStr = cfg.optString("refresh");
			// expireOn is compared with Clock.now() in the consumer-file branch below.
			long expireOn = DateUtils.WEEK_IN_MILLIS;
			if(expireStr != null)
			    expireOn = Clock.getInstance().parseTime(expireStr);

			if (contentType.equals("localfile")) {
				imageView.setImageDrawable(loadDrawable(cfg.optString("value")));
			} else if (contentType.equals("x-url")) {
                loadFromUrl(this, cfg.optString("value"), style, callback);
                return;
            } else if (contentType.equals("x-consumergetfile")) {
				final String targetName = cfg.optString("value");
				// && binds tighter than ||, so a null loader ends the call in every case, while a
				// new config (forced) with a loader always loads.
				final Long now = Clock.getInstance().now();
				// An unchanged config is reloaded only once its refresh time has passed
				if (now < expireOn && !forced || loader == null)
				    return;
                final Bitmap bitmap = loader.loadImage(targetName, getImageView(), expireOn, callback);
                setImage(bitmap, style);
			} else {
				// An unknown content type clears the image and config, as a null config does.
				clearImage();
				return;
			}

			// Reached only by "localfile" and "x-consumergetfile"; the "x-url" branch returns
			// earlier because loadFromUrl applies the style itself.
			applyStyle(style);
		}
		catch(Exception e) {
		    // Exceptions end the call here and are not rethrown.
		    Log.getStackTraceString(e);
		}
	}

    /**
     * Reads the "show" section of the stored config and flips once per past "toggle_at" time.
     * Unlike the history item, an empty "initial" keeps the default true. For example, with no
     * initial and one past time the result is false.
     */
    public boolean isScheduledVisible() {
        boolean toggle = true;
        final JSONObject showSection = config != null ? config.optJSONObject("show") : null;
        if (showSection == null)
            return true;

        String initialStr = showSection.optString("initial");
        JSONArray toggleAt = showSection.optJSONArray("toggle_at");
        if (initialStr != null && initialStr.length() > 0)
            toggle = Boolean.valueOf(initialStr);

        // Visibility flips once for every toggle time already passed
        if (toggleAt != null) {
            long now = Clock.getInstance().now();
            for (int i = 0; i < toggleAt.length(); i++) {
                String toggleTime = toggleAt.optString(i);
                if (toggleTime != null) {
                    long millis = Clock.getInstance().parseTime(toggleTime);
                    if (millis < now)
                        toggle = !toggle;
                }
            }
        }

        return toggle;
    }

    public void applyStyle(String style) {
        imageView.setVisibility(View.VISIBLE);

        // Records the original size before the first resize, then sets width and height to the
        // same pixel size.
        boolean forceSecurity = style != null && style.equals("security");
        if(forceSecurity) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            if(originalSize == null)
                originalSize = new Pair<>(lp.width, lp.height);

            int size = getResources().getDimensionPixelOffset(R.dimen.qr_code_image_size);
            lp.width = lp.height = size;
            imageView.setLayoutParams(lp);
        }

        // Any other style, null included, restores the size captured at inflation.
        if (!forceSecurity && originalSize != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            if(lp != null){
                lp.width = originalSize.first;
                lp.height = originalSize.second;
                imageView.setLayoutParams(lp);
            }
        }
    }

    @Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		imageView = findViewById(R.id.image);
        // Captured before any style is applied, so it holds the layout's declared width and
        // height.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        if (originalSize == null)
            originalSize = new Pair<>(lp.width, lp.height);
	}

	@Override
	public void setDisplayField(JSONObject fieldInfo) {
	}

	public void setImage(final Bitmap bitmap, String style) {
		// A null bitmap leaves the current image and size unchanged.
		fitMode = 2;
        
		if(bitmap != null) {
            boolean forceSecurity = false;
			try {
			    forceSecurity = style != null && style.equals("security");
			    // Unlike applyStyle, this path does not record originalSize; it relies on the
			    // value captured in onFinishInflate.
			    if (forceSecurity) {
			        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
			        int size = getResources().getDimensionPixelOffset(R.dimen.qr_code_image_size);
			        lp.width = lp.height = size;
			        imageView.setLayoutParams(lp);
                }

			    imageView.setImageBitmap(bitmap);
            }
			catch(Exception ex) {
				Log.e(logTag, "Exception when setting image", ex);
            }

			if(!forceSecurity && originalSize != null) {
			    // Restore original size
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                if(lp != null){
                    lp.width = originalSize.first;
                    lp.height = originalSize.second;
                    imageView.setLayoutParams(lp);
                }
            }
		}
	}

	/**
	 * Used while a Picasso download is pending; the view becomes visible only when fitMode is 2
	 * and show has been called.
	 */
	public void setPlaceHolderImageFromAssets() {
		imageView.setImageResource(R.drawable.productplaceholder);
		if(fitMode == 2 && !hidden) {
			imageView.setVisibility(View.VISIBLE);
		}
	}
}
