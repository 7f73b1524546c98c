/*
 * Runs a crop screen built in code, with a CropView above Cancel and OK buttons. onCreate either
 * reloads the picture Uri kept across a restart or asks the system for an image with
 * ACTION_GET_CONTENT. The chosen Uri is decoded off the UI thread to at most 2048 pixels a side
 * and handed to CropView. OK maps the frame back to picture pixels, and a second background task
 * scales, draws, compresses and writes the part before the activity finishes. The activity owns
 * the decoded bitmap and recycles it on destroy unless a save is still drawing from it.
 */
package com.obtazo.nemo.util.crop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obtazo.nemo.R;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.imagesrc.ImageUriSrc;

import java.io.File;

/**
 * Lets the user pick a picture from the gallery and cut a part of it out. The frame keeps the
 * aspect ratio aspectX:aspectY; drag inside it to move it, drag a corner to size it. The part is
 * saved to the output file in the given format (a Bitmap.CompressFormat name), at outputX x
 * outputY, or smaller when the part is smaller and scaleUpIfNeeded is false; with the extra
 * "ADD_BG_COLOR" set, transparent areas are filled white. Ends RESULT_OK with the output file's
 * Uri as data once saved, RESULT_CANCELED otherwise.
 */
public class CropImageActivity extends Activity {

  private static final String EXTRA_ASPECT_X = "aspectX";
  private static final String EXTRA_ASPECT_Y = "aspectY";
  private static final String EXTRA_OUTPUT_X = "outputX";
  private static final String EXTRA_OUTPUT_Y = "outputY";
  private static final String EXTRA_OUTPUT_FORMAT = "outputFormat";
  private static final String EXTRA_SCALE_UP_IF_NEEDED = "scaleUpIfNeeded";
  private static final String EXTRA_OUTPUT = "output";
  private static final String EXTRA_ADD_BG_COLOR = "ADD_BG_COLOR";
  private static final String STATE_PICTURE_URI = "pictureUri";
  private static final int PICK_PICTURE_REQUEST = 1;
  /**
   * Longest side in pixels the picked picture is decoded to; the crop rectangle is measured in
   * this decoded bitmap, not in the original file.
   */
  private static final int MAX_PICTURE_SIDE = 2048;

  private CropView cropView;
  private Button saveButton;
  private Uri pictureUri;
  private Bitmap picture;
  /**
   * True while the save task runs; it blocks a second save and keeps onDestroy from recycling the
   * bitmap that task still draws from.
   */
  private boolean saving;

