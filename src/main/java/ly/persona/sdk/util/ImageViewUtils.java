/*
 * Puts a local image file into an ImageView sized to fit its container. loadImageIntoView waits
 * for a layout pass, reads the file's bounds, gets target dimensions from measureFittedSize and
 * decodes a down-sampled bitmap through decodeSampledBitmap, whose factor comes from
 * calculateInSampleSize.
 */
package ly.persona.sdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class ImageViewUtils {

    /**
     * setBackground exists only from API 16 (JELLY_BEAN), so older devices use
     * setBackgroundDrawable.
     */
    public static void setViewBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
     * outHeight.
     */
    public static BitmapFactory.Options readImageBounds(String bitmapPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(bitmapPath, options);
        return options;
    }

    public static Bitmap decodeSampledBitmap(BitmapFactory.Options options, String bitmapPath,int reqWidth, int reqHeight) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(bitmapPath, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // RGB_565 stores two bytes per pixel and no alpha, halving memory against the default
        // four-byte format.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(bitmapPath, options);
    }

    /**
     * Halves both raw sides, then doubles the factor while both halved sides divided by it still
     * exceed the request. For 4000x3000 raw and 500x400 requested: halves are 2000 and 1500, the
     * factor goes 2, then 4, and stops when 375 is not above 400, so the bitmap decodes at
     * 1000x750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int rawHeight = options.outHeight;
        int rawWidth = options.outWidth;
        int inSampleSize = 1;
        if (rawHeight > reqHeight || rawWidth > reqWidth) {
            int heightRatio = rawHeight / 2;
            int widthRatio = rawWidth / 2;

            while ((heightRatio / inSampleSize) > reqHeight
                    && (widthRatio / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static void loadImageIntoView(final ImageView imageView, final View containerView, final String filePath) {
        ViewTreeObserver viewTreeObserver = imageView.getViewTreeObserver();
        // The container's measured size is known only after layout, so the work runs in a layout
        // listener.
        viewTreeObserver.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int w = 0, h = 0;
                        try {
                            Uri uri = Uri.parse(filePath);
                            final String path = uri.getPath();
                            BitmapFactory.Options opt = readImageBounds(path);
                            int imageHeight = opt.outHeight;
                            int imageWidth = opt.outWidth;
                            ViewGroup.LayoutParams imageLayoutParams = imageView.getLayoutParams();
                            final int[] scaledSize = measureFittedSize(containerView, imageWidth, imageHeight);
                            w = scaledSize[0];
                            h = scaledSize[1];

                            Bitmap bitmap = decodeSampledBitmap(opt, path, w, h);

                            Log.d("ViewUtl", "setupImageView() height: " + h + " width: " + w);
                            Log.d("ViewUtl", "setupImage() h: " + bitmap.getHeight() + " w: " + bitmap.getWidth());

                            // Resizing the view triggers another layout and fires this listener
                            // again; the removal below stops that repeat.
                            imageLayoutParams.width = w;
                            imageLayoutParams.height = h;

                            imageView.setLayoutParams(imageLayoutParams);
                            imageView.setImageBitmap(bitmap);
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                        // While either size is zero the listener stays registered and retries on
                        // the next layout; w and h are set before decoding, so a later failure
                        // still ends in removal.
                        if (w == 0 || h == 0) return;
                        ViewTreeObserver viewTreeObserver = imageView.getViewTreeObserver();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            viewTreeObserver.removeOnGlobalLayoutListener(this);
                        } else {
                            //noinspection deprecation
                            viewTreeObserver.removeGlobalOnLayoutListener(this);
                        }
                    }
                });
    }

    /**
     * Taller-than-wide images take the parent's measured height and others its width, switching
     * sides when the chosen one measures zero. Padding is subtracted per side, and a zero result
     * falls back to the image's size. Example: 1000x500 in a parent 720 wide with 16 padding each
     * side gives 688x328.
     */
    public static int[] measureFittedSize(View parentView, int width, int height) {
        int newWidth = 0;
        int newHeight = 0;
        boolean canUseHeight = height > width;
        if (canUseHeight) {
            newHeight = parentView.getMeasuredHeight();
            newWidth = (int) ((float) newHeight * width / height);
            if (newHeight == 0) {
                newWidth = parentView.getMeasuredWidth();
                newHeight = (int) ((float) newWidth * height / width);
            }
        } else {
            newWidth = parentView.getMeasuredWidth();
            newHeight = (int) ((float) newWidth * height / width);
            if (newWidth == 0) {
                newHeight = parentView.getMeasuredHeight();
                newWidth = (int) ((float) newHeight * width / height);
            }
        }
        newWidth = newWidth - parentView.getPaddingLeft() - parentView.getPaddingRight();
        newHeight = newHeight - parentView.getPaddingBottom() - parentView.getPaddingTop();
        if (newWidth == 0) {
            newWidth = width;
        }
        if (newHeight == 0) {
            newHeight = height;
        }
        return new int[]{newWidth, newHeight};
    }
}
