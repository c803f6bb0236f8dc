/*
 * An ImageView that flips a checked state on each click and shows either the plain image or a copy
 * with a check mark drawn centered on it. Whenever an image is set through setImageDrawable or
 * setImageResource, the plain drawable is kept and the marked copy is built at once, so a click
 * only swaps two ready drawables. The constructor picks a thumbnail edge of 150 or 100 pixels from
 * the screen width, which bounds the size of the marked copy. setChecked instead reloads a
 * drawable by resource id, and both ids point at the same drawable.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.raltator.ffnmanager.MainActivity;
import com.raltator.ffnmanager.R;

public class CheckableImageView  extends  android.widget.ImageView implements
        View.OnClickListener {
    /**
     * Flipped by onClick and set by setChecked; read each time an image is set to choose which
     * drawable is displayed.
     */
    public boolean checked;
    /**
     * The image last set, without the mark; onClick swaps images only while this is non-null.
     */
    public Drawable originalDrawable=null;
    /**
     * Marked copy of originalDrawable, rebuilt each time a non-null image is set.
     */
    public Drawable checkedDrawable =null;
    /**
     * thumbSize is the largest edge in pixels the marked copy keeps; both resource ids get the
     * same drawable in the constructor.
     */
    public int uncheckedResId,checkedResId,thumbSize;

    public interface OnCheckedChangeListener {
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener l) {
    }

    public CheckableImageView(Context ctx, AttributeSet attrs, int defStyle) {
        // The attribute set is not passed on, so the superclass applies no XML attributes to this
        // view.
        super(ctx, null, defStyle);

        // Width of the display in pixels, read from the system resources.
        int ans=Resources.getSystem().getDisplayMetrics().widthPixels;
        int widthSoftButtons;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics usableDisplayMetrics = new DisplayMetrics();
            // MainActivity.currentActivity must already be set before this view is built on API 17+, or
            // this line throws NullPointerException.
            MainActivity.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(usableDisplayMetrics);

            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            MainActivity.currentActivity.getWindowManager().getDefaultDisplay().getRealMetrics(realDisplayMetrics);

            // On API 17+ the real width minus the usable width counts as the soft button width,
            // and it is never negative.
            if (realDisplayMetrics.widthPixels > usableDisplayMetrics.widthPixels) {
                widthSoftButtons = realDisplayMetrics.widthPixels - usableDisplayMetrics.widthPixels;
            } else {
                widthSoftButtons = 0;
            }
        }
        else
        {
            widthSoftButtons =0;
        }

        // Example: a width of 1000 plus 80 pixels of soft buttons gives 1080, which selects
        // 150-pixel thumbnails; 1000 alone selects 100.
        if( (ans+widthSoftButtons) >= 1080){
            thumbSize=150;
        }
        else
        {
            thumbSize=100;
        }

        // A defStyle of -1 means no default style resource is passed.
        TypedArray a = defStyle != -1
                ? getContext().obtainStyledAttributes(null, AttrIds.attrIds, defStyle, 0)
                : getContext().obtainStyledAttributes(null, AttrIds.attrIds);
        this.uncheckedResId = R.drawable.file;
        this.checkedResId = R.drawable.file;
        a.recycle();

        // Goes through the overridden setImageResource, so checkedDrawable is built here as well.
        setImageResource(uncheckedResId);
        setOnClickListener(this);
    }

    /**
     * originalDrawable must be a BitmapDrawable, otherwise the cast throws ClassCastException.
     * Example with thumbSize 100: a 200x200 image becomes 100x100; a 40-pixel mark is then scaled
     * to 70x70, since 70 > 40, and drawn at (15, 15).
     */
    public Drawable createOverlayDrawable() {
        Bitmap image = ((BitmapDrawable) originalDrawable).getBitmap();
        Bitmap overlay = BitmapFactory.decodeResource(getResources(), R.drawable.check_push);

        // Only the height is tested, and the scaled image is always square.
        if(image.getHeight()>thumbSize){
            image = Bitmap.createScaledBitmap(image, thumbSize, thumbSize, false);
        }

        if((image.getHeight()-30)>overlay.getHeight()){
            overlay = Bitmap.createScaledBitmap(overlay, image.getWidth()-30, image.getHeight()-30, false);
        }

        // Same size and pixel config as the image; the image is drawn first and the mark on top.
        Bitmap bmOverlay = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(image, new Matrix(), null);
        canvas.drawBitmap(overlay, (image.getWidth() - overlay.getWidth())/ 2, (image.getHeight() - overlay.getHeight())/ 2, new Paint());


        return new BitmapDrawable(getResources(), bmOverlay);
    }

    @Override
    public void onClick(View v) {
        // XOR with true inverts the state.
        checked ^= true;

        if (originalDrawable!=null) {

            // Calls super directly, so the marked copy is not rebuilt and originalDrawable is not
            // replaced by it.
            super.setImageDrawable(
                    checked
                            ? checkedDrawable
                            : originalDrawable
            );
        }
    }

    /**
     * Reloads from resource ids, so any drawable given through setImageDrawable is replaced by the
     * resource drawable.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        setImageResource(
               checked
                       ? checkedResId
                       : uncheckedResId
        );
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Stored first because createOverlayDrawable reads originalDrawable.
        originalDrawable =drawable;

        // False only for null, so a null drawable keeps the previous checkedDrawable.
        if (originalDrawable  instanceof  Drawable) {
            checkedDrawable = createOverlayDrawable();
        }

        super.setImageDrawable(
                checked
                        ? checkedDrawable
                        : originalDrawable
        );
    }

    @Override
    public void setImageResource(int resId)      {
        super.setImageResource(resId);
        // Read back from the view after the superclass has loaded the resource.
        originalDrawable= getDrawable();
        if (originalDrawable  instanceof  Drawable) {
            checkedDrawable = createOverlayDrawable();
        }
    }
}