  public static Intent createStartActivityIntent(Context context, int aspectX, int aspectY, int outputX, int outputY,
      String outputFormat, boolean scaleUpIfNeeded, File output) {
    Intent intent = new Intent(context, CropImageActivity.class);
    intent.putExtra(EXTRA_ASPECT_X, aspectX);
    intent.putExtra(EXTRA_ASPECT_Y, aspectY);
    intent.putExtra(EXTRA_OUTPUT_X, outputX);
    intent.putExtra(EXTRA_OUTPUT_Y, outputY);
    intent.putExtra(EXTRA_OUTPUT_FORMAT, outputFormat);
    intent.putExtra(EXTRA_SCALE_UP_IF_NEEDED, scaleUpIfNeeded);
    // Only the path travels in the intent, and save rebuilds the File from it.
    intent.putExtra(EXTRA_OUTPUT, output.getAbsolutePath());
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Cancelled is set first, so any exit before a successful write reports RESULT_CANCELED.
    setResult(RESULT_CANCELED);
    Intent intent = getIntent();
    // Aspect values below 1 become 1, and missing ones read as 1, so the ratio arithmetic in
    // CropView never divides by zero.
    cropView = new CropView(this, Math.max(1, intent.getIntExtra(EXTRA_ASPECT_X, 1)), Math.max(1, intent.getIntExtra(EXTRA_ASPECT_Y, 1)));

    LinearLayout buttons = new LinearLayout(this);
    buttons.setGravity(Gravity.CENTER);
    Button cancelButton = new Button(this);
    cancelButton.setText(android.R.string.cancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    saveButton = new Button(this);
    saveButton.setText(android.R.string.ok);
    saveButton.setEnabled(false);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        save();
      }
    });
    buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    buttons.addView(saveButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.BLACK);
    root.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    setContentView(root);

    // After a restart the Uri comes back from the saved state and the picture is decoded again,
    // because the bitmap itself is not saved.
    pictureUri = savedInstanceState == null ? null : (Uri) savedInstanceState.getParcelable(STATE_PICTURE_URI);
    if (pictureUri != null) {
      loadPicture();
    } else if (savedInstanceState == null) {
      try {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        startActivityForResult(pick, PICK_PICTURE_REQUEST);
      } catch (ActivityNotFoundException e) {
        NemoUIs.showToast(this, R.string.error_feature_not_support_pick_photo);
        finish();
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable(STATE_PICTURE_URI, pictureUri);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode != PICK_PICTURE_REQUEST) {
      return;
    }
    // A cancelled pick, or one without a Uri, ends the activity with the cancelled result set in
    // onCreate.
    if (resultCode != RESULT_OK || data == null || data.getData() == null) {
      finish();
      return;
    }
    pictureUri = data.getData();
    loadPicture();
  }

  @Override
  protected void onDestroy() {
    // The bitmap is taken out of the view before it may be recycled below.
    cropView.setPicture(null);
    if (picture != null && !saving) {
      picture.recycle();
    }
    picture = null;
    super.onDestroy();
  }

  private void loadPicture() {
    // The Uri is copied into a final local so the task decodes the one current at start.
    final Uri uri = pictureUri;
    new AsyncTask<Void, Void, Bitmap>() {
      @Override
      protected Bitmap doInBackground(Void... params) {
        return ImageUtils.decodeAndScaleDownToBitmap(new ImageUriSrc(CropImageActivity.this, uri, 0), MAX_PICTURE_SIDE, MAX_PICTURE_SIDE).orNull();
      }

      @Override
      protected void onPostExecute(Bitmap bitmap) {
        // If the activity is finishing by the time decoding ends, nothing is shown.
        if (isFinishing()) {
          return;
        }
        if (bitmap == null) {
          NemoUIs.showToast(CropImageActivity.this, R.string.cant_retrieve_selected_bitmap);
          finish();
          return;
        }
        picture = bitmap;
        cropView.setPicture(bitmap);
        // OK stays disabled until here, so a save can only start once a picture is in place.
        saveButton.setEnabled(true);
      }
    }.execute();
  }

  private void save() {
    // Null when no part of the frame lies inside the picture.
    final Rect part = cropView.getCropRectInPicture();
    if (picture == null || saving || part == null) {
      return;
    }
    saving = true;
    saveButton.setEnabled(false);
    // Captured so the task keeps drawing from this bitmap even if the field changes.
    final Bitmap source = picture;
    final Intent intent = getIntent();
    final File output = new File(intent.getStringExtra(EXTRA_OUTPUT));
    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {
        // A missing output size defaults to the part's own size, which gives a scale of 1 on that
        // axis.
        int outputX = intent.getIntExtra(EXTRA_OUTPUT_X, part.width());
        int outputY = intent.getIntExtra(EXTRA_OUTPUT_Y, part.height());
        // Fits the part inside outputX x outputY while keeping its shape: a 400x300 part with
        // output 200x200 gives min(0.5, 0.667) = 0.5, so the result is 200x150.
        float scale = Math.min((float) outputX / part.width(), (float) outputY / part.height());
        if (!intent.getBooleanExtra(EXTRA_SCALE_UP_IF_NEEDED, false)) {
          // Without scale-up, a part smaller than the output keeps its own size: a 100x100 part
          // with output 200x200 gives min(2, 1) = 1.
          scale = Math.min(scale, 1f);
        }
        // Rounded and kept at 1 pixel or more, since createBitmap rejects a zero size.
        int width = Math.max(1, Math.round(part.width() * scale));
        int height = Math.max(1, Math.round(part.height() * scale));
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // White is drawn first, so the picture's transparent pixels come out white.
        if (intent.getBooleanExtra(EXTRA_ADD_BG_COLOR, false)) {
          canvas.drawColor(Color.WHITE);
        }
        // Only the part rectangle of the source is drawn, stretched over the whole result; the
        // filter flag smooths the scaling.
        canvas.drawBitmap(source, part, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        Bitmap.CompressFormat format;
        try {
          // A missing or unknown format name falls back to JPEG, because valueOf throws
          // NullPointerException for null and IllegalArgumentException for an unknown name.
          format = Bitmap.CompressFormat.valueOf(intent.getStringExtra(EXTRA_OUTPUT_FORMAT));
        } catch (RuntimeException e) {
          format = Bitmap.CompressFormat.JPEG;
        }
        File folder = output.getParentFile();
        if (folder != null) {
          folder.mkdirs();
        }
        boolean written = ImageUtils.compressBitmapTo(format, result, output);
        // The scaled copy is recycled once it has been compressed, since nothing else holds it.
        result.recycle();
        return written;
      }

      @Override
      protected void onPostExecute(Boolean written) {
        // A failed write leaves the RESULT_CANCELED set in onCreate; either way the activity ends.
        saving = false;
        if (written) {
          setResult(RESULT_OK, new Intent().setData(Uri.fromFile(output)));
        } else {
          NemoUIs.showToast(CropImageActivity.this, R.string.cant_retrieve_selected_bitmap);
        }
        finish();
      }
    }.execute();
  }

  /**
   * Shows the picture fitted in the view, with a frame of fixed aspect ratio over it.
   */
  private static class CropView extends View {
    /**
     * Touch modes; 0 means the gesture started outside the frame and is ignored.
     */
    private static final int MOVE = 1;
    private static final int RESIZE = 2;

    private final int aspectX;
    private final int aspectY;
    /**
     * Distance from a corner, 24 dp in pixels, within which a touch still grabs that corner.
     */
    private final float touchSlop;
    /**
     * Smallest frame side, 32 dp in pixels, unless the picture leaves less room than that.
     */
    private final float minSide;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    /**
     * Maps picture pixels to view pixels; layoutPicture sets it, and getCropRectInPicture inverts
     * it to read the frame back.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Where the fitted picture lies in the view; moving and resizing keep the frame inside it.
     */
    private final RectF pictureRect = new RectF();
    private final RectF frame = new RectF();
    private Bitmap picture;
    private int mode;
    /**
     * The corner that stays fixed while a resize is under way.
     */
    private float anchorX;
    private float anchorY;
    private float lastX;
    private float lastY;

    CropView(Context context, int aspectX, int aspectY) {
      super(context);
      this.aspectX = aspectX;
      this.aspectY = aspectY;
      float density = context.getResources().getDisplayMetrics().density;
      touchSlop = 24 * density;
      minSide = 32 * density;
      framePaint.setStyle(Paint.Style.STROKE);
      framePaint.setStrokeWidth(2 * density);
      framePaint.setColor(Color.WHITE);
      // Translucent black that dims the picture outside the frame.
      shadePaint.setColor(0x99000000);
    }

    void setPicture(Bitmap picture) {
      this.picture = picture;
      layoutPicture();
      invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      // Laying out again on a size change makes the fit follow the new size, which also resets the
      // frame to its starting size and position.
      layoutPicture();
    }

    private void layoutPicture() {
      // With no picture, or before the view has a size, nothing is laid out; onSizeChanged or
      // setPicture does it later.
      if (picture == null || getWidth() == 0 || getHeight() == 0) {
        return;
      }
      // CENTER scales the picture uniformly to fit inside the view and centers it, leaving bars on
      // two sides when the shapes differ.
      matrix.setRectToRect(new RectF(0, 0, picture.getWidth(), picture.getHeight()), new RectF(0, 0, getWidth(), getHeight()),
          Matrix.ScaleToFit.CENTER);
      pictureRect.set(0, 0, picture.getWidth(), picture.getHeight());
      matrix.mapRect(pictureRect);
      // The frame starts at 80% of the picture's width and shrinks to 80% of its height when the
      // ratio makes it too tall: in a 1000x500 picture at 1:1, an 800-wide frame would need 800 >
      // 400 in height, so it becomes 400x400.
      float width = pictureRect.width() * 0.8f;
      float height = width * aspectY / aspectX;
      if (height > pictureRect.height() * 0.8f) {
        height = pictureRect.height() * 0.8f;
        width = height * aspectX / aspectY;
      }
      frame.set(pictureRect.centerX() - width / 2, pictureRect.centerY() - height / 2, pictureRect.centerX() + width / 2,
          pictureRect.centerY() + height / 2);
    }

    /**
     * The frame in picture pixels; null before the picture is shown.
     */
    Rect getCropRectInPicture() {
      if (picture == null || frame.isEmpty()) {
        return null;
      }
      Matrix inverse = new Matrix();
      // Brings the frame from view pixels back to picture pixels: with a 2048-wide picture shown
      // 1024 wide, a 100-pixel frame side becomes 200.
      matrix.invert(inverse);
      RectF mapped = new RectF(frame);
      inverse.mapRect(mapped);
      Rect rect = new Rect(Math.round(mapped.left), Math.round(mapped.top), Math.round(mapped.right), Math.round(mapped.bottom));
      // Clipped to the picture, since rounding can push an edge a pixel outside; a frame with no
      // area inside the picture gives null.
      if (!rect.intersect(0, 0, picture.getWidth(), picture.getHeight()) || rect.isEmpty()) {
        return null;
      }
      return rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
      if (picture == null) {
        return;
      }
      canvas.drawBitmap(picture, matrix, null);
      // Four bands shade the area outside the frame: full width above and below it, and the two
      // sides between its top and bottom.
      canvas.drawRect(pictureRect.left, pictureRect.top, pictureRect.right, frame.top, shadePaint);
      canvas.drawRect(pictureRect.left, frame.bottom, pictureRect.right, pictureRect.bottom, shadePaint);
      canvas.drawRect(pictureRect.left, frame.top, frame.left, frame.bottom, shadePaint);
      canvas.drawRect(frame.right, frame.top, pictureRect.right, frame.bottom, shadePaint);
      canvas.drawRect(frame, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // Returning false before a picture exists lets touches pass through.
      if (picture == null) {
        return false;
      }
      float x = event.getX();
      float y = event.getY();
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          mode = 0;
          // Corners are tested before the inside, so a touch near a corner resizes the frame even
          // when it also falls inside it.
          float[][] corners = { { frame.left, frame.top }, { frame.right, frame.top }, { frame.left, frame.bottom }, { frame.right, frame.bottom } };
          for (float[] corner : corners) {
            if (Math.abs(x - corner[0]) <= touchSlop && Math.abs(y - corner[1]) <= touchSlop) {
              mode = RESIZE;
              // The corner opposite the one touched stays where it is.
              anchorX = corner[0] == frame.left ? frame.right : frame.left;
              anchorY = corner[1] == frame.top ? frame.bottom : frame.top;
              break;
            }
          }
          if (mode == 0 && frame.contains(x, y)) {
            mode = MOVE;
          }
          lastX = x;
          lastY = y;
          // Only a gesture that starts on a corner or inside the frame is kept; returning false on
          // ACTION_DOWN gives up the rest of the gesture.
          return mode != 0;
        case MotionEvent.ACTION_MOVE:
          if (mode == MOVE) {
            // Each step is clamped so the frame stops at the picture's edges: with 10 pixels left
            // to the right edge, a 25-pixel drag to the right moves it 10.
            float dx = Math.max(pictureRect.left - frame.left, Math.min(pictureRect.right - frame.right, x - lastX));
            float dy = Math.max(pictureRect.top - frame.top, Math.min(pictureRect.bottom - frame.bottom, y - lastY));
            frame.offset(dx, dy);
          } else if (mode == RESIZE) {
            resizeTo(x, y);
          }
          lastX = x;
          lastY = y;
          invalidate();
          return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          mode = 0;
          return true;
        default:
          return true;
      }
    }

    private void resizeTo(float x, float y) {
      // Which side of the anchor the finger is on decides the direction the frame grows, so
      // dragging past the anchor flips the frame to its other side.
      boolean right = x >= anchorX;
      boolean down = y >= anchorY;
      // Room between the anchor and the picture's edge in the direction of growth.
      float maxWidth = right ? pictureRect.right - anchorX : anchorX - pictureRect.left;
      float maxHeight = down ? pictureRect.bottom - anchorY : anchorY - pictureRect.top;
      // Width follows whichever drag distance asks for more, with the vertical one converted by
      // the ratio: at 1:1, dx 100 and dy 150 give a width of 150.
      float width = Math.max(Math.abs(x - anchorX), Math.abs(y - anchorY) * aspectX / aspectY);
      // Capped so that the frame, at the fixed ratio, fits the room both across and down.
      width = Math.min(width, Math.min(maxWidth, maxHeight * aspectX / aspectY));
      // Raised to minSide unless the room is smaller, in which case the room is the limit.
      width = Math.max(width, Math.min(minSide, Math.min(maxWidth, maxHeight * aspectX / aspectY)));
      float height = width * aspectY / aspectX;
      float left = right ? anchorX : anchorX - width;
      float top = down ? anchorY : anchorY - height;
      frame.set(left, top, left + width, top + height);
    }
  }
}
