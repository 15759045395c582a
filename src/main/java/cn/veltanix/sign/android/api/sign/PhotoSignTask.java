/*
 * Shows a modal drawing dialog and turns the strokes into an image for the signing callback. start
 * builds the dialog, a Board for the strokes and a bar of two buttons; the board is the only state
 * both click handlers share. Each handler dismisses the dialog before it calls the callback
 * inherited from SignTask. Neither handler checks that callback for null, so it must be set before
 * the user can tap. Registering on the config in the constructor is what lets a later board
 * session find this task again.
 */
package cn.veltanix.sign.android.api.sign;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.veltanix.sign.android.api.env.SignEnvironment;
import cn.veltanix.sign.android.api.sign.task.base.SignTask;

import java.io.ByteArrayOutputStream;

/**
 * The sign board of a type-3 user sign: a dialog on the context with a drawing area and the
 * controls "Cancel" and "Confirm". Confirm hands the strokes, cut to their bounds, as a Base64
 * PNG with its size to the callback; Cancel hands on the cancel. The task stays on the config for
 * a later board.
 */
public class PhotoSignTask extends SignTask
{
    private final Context context;

    PhotoSignTask(Context context, UserSignConfig config, SignEnvironment environment)
    {
        this.context = context;
        config.signTask = this;
    }

    @Override
    public void start()
    {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps do nothing, so the two buttons are the only ways out, and each
        // reports to the callback.
        dialog.setCancelable(false);
        final Board board = new Board(context);
        Button cancel = control("Cancel", Color.GRAY);
        Button confirm = control("Confirm", Color.rgb(0x1e, 0x88, 0xe5));
        LinearLayout bar = new LinearLayout(context);
        // Width 0 with weight 1 splits the bar evenly between the two buttons.
        bar.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(confirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // 240 dp turned into pixels: at a density of 3.0 the board is 720 px tall.
        int height = (int) (240 * context.getResources().getDisplayMetrics().density);
        root.addView(board, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        root.addView(bar);
        cancel.setOnClickListener(v -> {
            dialog.dismiss();
            callback.onCancel();
        });
        confirm.setOnClickListener(v -> {
            // inkBounds is read here for the reported size and again inside toPng. Both truncate
            // to int, so the size matches the PNG's dimensions.
            dialog.dismiss();
            RectF ink = board.inkBounds();
            callback.onSigned(board.toPng(), (int) ink.width(), (int) ink.height());
        });
        dialog.setContentView(root);
        dialog.show();
    }

    private Button control(String word, int colour)
    {
        Button button = new Button(context);
        button.setText(word);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(colour);
        return button;
    }

    /** The drawing area: each touch stroke becomes part of one path drawn in black. */
    static class Board extends View
    {
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Board(Context context)
        {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is 4 dp wide, and inkBounds widens by the same amount, so a density of
            // 2.0 adds 8 px on every side.
            paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // Every action other than DOWN, including MOVE and UP, extends the current stroke. A
            // DOWN starts a new subpath, so separate strokes are not joined.
            if(event.getAction() == MotionEvent.ACTION_DOWN)
                path.moveTo(event.getX(), event.getY());
            else
                path.lineTo(event.getX(), event.getY());
            invalidate();
            // Returning true claims the whole gesture, so the later MOVE and UP events keep
            // arriving.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            canvas.drawPath(path, paint);
        }

        /** The strokes' bounds, widened by the stroke width on each side. */
        RectF inkBounds()
        {
            RectF bounds = new RectF();
            // With no strokes the path bounds are (0,0,0,0), and the inset still gives a square
            // twice the stroke width on a side.
            path.computeBounds(bounds, true);
            bounds.inset(-paint.getStrokeWidth(), -paint.getStrokeWidth());
            return bounds;
        }

        /** The strokes, cut to inkBounds, on a transparent bitmap, as no-wrap Base64 PNG. */
        String toPng()
        {
            RectF bounds = inkBounds();
            // A stroke from x 10 to 110 at width 8 gives bounds from 2 to 118, so the bitmap is
            // 116 px wide.
            Bitmap bitmap = Bitmap.createBitmap((int) bounds.width(), (int) bounds.height(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Shifting by the bounds' top-left corner leaves a margin of one stroke width around
            // the ink, so no stroke edge is clipped.
            canvas.translate(-bounds.left, -bounds.top);
            canvas.drawPath(path, paint);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG ignores the quality value, and pixels the path does not touch stay transparent.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
    }
}
